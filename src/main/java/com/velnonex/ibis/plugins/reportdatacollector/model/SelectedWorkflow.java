/*
 * A named selection entry for a workflow at a given version. It is built from a MapProperty
 * holding tag, name and version, or from one string joining name and version with the delimiter.
 * saveToProperty writes only the map form.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

public class SelectedWorkflow extends SelectedItemWithName {
	
	public static final String VERSION = "version";
	
	private String version;
	
	public SelectedWorkflow(IBISProperty prop) {
		if(prop instanceof MapProperty) {
			loadFromProperty((MapProperty)prop);
		} else {
			String value = prop.getStringValue();
			// A string without the delimiter, or one that splits into other than two parts, leaves
			// name and version null; for example "Orders@@@3" gives name Orders and version 3.
			if(value.contains(SelectedItem.DELIMITER)){
				List<String> workflowAttributs = StringUtil.explode(SelectedItem.DELIMITER, value);
				if(workflowAttributs.size() == 2) {
					this.name = workflowAttributs.get(0);
					this.version = workflowAttributs.get(1);
				}
			}
		}
	}
	
	public SelectedWorkflow(String name, String version) {
		this.name = name;
		this.version = version;
	}
	
	@Override
	public void saveToProperty(MapProperty prop) {
		super.saveToProperty(prop);
		prop.setProperty(new StringProperty(VERSION, version));
	}
	
	@Override
	public void loadFromProperty(MapProperty prop) {	
		super.loadFromProperty(prop);
		// Both keys must be present, because each lookup result is read without a check.
		version = prop.get(VERSION).getStringValue();
	}
	
	@Override
	public String toString() {
		// The version head, matched case-insensitively, shows only the name; any other version is
		// shown in parentheses after the name.
		if("head".equalsIgnoreCase(version)) {
			return BasePanel.getLangString("ReportDataCollectorWorkflow") + ": " + name  + super.toString();
		}
		return BasePanel.getLangString("ReportDataCollectorWorkflow") + ": " + name + " (" + BasePanel.getLangString("ReportDataCollectorVersion") + " " + version + ") " + super.toString();
	}

	public String getVersion() {
		return version;
	}
	
}

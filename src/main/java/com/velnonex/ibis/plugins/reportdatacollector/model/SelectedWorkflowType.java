/*
 * A selection entry for a workflow type and its owner, with no name. It extends the tagged base
 * directly. It reads a MapProperty with tag, type and owner keys, or a two-part delimited string
 * of type then owner, and saveToProperty writes the map form.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

public class SelectedWorkflowType extends SelectedItem {
	
	private static final String TYPE = "type";
	private static final String OWNER = "owner";
	
	private String type, owner;
	
	
	public SelectedWorkflowType(String type, String owner) {
		super();
		
		this.owner = owner;
		this.type = type;
	}
	
	public SelectedWorkflowType(IBISProperty prop) {
		if(prop instanceof MapProperty) {
			loadFromProperty((MapProperty)prop);
		} else {
			String value = prop.getStringValue();
			if(value.contains(SelectedItem.DELIMITER)){
				List<String> workflowTypeAttributes = StringUtil.explode(SelectedItem.DELIMITER, value);
				// For example "invoice@@@finance" gives type invoice and owner finance; a string
				// without the delimiter or with a different part count leaves both null.
				if(workflowTypeAttributes.size() == 2) {
					this.type = workflowTypeAttributes.get(0);
					this.owner = workflowTypeAttributes.get(1);
				}
			}
		}
	}
	
	@Override
	public void saveToProperty(MapProperty prop) {
		super.saveToProperty(prop);
		prop.setProperty(new StringProperty(TYPE, type));
		prop.setProperty(new StringProperty(OWNER, owner));
	}
	
	@Override
	public void loadFromProperty(MapProperty prop) {
		super.loadFromProperty(prop);
		// Both keys must be present, because each lookup result is read without a check.
		type = prop.get(TYPE).getStringValue();
		owner = prop.get(OWNER).getStringValue();
	}
	
	@Override
	public String toString() {
		// Shown as label: type (owner), followed by any tag suffix.
		return BasePanel.getLangString("ReportDataCollectorWorkflowType") + ": " + type + " (" + owner + ")" + super.toString();
	}

	public String getOwner() {
		return owner;
	}

	public String getType() {
		return type;
	}
	
	
}

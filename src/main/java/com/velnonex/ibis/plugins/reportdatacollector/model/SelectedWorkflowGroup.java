/*
 * A named selection entry for a workflow group, which also records a type and an owner. It is
 * built from a MapProperty with tag, name, type and owner keys, or from a delimited string of
 * name, type and owner. saveToProperty writes the map form with all four keys.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

public class SelectedWorkflowGroup extends SelectedItemWithName {
	

	public static final String TYPE = "type";
	public static final String OWNER = "owner";
	
	
	private String owner;
	private String type;

	
	public SelectedWorkflowGroup(String groupName, String type, String owner) {
		super();
		this.type = type;
		this.name = groupName;
		this.owner = owner;		
	}
	
	public SelectedWorkflowGroup(IBISProperty prop) {
		
		if(prop instanceof MapProperty) {
			loadFromProperty((MapProperty)prop);
		} else {
			String value = prop.getStringValue();
			// Exactly three parts are needed; for example "Sales@@@review@@@admin" gives name
			// Sales, type review and owner admin, while any other count leaves all three null.
			if(value.contains(SelectedItem.DELIMITER)){
				List<String> workflowGroupAttributes = StringUtil.explode(SelectedItem.DELIMITER, value);
				if(workflowGroupAttributes.size() == 3) {
					this.name = workflowGroupAttributes.get(0);
					this.type = workflowGroupAttributes.get(1);
					this.owner = workflowGroupAttributes.get(2);
				}
			}
		}
	}

	public void saveToProperty(MapProperty prop) {
		super.saveToProperty(prop);
		prop.setProperty(new StringProperty(TYPE, type));
		prop.setProperty(new StringProperty(OWNER, owner));
	}
	
	public void loadFromProperty(MapProperty prop) {
		super.loadFromProperty(prop);
		// The type and owner keys must both be present, because each lookup result is read without
		// a check.
		type = prop.get(TYPE).getStringValue();
		owner = prop.get(OWNER).getStringValue();
	}
	
	@Override
	public String toString() {
		// Shown as label: name/type (owner), followed by any tag suffix.
		return BasePanel.getLangString("ReportDataCollectorWorkflowGroup") + ": " + name + "/" + type + " (" + owner + ")" + super.toString();
	}

	public String getType() {
		return type;
	}

	public String getOwner() {
		return owner;
	}
	
}

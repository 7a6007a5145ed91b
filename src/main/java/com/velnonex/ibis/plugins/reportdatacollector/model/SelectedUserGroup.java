/*
 * A named selection entry for a user group, shown with a localized group label.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class SelectedUserGroup extends SelectedItemWithName {

	public SelectedUserGroup(String groupName) {
		super(groupName);
	}
	
	/**
	 * A MapProperty supplies tag and name; any other property is taken as the plain group name,
	 * with no tag.
	 */
	public SelectedUserGroup(IBISProperty prop) {
		if(prop instanceof MapProperty) {
			loadFromProperty((MapProperty)prop);
		} else {
			this.name = prop.getStringValue();
		}
	}
	
	@Override
	public String toString() {
		return BasePanel.getLangString("ReportDataCollectorGroup") + ": " + name +  super.toString();
	}
	
	
}

/*
 * A named selection entry for a user, shown with a localized user label.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class SelectedUser extends SelectedItemWithName {
	
	
	
	public SelectedUser(String userName) {
		super(userName);
	}
	
	/**
	 * A MapProperty supplies tag and name; any other property is taken as the plain user name,
	 * with no tag.
	 */
	public SelectedUser(IBISProperty prop) {
		
		if(prop instanceof MapProperty) {
			loadFromProperty((MapProperty)prop);
		} else {
			this.name = prop.getStringValue();
		}
	}

	
	
	@Override
	public String toString() {
		return BasePanel.getLangString("ReportDataCollectorUser") + ": " + name + super.toString();
	}
	
	
	
}

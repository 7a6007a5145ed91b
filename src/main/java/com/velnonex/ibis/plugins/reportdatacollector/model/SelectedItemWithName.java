/*
 * Adds a name to a tagged selection entry and stores it next to the tag under the key name.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public class SelectedItemWithName extends SelectedItem{

	public static final String NAME = "name";
	
	protected String name;
	
	public SelectedItemWithName(String name) {
		this.name = name;
	}

	public SelectedItemWithName() {
	}
	
	public void saveToProperty(MapProperty prop) {
		super.saveToProperty(prop);
		prop.setProperty(new StringProperty(NAME, getName()));
	}
	
	public void loadFromProperty(MapProperty prop) {
		super.loadFromProperty(prop);
		// The name has no default, unlike the tag: the map must hold a name entry, because the
		// lookup result is read without a check.
		name = prop.get(NAME).getStringValue();
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {		
		return super.toString();
	}
	
	
}

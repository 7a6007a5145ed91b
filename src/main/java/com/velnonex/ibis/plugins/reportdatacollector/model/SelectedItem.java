/*
 * Base for report selection entries: holds an optional tag, writes it to and reads it from a
 * MapProperty under the key tag, and adds a bracketed tag suffix to the display text of
 * subclasses.
 */
package com.velnonex.ibis.plugins.reportdatacollector.model;

import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public class SelectedItem {

	public static final String DELIMITER = "@@@";
	public static final String TAG = "tag";

	protected String tag = null;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void saveToProperty(MapProperty prop) {
		prop.setProperty(new StringProperty(TAG, tag));
	}

	public void loadFromProperty(MapProperty prop) {
		tag = prop.getStringPropertyValue(TAG, null);
	}

	@Override
	public String toString() {
		if(tag != null) {
			return " [" + tag + "]";
		}
		return "";
	}



}

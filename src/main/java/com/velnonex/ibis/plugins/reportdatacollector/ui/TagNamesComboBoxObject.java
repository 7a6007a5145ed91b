/*
 * Wraps a tag name and its owning user or group as a combo box entry whose display text comes from
 * toString.
 */
package com.velnonex.ibis.plugins.reportdatacollector.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Class for combobox-Entries. Shows the tag name and its user or group when calling toString.
 */
public class TagNamesComboBoxObject {
	
	private final String tagName;
	private final String userOrGroupName;
	
	public TagNamesComboBoxObject(String tagName, String userOrGroupName){
		this.tagName = tagName;
		this.userOrGroupName = userOrGroupName;
	}
	
	public String getTagName() {
		return tagName;
	}

	public String getUserOrGroupName() {
		return userOrGroupName;
	}
	
	/**
	 * A set tag shows as "name [owner]", so ("Review", "team") gives "Review [team]". An unset tag
	 * shows the localized show-all text instead.
	 */
	@Override
	public String toString(){
		if(StringUtil.isSet(this.tagName)){
			return tagName + " [" + userOrGroupName + "]";
		} else {
			return BasePanel.getLangString("ReportDataCollectorShowAllTags");
		}
	}

}

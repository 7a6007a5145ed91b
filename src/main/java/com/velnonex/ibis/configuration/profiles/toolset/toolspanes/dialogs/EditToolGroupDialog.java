package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs;

import java.awt.Component;
import java.util.List;
import java.util.Map;

/**
 * Dialog for editing an existing tool group
 */
public class EditToolGroupDialog extends NewToolGroupDialog {

	public EditToolGroupDialog( Component parent, List<String> existingGroupNames ) {
		super( parent, existingGroupNames );
	}
	
	@Override
	protected String getDialogTitle() {
		return getLangString( "EditToolGroupDialog.Title" );
	}


	
	/**
	 * Sets the names of the provided language names to the text fields.
	 * 
	 * @param groupNames
	 */
	public void setGroupNames( Map<String, String> groupNames ) {
		// An empty or null map leaves both fields unchanged. A missing "de" or "en" key yields
		// null, which the setters ignore, so that field keeps its text.
		if (groupNames == null || groupNames.isEmpty()) return;
		
		this.setGermanProfileName( groupNames.get("de") );
		this.setEnglishProfileName(groupNames.get("en")); 
		
	}
	
	

	
}

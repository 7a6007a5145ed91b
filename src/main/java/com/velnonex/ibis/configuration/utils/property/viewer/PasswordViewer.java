package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.PasswordEditor;

import javax.swing.JPasswordField;

/**
 * Viewer for the password property.
 */
public class PasswordViewer extends PasswordEditor {

	/**
	 * Default constructor for the viewer
	 */
	public PasswordViewer() {		
		((JPasswordField)getCustomEditor()).setEditable(false);
	}
	
}

/*
 * Integer editor made read-only by switching off editing on its custom editor, which must be a
 * JFormattedTextField.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.IntegerEditor;

import javax.swing.JFormattedTextField;

public class IntegerViewer extends IntegerEditor {

	/**
	 * The viewer for an Integer property 
	 */
	public IntegerViewer() {
		((JFormattedTextField)getCustomEditor()).setEditable(false);
	}
	
}

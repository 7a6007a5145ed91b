/*
 * Long editor made read-only by turning off editing on its custom editor, cast to
 * JFormattedTextField.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.LongEditor;

import javax.swing.JFormattedTextField;

public class LongViewer extends LongEditor {
	
	/**
	 * View the Long property
	 */
	public LongViewer() {
		((JFormattedTextField)getCustomEditor()).setEditable(false);
	}
	
}

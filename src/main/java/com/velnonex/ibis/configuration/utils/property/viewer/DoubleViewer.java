/*
 * Double editor made read-only by casting its custom editor to JFormattedTextField, which it must
 * be, and switching editing off.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.DoubleEditor;

import javax.swing.JFormattedTextField;

public class DoubleViewer extends DoubleEditor {

	/**
	 * Viewer to show a Double
	 */
	public DoubleViewer() {
		((JFormattedTextField)getCustomEditor()).setEditable(false);
	}
	
}

/*
 * String list property editor shown read-only by locking its text field when the viewer is built.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.StringListPropertyEditor;

public class StringListPropertyViewer extends StringListPropertyEditor {

	/**
	 * Creates a new StringListPropertyViewer
	 */
	public StringListPropertyViewer() {
		getTextField().setEditable(false);
	}
	
}

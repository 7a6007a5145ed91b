/*
 * String editor made read-only by casting its custom editor to ComplexEditorPanel and disabling
 * editing of its text field.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.ComplexEditorPanel;
import com.velnonex.ibis.configuration.utils.property.editor.StringEditor;

public class StringViewer extends StringEditor {

	/**
	 * Default constructor for the viewer
	 */
	public StringViewer() {
		((ComplexEditorPanel)getCustomEditor()).getTextField().setEditable(false);
	}

}

/*
 * Color editor shown read-only: the constructor hides and disables the edit button and makes the
 * text field non-editable.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.ColorEditor;

/**
 * Viewer variant of the color editor
 */
public class ColorViewer extends ColorEditor {


	public ColorViewer() {
		getEditButton().setVisible(false);
		getEditButton().setEnabled(false);
		getTextField().setEditable(false);
	}

}

/*
 * List property editor shown read-only by making its text field non-editable in the constructor.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.ListPropertyEditor;

public class ListPropertyViewer extends ListPropertyEditor {

	/**
	 * Viewervariant for the ListPropertyEditor.
	 */
	public ListPropertyViewer() {
		this.getTextField().setEditable(false);
	}
	
}

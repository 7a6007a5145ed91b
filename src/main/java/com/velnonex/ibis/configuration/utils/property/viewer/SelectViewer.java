package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.SelectEditor;

public class SelectViewer extends SelectEditor{

	/**
	 * Viewer class to view the SelectProperty
	 * only to display what is there
	 */
	public SelectViewer() {
		// Disables the selection component, so the current choice shows but cannot change.
		getCustomEditor().setEnabled(false);
	}

}

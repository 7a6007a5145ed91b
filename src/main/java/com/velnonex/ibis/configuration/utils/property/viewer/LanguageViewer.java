package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.LanguageEditor;

/**
 * View the language property
 */
public class LanguageViewer extends LanguageEditor {

	/**
	 * Constructor for the View
	 */
	public LanguageViewer() {
		// The inherited editor field is disabled directly to block changes.
		editor.setEnabled(false);
	}
}

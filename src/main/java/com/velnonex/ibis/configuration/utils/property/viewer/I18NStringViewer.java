/*
 * I18N string editor used as a viewer: the edit button stays enabled, and each dialog request
 * builds a new I18NStringEditorDialog with its flag false.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.I18NStringEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NStringEditorDialog;

/**
 * Viewer for I18N Strings
 */
public class I18NStringViewer extends I18NStringEditor {

	/**
	 * Default Constructor
	 */
	public I18NStringViewer() {
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new I18NStringEditorDialog(getOwner(), false);
	}
}

/*
 * I18N text editor used as a viewer: the edit button stays enabled, and each dialog request builds
 * a new I18NTextEditorDialog with its flag false.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.I18NTextEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NTextEditorDialog;

/**
 * Viewer for I18N texts
 */
public class I18NTextViewer extends I18NTextEditor {

	/**
	 * Constructor for the I18N Text Viewer
	 */
	public I18NTextViewer() {
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new I18NTextEditorDialog(getOwner(), false);
	}
}

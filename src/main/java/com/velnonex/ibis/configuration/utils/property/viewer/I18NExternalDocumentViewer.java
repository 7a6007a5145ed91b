/*
 * I18N external document editor used as a viewer: the edit button stays enabled, and each dialog
 * request builds a new I18NExternalDocumentEditorDialog for the owner with its boolean flag set to
 * false.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.I18NExternalDocumentEditor;
import com.velnonex.ibis.configuration.utils.property.editor.I18NExternalDocumentEditorDialog;

/**
 * Viewer for the i18n external document
 */
public class I18NExternalDocumentViewer extends I18NExternalDocumentEditor {

	/**
	 * The viewer constructor
	 */
	public I18NExternalDocumentViewer() {
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new I18NExternalDocumentEditorDialog(getOwner(), false);
	}
}

package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.ExternalDocumentEditor;

import java.awt.Component;

/**
 * Viewer to show a external Document.
 * Very similar to the editor. 
 */
public class ExternalDocumentViewer extends ExternalDocumentEditor {

	/**
	 * Creates a new ExternalDocumentViewer
	 */
	public ExternalDocumentViewer() {
		super();
		// Stays enabled so the view-only document dialog can still be opened.
		getEditButton().setEnabled(true);
	}

	@Override
	public AbstractDialog createDialog() {
		return new MyExternalDocumentDialog(getOwner());
	}
	
	/**
	 * Sub class of the ExternalDocumentDialog in order to turn off the editing
	 * functions.
	 */
	private class MyExternalDocumentDialog extends ExternalDocumentDialog {

		public MyExternalDocumentDialog(Component _owner) {
			super(_owner);
			// Cleared before buildDialog() runs, so the dialog is built with editing switched off.
			isEditable = false;
			buildDialog();
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("ExternalDocumentEditorDialogInfoViewInfo");
		}

		@Override
		public boolean isCanceled() {
			// Always canceled, so no way of closing counts as a confirmed change.
			return true;
		}
	}
	
}

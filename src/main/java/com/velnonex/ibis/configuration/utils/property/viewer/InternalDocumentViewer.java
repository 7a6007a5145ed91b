package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.InternalDocumentEditor;

import java.awt.Component;

public class InternalDocumentViewer extends InternalDocumentEditor {

	/**
     * Default Constructor
     */

	public InternalDocumentViewer() {
		super();
		// Stays enabled so the view-only document dialog can still be opened.
		getEditButton().setEnabled(true);
	}

	@Override
	public AbstractDialog createDialog() {
		return new MyDocumentDialog(getOwner());
	}
	
	private class MyDocumentDialog extends DocumentDialog {

		/**
		 * Creates a new MyDocumentDialog with the given owner
		 * @param _owner the owner component of the dialog
		 */
		public MyDocumentDialog(Component _owner) {
			super(_owner);
			// Cleared before buildDialog() runs, so the dialog is built read-only.
			isEditable = false;
			buildDialog();
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}
		
		@Override
		public boolean isCanceled() {
			// Always canceled, so closing is never treated as a change.
			return true;
		}
		
	}
}

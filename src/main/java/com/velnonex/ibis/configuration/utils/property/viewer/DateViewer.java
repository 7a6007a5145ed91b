package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.DateEditor;

import java.awt.Component;

public class DateViewer extends DateEditor {

	/**
	 * A Date editor as a viewer
	 */
	public DateViewer() {
		// Kept enabled so the view-only date dialog can still be opened.
		getEditButton().setEnabled(true);
		getTextField().setEditable(false);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new MyDateDialog(getOwner());
	}

	/**
	 * Subclass of the Date dialog in order to turn off the editing
	 */
	private static class MyDateDialog extends DateDialog {

		public MyDateDialog(Component _owner) {
			super(_owner);
			// The disabled date panel shows the date without allowing edits.
			myDatePanel.setEnabled(false);
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		public boolean isCanceled() {
			// Always canceled, so closing never counts as a confirmed change.
			return true;
		}
	}
	
}

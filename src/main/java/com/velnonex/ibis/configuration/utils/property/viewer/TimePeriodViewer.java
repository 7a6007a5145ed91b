package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.configuration.utils.property.editor.TimePeriodEditor;

import java.awt.Component;

/**
 * Viewer for the Time period. 
 */
public class TimePeriodViewer extends TimePeriodEditor {

	/**
	 * Creates a new TimePeriodViewer
	 */
	public TimePeriodViewer() {
		getEditButton().setEnabled(true);
		// Kept enabled so the dialog can still open, while the field itself stays read-only.
		getTextField().setEditable(false);
	}
	
	@Override
	public DayToSecondTimePeriodDialog createDialog() {
		return new MyTimePeriodDialog(getOwner());
	}
	
	/**
	 * Subclass of the Dialog in order to be able to disable the editing functions.
	 */
	private static class MyTimePeriodDialog extends DayToSecondTimePeriodDialog {

		public MyTimePeriodDialog(Component _owner) {
			super(_owner);
			// Cleared before buildDialog() runs, so the dialog is built without editing.
			isEditable = false;
			buildDialog();
		}
		
		@Override
		protected String getDialogDescription() {
			return null;
		}
		
		@Override
		public boolean isCanceled() {
			// Always canceled, so no way of closing counts as a change.
			return true;
		}
		
	}
	
}

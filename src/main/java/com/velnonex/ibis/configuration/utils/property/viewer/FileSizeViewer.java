/*
 * File size editor turned into a viewer. Its dialog shows the value with both the unit and value
 * inputs disabled, reports every close as canceled and offers only an OK button.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.configuration.utils.property.editor.FileSizeEditor;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Viewer variant for the file size 
 */
public class FileSizeViewer extends FileSizeEditor {

	/**
	 * Creates a new FileSizeViewer
	 */
	public FileSizeViewer() {
		// The edit button stays enabled; the locking down happens in the dialog instead.
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new MyFileSizeDialog(getOwner());
	}
	
	/**
	 * Sub class of the file size dialog in order to set to view only
	 */
	private static class MyFileSizeDialog extends FileSizeDialog {

		/**
		 * Both inputs are disabled only after the base constructor has run.
		 */
		public MyFileSizeDialog(Component _owner) {
			super(_owner);
			setUnitEnabled(false);
			setValueEnabled(false);
		}
		
		@Override
		public boolean isCanceled() {
			return true;
		}
		
		/**
		 * Replaces the base button pane with one holding just an OK button, assigning the
		 * inherited okAction and okButton fields before wrapping the button.
		 */
		@Override
		protected JComponent createButtonPane() {
			okAction = new OkAction();
			okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
			return new DialogButtonsPanel(okButton);
		}
		
	}
}

/*
 * Text editor dialog reduced to a read-only view. The text area cannot be edited, the description
 * is null, only an OK button is offered and every close counts as canceled.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.property.editor.TextEditorDialog;

import java.awt.Component;

import javax.swing.JComponent;

public class TextViewerDialog extends TextEditorDialog {

	public TextViewerDialog(Component _owner) {
		super(_owner);
		myTextArea.setEditable(false);
	}
	
	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	@Override
	public boolean isCanceled() {
		return true;
	}
	
	/**
	 * Assigns the inherited okAction and okButton before wrapping the button, replacing the base
	 * dialog's button pane.
	 */
	@Override
	protected JComponent createButtonPane() {
		okAction = new OkAction();
		okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
		return new DialogButtonsPanel(okButton);
	}
	
}

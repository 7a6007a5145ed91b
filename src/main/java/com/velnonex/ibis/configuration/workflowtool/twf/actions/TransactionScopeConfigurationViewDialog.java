/*
 * Shows transaction scope settings without allowing changes, by reusing the edit dialog's layout
 * and loading. After the parent has built the dialog and loaded the values, the constructor
 * disables the settings pane's components. There is no description, and the button row holds a
 * single cancel button labelled "Ok" with a submit icon, so the dialog can only be closed through
 * cancel.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import javax.swing.JComponent;

public class TransactionScopeConfigurationViewDialog extends TransactionScopeConfigurationEditDialog {

	/**
	 * Constructor
	 * @param drawSurface the draw surface
	 * @param drawElement the draw element (transaction scope)
	 * @param propertyHandler the properties for the transaction scope
	 */
	public TransactionScopeConfigurationViewDialog(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler) {
		super(drawSurface, drawElement, propertyHandler);
		// This must follow the super call, because the pane exists only once the parent has built
		// the dialog.
		setEnableComponents(transactionScopeSettingsPane, false);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("TransactionScope.Settings.dialog.view.title");
	}

	@Override
	protected String getDialogDescription() {
		// No description text is shown in view mode.
		return null;
	}

	protected void saveProperties() {
		// nothing to do
	}

	protected boolean isEditMode() {
		return false;
	}

	@Override
	protected String getCancelButtonLabelKey() {
		return "Ok";
	}

	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}

	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}

	@Override
	protected JComponent createButtonPane() {
		// Only a cancel action and button are created; the label and icon overrides above make
		// that single button read as "Ok".
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}
}

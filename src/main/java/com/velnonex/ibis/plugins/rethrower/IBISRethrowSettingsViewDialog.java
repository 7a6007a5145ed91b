/*
 * Reuses the edit dialog as a read-only view. The checkbox is disabled, and the button row is
 * replaced by one button that runs the cancel action but is labeled Ok with a submit icon. Closing
 * therefore always goes through cancel.
 */
package com.velnonex.ibis.plugins.rethrower;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;

import javax.swing.JComponent;

public class IBISRethrowSettingsViewDialog extends IBISRethrowSettingsEditDialog {

	public IBISRethrowSettingsViewDialog(Component parent, MapProperty throwSettings, I_Workflow workflow) {
		super(parent, throwSettings, workflow);
		// The superclass constructor has already built the dialog and loaded the values, so the
		// checkbox exists and shows the stored state when it is disabled here.
		ComponentUtils.setEnableComponents(additionalErrorProcessing, false);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("rethrow.settings.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		return true;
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
		cancelAction = new AbstractDialog.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}
	
}

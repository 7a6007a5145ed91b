/*
 * Reuses the edit dialog's layout and value loading to show Throw settings without allowing
 * changes. After the parent constructor has loaded the values, every input is disabled and
 * validation always succeeds. The dialog has no description. The button pane holds a single cancel
 * action that is relabeled and given an icon as "Ok", so closing the dialog goes through cancel.
 */
package com.velnonex.ibis.plugins.thrower;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.Component;

import javax.swing.JComponent;

public class IBISThrowSettingsViewDialog extends IBISThrowSettingsEditDialog {

	public IBISThrowSettingsViewDialog(
			Component parent, 
			MapProperty throwSettings,
			I_Workflow workflow, 
			CombinedScopeVariableDefinitions variableDefinitions) {
		super(parent, throwSettings, workflow, variableDefinitions);
		
		// These calls follow super, which builds and fills the components being disabled.
		ComponentUtils.setEnableComponents(faultNameField, false);
		ComponentUtils.setEnableComponents(faultTextFromVarRB, false);
		ComponentUtils.setEnableComponents(faultVariableCB, false);
		ComponentUtils.setEnableComponents(fixedFaultTextRB, false);
		ComponentUtils.setEnableComponents(faultTextField, false);
		ComponentUtils.setEnableComponents(additionalErrorProcessing, false);		
	}
	
		@Override
	protected String getDialogTitle() {
		return getLangString("throw.settings.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	@Override
	protected boolean validateDialog() {
		return true;
	}
	
	/* (non-Javadoc)
	 * Overrides the label from "Cancel" to "Ok" because it is a
	 * View-Only Dialog.
	 */
	@Override
	protected String getCancelButtonLabelKey() {
		return "Ok";
	}
	
	/* (non-Javadoc)
	 * Overrides the mnemonic to be the mnemonic of the "Ok" button
	 */
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
	
	/* (non-Javadoc)
	 * Sets the icon for the button
	 */
	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}
	
	@Override
	protected JComponent createButtonPane() {
		// Only the cancel action and its button are built, so the dialog shows no separate confirm
		// button.
		this.cancelAction = new AbstractDialog.CancelAction();
		this.cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}

}

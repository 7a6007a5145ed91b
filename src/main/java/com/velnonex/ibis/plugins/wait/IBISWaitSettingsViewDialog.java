package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * This is the view only dialog to display the wait connector settings
 * 
 */
public class IBISWaitSettingsViewDialog extends IBISWaitSettingsEditDialog {


	/**
	 * creates a new {@link IBISWaitSettingsViewDialog} 
	 * @param parent the parent component
	 * @param waitSettings the wait/synchronize connector settings
	 * @param workflow the current workflow
	 * @param variableDefinitions the variable definitions
	 * @param workflowSchemas the schemas of the workflow
	 */
	public IBISWaitSettingsViewDialog(Component parent, MapProperty waitSettings, I_Workflow workflow,
			VariableDefinitions variableDefinitions, WorkflowSchemas workflowSchemas){
		// The panels exist only after the parent constructor has built them. They are disabled
		// here so the settings can be seen but not changed.
		super(parent, waitSettings, workflow, variableDefinitions, workflowSchemas);
		ComponentUtils.setEnableComponents(waitForPanel, false);
		ComponentUtils.setEnableComponents(waitUntilPanel, false);
		ComponentUtils.setEnableComponents(waitXPathPanel, false);
	}


	@Override
	protected String getDialogTitle() {
		return getLangString("wait.settings.dialog.title");
	}
	
	@Override
	protected String getDialogDescription() {
		return getLangString("wait.settings.dialog.view.description");
	}
	
	/**
	 * Nothing can be edited, so closing is always allowed.
	 */
	@Override
	protected boolean validateDialog() {
		return true;
	}


	/**
	 * The cancel button is relabelled as Ok, so closing this view always goes through the cancel
	 * path.
	 */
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

	
	/**
	 * Only a single button is created. It keeps the component name "Cancel" even though it is
	 * labelled Ok.
	 */
	@Override
	protected JComponent createButtonPane() {
		// The ok button calls the cancel action
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(
				cancelAction).
				withName("Cancel");
		return new DialogButtonsPanel( cancelButton );
	}

	@Override
	public String getComponentName() {
		return "ViewWaitConnectorSettings";
	}


}

package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * read-only variant of ModuleMappingOfVariablesEditDialog for viewing the variable mapping of a module.
 * The table is disabled for input and the only button closes the dialog.
 *
 */
public class ModuleMappingOfVariablesViewDialog extends ModuleMappingOfVariablesEditDialog {


	/**
	 * Constructor
	 * @param parent
	 * @param moduleProperties
	 * @param systemPropMap
	 * @param moduleNode
	 * @param _workfow
	 * @param _moduleID
	 * @param showModuleIds
	 */
	public ModuleMappingOfVariablesViewDialog(Component parent, Properties moduleProperties, Map systemPropMap,
			ModuleData moduleNode, I_Workflow _workfow, String _moduleID, boolean showModuleIds ) {
		// The parent constructor builds the whole dialog, so the overrides below already run
		// during it. They may only use fields set before buildDialog, such as moduleName and
		// moduleID.
		super( parent, moduleProperties, systemPropMap, moduleNode, _workfow, _moduleID, showModuleIds );
		// Disabling happens after the table exists; the data is shown but cannot be edited.
		pTable.setEnabled(false);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("PropertyMappingViewTitle");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString( "PropertyMappingViewDescription", new String[]{moduleName, moduleID});
	}
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getCancelButtonLabelKey()
	 */
	@Override
	protected String getCancelButtonLabelKey() {
		// The cancel button is the only button here, so it is labelled "Ok". Closing the dialog
		// with it is still a cancel.
		return "Ok";
	}
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getCancelButtonLabelMnemonicKey()
	 */
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getCancelButtonImageIconName()
	 */
	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createButtonPane()
	 */
	@Override
	protected JComponent createButtonPane() {
		// No OK or reset action is created, so the mapping cannot be saved or reset from this
		// dialog.
		cancelAction = new AbstractDialog.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}

	public String getComponentName() {
		return "ViewModuleMappingOfVariables";
	}
}

/*
 * Shows a web service listener's settings without letting them be changed. It reuses the parent
 * edit dialog's construction but swaps in the view panel through the panel hook. It also replaces
 * the button row with one button bound to the cancel action, shown as "Ok" with a submit icon.
 * There is no apply button, so the dialog only offers a way to close it.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.JComponent;

/**
 * Dialog to view properties of web service listener
 *
 */
public class ListenerWebServiceSettingsViewDialog extends ListenerWebServiceSettingsEditDialog
{
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Creates a new ListenerWebServiceSettingsViewDialog
	 *
	 * @param drawSurface
	 * @param workflow
	 * @param webServiceSettings
	 * @param moduleProperties  module properties
	 * @param moduleData
	 * @param wfModule
	 */
	public ListenerWebServiceSettingsViewDialog(DrawPanelTechnicalWorkflowBase drawSurface,
		I_Workflow workflow, MapProperty webServiceSettings, IBISPropertyHandler moduleProperties,
		ModuleData moduleData, TechnicalWorkflowModule wfModule)
	{
		super(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
	}

	/**
	 * Panel factory hook of the parent dialog, overridden so the dialog embeds the disabled view
	 * panel instead of the editable one with the same arguments.
	 */
	@Override
	protected ListenerWebServiceSettingsViewPanel createSettingsPanel(
		DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow,
		MapProperty webServiceReqRespSettings, IBISPropertyHandler moduleProperties,
		ModuleData moduleData, TechnicalWorkflowModule wfModule)
	{
		return new ListenerWebServiceSettingsViewPanel(drawSurface, workflow,
			webServiceReqRespSettings, moduleProperties, moduleData, wfModule);
	}
	
	@Override
	protected JComponent getFirstFocusComponent()
	{
		// No component is named to receive initial focus, since the view panel's fields are
		// disabled.
		return null;
	}
	
	/**
	 * The cancel button's label, mnemonic and icon keys are reused so the only button reads "Ok"
	 * while keeping cancel behaviour.
	 */
	@Override
	protected String getCancelButtonLabelKey()
	{
		return "Ok";
	}
	
	@Override
	protected String getCancelButtonLabelMnemonicKey()
	{
		return "Ok_MNEMONIC";
	}
	
	@Override
	protected String getCancelButtonImageIconName()
	{
		return "16x16/colored/submit_16.png";
	}


	
	@Override
	protected JComponent createButtonPane()
	{
		// Both fields are inherited, so assigning them here lets the parent's cancel handling
		// refer to this single button.
		cancelAction = new AbstractDialog.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

		return new DialogButtonsPanel(cancelButton);
	}

	/**
	 * Distinct from the edit dialog's name, so the two dialogs can be told apart by component
	 * name.
	 */
	@Override
	public String getComponentName()
	{
		return "ViewListenerWebServiceSettingsDialog";
	}
}

/*
 * A wizard page for a web service caller module that asks whether the WSDL definition comes from a
 * partner link and shows which workflow the module belongs to. initializePanel builds the radio
 * pair and a read-only workflow name field. prepareComponents must run after it, because it fills
 * those components from the model and from the server and local workflows that contain this
 * module. savePanel writes the choice, and the useMetro flag, back to the model.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WebServiceCallerWizardPanel extends ModuleEditorWizardBasePanel
{
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceCallerWizardPanel.class);

	/**
	 * Filled by prepareComponents from the workflow trees. When both are found, the local one is
	 * the one displayed.
	 */
	private I_Workflow localWorkflow = null;
	private I_Workflow serverWorkflow = null;

	private IBISJRadioButton useNoPartnerLinkRadioButton;
	private IBISJRadioButton usePartnerLinkRadioButton;

	private IBISJTextField workflowNameField;

	@Override
	public String getTitle()
	{
		return getLangString("WebServiceConnectorOutputTitle");
	}

	@Override
	public String getDescription()
	{
		return getLangString("WebServiceConnectorOutputDescription");
	}

	@Override
	protected void initializePanel()
	{
		JPanel wizardPanel = new JPanel(new RowLayout());

		DialogGroupPanel wsdlDefWherePanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorWSDLDefinitionWhere"));

		// create radio buttons

		this.useNoPartnerLinkRadioButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WebServiceConnector.Caller.UseNoPartnerLink")).withName("UseNoPartnerLink");
		this.usePartnerLinkRadioButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WebServiceConnector.Caller.UsePartnerLink")).withName("UsePartnerLink");

		ComponentUtils.group(useNoPartnerLinkRadioButton, usePartnerLinkRadioButton);

		wsdlDefWherePanel.addAsRow(useNoPartnerLinkRadioButton);
		wsdlDefWherePanel.addAsRow(usePartnerLinkRadioButton);

		// add components

		JPanel workflowWsdlOptionsPanel = new JPanel(new PropertyLayout());
		workflowWsdlOptionsPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorWorkflow")));
		workflowNameField = IBISComponentFactory.createTextField().withName("WorkflowName");
		// The field only displays the workflow name; the user cannot edit it.
		workflowNameField.setEditable(false);
		workflowWsdlOptionsPanel.add(workflowNameField);

		// The 16-pixel strut indents the workflow row under the radio buttons.
		wsdlDefWherePanel.addAsRow(Box.createHorizontalStrut(16), workflowWsdlOptionsPanel);

		wizardPanel.add(wsdlDefWherePanel);

		addScrollable(wizardPanel);
	}

	@Override
	protected void prepareComponents()
	{
		// Only the first matching workflow of each tree is kept when several contain this module.
		List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(getModuleName()));
		if (serverWorkflows != null && !serverWorkflows.isEmpty())
		{
			this.serverWorkflow = serverWorkflows.get(0);
		}

		List<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(getModuleName()));
		if (localWorkflows != null && !localWorkflows.isEmpty())
		{
			this.localWorkflow = localWorkflows.get(0);
		}

		// support in new mode - get from current surface
		if (this.localWorkflow == null && isModeNew() && BasePanel.getWorkflowPanel().isVisible())
		{
			this.localWorkflow = BasePanel.getWorkflowPanel().getCurrentDiagramSurface().getCurrentWorkflowTreeNode().getWorkflow();
		}

		Tracer.debug("serverWorkflow: " + serverWorkflow);
		Tracer.debug("localWorkflow: " + localWorkflow);

		// UsePartnerLink handling

		boolean usePartnerLink = getModel().getBoolProperty("usePartnerLink", false);

		// Both buttons are set explicitly from the one flag, so exactly one starts selected.
		useNoPartnerLinkRadioButton.setSelected(!usePartnerLink);
		usePartnerLinkRadioButton.setSelected(usePartnerLink);

		if (serverWorkflow == null && localWorkflow == null)
		{
			workflowNameField.setText(BasePanel.getLangString("WebServiceConnectorNotAssignedToWorkflow"));
		}
		else
		{
			// The local workflow wins. For example, if both trees hold a workflow, the local one's
			// name is shown.
			I_Workflow workflow = (localWorkflow != null) ? localWorkflow : serverWorkflow;
			workflowNameField.setText(workflow.getName());
		}
	}

	@Override
	public void savePanel()
	{
		// Choosing the partner link also forces useMetro on. Choosing none leaves useMetro
		// untouched, except in new mode below.
		if (usePartnerLinkRadioButton.isSelected())
		{
			getModel().setProperty("usePartnerLink", true);

			getModel().setProperty("useMetro", true);

		}
		else
		{
			getModel().setProperty("usePartnerLink", false);
		}

		// New modules always get useMetro true, whichever radio button is selected.
		if (isModeNew())
		{
			getModel().setProperty("useMetro", true);

		}
	}

	@Override
	public WizardErrors validatePanel()
	{
		// Always returns null; this page makes no checks.
		return null;
	}

}

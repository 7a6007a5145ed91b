/*
 * Sets up the wizard for creating an organigram diagram. The wizard stops after the general
 * settings panel and shows the same icon and type label as the edit wizard. The static
 * generateWorkflows method gathers the name, the group and the organigram settings into one
 * property set, sends it to the server with a blocking client call, and parses the XML reply into
 * workflows.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.organigram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractNewDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.OrganigramConfiguration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.StringReader;

public class NewOrganigramDiagramWizardDelegate extends AbstractNewDiagramWizardDelegate {

	private static final IBISTracer Tracer = IBISTracer.getTracer(NewOrganigramDiagramWizardDelegate.class);

	public NewOrganigramDiagramWizardDelegate(WorkflowDialogModel pWorkflowModel) {
		super(pWorkflowModel);
	}
	
	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// this one is the last panel
		return null;
	}

	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_org_active_40.png"; //$NON-NLS-1$
	}

	@Override
	public String getDiagramTypName() {
		// Reuses the edit wizard's localized label, so the new, edit and view wizards all show the
		// same diagram type name.
		return EditOrganigramDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	protected void wizardFinished() {
		super.wizardFinished();
		
		
	}
	
	/**
	 * This method is static, so callers can generate organigram workflows without creating a
	 * wizard instance.
	 */
	public static I_Workflows generateWorkflows(TranslatableText pWorkflowName,
			TranslatableText pWorkflowGroup,
			OrganigramConfiguration pOrgConf) throws VelnonexException {

		IBISPropertyHandler props = new IBISPropertyHandler();
		
		// Only the default-language text of the name and group is sent, so other translations do
		// not reach the server request.
		props.setProperty("workflowName", pWorkflowName.getDefaultLanguageText());
		props.setProperty("workflowGroupName", pWorkflowGroup.getDefaultLanguageText());
		props.setProperty("rootOrgID", pOrgConf.getRootOrgID());
		props.setProperty("generationDepth", pOrgConf.getDepth());
		// The flag is sent as the text "true" or "false" because every value in the property set
		// is carried as a string.
		props.setProperty("generateFunctionOrganigram", Boolean.toString(pOrgConf.isGenerateFunctionOrganigram()));
		props.setProperty("functionOrganigramName", pOrgConf.getFunctionOrganigramName());
		// The roles to hide are joined into one comma-separated value.
		props.setProperty("hideRoles", StringUtil.implode(",", pOrgConf.getRolesToIgnore()));

		// The call waits for the server's reply and runs under the current user's name; the reply
		// must be workflows XML that the reader below can parse.
		String iWorkflowsAsXML = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(),
				"getOrganigramFromPortal",
				props.saveToString());

		DefaultWorkflowsReader workflowsReader = new DefaultWorkflowsReader();
		return workflowsReader.read(new StringReader( iWorkflowsAsXML ));
	}
	
	@Override
	public I_Workflow getNewWorkflow() {
		// This override only delegates to the parent.
		return super.getNewWorkflow();
	}
	
	@Override
	public String getComponentName() {
		return "NewOrganigram";
	}
}

package com.velnonex.ibis.configuration.wizards.diagrams.organigram;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.OrganigramConfiguration;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.RulesConfiguration;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Wizard for editing an organigram diagram. The general settings panel is its only panel.
 */
public class EditOrganigramDiagramWizard extends AbstractEditDiagramWizard{

	private static final IBISTracer Tracer = IBISTracer.getTracer(EditOrganigramDiagramWizard.class);

	/**
	 * Resolved once when the class loads. The New and View wizards reuse it, so all three show the
	 * same diagram type name.
	 */
	static final String DIAGRAM_TYPE_WIZARD = BasePanel.getLangString("organigram");
	
	public EditOrganigramDiagramWizard(WorkflowDialogModel pWorkflowModel) {
		super(pWorkflowModel);
	}
	
	public EditOrganigramDiagramWizard(WizardMode pWizardMode, WorkflowDialogModel pWorkflowModel) {
		super(pWizardMode, pWorkflowModel);
	}
	
	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		// Returning null makes the general settings panel the last one.
		return null;
	}

	@Override
	public String getImageIconPath() {
		return "40x40/colored/leaf_org_active_40.png"; //$NON-NLS-1$
	}

	@Override
	public String getDiagramTypName() {
		return DIAGRAM_TYPE_WIZARD;
	}

	@Override
	protected void wizardFinished() {
		super.wizardFinished();
		
		
	}
	
	/**
	 * Carries the settings of the old diagram over to a regenerated one, then replaces the diagram
	 * in the tree node currently on display.
	 */
	private void createGeneratedOrganigram(I_Workflow pNewWorkflow, I_Workflow pOldWorkflow,
			WorkflowDialogModel pWorkflowModel,
			OrganigramConfiguration pOrgConf) {
		WorkflowTreeNode workflowTreeNode = BasePanel.getWorkflowPanel().getWorkflowTreeNodeInDisplay();
		
		// A diagram that was never stored stays "new". Any other previous status becomes
		// "modified".
		if ("new".equals(pOldWorkflow.getStatus())) {
			pNewWorkflow.setStatus("new");
		}
		else {
			pNewWorkflow.setStatus("modified");
		}
		
		pNewWorkflow.setType(pWorkflowModel.getWorkflowType());
		pNewWorkflow.getTranslatableComment().setValues(pWorkflowModel.getComment());
		pNewWorkflow.getMetadata().setProperties(pWorkflowModel.getMetadata());
		
		// set organigram settings
		pOrgConf.saveTo(pNewWorkflow.getProperties());
		
		// set rules
		RulesConfiguration rulesConfiguration = new RulesConfiguration(pOldWorkflow.getProperties());
		// Rules are read from the old workflow so they survive regeneration. An empty list leaves
		// the property unset instead of writing an empty value.
		if (!rulesConfiguration.getRules().isEmpty()) {
			pNewWorkflow.getProperties().setProperty(rulesConfiguration.getRulesProperty());
		}
		
		// set rule sets
		if (!rulesConfiguration.getRuleSets().isEmpty()){
			pNewWorkflow.getProperties().setProperty(rulesConfiguration.getRuleSetsProperty());
		}
		
		// rules migration configuration
		if (pOldWorkflow.getProperties().getBoolProperty("RulesMigrated", false)) {
			pNewWorkflow.getProperties().setProperty("RulesMigrated", true);
		}
		
		// set the same UID as the old diagram
		pNewWorkflow.setUID(pOldWorkflow.getUId());
		
		// set the new diagram within the tree node
		workflowTreeNode.setWorkflow(pNewWorkflow);
	}
	
	/**
	 * Puts a generated function organigram into the local tree, looked up by workflow name.
	 */
	private void createGeneratedFunctionOrganigram(I_Workflow pWorkflow, WorkflowDialogModel pWorkflowModel) {
		WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
		LocalWorkflowTree localWorkflowTree = workflowPanel.getLocalWorkflowTree();
		ServerWorkflowTree serverWorkflowTree = workflowPanel.getServerWorkflowTree();		
		WorkflowTreeNode workflowTreeNode;
		
		workflowTreeNode = localWorkflowTree.getWorkflowTreeNode(pWorkflow.getName());
		
		// The name is missing locally. The status then depends on the server tree: absent there
		// gives "new", present gives "modified".
		if (workflowTreeNode == null) {
			// workflow is not in the local tree
			// hence, we need to create a new one having a status set depending on the situation
			// whether the diagram is currently stored on the portal or not
			
			WorkflowTreeNode workflowTreeNodeFromPortal = serverWorkflowTree.getWorkflowTreeNode(pWorkflow.getName());
			if (workflowTreeNodeFromPortal == null) {
				// workflow is neither in the local tree nor in the server tree
				// hence, set the new status
				pWorkflow.setStatus("new");
			}
			else {
				// workflow is not in the local tree but in the server tree
				// hence, set status modified
				pWorkflow.setStatus("modified");
			}
			// Only a newly added node gets the current user as checkout user. An existing node
			// keeps its checkout user.
			pWorkflow.setCheckoutUser(CurrentUser.getName());
			pWorkflow.setType(pWorkflowModel.getWorkflowType());
			pWorkflow.getTranslatableComment().setValues(pWorkflowModel.getComment());
			pWorkflow.getMetadata().setProperties(pWorkflowModel.getMetadata());
			
			// create new workflow tree node and add it to the local tree
			workflowTreeNode = 
				localWorkflowTree.addWorkflowNode(CurrentUser.getName(), "", pWorkflow);
		}
		else {
			// workflow is already in the local tree
			// hence, keep the current status
			String currentWorkflowStatus = workflowTreeNode.getWorkflow().getStatus();
			// An existing local node keeps "new" if it was never stored. Otherwise it becomes
			// "modified".
			if ("new".equals(currentWorkflowStatus)) {
				pWorkflow.setStatus("new");
			}
			else {
				pWorkflow.setStatus("modified");
			}
			pWorkflow.setType(pWorkflowModel.getWorkflowType());
			pWorkflow.getTranslatableComment().setValues(pWorkflowModel.getComment());
			pWorkflow.getMetadata().setProperties(pWorkflowModel.getMetadata());
			
			// set the new diagram within the tree node
			workflowTreeNode.setWorkflow(pWorkflow);
		}
	}

	@Override
	public String getComponentName() {
		return "EditOrganigram";
	}

	
}

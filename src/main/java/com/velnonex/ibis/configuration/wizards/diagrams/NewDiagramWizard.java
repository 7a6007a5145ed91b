/*
 * Runs the new-diagram wizard by forwarding each type-specific question (icon, type name, panels,
 * component name, finish action, created workflow) to an AbstractNewDiagramWizardDelegate. The
 * caller supplies the first delegate. When setNewWorkflowType changes the type, the factory
 * supplies a new delegate, and the name, icon and following panels are rebuilt. The finished
 * workflow can then be placed in the local workflow tree with addDiagramToLocalTree.
 */
package com.velnonex.ibis.configuration.wizards.diagrams;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramMetadataWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class NewDiagramWizard extends AbstractEditDiagramWizard {

	private AbstractNewDiagramWizardDelegate delegate;

	public NewDiagramWizard(AbstractNewDiagramWizardDelegate delegate){
		super(WizardMode.NEW, delegate.getWorkflowModel());
		setDelegate(delegate);
		setEnablePrematureFinishInModeNew(true);
	}

	public void setNewWorkflowType(String newWorkflowType) {
		// The type is written to the workflow model before the factory call, because the factory
		// receives that same model when it builds the replacement delegate.
		getWorkflowModel().setWorkflowType(newWorkflowType);
		getModel().clear();
		//setting the new delegate:
		setDelegate(DiagramWizardFactory.createNewDiagramWizardDelegate(getWorkflowModel()));
		//updating the name and icon:
		setDiagramNameAndIcon();
		//re-init the next wizard panels:
		initializeNextWizardPanels();
	}

	@Override
	public String getWizardTitle() {
		return BasePanel.getLangString("NewWorkflowTitle");
	}

	@Override
	protected void wizardFinished() {
		getDelegate().wizardFinished();
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel() {
		return getDelegate().getNextPanelAfterGeneralSettingsPanel();
	}

	@Override
	protected DiagramMetadataWizardPanel getMetadataPanel() {
		return getDelegate().getMetadataPanel();
	}

	@Override
	protected DiagramGeneralWizardPanel getGeneralSettingsPanel() {
		return getDelegate().getGeneralSettingsPanel();
	}

	@Override
	public String getImageIconPath() {
		return getDelegate().getImageIconPath();
	}

	@Override
	public String getDiagramTypName() {
		return getDelegate().getDiagramTypName();
	}

	public I_Workflow getNewWorkflow() {
		return getDelegate().getNewWorkflow();
	}

	/**
	 * add the Diagram in the local Model-Tree
	 * @param newWorkflow
	 * @return the new WorkflowTreeNode object
	 */
	public WorkflowTreeNode addDiagramToLocalTree(I_Workflow newWorkflow) {
		// The node is registered under the current user's name in the local tree of the workflow
		// panel.
		return BasePanel.getWorkflowPanel().getLocalWorkflowTree().addWorkflowNode(CurrentUser.getName(), "", newWorkflow);
	}

	/**
	 * Rejecting null keeps the forwarding methods from dereferencing a missing delegate once the
	 * constructor has stored the first one.
	 */
	public void setDelegate(AbstractNewDiagramWizardDelegate delegate) {
		if (delegate==null){
			throw new IllegalArgumentException("Parameter delegate must not be null!");
		}
		this.delegate = delegate;
	}

	public AbstractNewDiagramWizardDelegate getDelegate() {
		return delegate;
	}



	@Override
	public String getComponentName() {
		return getDelegate().getComponentName();
	}

}

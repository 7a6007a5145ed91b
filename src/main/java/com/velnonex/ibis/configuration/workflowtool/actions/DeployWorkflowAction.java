/*
 * Starts the deployment wizard for the workflow tree nodes a subclass supplies, after presetting
 * the deployment source group. perform builds the wizard, then resets and possibly sets the static
 * DeploymentComponent.SOURCE_SELECTED_GROUP, and then shows the wizard. Because the field is
 * static, every instance shares it. canPerform allows the action only for a non-empty list in
 * which every node passes WorkflowUtils.canDeploy.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentComponent;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class DeployWorkflowAction extends AbstractToolsetAction {

  public DeployWorkflowAction() {
    super(BasePanel.getLangString("WorkflowDeploy"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    List<WorkflowTreeNode> treeNodes = getWorkflowTreeNodes();
    WorkflowDeploymentWizard wizard = new WorkflowDeploymentWizard(treeNodes);
    setSourceSelectedGroup(treeNodes);
    wizard.showWizard();
  }

  private void setSourceSelectedGroup(List<WorkflowTreeNode> treeNodes) {
    final boolean isSaveAndPreselectDeploymentEnabled =
        WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);

    //reinitialize source selected group
    DeploymentComponent.SOURCE_SELECTED_GROUP = "";
    
    // With the save-and-preselect option on, the group stays reset. Otherwise it is set to the
    // first node's owner only if every node has that owner name: owners a, a set it, while a, b
    // leave it reset. get(0) needs a non-empty list, which canPerform checks.
    if(!isSaveAndPreselectDeploymentEnabled && treeNodes != null){

      String ownerName = treeNodes.get(0).getOwnerName();
      WorkflowAndModuleOwner owner = treeNodes.get(0).getOwner();

      if (treeNodes.size() == 1)
      {
        DeploymentComponent deployComponent = new DeploymentComponent();
        deployComponent.setSouceSelectedGroupValue(ownerName,owner);
      }
      else  if(treeNodes.stream()
          .allMatch(x -> x.getOwnerName().equals(ownerName))){
        DeploymentComponent deployComponent = new DeploymentComponent();
        deployComponent.setSouceSelectedGroupValue(ownerName,owner);
      }
    }
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      List<WorkflowTreeNode> nodes = getWorkflowTreeNodes();
      if (nodes.size() > 0) {
        for (WorkflowTreeNode node : nodes) {
          if (!WorkflowUtils.canDeploy(node)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Subclasses supply the nodes; perform and canPerform each call this again rather than caching
   * the result.
   */
  public abstract List<WorkflowTreeNode> getWorkflowTreeNodes();
}

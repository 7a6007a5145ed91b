/*
 * Publishes workflows from the workflow tool by firing the local workflow tree's publish action.
 * It is enabled when the panel is in diagram edit mode and the current user has management rights
 * for the node selected in the active tree tab. Unlike the copy, cut and paste commands, it does
 * not require a diagram to be displayed.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class DiagramPublishAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_PUBLISH, 16, 16);
  private final WorkflowPanel workflowPanel;

  public DiagramPublishAction(WorkflowPanel workflowPanel) {
    super(BasePanel.getLangString("PublishWorkflow"), ICON);

    // The shortcut is parsed from the key mapping resource "PublishWorkflow", and
    // KeyStroke.getKeyStroke returns null for a string it cannot parse.
    setAcceleratorKey(KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("PublishWorkflow")));
    this.workflowPanel = workflowPanel;
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && hasUserPublishRights();
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // This always fires the local tree's action, even when the server tree tab is selected.
    workflowPanel.getLocalWorkflowTree().getPublishWorkflowsAction().actionPerformed(e);
  }

  private boolean hasUserPublishRights() {
    boolean hasUserWorkflowManagementRights = BaseWorkflowTree.hasCurrentUserManagementRightsForNode(getSelectedWorkflowTreeNode());
    return workflowPanel.isDiagramInEditMode() && hasUserWorkflowManagementRights;
  }

  private WorkflowTreeNode getSelectedWorkflowTreeNode() {
    if (workflowPanel.isServerWorkflowTreeTabbedPaneSelected()) {
      return workflowPanel.getServerWorkflowTree().getSelectedNode();
    } else {
      return workflowPanel.getLocalWorkflowTree().getSelectedNode();
    }
  }
}

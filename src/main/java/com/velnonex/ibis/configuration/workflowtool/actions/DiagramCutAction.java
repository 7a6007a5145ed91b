/*
 * Cuts the selection on the current diagram surface by firing the surface's "cut" action, if one
 * is bound. It is enabled only while the panel displays a diagram in edit mode, the user holds
 * management rights for the node selected in the active workflow tree tab, and a subclass reports
 * a current surface. The panel reference is fixed at construction.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class DiagramCutAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_CUT, 16, 16);
  private final WorkflowPanel workflowPanel;

  public DiagramCutAction(WorkflowPanel workflowPanel) {
    super(BasePanel.getLangString("Cut"), ICON);
    this.workflowPanel = workflowPanel;
  }

  @Override
  public boolean canPerform() {
    // perform calls getActionMap on the surface directly, so a true result here is its
    // precondition.
    return super.canPerform() && hasUserEditableRights() && getCurrentDiagramSurface() != null;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    Action action = getCurrentDiagramSurface().getActionMap().get("cut");
    if (action != null) {
      action.actionPerformed(e);
    }
  }

  private boolean hasUserEditableRights() {
    boolean hasUserWorkflowManagementRights = BaseWorkflowTree.hasCurrentUserManagementRightsForNode(getSelectedWorkflowTreeNode());
    return workflowPanel.isDiagramInDisplay() && workflowPanel.isDiagramInEditMode() && hasUserWorkflowManagementRights;
  }

  private WorkflowTreeNode getSelectedWorkflowTreeNode() {
    // The node comes from the server tree when its tab is selected and otherwise from the local
    // tree, and the rights check is made against that node.
    if (workflowPanel.isServerWorkflowTreeTabbedPaneSelected()) {
      return workflowPanel.getServerWorkflowTree().getSelectedNode();
    } else {
      return workflowPanel.getLocalWorkflowTree().getSelectedNode();
    }
  }

  protected abstract DrawSurface getCurrentDiagramSurface();
}

/*
 * Copies the selection on the current diagram surface by invoking the surface's "copy" action.
 * canPerform combines three conditions: the panel shows a diagram in edit mode, the current user
 * has management rights on the node selected in whichever workflow tree tab is active, and a
 * surface exists. Subclasses supply the surface, and the panel is fixed at construction.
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

public abstract class DiagramCopyAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_COPY, 16, 16);
  private final WorkflowPanel workflowPanel;

  public DiagramCopyAction(WorkflowPanel workflowPanel) {
    super(BasePanel.getLangString("Copy"), ICON);
    this.workflowPanel = workflowPanel;
  }

  @Override
  public boolean canPerform() {
    // perform dereferences the surface without a null check, so it expects this test to have
    // passed first.
    return super.canPerform() && hasUserEditableRights() && getCurrentDiagramSurface() != null;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    Action action = getCurrentDiagramSurface().getActionMap().get("copy");
    if (action != null) {
      action.actionPerformed(e);
    }
  }

  private boolean hasUserEditableRights() {
    // Rights are looked up for the selected tree node even when no diagram is displayed, because
    // this value is computed before the short-circuiting checks.
    boolean hasUserWorkflowManagementRights = BaseWorkflowTree.hasCurrentUserManagementRightsForNode(getSelectedWorkflowTreeNode());
    return workflowPanel.isDiagramInDisplay() && workflowPanel.isDiagramInEditMode() && hasUserWorkflowManagementRights;
  }

  private WorkflowTreeNode getSelectedWorkflowTreeNode() {
    if (workflowPanel.isServerWorkflowTreeTabbedPaneSelected()) {
      return workflowPanel.getServerWorkflowTree().getSelectedNode();
    } else {
      return workflowPanel.getLocalWorkflowTree().getSelectedNode();
    }
  }

  protected abstract DrawSurface getCurrentDiagramSurface();
}

/*
 * Pastes into the current diagram surface by delegating to the surface's "paste" action when one
 * is present. The guard matches the copy and cut commands: a diagram must be displayed and in edit
 * mode, the user needs management rights for the node selected in the active tree tab, and a
 * subclass must return a surface.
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

public abstract class DiagramPasteAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_PASTE, 16, 16);
  private final WorkflowPanel workflowPanel;

  /**
   * The label comes from the language resource "Paste", and the panel is kept to answer the mode
   * and tree-selection queries.
   */
  public DiagramPasteAction(WorkflowPanel workflowPanel) {
    super(BasePanel.getLangString("Paste"), ICON);
    this.workflowPanel = workflowPanel;
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && hasUserEditableRights() && getCurrentDiagramSurface() != null;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // This expects canPerform to have ensured that a surface exists, and an unbound key leaves the
    // surface untouched.
    Action action = getCurrentDiagramSurface().getActionMap().get("paste");
    if (action != null) {
      action.actionPerformed(e);
    }
  }

  private boolean hasUserEditableRights() {
    // BaseWorkflowTree decides the rights for the chosen node, and the panel's display and
    // edit-mode flags are then ANDed with that result.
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

/*
 * Deactivates the technical workflows selected in the server workflow tree, expanding selected
 * type and group folders into the technical workflows beneath them. canUseAction clears the cached
 * node list and requires management rights on every node. canPerform and perform reuse whatever
 * list was last computed; canPerform also requires that no node is blocked and at least one is
 * active. perform opens a ProgressDialog whose runnable turns each active workflow inactive and
 * updates it on the server, restoring the local fields when the update fails. Afterwards it
 * processes pending events and reselects the earlier selection on the Swing thread.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Tree action implementation for the deactivation of technical workflows.
 *
 */
public class ServerWorkflowDeActivateAction extends AbstractToolsetAction {

  private final ServerWorkflowTree workflowTree;

  /**
   * Cache of the expanded selection; null means not yet computed. Only canUseAction resets it.
   */
  private List<WorkflowTreeNode> technicalWorkflowNodes;

  private class DeactivateWorkflowsRunnable extends ProgressDialogRunnable {

    /**
     * Deduplicated list of technical workflow nodes built from the constructor argument.
     */
    private final List<WorkflowTreeNode> twfNodes = new ArrayList<WorkflowTreeNode>();

    public DeactivateWorkflowsRunnable(List<WorkflowTreeNode> workflowTreeNodes) {
      extractTWFNodes(workflowTreeNodes, twfNodes);
    }

    @Override
    public int getMaximumStepSize() {
      // One step per workflow, matching the one setNextStep and setNextStepFinished pair made for
      // each node.
      return twfNodes.size();
    }

    @Override
    public void startProgress() {
      // Selected paths are captured before any update, so they can be reselected once events have
      // been processed.
      final TreeState state = TreeUIUtil.saveTreeState(getWorkflowTree());
      deactivateWorkflows(twfNodes);

      IBISEventWorkerThread.getInstance().getEventsImmediately();
      // we need to reselect those nodes afterwards
      SwingUtilities.invokeLater(() -> {
        TreeUIUtil.selectAndScrollToSelectNodePaths(getWorkflowTree(), state.getSelectedNodePaths());
      });
    }

    private void extractTWFNodes(List<WorkflowTreeNode> nodesToCheck, List<WorkflowTreeNode> twfNodes) {
      for (WorkflowTreeNode nodeToCheck : nodesToCheck) {
        if (BaseWorkflowTree.isTechnicalWorkflow(nodeToCheck)) {
          // A workflow selected directly and also through its folder is added once; e.g. selecting
          // a folder and one of its two children yields two nodes, not three.
          if (!twfNodes.contains(nodeToCheck)) {
            twfNodes.add(nodeToCheck);
          }
        }
        else if (BaseWorkflowTree.isTechnicalWorkflowGroupFolder(nodeToCheck) || BaseWorkflowTree.isTechnicalWorkflowTypeFolder(nodeToCheck)) {
          List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
          extractTWFNodes(childNodes, twfNodes);
        }
      }
    }

    private void deactivateWorkflows(List<WorkflowTreeNode> workflowNodes) {
      for (WorkflowTreeNode workflowTreeNode : workflowNodes) {
        I_Workflow workflow = workflowTreeNode.getWorkflow();
        // The step text and the finished call happen for every node, including inactive ones, so
        // progress reaches the maximum.
        setNextStep(ServerWorkflowDeActivateAction.this.getLangString("ActivateWorkflows.ProgressDialog.Action.DeactivateWorkflow", new String[] { workflow.getName() }));
        if (workflow.isActive()) {
          // Old values are kept so the workflow can be rolled back if the server update fails.
          boolean oldActive = workflow.isActive();
          String oldCheckInComment = workflow.getCheckinComment();
          String oldCheckoutUser = workflow.getCheckoutUser();
          // start server commit => let's change the workflow!
          workflow.setActive(!workflow.isActive());
          workflow.setCheckinComment("DefaultCommitCommentDeactivated");
          workflow.setCheckoutUser("");
          // On a failed update all three fields revert, leaving the in-memory workflow as it was
          // before the attempt.
          if (!ServerWorkflows.updateWorkflowOnServer(workflowTreeNode)) {
            workflow.setActive(oldActive);
            workflow.setCheckinComment(oldCheckInComment);
            workflow.setCheckoutUser(oldCheckoutUser);
          }
        }
        setNextStepFinished();
      }
    }
  }

  public ServerWorkflowDeActivateAction(ServerWorkflowTree workflowTree) {
    super(BasePanel.getLangString("DeactivateWorkflow"));
    this.workflowTree = workflowTree;
  }

  public ServerWorkflowTree getWorkflowTree() {
    return workflowTree;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    List<WorkflowTreeNode> nodes = getSelectedTechnicalWorkflowNodes();
    deactivateWorkflows(nodes);
  }

  @Override
  public boolean canUseAction() {
    // Clearing the cache here forces a fresh expansion of the current selection for this check and
    // for later canPerform and perform calls.
    technicalWorkflowNodes = null;
    if (super.canUseAction()) {
      List<WorkflowTreeNode> nodes = getSelectedTechnicalWorkflowNodes();
      if (!nodes.isEmpty()) {
        for (WorkflowTreeNode node : nodes) {
          // A single node without management rights disables the whole action.
          if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      List<WorkflowTreeNode> nodes = getSelectedTechnicalWorkflowNodes();
      if (nodes.isEmpty()) {
        return false;
      }

      for (WorkflowTreeNode node : nodes) {
        // One blocked workflow disables deactivation for the entire selection.
        if (isBlocked(node)) {
          return false;
        }
      }
      // Inactive workflows are skipped during deactivation, so one active workflow is enough to
      // enable the action.
      return isAtLeastOneNodeActivated(nodes);
    }
    return false;
  }

  boolean isBlocked(WorkflowTreeNode node) {
    DiagramBlockedDetector detector = new DiagramBlockedDetector(node.getWorkflow());
    return detector.isBlocked();
  }

  boolean isAtLeastOneNodeActivated(List<WorkflowTreeNode> nodes) {
    for (WorkflowTreeNode node : nodes) {
      if (node.getWorkflow().isActive()) {
        return true;
      }
    }
    return false;
  }

  List<WorkflowTreeNode> getSelectedTechnicalWorkflowNodes() {
    // Using a member variable here as this method is called quite a few times during enable/disable state updates.
    if (technicalWorkflowNodes == null) {
      technicalWorkflowNodes = getSelectedTechnicalWorkflowNodes(getWorkflowTree().getSelectedNodes());
    }
    return technicalWorkflowNodes;
  }

  private List<WorkflowTreeNode> getSelectedTechnicalWorkflowNodes(List<WorkflowTreeNode> nodes) {
    final List<WorkflowTreeNode> twfNodes = new ArrayList<>();
    for (WorkflowTreeNode node : nodes) {
      if (BaseWorkflowTree.isTechnicalWorkflow(node)) {
        twfNodes.add(node);
      }
      else if (BaseWorkflowTree.isTechnicalWorkflowTypeFolder(node) || BaseWorkflowTree.isTechnicalWorkflowGroupFolder(node)) {
        List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(node);
        // Recursion descends through nested folders; unlike extractTWFNodes, this list may hold
        // duplicates, which the runnable removes.
        twfNodes.addAll(getSelectedTechnicalWorkflowNodes(childNodes));
      }
    }
    return twfNodes;
  }

  private void deactivateWorkflows(final List<WorkflowTreeNode> workflowTreeNodes) {
    // The anonymous subclass only picks the dialog title from how many workflows were passed in.
    final ProgressDialog progressDialog = new ProgressDialog(getWorkflowTree(), new DeactivateWorkflowsRunnable(workflowTreeNodes)) {
      @Override
      protected String getDialogTitle() {
        // The list holds workflow nodes only, since perform passes the expanded selection, so a
        // size of one means a single workflow.
        if (workflowTreeNodes.size() == 1) {
          return ServerWorkflowDeActivateAction.this.getLangString("DeactivateWorkflow.ProgressDialog.Title");
        }
        return ServerWorkflowDeActivateAction.this.getLangString("DeactivateWorkflows.ProgressDialog.Title");
      }
    };
    progressDialog.pack();
    progressDialog.pack();
    progressDialog.setLocationRelativeToOwner();
    progressDialog.setVisible(true);
  }
}

/*
 * Forces the server-side checkout lock off the diagrams selected in a server workflow tree. The
 * action is offered only when the server blocks diagrams on checkout and the user holds the unlock
 * right. It is enabled only while every selected node is a blocked diagram. On perform it asks for
 * confirmation, then builds a DiagramBlockedDetector from the selected workflow nodes and sends
 * one forced-unlock server call for each diagram whose checkout user the detector reports as
 * different.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.servercalls.ForcedUnlockDiagramServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

public class UnlockCheckedOutDiagramAction extends AbstractToolsetAction {

  private final ServerWorkflowTree workflowTree;

  public UnlockCheckedOutDiagramAction(ServerWorkflowTree workflowTree) {
    super(BasePanel.getLangString("UnlockDiagram.Action.Name")); 
    this.workflowTree = workflowTree;
  }

  /**
   * @return the workflowTree
   */
  private ServerWorkflowTree getWorkflowTree() {
    return workflowTree;
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    String question = getLangString("UnlockDiagram.Action.Question");
    // When exactly one checkout user is found across the selection, the question names that user;
    // with none or several, the generic question is kept.
    List<String> checkOutUsers = getDetector().getSelectedCheckoutUsers();
    if (checkOutUsers.size() == 1){
      String userName = checkOutUsers.get(0);
      question = getLangString("UnlockDiagram.Action.Question.WithCheckOutUserName", new String[]{userName});
    }
    int result = IBISMessage.getInstance().showQuestion(getWorkflowTree(), question);

    // Only the first answer (yes) goes on to unlock.
    if (result != JOptionPane.YES_OPTION) {
      return;// "No" & "Cancel"
    }

    unlockDiagrams();
  }

  /**
   * Builds a fresh detector for the current selection and acts only on diagrams whose checkout
   * user the detector reports as different; the others stay locked.
   */
  private void unlockDiagrams() throws VelnonexException {
    DiagramBlockedDetector detector = getDetector();
    List<String> checkoutUsers = detector.getSelectedCheckoutUsers();
    List<WorkflowTreeNode> diagramNodes = getWorkflowTree().getSelectedNodes();
    // Pairs each selected node with the checkout user at the same index in the detector's list, so
    // entry i of both lists is taken to describe the same diagram.
    for (int i = 0; i < diagramNodes.size(); i++) {
      String checkoutUser = checkoutUsers.get(i);
      if (detector.isDifferentUser(checkoutUser)) {  
        unlockDiagram(diagramNodes.get(i));
      }
    }
  }

  private void unlockDiagram(WorkflowTreeNode lockedDiagramNode) throws VelnonexException {   
    I_Workflow workflow = lockedDiagramNode.getWorkflow();
    // A node without a workflow is skipped. The call blocks until the server answers, and the
    // event worker is then asked for its events immediately.
    if (workflow != null) {
      ForcedUnlockDiagramServerCall call = new ForcedUnlockDiagramServerCall(workflow);  
      call.sendWithBlockingInstance();
      IBISEventWorkerThread.getInstance().getEventsImmediately();
    }
  }
  
  
  @Override
  public boolean canUseAction() {
    // Decides whether the action is offered at all: the server must block diagrams on checkout and
    // the user must hold the unlock right.
    return super.canUseAction() && isServerBlockDiagramOptionEnabled() && userHasRight();
  }
  
  @Override
  public boolean canPerform() {
    return super.canPerform() && isServerBlockDiagramOptionEnabled() && allSelectedDiagramsBlocked();
  }
  
  /**
   * Returns false as soon as a node is not a workflow or its diagram is not blocked; an empty
   * selection returns true.
   */
  boolean allSelectedDiagramsBlocked() {
    List<WorkflowTreeNode> nodes = getWorkflowTree().getSelectedNodes();
    for (WorkflowTreeNode node : nodes) {
      if (!node.isWorkflow()) {
        return false;
      } 
      DiagramBlockedDetector detector = new DiagramBlockedDetector(node.getWorkflow());
      if (!detector.isBlocked()) {
        return false;
      }
    }
    return true;
  }
  
  boolean userHasRight() {
    String right = DEFAULT_RIGHTS_VARIABLE;
    return CurrentUser.hasUseRight(right);
  }
  
  boolean isServerBlockDiagramOptionEnabled() {
    return ServerConfiguration.isBlockDiagramOnCheckout();
  }
  
  /**
   * Each call builds a new detector over only those selected nodes that are workflows, so it
   * reflects the selection at that moment.
   */
  private DiagramBlockedDetector getDetector() {
    return new DiagramBlockedDetector(getWorkflows());
  }
  
  private List<I_Workflow> getWorkflows() {
    List<WorkflowTreeNode> selectedNodes =  getWorkflowTree().getSelectedNodes();
    List<I_Workflow> workflows = new ArrayList<I_Workflow>();
    for (WorkflowTreeNode selectedNode : selectedNodes) {
      if (selectedNode.isWorkflow()) {
        workflows.add(selectedNode.getWorkflow());
      }
    }
    return workflows;
  }
  
  private static final String DEFAULT_RIGHTS_VARIABLE = "unlock_checkout_diagram";
  

}

/*
 * Template action that jumps from a queue manager process entry to its workflow diagram. perform
 * resolves the workflow tree node from the workflow name and tag, and polls a details document
 * once. It hands that document to the subclass getters for the last step's message and the from
 * and to module ids, then opens the workflow with the to-module selected. Subclasses supply all
 * process data through the abstract getters and may turn off recording of the jump information.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

import org.dom4j.Document;

public abstract class JumpFromQueueManagerToWorkflowAction extends AbstractToolsetAction {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(JumpFromQueueManagerToWorkflowAction.class);

  /**
   * The workflow name becomes the action's display name, and every instance gets the technical
   * workflow icon.
   */
  public JumpFromQueueManagerToWorkflowAction(final String workflowName) {
    super(workflowName);
    this.setIcon(DiagramPopupHelper.TWF_IMAGEICON);
  }
  
  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    // A null event ends the action silently, before any lookup or server poll.
    if (evt == null) {
      return;
    }
    WorkflowTreeNode workflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(this.getProcessWorkflowIdentifier());
    if (workflowTreeNode == null) {
      IBISMessage.getInstance().showInformation(getLangString("ShowWorkflowFailure", new String[] {getWorkflowName()}));
      return;
    }
    // Details are polled once, and the same document is passed to all three getters.
    Document details = pollDetails();
    String processMessage = getColumnOfLastProcessStep(getModuleName(), details);
    int toModuleId = getToModuleId(getModuleName(), details);
    int fromModuleId = getFromModuleId(getModuleName(), details);
    // A missing id is only traced at info level, and execution continues with -1 in its place.
    if ((fromModuleId == -1) || (toModuleId == -1)) {
      if (Tracer.isInfoEnabled()) {
        StringBuilder builder = new StringBuilder();
        builder.append("Not all data available to jump from the technical workflow to a possible linked business workflow (fromModuleId=");
        builder.append(fromModuleId);
        builder.append(", toModuleId=");
        builder.append(toModuleId);
        builder.append(") and myProcessWorkflowIdentifier=");
        builder.append(getProcessWorkflowIdentifier());
        builder.append(", myProcessWorkflowId=");
        builder.append(getWorkflowId());
        builder.append(", myProcessModuleName=");
        builder.append(getModuleName());
        builder.append("!");
        String message = builder.toString();
        Tracer.info(message);
      }
    }
    // If we don't have a fromModuleId yet, we will try to evaluate it from the workflow model
    if ((fromModuleId == -1) && (toModuleId != -1)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("The fromModuleId is not set, so try to evaluate it from the workflow model.");
      }
      fromModuleId = evaluateFromModuleId(workflowTreeNode.getWorkflow(), toModuleId);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("JumpWorkflowLinkAction.actionPerformed(evt=...) fromModuleId:" + fromModuleId + ", toModuleId=" + toModuleId);
    }
    // When the hook returns true, the stored record holds both module ids, the file data, the
    // status and the last step's message.
    if (shouldStoreQueueManagerInformation()) {
      // Store data for optional further processing jump backs 
      QueueManagerProcessInformations.getInstance().set(getWorkflowId(), getProcessWorkflowIdentifier(), getModuleName(),
              fromModuleId, toModuleId, getFileName(), getFileSize(), getProcessStatus(), processMessage, true);
    }
    // Now also open the workflow itself (and set the selection) 
    ShowAnotherWorkflowAction action = new ShowAnotherWorkflowAction(workflowTreeNode, String.valueOf(toModuleId), true);
    // The workflow opens with the to-module id, as text, as its selection; a to-id of -1 is passed
    // as "-1".
    action.actionPerformed(evt);
  }
  
  /**
   * Hook for subclasses; the default records the jump information on every perform.
   */
  protected boolean shouldStoreQueueManagerInformation() {
    return true;
  }

  protected abstract String getColumnOfLastProcessStep(String moduleName, Document details);

  protected abstract int evaluateFromModuleId(I_Workflow workflow, int toModuleId);

  protected abstract int getFromModuleId(String moduleName, Document details);

  protected abstract int getToModuleId(String moduleName, Document details);

  protected abstract ProcessStatus getProcessStatus();

  protected abstract String getFileSize();

  protected abstract String getFileName();

  protected abstract String getModuleName();

  /**
   * Called once per perform, and only after the tree node was found.
   */
  protected abstract Document pollDetails();

  protected abstract String getTagName();

  protected abstract String getOwner();

  protected abstract String getWorkflowName();

  protected abstract String getWorkflowId();
  
  /**
   * Combines the subclass's workflow name and tag; used both for the tree lookup and in the stored
   * record.
   */
  protected WorkflowIdentifier getProcessWorkflowIdentifier() {
    return new WorkflowIdentifier(getWorkflowName(), getTagName());
  }

}

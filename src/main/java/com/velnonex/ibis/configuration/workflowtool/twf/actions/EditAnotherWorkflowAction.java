/*
 * Opens the workflow that a diagram link points to, then selects the target module and, for
 * workflow links, the watch points. A LinkData link supplies a target module id and name. A
 * WorkflowLinkData link targets only a workflow, so both module fields stay null. perform first
 * looks the workflow up by name in the local tree, then by name and version in the server tree. If
 * a version tag was requested, it falls back to the head version. If none of these gives a draw
 * surface, it shows a no-rights message and stops.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;

/**
 * Show another workflow and if necessary select and scroll to the specified module.
 */
public class EditAnotherWorkflowAction extends AbstractToolsetAction {

  /**
   * The link the action was built from. Its runtime type decides in perform whether watch points
   * are selected too.
   */
  private Object workflowLinkObject;
  /**
   * Null when the action was built from a WorkflowLinkData link, like moduleId.
   */
  private String moduleName;
  private String moduleId;
  /**
   * Workflow name plus the requested version. A null version has the same form used below for the
   * head fallback.
   */
  private WorkflowIdentifier workflowIdentifier;

  /**
   * Create action to show target workflow/module of a link
   */
  public EditAnotherWorkflowAction(LinkData targetWorkflowLink, String version, DiagramPopupHelper.Direction direction) {
    this.workflowLinkObject = targetWorkflowLink;

    workflowIdentifier = new WorkflowIdentifier(targetWorkflowLink.getTargetWorkflowName(), version);
    this.moduleId = targetWorkflowLink.getTargetModuleId();
    this.moduleName = targetWorkflowLink.getTargetModuleName();
    // The label comes from the link. The link's icon is decorated with the direction.
    setName(DiagramPopupHelper.getLabel(targetWorkflowLink));

    setIcon(DiagramPopupHelper.decorateIcon(direction, DiagramPopupHelper.getIcon(targetWorkflowLink)));
  }

  /**
   * Create action to show target workflow of a workflow link
   */
  public EditAnotherWorkflowAction(WorkflowLinkData targetWorkflowLink, String version, DiagramPopupHelper.Direction direction) {
    this.workflowLinkObject = targetWorkflowLink;

    workflowIdentifier = new WorkflowIdentifier(targetWorkflowLink.getWorkflowName(), version);
    this.moduleId = null;
    this.moduleName = null;
    setName(DiagramPopupHelper.getLabel(targetWorkflowLink));

    setIcon(DiagramPopupHelper.decorateIcon(direction, DiagramPopupHelper.getIcon(targetWorkflowLink)));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
    DrawSurface drawSurface = null;

    // The local lookup uses the name only, so a local copy is preferred over any server version.
    final WorkflowTreeNode localTargetNode = workflowPanel.getLocalWorkflowTree().getWorkflowTreeNode(
        workflowIdentifier.getWorkflowName());
    if (localTargetNode != null) {
      // try to open local workflow

      drawSurface = workflowPanel.showWorkflow(localTargetNode, false, true, true, null);
      // After the local workflow is shown, its node is also revealed in the local tree.
      workflowPanel.getLocalWorkflowTree().showTreeNode(workflowIdentifier.getWorkflowName());
    } else {

      // The server lookup uses the full identifier, so only the exact requested version matches
      // here.
      WorkflowTreeNode serverTargetNode = workflowPanel.getServerWorkflowTree().getWorkflowTreeNode(workflowIdentifier);
      if (serverTargetNode != null) {
        // open requested version
        drawSurface = workflowPanel.editWorkflow(serverTargetNode, true);
      } else {
        // The head fallback is tried only when a tag was requested; without a tag, the lookup
        // above already asked for the head.
        if (StringUtil.isSet(workflowIdentifier.getWorkflowTag())) {
          // try to open head version as fallback
          WorkflowIdentifier headWorkflowIdentifier = new WorkflowIdentifier(workflowIdentifier.getWorkflowName(), null);
          serverTargetNode = workflowPanel.getServerWorkflowTree().getWorkflowTreeNode(headWorkflowIdentifier);
          if (serverTargetNode != null) {
            drawSurface = workflowPanel.editWorkflow(serverTargetNode, true);
          }
        }

        // Reached when neither the requested version nor the head was found on the server. The
        // message names the identifier and nothing is opened.
        if (drawSurface == null) {
          IBISMessage.getInstance().showInformation(
              getLangString("DiagramLink.Error.NoRights", new String[] {workflowIdentifier.getId(false)}));
          return;
        }
      }
    }

    if (drawSurface != null) {
      // The module id and name captured at construction decide what is selected.
      drawSurface.scrollToAndSelectModule(moduleId, moduleName, false);

      // Watch points are selected only when the action came from a WorkflowLinkData link.
      if (workflowLinkObject instanceof WorkflowLinkData) {
        ShowAnotherWorkflowAction.scrollToAndSelectWatchPoints(drawSurface, (WorkflowLinkData) workflowLinkObject);
      }
    }
  }
}

/*
 * Lets the user assign portal process roles either to several workflows that share one group or to
 * several workflow groups. perform gathers the roles common to every selected node, and also the
 * parent group's roles when workflows are selected. It then fetches the available roles from the
 * portal and opens the nested dialog with those roles preselected. When the dialog is confirmed,
 * the chosen roles are written to each selected node and each node is sent to the server.
 * canUseAction and canPerform allow the action only for a non-empty selection of one of those two
 * kinds, with a process user server available and management rights on every node.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AssignProcessRolesAction extends AbstractToolsetAction {

  /**
   * The selection of this tree is read again on every call to perform, canPerform and
   * canUseAction; the tree also owns the dialog and the error message.
   */
  private final ServerWorkflowTree workflowTree;

  public AssignProcessRolesAction(ServerWorkflowTree workflowTree) {
    super(BasePanel.getLangString("AssignProcessRoles"));
    this.workflowTree = workflowTree;
  }

  public ServerWorkflowTree getWorkflowTree() {
    return workflowTree;
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    List<String> alreadyAssignedPortalProcessRoles = new ArrayList<String>();
    List<String> workflowGroupPortalProcessRoles = new ArrayList<String>();

    // Becomes true once the common-role list has been emptied; after that, later nodes can no
    // longer add roles to it.
    boolean listCleared = false;
    List<WorkflowTreeNode> workflowTreeNodes = getWorkflowTree().getSelectedNodes();

    // At most one branch runs; for any other selection both lists stay empty and the dialog opens
    // with nothing preselected.
    if (isOnlyWorkflowsInSameGroupSelected(workflowTreeNodes)) {

      for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
        List<String> processRoles = workflowTreeNode.getWorkflow().getPortalProcessRoles();
        listCleared = addProcessRoleToList(alreadyAssignedPortalProcessRoles, listCleared, processRoles);
      }

      // All selected workflows share this parent, as checked above, so the first node's group
      // stands for all of them; get(0) relies on the non-empty selection that canUseAction
      // requires.
      WorkflowGroupTreeNode workflowGroupTreeNode = (WorkflowGroupTreeNode) workflowTreeNodes.get(0).getParent();
      List<String> processRoles = workflowGroupTreeNode.getWorkflowGroup().getPortalProcessRoles();
      // The group's roles are kept apart from the roles the workflows share, and the dialog shows
      // them as superior roles.
      addProcessRoles(workflowGroupPortalProcessRoles, processRoles);
    }
    else if (isOnlyWorkflowGroupSelected(workflowTreeNodes)) {

      for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
        List<String> processRoles = ((WorkflowGroupTreeNode) workflowTreeNode).getWorkflowGroup().getPortalProcessRoles();
        listCleared = addProcessRoleToList(alreadyAssignedPortalProcessRoles, listCleared, processRoles);
      }
    }

    // If the portal role download throws, the error is shown, and neither the dialog nor any
    // assignment follows.
    try {
      List<String> portalProcessRoles = PortalUtil.getPortalProcessRoles();

      AssignProcessRolesDialog dialog = new AssignProcessRolesDialog(getWorkflowTree(), portalProcessRoles,
                                                                     alreadyAssignedPortalProcessRoles, workflowGroupPortalProcessRoles);
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // Canceling leaves every node unchanged. Otherwise the selection replaces the roles of every
      // selected node, even when it is empty, because validateDialog always accepts.
      if (!dialog.isCanceled()) {
        List<String> selectedPortalProcessRoles = dialog.getSelectedPortalProcessRoles();
        assignRolesToDiagram(selectedPortalProcessRoles, workflowTreeNodes);
      }
    }
    catch (VelnonexException ex) {
      IBISMessage.getInstance().showErrorStackTrace(getWorkflowTree(), BasePanel.getLangString("PortalProcessRolesDownloadError"), ex);
    }
  }

  /**
   * Folds one node's roles into the running intersection and returns the updated cleared flag. A
   * node with null or no roles empties the list for good, since no role can then be common to all
   * nodes. Example: [r1, r2] followed by [r2, r3] gives [r2]; a third node with [] then gives []
   * and true.
   */
  private boolean addProcessRoleToList(List<String> alreadyAssignedPortalProcessRoles, boolean listCleared,
                                              List<String> processRoles) {
    if (processRoles == null || processRoles.isEmpty()) {
      alreadyAssignedPortalProcessRoles.clear();
      listCleared = true;
    }
    else if (!listCleared) {
      addProcessRoles(alreadyAssignedPortalProcessRoles, processRoles);
      // An intersection that ends up empty is also marked as cleared, so a later node cannot
      // refill it through the empty-list branch of addProcessRoles.
      listCleared = alreadyAssignedPortalProcessRoles.isEmpty();
    }
    return listCleared;
  }

  /**
   * Depending on the content of 'processRoleList' the content of 'processRolesToAdd' will be added or a retainAll is called for
   * <code>processRoleList</code>
   * 
   * 
   * @param processRoleList
   *          The list of Process Roles which will be changed
   * @param processRolesToAdd
   *          The list of {@link String}s that will be added to <code>processRoleList</code>. If <code>processRoleList</code> is empty,
   *          the content of this list will be added to it. If the <code>processRoleList</code> is not empty, a retainAll will
   *          be called with <code>processRolesToAdd</code>
   */
  void addProcessRoles(List<String> processRoleList, List<String> processRolesToAdd) {
    if (processRolesToAdd != null) {
      if (processRoleList.isEmpty()) {
        processRoleList.addAll(processRolesToAdd);
      }
      else {
        processRoleList.retainAll(processRolesToAdd);
      }
    }
  }

  /**
   * Returns true when every node is a workflow and all of their parents carry the same group name.
   * The first workflow fixes the name and each later one must match it. An empty list also yields
   * true.
   */
  private boolean isOnlyWorkflowsInSameGroupSelected(List<WorkflowTreeNode> workflowTreeNodes) {
    String groupName = "";

    for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
      if (!workflowTreeNode.isWorkflow()) {
        return false;
      }
      // The parent of a workflow node is cast to a group node, so workflows must sit directly
      // under their group.
      String group = ((WorkflowGroupTreeNode) workflowTreeNode.getParent()).getWorkflowGroup().getName();
      if (StringUtil.isSet(groupName)) {
        if (!group.equals(groupName)) return false;
      }
      else {
        groupName = group;
      }
    }
    return true;
  }

  private boolean isOnlyWorkflowGroupSelected(List<WorkflowTreeNode> workflowTreeNodes) {
    for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
      if (!workflowTreeNode.isWorkflowGroupFolder()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes the chosen roles to each selected node and sends each change to the server separately.
   * Workflows also get a check-in comment and groups do not. Nodes of any other kind are skipped.
   */
  private static void assignRolesToDiagram(List<String> selectedPortalProcessRoles, List<WorkflowTreeNode> workflowTreeNodes) {
    for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
      if (workflowTreeNode.isWorkflow()) {
        I_Workflow workflow = workflowTreeNode.getWorkflow();
        workflow.setPortalProcessRoles(selectedPortalProcessRoles);
        workflow.setCheckinComment("ModifyProcessRolesToWorkflow");
        ServerWorkflows.updateWorkflowOnServer(workflowTreeNode);
      } else if (workflowTreeNode.isWorkflowGroupFolder()) {
        WorkflowGroupTreeNode workflowGroupTreeNode = (WorkflowGroupTreeNode) workflowTreeNode;
        I_WorkflowGroup workflowGroup = workflowGroupTreeNode.getWorkflowGroup();
        workflowGroup.setPortalProcessRoles(selectedPortalProcessRoles);
        ServerWorkflows.updateWorkflowGroupOnServer(workflowGroupTreeNode);
      }
    }
  }

  /**
   * Enabled only for a selection of groups, or of workflows from a single group, and only if the
   * current user holds management rights on every selected node.
   */
  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      List<WorkflowTreeNode> selectedNodes = getWorkflowTree().getSelectedNodes();
      if (isOnlyWorkflowGroupSelected(selectedNodes) || isOnlyWorkflowsInSameGroupSelected(selectedNodes)) {
        for (WorkflowTreeNode selectedNode : selectedNodes) {
          if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(selectedNode)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Requires a process user server and at least one selected node; perform depends on the latter
   * when it reads the first node.
   */
  @Override
  public boolean canUseAction() {
    return super.canUseAction() && ServerConfiguration.isProcessUserServerAvailable() && !getWorkflowTree().getSelectedNodes().isEmpty();
  }

  /**
   * Dialog around a PortalProcessRolesPanel filled with all portal roles, with the shared roles
   * preselected and the group's roles shown as superior roles. The caller reads the result after
   * isCanceled returns false.
   */
  private static class AssignProcessRolesDialog extends AbstractDialog {

    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 400;

    private final PortalProcessRolesPanel portalProcessRolesPanel;

    public AssignProcessRolesDialog(Component parent, List<String> portalProcessRoles, List<String> alreadyAssignedPortalProcessRoles,
                                    List<String> workflowGroupPortalProcessRoles) {
      super(parent);
      portalProcessRolesPanel = new PortalProcessRolesPanel(portalProcessRoles);
      portalProcessRolesPanel.setSuperiorPortalProcessRoles(workflowGroupPortalProcessRoles);
      portalProcessRolesPanel.setSelectedPortalProcessRoles(alreadyAssignedPortalProcessRoles);
      buildDialog();
      setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
      setTitle(getDialogTitle());
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("AssignProcessRoles.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("AssignProcessRoles.dialog.description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return portalProcessRolesPanel;
    }

    @Override
    protected boolean validateDialog() {
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(portalProcessRolesPanel, BorderLayout.CENTER);
      return panel;
    }

    public List<String> getSelectedPortalProcessRoles() {
      return portalProcessRolesPanel.getSelectedPortalProcessRoles();
    }

    @Override
    public String getComponentName() {
      return "AssignProcessRoles";
    }
  }
}

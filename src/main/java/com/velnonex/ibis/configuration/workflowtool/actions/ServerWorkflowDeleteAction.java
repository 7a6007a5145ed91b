/*
 * Deletes diagrams or one diagram tag from the server workflow tree as a Swing tree action.
 * perform and canPerform share the same selection tests: a selection with no version or tag nodes
 * goes to diagram deletion, and a single tag node that the user may delete goes to tag removal.
 * Diagram deletion expands and filters the selection, lets the user confirm it in
 * DeleteDiagramsDialog, and then hands the nodes to DeleteServerWorkflowsRunnable under a progress
 * dialog. The runnable uploads one command per node through the blocking client and collects
 * failed version deletions, which the completion message reads afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.BODBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.BPDBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.OrganizationBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.ProcessMapBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.SystemDiagramBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.BirdViewComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.diagram.DeleteDiagramsDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogUtil;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * perform actions to delete one of several diagrams from an openProcess server.
 *
 */
public class ServerWorkflowDeleteAction extends DeleteTreeNodesAction<WorkflowTreeNode> {
    /**
     * Shared by the outer action and the static nested runnable; every debug call is guarded by
     * isDebugEnabled so the message strings are only built when needed.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowDeleteAction.class);

    /**
     * Supplies the selection for every check through getBaseTree, and is also passed as the owner
     * tree of DeleteDiagramsDialog.
     */
    private final ServerWorkflowTree serverWorkflowTree;

    /**
     * The action label comes from the language key "DeleteWorkflow".
     */
    public ServerWorkflowDeleteAction(ServerWorkflowTree serverWorkflowTree) {
        super(BasePanel.getLangString("DeleteWorkflow"));
        this.serverWorkflowTree = serverWorkflowTree;
    }

    /**
     * The diagram test runs first. A lone tag node fails it because isWorkflowTag rejects the
     * node, so the tag test is reached. An empty selection passes the diagram test, because its
     * loop never runs, and ends in the "no diagrams" message. A selection that contains version
     * nodes, or a tag the user may not delete, only writes a debug line.
     */
    @Override
    public void perform(ActionEvent anActionEvent) throws VelnonexException {
        List<WorkflowTreeNode> selectedNodes = getBaseTree().getSelectedNodes();
        if (onlyDiagramNodesSelected(selectedNodes)) {
            deleteDiagrams(selectedNodes);
        } else if (onlyDiagramTagNodesSelected(selectedNodes)) {
            deleteDiagramTags(selectedNodes);
        } else {
            // nothing to do
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("Could not remove tree selection.");
            }
        }
    }

    /**
     * Reads only the first node and casts it. The tag test it passed guarantees exactly one node,
     * with isWorkflowTag true and the "tag_delete" right. Any answer other than YES, including
     * closing the question, returns before the server call. Pulling events immediately afterwards
     * lets the tree pick up the removed tag without waiting for the next poll.
     */
    private void deleteDiagramTags(List<WorkflowTreeNode> selectedNodes) throws VelnonexException {
        WorkflowTagTreeNode tagNode = (WorkflowTagTreeNode) selectedNodes.get(0);
        I_Workflow workflow = tagNode.getWorkflow();
        String workflowName = workflow.getName();
        String workflowVersion = workflow.getVersion();
        String workflowTagName = workflow.getTag();
        String question = getLangString("Tagging.RemoveTag.diagram.question", new String[]{workflowName,
                workflowVersion, workflowTagName});
        int cancel = IBISMessage.getInstance().showQuestion(question);
        if (cancel != JOptionPane.YES_OPTION) {
            // User cancelled the dialog
            return;
        }
        VersioningClient.removeDiagramTag(workflowName, workflowVersion, workflowTagName);
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    /**
     * Expands the selection, drops nodes the user may not delete, and asks the user through the
     * dialog what to delete and how. It then runs either a version deletion or a full deletion in
     * a progress dialog, and finally restores a selection and reports version results.
     */
    private void deleteDiagrams(List<WorkflowTreeNode> selectedNodes) {
        // The node selected before deletion; it is kept as is for version deletion and recomputed
        // for full deletion.
        WorkflowTreeNode nodeToSelect = this.getBaseTree().getSelectedNode();
        List<WorkflowTreeNode> workflowTreeNodes = new ArrayList<>();
        // explore fills workflowTreeNodes from the selected nodes, and clean then keeps only nodes
        // with delete rights that are not blocked.
        LocalWorkflowDeleteAction.explore(selectedNodes, workflowTreeNodes);
        workflowTreeNodes = clean(workflowTreeNodes);
        if (workflowTreeNodes.isEmpty()) {
            // nothing to do
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("No server diagrams to delete found.");
            }
            IBISMessage.getInstance().showInformation(getLangString("diagram.delete.nodiagrams"));
            return;
        }
        boolean askToDeleteAlsoTheModules = false;
        // The loop has no break: any one "technical" diagram makes the dialog offer deleting
        // modules too.
        for (WorkflowTreeNode node : workflowTreeNodes) {
            I_Workflow workflow = node.getWorkflow();
            if (workflow.isOfType("technical")) {
                askToDeleteAlsoTheModules = true;
            }
        }
        // Use this value to compare it with selected values from the Dialog
        int childCountOfSelectedNodes = workflowTreeNodes.size();
        // A static flag set before construction, so the dialog is built in server mode.
        DeleteDiagramsDialog.setServerMode(true);
        DeleteDiagramsDialog dialog = new DeleteDiagramsDialog(serverWorkflowTree,
                workflowTreeNodes, askToDeleteAlsoTheModules);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
        // The dialog results are read right after setVisible returns; a cancel stops before any
        // deletion.
        if (dialog.isCanceled()) {
            return;
        }
        // The user may untick nodes. A null or empty result gets the same message as an empty
        // expansion.
        workflowTreeNodes = dialog.getSelectedWorkflowTreeNodes();
        if ((workflowTreeNodes == null) || workflowTreeNodes.isEmpty()) {
            IBISMessage.getInstance().showInformation(getLangString("diagram.delete.nodiagrams"));
            return;
        }
        int childCountOfSelectedWorkflows = workflowTreeNodes.size();
        boolean deleteWithModules = dialog.isDeleteWithModulesSelected();
        boolean versionDeleteFlag = dialog.isRadioDeleteVersions();
        Map<String, String> versionDeletionKeyValue = dialog.getVersionDeletionKeyValue();
        // Both values are read before the empty check. On an empty map they are null, but they are
        // only sent when versionDeleteFlag is set, and in that case an empty map has already
        // returned.
        String versionDeletionKey = versionDeletionKeyValue.get("versionDeletionKey");
        String versionDeletionValue = versionDeletionKeyValue.get("versionDeletionValue");
        // If versions are to be deleted, then version key and value check occurs here
        if (versionDeleteFlag) {
            // Check if versions exist or not
            if (versionDeletionKeyValue.isEmpty()) {
                IBISMessage.getInstance().showInformation(getLangString("version.delete.none"));
                return;
            } else {
                // A version exist. Ask User if he really wants delete the version
                int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("version.deletion.question"), JOptionPane.YES_NO_OPTION);
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        } else {
            // Only full deletion clears process roles and moves the selection to a node that will
            // survive; version deletion keeps the current selection.
            deleteProcessRoles(selectedNodes, childCountOfSelectedNodes, childCountOfSelectedWorkflows);
            // Now that all process roles have been deleted, check if same parent node still available or not
            nodeToSelect = getNodeToSelectAfterDeletion(workflowTreeNodes);
            nodeToSelect = getNodeToSelect (nodeToSelect, workflowTreeNodes);
        }
        // The runnable gets the dialog's final node list and the module and version choices, and
        // the progress dialog drives it on the tree.
        DeleteServerWorkflowsRunnable deleteServerWorkflowsRunnable = new DeleteServerWorkflowsRunnable(
                workflowTreeNodes, deleteWithModules, versionDeleteFlag, versionDeletionKey, versionDeletionValue);
        ProgressDialogUtil progressDialog = new ProgressDialogUtil("DeleteServerWorkflows", getLangString("diagram.delete.dialog.title"));
        progressDialog.createProgressDialog(this.getBaseTree(), deleteServerWorkflowsRunnable);
        final WorkflowTreeNode selectNode = nodeToSelect;
        // The node is selected through invokeLater, so it happens after events already queued,
        // such as the tree refresh from the deletion.
        this.getBaseTree().showTreeNode();
        SwingUtilities.invokeLater(() -> selectNodeAfterDeletion(selectNode));
        // Reports only on version deletion, from the names the runnable collected.
        showCompletionMessage(versionDeleteFlag, deleteServerWorkflowsRunnable, workflowTreeNodes);
    }

    /**
     * Clears portal process roles only on group folder nodes of the original selection, and only
     * when the dialog kept every candidate. Non-folder nodes, and folders whose role list is null,
     * are skipped.
     */
    private void deleteProcessRoles(List<WorkflowTreeNode> selectedNodes, int childCountOfSelectedNodes, int childCountOfSelectedWorkflows) {
        // Only delete process roles when WHOLE folder is selected, and not a few diagrams within folder for deletion
        // Hence, the check childCountOfSelectedNodes == childCountOfSelectedWorkflows is done
        if (childCountOfSelectedNodes == childCountOfSelectedWorkflows) {
            for (WorkflowTreeNode workflowTreeNode : selectedNodes) {
                if (workflowTreeNode.isWorkflowGroupFolder()) {
                    I_WorkflowGroup workflowGroup = ((WorkflowGroupTreeNode) workflowTreeNode).getWorkflowGroup();
                    // Deleting portal process roles as the parent node is also deleted
                    if (workflowGroup.getPortalProcessRoles() != null) {
                        workflowGroup.getPortalProcessRoles().clear();
                    }
                }
            }
        }

    }

    /**
     * Keeps the given node when it survives deletion, otherwise replaces it with the result of
     * getNodeToSelectAfterDeletion for that node.
     */
    private WorkflowTreeNode getNodeToSelect(WorkflowTreeNode nodeToSelect, List<WorkflowTreeNode> workflowTreeNodes) {
        // This block of code invokes getNodeToSelectAfterDeletion() method to detect the parent node for selection,
        // only if the current node is NOT within the set of nodes for deletion
        if (!isNodeAvailableAfterDeletion(nodeToSelect, workflowTreeNodes)) {
            nodeToSelect = getNodeToSelectAfterDeletion(nodeToSelect);
        }
        return nodeToSelect;
    }
    /**
     * Full deletions show nothing here. For version deletion, example: 4 nodes sent and 4 names in
     * the list show the failure warning, 1 name shows the partial warning, and none shows success.
     * Errors other than "NoVersionDeleted" go through setException and are not counted here.
     */
    private void showCompletionMessage(boolean versionDeleteFlag, DeleteServerWorkflowsRunnable deleteServerWorkflowsRunnable, List<WorkflowTreeNode> workflowTreeNodes) {
        if (versionDeleteFlag) {
            List<String> listOfWorkflows = deleteServerWorkflowsRunnable.getWorkflowsNotDeleted();
            if (!listOfWorkflows.isEmpty()) {
                if (listOfWorkflows.size() == workflowTreeNodes.size()) {
                    IBISMessage.getInstance().showWarning(getLangString("workflow.version.deletion.fail"));
                } else if (listOfWorkflows.size() < workflowTreeNodes.size()) {
                    IBISMessage.getInstance().showWarning(getLangString("partial.version.deletion"));
                }
            } else {
                IBISMessage.getInstance().showSuccess(getLangString("workflow.deletion.success"));
            }
        }
    }

    @Override
    public boolean canPerform() {
        // Enabled only when the base check passes, every selected node is deletable, and the
        // selection has one of the two shapes perform handles.
        if (super.canPerform()) {
            // check the tree selection
            List<WorkflowTreeNode> nodes = this.getBaseTree().getSelectedNodes();
            if (canManageDiagrams(nodes)) {
                if (onlyDiagramNodesSelected(nodes)) {
                    return true;
                } else if (onlyDiagramTagNodesSelected(nodes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if current user can manage the given list of diagrams.
     *
     * @param nodes nodes to be checked.
     * @return true if the current user can perform this action.
     */
    private boolean canManageDiagrams(List<WorkflowTreeNode> nodes) {
        if ((nodes == null) || nodes.isEmpty()) {
            return false;
        }
        for (WorkflowTreeNode node : nodes) {
            if (!canDeleteDiagramNode(node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the user has selected a diagram tag node
     */
    private boolean onlyDiagramTagNodesSelected(List<WorkflowTreeNode> nodes) {
        // Exactly one node is required, so selecting two tags yields false even if both could be
        // deleted.
        if (nodes.size() == 1) {
            WorkflowTreeNode node = nodes.get(0);
            return node.isWorkflowTag() && CurrentUser
                    .hasVersioningUseRight("tag_delete", node);
        }
        return false;
    }

    /**
     * Returns whether the user selected only nodes which are a diagram or a folder without any other versions included.
     */
    private boolean onlyDiagramNodesSelected(List<WorkflowTreeNode> nodes) {
        for (WorkflowTreeNode node : nodes) {
            if (node.isWorkflowVersion() || node.isWorkflowTag()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Never returns null: a null input gives an empty list, and the kept nodes stay in their
     * original order.
     */
    private List<WorkflowTreeNode> clean(List<WorkflowTreeNode> workflowTreeNodes) {
        List<WorkflowTreeNode> result = new ArrayList<>();
        if (workflowTreeNodes != null) {
            for (WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
                if (canDeleteDiagramNode(workflowTreeNode)) {
                    result.add(workflowTreeNode);
                }
            }
        }
        return result;
    }

    /**
     * Checks if the given node may be deleted.
     *
     * @param workflowTreeNode the node to check.
     * @return true if the node can be deleted, false otherwise.
     */
    private boolean canDeleteDiagramNode(WorkflowTreeNode workflowTreeNode) {
        if (BaseWorkflowTree.hasCurrentUserDeleteRightsForNode(workflowTreeNode)) {
            if (workflowTreeNode.isWorkflow()) {
                DiagramBlockedDetector detector = new DiagramBlockedDetector(workflowTreeNode.getWorkflow());
                return !detector.isBlocked();
            }
            return true;
        }
        return false;
    }

    @Override
    public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
        return serverWorkflowTree;
    }

    /**
     * Starts a new thread to delete a e.g. diagram from the server.
     */
    private static class DeleteServerWorkflowsRunnable extends ProgressDialogRunnable {
        /**
         * Stored as passed, without a copy; it also sets the progress maximum.
         */
        private final List<WorkflowTreeNode> fWorkflowTreeNodes;
        private boolean fDeleteWithModules = false;
        private boolean versionDeleteFlag = false;
        private String versionDeletionKey = null;
        private String versionDeletionValue = null;
        /**
         * Filled during startProgress and read by the action through getWorkflowsNotDeleted once
         * the progress dialog returns.
         */
        private final List<String> workflowsNotDeleted = new ArrayList<>();

        public DeleteServerWorkflowsRunnable(List<WorkflowTreeNode> workflowTreeNodes, boolean deleteWithModules, boolean versionDeleteFlag, String versionDeletionKey, String versionDeletionValue) {
            fWorkflowTreeNodes = workflowTreeNodes;
            fDeleteWithModules = deleteWithModules;
            this.versionDeleteFlag = versionDeleteFlag;
            this.versionDeletionKey = versionDeletionKey;
            this.versionDeletionValue = versionDeletionValue;
        }

        @Override
        public int getMaximumStepSize() {
            return fWorkflowTreeNodes.size();
        }

        /**
         * With no blocking client no node is deleted, but events are still fetched. Null entries
         * get no progress step.
         */
        @Override
        public void startProgress() {
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null)
                for (WorkflowTreeNode node : fWorkflowTreeNodes) {
                    if (node != null) {
                        setNextStep(node.getWorkflow().getName());
                        deleteServerWorkflow(node, fDeleteWithModules, client, versionDeleteFlag, versionDeletionKey, versionDeletionValue);
                        setNextStepFinished();
                    }
                }
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        }

        /**
         * Each node is handled on its own: a declined scheduler question or an exception affects
         * only that node, and the loop goes on with the rest.
         */
        private void deleteServerWorkflow(WorkflowTreeNode workflowTreeNode, boolean deleteWithModulesFlag, I_IBISClientInterface client, boolean versionDeleteFlag, String versionDeletionKey, String versionDeletionValue) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("deleteServerWorkflow(workflowTreeNode=" + workflowTreeNode
                        + ", deleteWithModulesFlag=" + deleteWithModulesFlag + ")");
            }
            try {
                // Only full deletion of a "technical" diagram checks the scheduler.
                // Boolean.parseBoolean gives false for a null or unexpected reply, so the question
                // is skipped. Declining returns before the global variables or the diagram are
                // touched, and the node is not recorded as failed.
                if (!versionDeleteFlag && workflowTreeNode.getWorkflow().isType("technical")) {
                    String res = client.getIBISProperty(CurrentUser.getName(), "CronJobEngine.isSchedulerActive@" + workflowTreeNode.getWorkflow().getName());
                    if (Boolean.parseBoolean(res)) {
                        int choose = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WorkflowDeleteActiveScheduler")
                                , BasePanel.getLangString("WorkflowDeleteActiveSchedulerTopic") + " " + workflowTreeNode.getWorkflow().getName());
                        if (choose != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    GlobalVariableUtil.deleteGlobalVariableFromWorkFlow(workflowTreeNode.getWorkflow().getName(), true);
                }
                InputStream inStream = BasePanel.getWorkflowPanel().getServerWorkflowAsXML(workflowTreeNode);
                String fileType;
                // Checking if a version needs to be deleted
                if (versionDeleteFlag) {
                    fileType = "delete_user_workflow_versions";
                } else {
                    fileType = "delete_user_workflow";
                }
                fileType = getFileType(fileType, workflowTreeNode, deleteWithModulesFlag, versionDeleteFlag);
                // Example: key "a" and value "1" in a user folder without modules give
                // "delete_user_workflow_versions_versionDeletionKey_a_versionDeletionValue_1_".
                if (versionDeleteFlag) {
                    // Sending versionDeletionKey and versionDeletionValue to differentiate a version deletion from workflow deletion at server side
                    fileType = fileType + "_versionDeletionKey_" + versionDeletionKey + "_versionDeletionValue_" + versionDeletionValue + "_";
                }
                // The upload name carries the client UID after "###", and the command string
                // selects the server operation.
                client.uploadFileUncompressed(CurrentUser.getName(), "workflow.xml###" + CurrentUser.getClientUID(), fileType, inStream);
                // Generate Birdview after deleting diagram
                generateBirdView (workflowTreeNode);
                BirdViewComponent.isNotSaved = false;
                ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
            } catch (Exception ex) {
                TRACER.error("could not delete the workflow on the server.", ex);
                if (ex.getMessage() != null && ex.getMessage().contains("NoVersionDeleted")) {
                    workflowsNotDeleted.add(workflowTreeNode.getWorkflow().getName());
                } else {
                    setException(ex);
                }
            }
        }

        /**
         * Removes the workflow's entry from the workspace bird view map chosen by diagram type.
         * Nothing is generated here. A null property or a missing entry leaves the workspace
         * unchanged.
         */
        private void generateBirdView (WorkflowTreeNode workflowTreeNode) {
            String workflowType = workflowTreeNode.getWorkflow().getType();
            HashMap<String, MapProperty> mapper = new HashMap<>();
            mapper.put("technical", WorkflowBirdviewOptions.ServerBirdViewOptions);
            mapper.put("bpd", BPDBirdviewOptions.ServerBirdViewOptions);
            mapper.put("constraintsdiagram", BODBirdviewOptions.ServerBirdViewOptions);
            mapper.put("organigram", OrganizationBirdviewOptions.ServerBirdViewOptions);
            mapper.put("processmap", ProcessMapBirdviewOptions.ServerBirdViewOptions);
            mapper.put("systemdiagram", SystemDiagramBirdviewOptions.ServerBirdViewOptions);
            MapProperty prop = (MapProperty) WorkSpace.getProperty(mapper.get(workflowType));
            if (prop != null) {
                if (prop.containsProperty(workflowTreeNode.getWorkflow().getName())) {
                    prop.removeProperty(workflowTreeNode.getWorkflow().getName());
                }
            }
        }

        /**
         * Assumes the diagram node sits three levels below the node that carries the user or
         * group. A set user forces userGroup to "" and keeps the base command.
         */
        private String getFileType (String fileType, WorkflowTreeNode workflowTreeNode, boolean deleteWithModulesFlag, boolean versionDeleteFlag) {
            // Navigate up the tree to check whether the node lies in a user folder or a group folder
            WorkflowTreeNode parentNode = (WorkflowTreeNode) ((workflowTreeNode.getParent().getParent()).getParent());
            String user = parentNode.getUser();
            String userGroup;
            if (StringUtil.isSet(user)) {
                userGroup = "";
            } else {
                userGroup = parentNode.getUserGroup();
            }
            // A group replaces the base command entirely. Example: group "G" with modules and no
            // versions gives "delete_user_workflow_group_withModules_G".
            if (StringUtil.isSet(userGroup)) {
                if (deleteWithModulesFlag) {
                    if (versionDeleteFlag) {
                        fileType = "delete_user_workflow_group_versions_withModules_" + userGroup;
                    } else {
                        fileType = "delete_user_workflow_group_withModules_" + userGroup;
                    }
                } else if (versionDeleteFlag) {
                    fileType = "delete_user_workflow_group_versions_" + userGroup;
                } else {
                    fileType = "delete_user_workflow_group_" + userGroup;
                }
            } else if (deleteWithModulesFlag) {
                fileType = fileType + "_withModules_";
            }
            return fileType;
        }

        /**
         * Returns the live list, not a copy, so it reflects only deletions already run.
         */
        public List<String> getWorkflowsNotDeleted() {
            return workflowsNotDeleted;
        }
    }
}

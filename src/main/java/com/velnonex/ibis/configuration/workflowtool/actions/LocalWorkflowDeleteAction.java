/*
 * Deletes local workflow diagrams chosen in a workflow tree. It first collects every workflow node
 * under the selected nodes and lets the user confirm them in a DeleteDiagramsDialog. The removal
 * then runs in a progress-dialog runnable. For each diagram it handles global variables, sends a
 * release call for diagrams that are not new, and clears the diagram's bird-view options entry. It
 * then queues the tree node removal, deletes local test cases and removes any group folder left
 * empty. Afterwards all local workflows are saved, and the selection moves to a node that survives
 * the deletion.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.servercalls.ReleaseDiagramServerCall;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.BODBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.BPDBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.OrganizationBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.ProcessMapBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.SystemDiagramBirdviewOptions;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.workflowtool.BirdViewComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.diagram.DeleteDiagramsDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogUtil;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Abstract tree action built on DeleteTreeNodesAction; the selection helpers used in the runnable
 * come from that base.
 */
public abstract class LocalWorkflowDeleteAction
        extends DeleteTreeNodesAction<WorkflowTreeNode> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LocalWorkflowDeleteAction.class);

    /**
     * Constructor
     */
    public LocalWorkflowDeleteAction() {
        super(BasePanel.getLangString("DeleteWorkflow"));
    }

    /**
     * A null or empty list adds nothing. Each entry is walked by the single-node overload, and the
     * results collect in the target list.
     */
    public static void explore(List<WorkflowTreeNode> wfs,
            List<WorkflowTreeNode> targetWorkflowTreeNodes) {
        if (wfs != null && !wfs.isEmpty()) {
            for (WorkflowTreeNode workflowTreeNode : wfs) {
                explore(workflowTreeNode, targetWorkflowTreeNodes);
            }
        }
    }

    /**
     * Version and tag nodes are skipped along with their children, and workflow nodes are added
     * without descending into them. Any other node is treated as a folder and searched
     * recursively. For example, a category holding a group with workflows A and B yields [A, B].
     */
    public static void explore(WorkflowTreeNode workflowTreeNode,
            List<WorkflowTreeNode> targetWorkflowTreeNodes) {
        if (workflowTreeNode != null) {
            if (workflowTreeNode.isWorkflowVersion() || workflowTreeNode.isWorkflowTag()) {
                return;
            }
            if (workflowTreeNode.isWorkflow()) {
                // Is workflow
                add(workflowTreeNode, targetWorkflowTreeNodes);
            }
            else {
                //	At this place, the 'folder' can either be a categorie,sub-categorie or a group
                Enumeration<TreeNode> enumeration = workflowTreeNode.children();
                while (enumeration.hasMoreElements()) {
                    WorkflowTreeNode node = (WorkflowTreeNode) enumeration.nextElement();
                    explore(node, targetWorkflowTreeNodes);
                }
            }
        }
    }

    /**
     * The contains check keeps each node only once, such as when both a folder and a workflow
     * inside it are selected; the linear search makes collection quadratic in the number of nodes.
     */
    private static void add(WorkflowTreeNode workflowTreeNode,
            List<WorkflowTreeNode> targetContainer) {
        if ((workflowTreeNode != null)
                && (targetContainer != null)
                && (!targetContainer.contains(workflowTreeNode))) {
            targetContainer.add(workflowTreeNode);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(ActionEvent e)
            throws VelnonexException {

        // check whether selected Workflow is module
        DiagrammVerifier chker = new DiagrammVerifier();

        // When the verifier returns false and the selected node is a technical workflow, the user
        // is warned and nothing is deleted.
        if (!chker.enableDisableLocalDeletePublishAction() ) {
            if (BaseWorkflowTree.isTechnicalWorkflow(getBaseTree().getSelectedNode())) {
                IBISMessage.getInstance().showWarning(getBaseTree(),
                        getLangString("DeleteWorkflows.ModuleOpen.Warn.Message"));
                return;
            }
        }

        List<WorkflowTreeNode> nodes = getBaseTree().getSelectedNodes();
        List<WorkflowTreeNode> workflowTreeNodes = new ArrayList<WorkflowTreeNode>();
        // Only workflow nodes reach this list, whatever mix of folders and workflows was selected.
        explore(nodes, workflowTreeNodes);

        // A selection with no workflow beneath it ends with an information message.
        if (workflowTreeNodes.isEmpty()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("No local diagrams to delete found.");
            }
            IBISMessage.getInstance().showInformation(getBaseTree(),
                    getLangString("diagram.delete.nodiagrams"));
            return;
        }

        // show a dialog for deleting single nodes
        DeleteDiagramsDialog.setServerMode(false);
        // Server mode is switched off on the dialog class before construction, so this dialog is
        // built for local diagrams.
        DeleteDiagramsDialog deleteDiagramDialog =
                new DeleteDiagramsDialog(getBaseTree(), workflowTreeNodes, false);
        deleteDiagramDialog.pack();
        deleteDiagramDialog.pack();
        deleteDiagramDialog.setLocationRelativeToOwner();
        deleteDiagramDialog.setVisible(true);
        if (deleteDiagramDialog.isCanceled()) {
            return;
        }

        // The user's final choice replaces the collected list; cancelling or unticking everything
        // ends the action with no change.
        workflowTreeNodes = deleteDiagramDialog.getSelectedWorkflowTreeNodes();
        if (workflowTreeNodes.isEmpty()) {
            return;
        }

        // start separate thread
        ProgressDialogUtil progressDialog =
                new ProgressDialogUtil("DeleteLocalWorkflows",
                        getLangString("diagram.delete.dialog.title"));
        // The runnable is handed to the progress dialog, which drives startProgress and shows a
        // step for each node.
        progressDialog.createProgressDialog(getBaseTree(),
                new DeleteLocalWorkflowsRunnable(workflowTreeNodes));
    }

    /**
     * Inner, non-static class so it can reach getBaseTree and the selection helpers of the
     * enclosing action.
     */
    private class DeleteLocalWorkflowsRunnable
            extends ProgressDialogRunnable {

        private final List<WorkflowTreeNode> workflowTreeNodes;

        public DeleteLocalWorkflowsRunnable(List<WorkflowTreeNode> workflowTreeNodes) {
            this.workflowTreeNodes = workflowTreeNodes;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMaximumStepSize() {
            // One step per node; each loop pass calls setNextStepFinished once, so the finished
            // steps add up to this maximum.
            return this.workflowTreeNodes.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void startProgress() {
            // Declared outside the loop, so a later node whose folder type matches no branch
            // reuses the last matched options map.
            MapProperty prop = null;
            // The target is chosen before anything is removed. If isNodeAvailableAfterDeletion
            // says it would not survive, the single-node overload picks another, starting from it.
            WorkflowTreeNode nodeToSelect = getNodeToSelectAfterDeletion(this.workflowTreeNodes);
            if (!isNodeAvailableAfterDeletion(nodeToSelect, this.workflowTreeNodes)) {
                nodeToSelect = getNodeToSelectAfterDeletion(nodeToSelect);
            }

            for (WorkflowTreeNode localNode : this.workflowTreeNodes) {
                // Nodes that are not workflows skip the diagram cleanup but are still removed and
                // counted below.
                if (localNode.isWorkflow()) {
                    I_Workflow diagram = localNode.getWorkflow();
                    String diagramName = diagram.getName();

                    setNextStep(diagramName);

                    // Only diagrams that are not new go through the server-side steps: global
                    // variables and the release call.
                    if (!diagram.isNew()) {
                        // check if the diagram also exists on the server
                        WorkflowTreeNode workflowTreeNode =
                                BasePanel.getWorkflowPanel().getServerWorkflowTree()
                                        .getWorkflowTreeNode(diagramName);
                        if (workflowTreeNode != null) {
                            I_Workflow workflow = workflowTreeNode.getWorkflow();
                            // The variable owner key is "Group@" plus the node's user group when
                            // one is set; otherwise it is "User@" plus the current user's name.
                            String group = StringUtil.isSet(workflowTreeNode.getUserGroup()) ? "Group@" + workflowTreeNode.getUserGroup() : "User@" + CurrentUser.getName();
                            // A same-named diagram still on the server keeps its global variables,
                            // updated from that server copy; otherwise the local diagram's
                            // variables are deleted.
                            GlobalVariableUtil.updateGlobalVariables(workflow, group, false, false);
                        }
                        else {
                            GlobalVariableUtil.deleteGlobalVariableFromWorkFlow(diagramName);
                        }

                        try {
                            ReleaseDiagramServerCall call = new ReleaseDiagramServerCall(diagram);
                            // This is a blocking release call per diagram, so the loop waits for
                            // each server reply.
                            call.sendWithBlockingInstance();
                        }
                        catch (VelnonexException e) {
                            // A release failure whose nested error key starts with
                            // InternalErrorLocked is only logged. Any other failure is recorded
                            // with setException, as is one whose cause cannot be read as an
                            // VelnonexException. The loop then goes on with the next node either
                            // way.
                            VelnonexException exception = e.getExceptionFromEncodedMessage();
                            try {
                                VelnonexException nestedException =
                                        (VelnonexException) exception.getNestedException();
                                if (nestedException.getErrorKey().startsWith(
                                        "InternalErrorLocked")) {
                                    if (Tracer.isInfoEnabled()) {
                                        Tracer.info("Releasing the diagram " + diagramName
                                                + " failed: ", e);
                                    }
                                }
                                else {
                                    setException(e);
                                }
                            }
                            catch (Exception ex) {
                                setException(e);
                            }
                        }
                    }
                    else {
                        // new diagram: delete its global variables
                        GlobalVariableUtil.deleteGlobalVariableFromWorkFlow(diagramName);
                    }

                    // check for birdview options
                    String folderType = localNode.getFolderType();
                    // The folder type picks which options class's key is read, and each branch
                    // also needs that key to be non-null. For example, a "bpd" folder with
                    // BPDBirdviewOptions.LocalBirdViewOptions set loads that map, and the entry
                    // named after the diagram is removed.
                    if ("technical".equals(folderType)
                            && WorkflowBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.LocalBirdViewOptions);
                    }
                    else if ("bpd".equals(folderType)
                            && BPDBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(BPDBirdviewOptions.LocalBirdViewOptions);
                    }
                    else if ("constraintsdiagram".equals(folderType)
                            && BODBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(BODBirdviewOptions.LocalBirdViewOptions);
                    }
                    else if ("organigram".equals(folderType)
                            && OrganizationBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(OrganizationBirdviewOptions.LocalBirdViewOptions);
                    }
                    else if ("processmap".equals(folderType)
                            && ProcessMapBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(ProcessMapBirdviewOptions.LocalBirdViewOptions);
                    }
                    else if ("systemdiagram".equals(folderType)
                            && SystemDiagramBirdviewOptions.LocalBirdViewOptions != null) {
                        prop = (MapProperty) WorkSpace.getProperty(SystemDiagramBirdviewOptions.LocalBirdViewOptions);
                    }

                    if (prop != null && prop.containsProperty(diagramName)) {
                        prop.removeProperty(diagramName);
                    }
                    // This static flag is cleared for every workflow node processed.
                    BirdViewComponent.isNotSaved = false;
                }

                // The parent is read now, before the queued removal runs, so the empty-group check
                // has its folder.
                WorkflowTreeNode parentNode = (WorkflowTreeNode) localNode.getParent();
                // Both tree edits are posted to the event queue in order, so the node is gone
                // before the parent's leaf check runs. The test cases are deleted at once on this
                // thread.
                removeLocalNode(localNode);
                TestCaseUtil.deleteLocalTestCases(localNode);
                removeParentNode(parentNode);
                setNextStepFinished();
            }
            // save all local workflows
            BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
            // An effectively final copy is needed for the lambda, because nodeToSelect may have
            // been reassigned above.
            WorkflowTreeNode selectNode = nodeToSelect;
            // This is queued after all removals, so the selection changes only once the tree edits
            // have run.
            SwingUtilities.invokeLater(() -> selectNodeAfterDeletion(selectNode));
        }

        /**
         * remove the given node
         *
         * @param localNode
         */

        private void removeLocalNode(WorkflowTreeNode localNode) {
            // The model change is posted to the Swing event dispatch thread, and queued removals
            // run in the order they were posted.
            SwingUtilities.invokeLater(() -> getBaseTree().getTreeModel()
                    .deleteNode(localNode));
        }

        /**
         * Checks if the given node is an empty group. If so, it will be removed.
         *
         * @param parentNode The node representing the group which will be checked if is
         *        has to be removed
         */

        private void removeParentNode(WorkflowTreeNode parentNode) {
            // Only a group folder left with no children is deleted; categories and groups that
            // still hold nodes stay.
            SwingUtilities.invokeLater(() -> {
                if (parentNode.isWorkflowGroupFolder()
                        && parentNode.isLeaf()) {
                    getBaseTree().getTreeModel().deleteNode(parentNode);
                }
            });
        }
    }
}

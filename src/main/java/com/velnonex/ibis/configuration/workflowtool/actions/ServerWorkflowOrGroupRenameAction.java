/*
 * Renames a workflow or a workflow group that is selected in the server tree, using a modal dialog
 * and a blocking server call. canUseAction requires a single selected node and management rights
 * for it. canPerform also refuses when the selected diagram is reported blocked, or when any
 * direct child of a selected group is blocked. perform branches on the node kind. A protected
 * workflow is rejected with a message; otherwise renameWorkflow or renameWorkflowGroup opens its
 * dialog and, unless it is cancelled, sends the rename. After a workflow rename, the stored
 * bird-view bounds entry is moved from the old default-language name to the new one.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.servercalls.RenameDiagramGroupServerCall;
import com.velnonex.ibis.configuration.servercalls.RenameDiagramServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkflowBirdviewOptions;
import com.velnonex.ibis.configuration.workflowtool.BirdViewComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.RenameWorkflowDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.RenameWorkflowGroupDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;

/**
 * Action to attempt to rename a workflow model or workflow group on the server.
 * Can be performed on both workflow models and workflow groups but only if the
 * node is not in use.
 */
public class ServerWorkflowOrGroupRenameAction extends AbstractToolsetAction {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowOrGroupRenameAction.class);

    /**
     * The tree whose single selection every check and rename works on; it is also the owner of
     * both rename dialogs.
     */
    private final ServerWorkflowTree workflowTree;

    public ServerWorkflowOrGroupRenameAction(ServerWorkflowTree workflowTree) {
        super(BasePanel.getLangString("RenameWorkflow"));
        this.workflowTree = workflowTree;
        // F2 with no modifiers triggers the action.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    }

    public ServerWorkflowTree getWorkflowTree() {
        return workflowTree;
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            // Exactly one node must be selected; an empty selection or a multi-selection disables
            // the action.
            if (getSelectedNodeCount() == 1) {
                WorkflowTreeNode node = getSelectedNode();
                return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node);
            }
        }
        return false;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            if (getSelectedNodeCount() == 1) {
                WorkflowTreeNode node = getSelectedNode();
                if (isDiagramNode(node)) {
                    // one single diagram selected
                    return !isBlocked(node);
                } else if (isDiagramGroupNode(node)) {
                    // one diagram group (or root group) selected
                    return canPerformOnDiagramGroupNode(node);
                }
            }
        }
        // Nodes that are neither workflows nor group folders, or selections of other sizes, cannot
        // be renamed.
        return false;
    }

    /**
     * Checks only the direct children of the group, each through its own detector, and stops at
     * the first blocked one; a group with no children is always renamable.
     */
    private boolean canPerformOnDiagramGroupNode(WorkflowTreeNode node) {
        Enumeration<TreeNode> children = node.children();
        while (children.hasMoreElements()) {
            // The cast assumes every child is a WorkflowTreeNode; any other child type would throw
            // ClassCastException.
            WorkflowTreeNode child = (WorkflowTreeNode) children.nextElement();
            if (isBlocked(child)) {
                return false;
            }
        }
        return true;
    }

    private boolean isDiagramGroupNode(WorkflowTreeNode node) {
        return node.isWorkflowGroupFolder();
    }

    private boolean isDiagramNode(WorkflowTreeNode node) {
        return node.isWorkflow();
    }

    private boolean isBlocked(WorkflowTreeNode node) {
        DiagramBlockedDetector detector = getDiagramBlockedDetector(node);
        return detector.isBlocked();
    }

    /**
     * Convenience method to get a DiagramBlockedDetector for a node.
     */
    DiagramBlockedDetector getDiagramBlockedDetector(WorkflowTreeNode node) {
        return new DiagramBlockedDetector(node.getWorkflow());
    }

    /**
     * Convenience method to get the currently selected node.
     */
    WorkflowTreeNode getSelectedNode() {
        return getWorkflowTree().getSelectedNode();
    }

    /**
     * Convenience method to get the count of selected nodes.
     */
    int getSelectedNodeCount() {
        return getWorkflowTree().getSelectedNodeCount();
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // Uses the same single selection that canPerform checked.
        WorkflowTreeNode node = getSelectedNode();
        if (isDiagramNode(node)) {
            // For a protected workflow the user gets an information message, and the method
            // returns before any dialog opens.
            if (node.getWorkflow().isProtected()) {
                IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedDiagram.NoRenaming"));
                return;
            }
            renameWorkflow(node);
        } else if (node instanceof WorkflowGroupTreeNode) {
            renameWorkflowGroup((WorkflowGroupTreeNode) node);
        }
    }

    /**
     * Renames the given workflow to the name provided by the user. If renaming fails
     * an error message is shown.
     *
     * @param node the node representing the workflow
     */
    private void renameWorkflow(WorkflowTreeNode node) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("renameWorkflow(node=" + node + ")");
        }
        I_Workflow workflow = node.getWorkflow();
        RenameWorkflowDialog dialog = new RenameWorkflowDialog(getWorkflowTree(), workflow);
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        // A cancelled dialog skips the server call, but the properties-panel notification at the
        // end still fires.
        if (!dialog.isCanceled()) {
            try {
                TranslatableText oldWorkflowName = dialog.getOldWorkflowName();
                TranslatableText newWorkflowName = dialog.getNewWorkflowName();
                RenameDiagramServerCall call = new RenameDiagramServerCall(oldWorkflowName, newWorkflowName);
                // If this call throws, the bird-view re-keying and the isNotSaved reset are
                // skipped and an error is shown instead.
                call.sendWithBlockingInstance();
                MapProperty prop = (MapProperty) WorkSpace.getProperty(WorkflowBirdviewOptions.ServerBirdViewOptions);
                // Bird-view bounds are keyed by the default-language name, so the entry is moved:
                // an entry "Order" with bounds (10,20,300,200) is removed and "Order2" with the
                // same bounds is added.
                if (prop.containsProperty(oldWorkflowName.getDefaultLanguageText())) {
                    BoundsProperty property = (BoundsProperty) prop.get(oldWorkflowName.getDefaultLanguageText());
                    BoundsProperty newprop = new BoundsProperty(newWorkflowName.getDefaultLanguageText());
                    newprop.setBounds(property.getX(), property.getY(), property.getWidth(), property.getHeight());
                    prop.removeProperty(oldWorkflowName.getDefaultLanguageText());
                    prop.setProperty(newprop);
                }
                BirdViewComponent.isNotSaved = false;
            } catch (VelnonexException e) {
                TRACER.error("Could not rename the server workflow!", e);
                IBISMessage.getInstance().showErrorByKey("RenameWorkflowFailed", e);
            } finally {
                // Runs after both success and failure, so pending server events are fetched right
                // away in either case.
                IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
        }
        // Update the worflow properties panel.
        ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT",
                BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
    }

    /**
     * Renames the given workflow group to the name provided by the user. If renaming fails
     * an error message is shown.
     *
     * @param node the node representing the workflow group.
     */
    private void renameWorkflowGroup(WorkflowGroupTreeNode node) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("renameWorkflowGroup(node=" + node + ")");
        }
        // The dialog is seeded with the group's current translatable name; only the new name is
        // read back.
        RenameWorkflowGroupDialog dialog = new RenameWorkflowGroupDialog(getWorkflowTree(),
                node.getWorkflowGroup().getTranslatableName());
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            TranslatableText newWorkflowGroupName = dialog.getNewWorkflowGroupName();

            try {
                // Unlike the workflow call, this call receives the tree node itself rather than
                // the old name.
                RenameDiagramGroupServerCall call = new RenameDiagramGroupServerCall(newWorkflowGroupName, node);
                call.sendWithBlockingInstance();
            } catch (VelnonexException e) {
                TRACER.error("Could not rename the server workflow group!", e);
                IBISMessage.getInstance().showErrorByKey("RenameWorkflowGroupFailed", e);
            } finally {
                IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
        }
    }
}

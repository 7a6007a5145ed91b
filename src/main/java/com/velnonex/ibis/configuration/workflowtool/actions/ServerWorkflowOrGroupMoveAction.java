/*
 * Moves server workflows or server workflow group folders to a target that the user picks in a
 * dialog, then sends the move to the server. The selection in the owning ServerWorkflowTree drives
 * every step. canUseAction requires management rights on every selected node. canPerform also
 * requires workflows that share one type, or group folders that share one folder type, with
 * nothing blocked. perform repeats that shape check to choose the workflow or the group path. Each
 * path opens a target dialog whose tree is filtered by HideNotEditableUserNode, runs a blocking
 * server call once the dialog is confirmed, and then fetches pending events whatever the outcome.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.servercalls.MoveDiagramGroupsServerCall;
import com.velnonex.ibis.configuration.servercalls.MoveDiagramsServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This action accepts when only servers workflows from the same type are selected or when only
 * workflow groups from the same type are selected.
 * 
 */
public class ServerWorkflowOrGroupMoveAction extends AbstractToolsetAction {

    /**
     * Used for debug traces of the nodes being moved and for errors from failed server calls.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowOrGroupMoveAction.class);
    /**
     * the owner of this action
     */
    private final ServerWorkflowTree workflowTree;

    /**
     * @param workflowTree
     *            the owner of this action
     */
    public ServerWorkflowOrGroupMoveAction(ServerWorkflowTree workflowTree) {
        // The action label comes from the language key MoveWorkflowOrGroup.
        super(BasePanel.getLangString("MoveWorkflowOrGroup"));
        this.workflowTree = workflowTree;
    }

    /**
     * @return the owner of this action
     */
    public ServerWorkflowTree getWorkflowTree() {
        return this.workflowTree;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // The selection is read again here, not reused from canPerform. The workflow check runs
        // first, so a selection mixing workflows and group folders fails both checks and nothing
        // happens.
        List<WorkflowTreeNode> nodes = getSelectedNodes();
        if (containsOnlyWorkflowNodesFromSameType(nodes)) {
            moveWorkflows(nodes);
        } else if (containsOnlyWorkflowGroupNodes(nodes)) {
            moveWorkflowGroups(nodes);
        }

    }

    @Override
    public boolean canUseAction() {
        // Only management rights are checked here; blocking and type consistency are left to
        // canPerform. A null or empty selection gives false through canUserManageDiagrams.
        if (super.canUseAction()) {
            List<WorkflowTreeNode> nodes = getSelectedNodes();
            return canUserManageDiagrams(nodes);
        }
        return false;
    }

    /**
     * @param nodes
     *            a list of selected nodes in the workflow tree (which may be empty)
     * @return true, if current user has valid management rights for all nodes in <code>nodes</code>
     */
    private boolean canUserManageDiagrams(List<WorkflowTreeNode> nodes) {
        // Null and empty both return false, so the action is unusable without a selection, and one
        // node lacking rights is enough to make it false.
        if (nodes != null && !nodes.isEmpty()) {
            for (WorkflowTreeNode node : nodes) {
                if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canPerform() {
        // The && short-circuits, so the selection work in canMove only runs when the base class
        // already allows performing.
        return super.canPerform() && canMove();
    }

    /**
     * @return true if move is possible for workflows selected in this tree
     */
    private boolean canMove() {
        // Uses the same shape checks in the same order as perform, so the check that passes here
        // picks the same path that perform will take.
        List<WorkflowTreeNode> nodes = getSelectedNodes();
        if (containsOnlyWorkflowNodesFromSameType(nodes)) {
            return canMoveDiagrams(nodes);
        } else if (containsOnlyWorkflowGroupNodes(nodes)) {
            return canMoveDiagramGroups(nodes);
        }
        return false;
    }

    /**
     * @param nodes
     *            the user selected group nodes in the workflow tree
     * @return true if all nodes can be moved
     */
    private boolean canMoveDiagramGroups(List<WorkflowTreeNode> nodes) {
        // The group folders themselves are not checked; each direct child is tested for blocking
        // and rights instead. For example, with two groups where the second holds one blocked
        // workflow, this returns false at that child. A group with no children passes. Every child
        // is cast to WorkflowTreeNode.
        for (WorkflowTreeNode groupNode : nodes) {
            Enumeration<TreeNode> children = groupNode.children();
            while (children.hasMoreElements()) {
                WorkflowTreeNode child = (WorkflowTreeNode) children.nextElement();
                if (isBlocked(child)
                        || !BaseWorkflowTree.hasCurrentUserManagementRightsForNode(child)) {
                    return (false);
                }
            }
        }
        return (true);
    }

    private boolean canMoveDiagrams(List<WorkflowTreeNode> nodes) {
        // Stops at the first node that is blocked or lacks management rights; an empty list
        // returns true.
        for (WorkflowTreeNode node : nodes) {
            if (isBlocked(node) || !BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * @param node
     *            the node to check
     * @return <code>true</code> if the given node is blocked
     */
    private boolean isBlocked(WorkflowTreeNode node) {
        // A new detector is built for the node on every call and nothing is cached, so the answer
        // reflects the workflow's state at the moment of the check.
        DiagramBlockedDetector detector = getDiagramBlockedDetector(node);
        return detector.isBlocked();
    }

    /**
     * Package-private and not final, so code in this package can override it to supply a different
     * detector.
     */
    DiagramBlockedDetector getDiagramBlockedDetector(WorkflowTreeNode node) {
        return new DiagramBlockedDetector(node.getWorkflow());
    }

    /**
     * Asks the owner tree each time, so every caller sees the current selection.
     */
    List<WorkflowTreeNode> getSelectedNodes() {
        return getWorkflowTree().getSelectedNodes();
    }

    private boolean containsOnlyWorkflowNodesFromSameType(List<WorkflowTreeNode> nodes) {
        // The first workflow's type becomes the required type for the rest, and an empty list
        // returns true. Example: types X, X give true; types X, Y return false at the second node;
        // a group folder anywhere returns false at that node.
        String oneAndOnlyType = null;
        for (WorkflowTreeNode workflowTreeNode : nodes) {
            if (!workflowTreeNode.isWorkflow()) {
                return false;
            }
            if (oneAndOnlyType == null) {
                oneAndOnlyType = workflowTreeNode.getWorkflow().getType();
            }
            if (!oneAndOnlyType.equals(workflowTreeNode.getWorkflow().getType())) {
                return false;
            }
        }
        return true;
    }

    private boolean containsOnlyWorkflowGroupNodes(List<WorkflowTreeNode> nodes) {
        // The first node's folder type becomes the required type for all the others. An empty
        // list returns true.
        for (WorkflowTreeNode workflowTreeNode : nodes) {
            if (!workflowTreeNode.isWorkflowGroupFolder()) {
                return false;
            }
            // Objects.equals lets two null folder types count as equal.
            if (!Objects.equals(nodes.get(0).getFolderType(), workflowTreeNode.getFolderType())) {
                return false;
            }
        }
        return true;
    }

    private void moveWorkflows(List<WorkflowTreeNode> nodesToMove) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("moveWorkflows(node=" + nodesToMove + ")");
        }

        // Each key is the parent group's label followed by the grandparent's user group and user.
        // For example, parent G1, user group UG and user U give G1UGU. validateDialog builds the
        // same concatenation from the chosen target to spot a move onto a source group. The casts
        // expect each workflow's grandparent to be a WorkflowTypeTreeNode.
        List<String> selectedSourceNodes = new ArrayList<String>();
        for (WorkflowTreeNode selectedTreeNode : nodesToMove) {
            selectedSourceNodes.add(selectedTreeNode.getParent().toString()
                    + ((WorkflowTypeTreeNode) selectedTreeNode.getParent().getParent()).getUserGroup()
                    + ((WorkflowTypeTreeNode) selectedTreeNode.getParent().getParent()).getUser());
        }
        // The owner string comes from the first node only. The dialog compares it with the
        // target's owner to reject the type-level node, or the same-named group, that already
        // holds the workflows.
        String userOrUserGroup = ((WorkflowTypeTreeNode) nodesToMove.get(0).getParent().getParent()).getUserGroup()
                + ((WorkflowTypeTreeNode) nodesToMove.get(0).getParent().getParent()).getUser();
        // The first node supplies the folder type that limits the targets and the group name. They
        // stand for the whole selection because canPerform required one shared workflow type.
        MoveWorkflowsDialog dialog = new MoveWorkflowsDialog(this.getWorkflowTree(), nodesToMove.get(0).getFolderType(),
                nodesToMove.get(0).getParent().toString(), userOrUserGroup, selectedSourceNodes);
        dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.LastMoveWorkflowsBounds);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        // isCanceled is read as soon as setVisible returns; the move is sent only when the dialog
        // was not canceled.
        if (!dialog.isCanceled()) {
            WorkflowTreeNode targetTreeNode = dialog.getSelectedWorkflowTreeNode();
            try {
                MoveDiagramsServerCall call = new MoveDiagramsServerCall(targetTreeNode, nodesToMove);
                // Sent synchronously. A VelnonexException is traced and shown to the user and does
                // not propagate out of perform.
                call.sendWithBlockingInstance();
            } catch (VelnonexException ex) {
                TRACER.error("Could not move the server workflows!", ex);
                IBISMessage.getInstance().showErrorByKey("MoveWorkflowsFailed", ex);
            } finally {
                // Runs after success and failure alike, so pending events are fetched right away
                // in both cases.
                IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
        }
    }

    /**
     * Target chooser for workflows. It shows the current user's server workflows, limited to one
     * workflow type and to owners the user may edit, and rejects a target where the workflows
     * already sit.
     */
    private static class MoveWorkflowsDialog extends AbstractDialog {

        private final String possibleWorkflowType;

        /**
         * Set only in createInputPane, so it stays null until the input pane is created; the other
         * methods here all read it.
         */
        private BaseWorkflowTree chooseTargetWorkflowTree;

        private final String workflowGroupName;

        private final String userOrUserGroup;

        /**
         * One label + user group + user key per selected workflow; duplicates are possible when
         * several workflows share a group.
         */
        private final List<String> selectedSourceNodes;

        public MoveWorkflowsDialog(Component parent, String possibleWorkflowType, String workflowGroupName,
                String technicalWorkflowName, List<String> selectedSourceNodes) {
            super(parent);
            this.possibleWorkflowType = possibleWorkflowType;
            this.workflowGroupName = workflowGroupName;
            // The value passed as technicalWorkflowName is kept as the owner string used in
            // validateDialog.
            this.userOrUserGroup = technicalWorkflowName;
            this.selectedSourceNodes = selectedSourceNodes;
            buildDialog();
            // Called after buildDialog because the tree field is assigned only in createInputPane.
            this.chooseTargetWorkflowTree.expandAll();
        }

        /**
         * @return the selected workflow tree node
         */
        public WorkflowTreeNode getSelectedWorkflowTreeNode() {
            return this.chooseTargetWorkflowTree.getSelectedNode();
        }

        /*
         * UI code below
         */
        @Override
        protected String getDialogTitle() {
            return getLangString("MoveWorkflows.Dialog.Title");
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            // Focus starts on the target tree.
            return this.chooseTargetWorkflowTree;
        }

        @Override
        protected boolean validateDialog() {
            WorkflowTreeNode selectedNode = this.chooseTargetWorkflowTree.getSelectedNode();
            // A missing target is reported through showError, whose result becomes the validation
            // result.
            if (selectedNode == null) {
                return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.NoSelection");
            }

            String userOrUserGroupFromTarget = selectedNode.getUserGroup() + selectedNode.getUser();
            // First rejection: the target is a type-level node (label Technical Workflows, or a
            // label containing Diagrams of) or carries the source group's name, and it has the
            // same owner string as the sources. The labels are matched literally, so changing
            // those node texts changes this check.
            if ((selectedNode.toString().equals("Technical Workflows") || selectedNode.toString().contains("Diagrams of"))
                    || ((this.workflowGroupName != null) && (this.workflowGroupName.equals(selectedNode.toString())))) {
                if ((this.userOrUserGroup != null) && (this.userOrUserGroup.equals(userOrUserGroupFromTarget))) {
                    return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.SameTarget");
                }
            }

            // Second rejection: the target's label + owner key matches a source key built in
            // moveWorkflows. For example, choosing G1 owned by UG/U while a moving workflow sits
            // in G1 of UG/U is refused.
            if (selectedSourceNodes.contains(selectedNode.toString() + selectedNode.getUserGroup()
                    + selectedNode.getUser())) {
                return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.SameTarget");
            }

            return true;
        }

        @Override
        protected JComponent createInputPane() {
            // The tree title is built from a language string and the current user's name; the
            // anonymous subclass only gives the tree its own component name.
            this.chooseTargetWorkflowTree = new BaseWorkflowTree(getLangString("WorkflowFromUser")
                    + CurrentUser.getName()) {
                @Override
                public String getComponentName() {
                    return "MoveWorkflowsTree";
                }
            };
            // In this tree, a workflow group folder counts as a leaf, as does any node that is
            // already a leaf.
            this.chooseTargetWorkflowTree.getTM().setLeafFilter(new TreeLeafFilter() {

                @Override
                public boolean isLeaf(TreeNode treeNode) {
                    if (treeNode instanceof WorkflowTreeNode) {
                        return ((WorkflowTreeNode) treeNode).isWorkflowGroupFolder() || treeNode.isLeaf();
                    }
                    return treeNode.isLeaf();
                }
            });
            // The filter receives, as its types to ignore, what StringUtil.remainder returns for
            // the one allowed type and I_Workflow.ALL_TYPES. It also drops owner nodes the current
            // user cannot edit.
            this.chooseTargetWorkflowTree.getTM().setFilter(
                    new HideNotEditableUserNode(StringUtil.remainder(new String[] { this.possibleWorkflowType },
                            I_Workflow.ALL_TYPES)));
            // Loads the current user's, his group's and his super group's server workflows after
            // both filters are installed.
            this.chooseTargetWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser
                    .getSuperGroup());

            DialogGroupPanel workflowTreePanel = new DialogGroupPanel(
                    getLangString("MoveWorkflowOrGroup.Dialog.Target"), new BorderLayout());
            workflowTreePanel.add(ScrollPaneFactory.createScrollPane(this.chooseTargetWorkflowTree), BorderLayout.CENTER);

            JPanel panel = new JPanel(new RowLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(workflowTreePanel, "fill");

            return panel;
        }

        @Override
        public String getComponentName() {
            return "MoveWorkflows";
        }

    }

    private void moveWorkflowGroups(List<WorkflowTreeNode> nodesToMove) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("moveWorkflowGroups(node=" + nodesToMove + ")");
        }

        // Only the first selected group goes to the dialog. Its folder type and parent stand for
        // the whole selection, which canPerform required to share one folder type.
        MoveWorkflowGroupsDialog dialog = new MoveWorkflowGroupsDialog(this.getWorkflowTree(), nodesToMove.get(0));
        dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.LastMoveWorkflowGroupsBounds);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            WorkflowTreeNode targetTreeNode = dialog.getSelectedWorkflowTreeNode();
            try {
                MoveDiagramGroupsServerCall call = new MoveDiagramGroupsServerCall(targetTreeNode, nodesToMove);
                // Sent synchronously. A failure is traced and reported to the user and is not
                // rethrown.
                call.sendWithBlockingInstance();
            } catch (VelnonexException ex) {
                TRACER.error("Could not move the server diagram group!", ex);
                IBISMessage.getInstance().showErrorByKey("MoveWorkflowGroupFailed", ex);
            } finally {
                // Runs whether or not the call failed, so events are fetched right away in both
                // cases.
                IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
        }
    }

    /**
     * Target chooser for group folders. A valid target is a type folder other than the first
     * group's current parent.
     */
    private static class MoveWorkflowGroupsDialog extends AbstractDialog {

        private final String possibleWorkflowType;

        private final WorkflowTreeNode groupToMove;

        private BaseWorkflowTree chooseTargetWorkflowTree;

        public MoveWorkflowGroupsDialog(Component parent, WorkflowTreeNode workflowGroupTreeNode) {
            super(parent);
            this.groupToMove = workflowGroupTreeNode;
            // The group's folder type limits the target tree to that single type.
            this.possibleWorkflowType = workflowGroupTreeNode.getFolderType();
            buildDialog();
        }

        /**
         * @return the selected workflow tree node
         */
        public WorkflowTreeNode getSelectedWorkflowTreeNode() {
            return this.chooseTargetWorkflowTree.getSelectedNode();
        }

        /*
         * UI code below
         */
        @Override
        protected String getDialogTitle() {
            return getLangString("MoveWorkflowGroup.Dialog.Title");
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return this.chooseTargetWorkflowTree;
        }

        @Override
        protected boolean validateDialog() {
            WorkflowTreeNode selectedNode = this.chooseTargetWorkflowTree.getSelectedNode();
            if (selectedNode == null) {
                return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.NoSelection");
            }
            // A group can only be moved directly into a type folder.
            if (!selectedNode.isWorkflowTypeFolder()) {
                return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.InvalidSelection");
            }

            // The persistable paths are compared as strings, and equal paths mean the group would
            // stay where it is. Only the first group's parent is compared, so other selected
            // groups with different parents are not checked here.
            String pathOfSelected = TreeUtil.getPersistablePath(selectedNode);
            String parentPathOfMovable = TreeUtil.getPersistablePath((WorkflowTreeNode) this.groupToMove.getParent());
            if (pathOfSelected.equals(parentPathOfMovable)) {
                return this.showError(this.chooseTargetWorkflowTree, "MoveWorkflowOrGroup.Error.SameTarget");
            }

            return true;
        }

        @Override
        protected JComponent createInputPane() {
            this.chooseTargetWorkflowTree = new BaseWorkflowTree(getLangString("WorkflowFromUser") + CurrentUser.getName()) {
                @Override
                public String getComponentName() {
                    return "MoveWorkflowGroupsTree";
                }
            };
            // Type folders count as leaves here, whereas the workflow dialog treats group folders
            // as leaves.
            this.chooseTargetWorkflowTree.getTM().setLeafFilter(new TreeLeafFilter() {

                @Override
                public boolean isLeaf(TreeNode treeNode) {
                    if (treeNode instanceof WorkflowTreeNode) {
                        return ((WorkflowTreeNode) treeNode).isWorkflowTypeFolder() || treeNode.isLeaf();
                    }
                    return treeNode.isLeaf();
                }
            });
            this.chooseTargetWorkflowTree.getTM().setFilter(
                    new HideNotEditableUserNode(StringUtil.remainder(new String[] { this.possibleWorkflowType },
                            I_Workflow.ALL_TYPES)));
            this.chooseTargetWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser
                    .getSuperGroup());

            DialogGroupPanel workflowTreePanel = new DialogGroupPanel(
                    getLangString("MoveWorkflowOrGroup.Dialog.Target"), new BorderLayout());
            workflowTreePanel.add(ScrollPaneFactory.createScrollPane(this.chooseTargetWorkflowTree), BorderLayout.CENTER);

            JPanel panel = new JPanel(new RowLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(workflowTreePanel, "fill");

            return panel;
        }

        @Override
        public String getComponentName() {
            return "MoveWorkflowGroup";
        }

    }

    /**
     * A specialized filter to suppress hierarchy nodes which are not editable from the
     * current user and which may not accept a user selection.
     */
    private static class HideNotEditableUserNode extends DiagramTypesFilter {

        /**
         * The given types are passed unchanged to DiagramTypesFilter.
         */
        public HideNotEditableUserNode(String[] workflowTypesToIgnore) {
            super(workflowTypesToIgnore);
        }

        @Override
        public boolean accepts(DefaultMutableTreeNode treeNode) {
            // A node must pass DiagramTypesFilter and be a WorkflowTreeNode. Anything else is
            // rejected, including a WorkflowTreeNode whose owner is neither a user, a user group
            // nor a super user group.
            if (super.accepts(treeNode) && treeNode instanceof WorkflowTreeNode) {
                WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) treeNode;
                if (workflowTreeNode.isRootUserOrUsergroupFolder()) {
                    // the root node itself
                    return true;
                }
                // Owner kinds are tested in the order user, user group, super user group, and the
                // first match decides. Each test passes the node's type from getDiagramType to the
                // matching CurrentUser edit right.
                if (workflowTreeNode.getOwner().isUser()) {
                    return CurrentUser.canEditWorkflowsInHisUser(getDiagramType(workflowTreeNode));
                }
                if (workflowTreeNode.getOwner().isUserGroup()) {
                    return CurrentUser.canEditWorkflowsInHisUserGroup(getDiagramType(workflowTreeNode));
                }
                if (workflowTreeNode.getOwner().isSuperUserGroup()) {
                    return CurrentUser.canEditWorkflowsInHisSuperUserGroup(getDiagramType(workflowTreeNode));
                }
            }
            return false;
        }

        /**
         * @param workflowTreeNode
         *            the node to filter
         * @return the node diagram type
         */
        private String getDiagramType(WorkflowTreeNode workflowTreeNode) {
            // Workflow nodes give their workflow's type; folders give their folder type.
            if (workflowTreeNode.isWorkflow()) {
                return workflowTreeNode.getWorkflow().getType();
            }
            return workflowTreeNode.getFolderType();
        }

    }

}

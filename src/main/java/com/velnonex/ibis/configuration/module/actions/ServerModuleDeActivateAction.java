/*
 * Deactivates the selected "System Connector" server modules shown in a module tree. The selection
 * comes from subclasses and is expanded from group and type nodes down to single module nodes,
 * then cached until the next enablement check. The action is offered only when the user has
 * management rights for every module, and it can run only when no module is blocked and at least
 * one is active. Running it opens a progress dialog whose runnable asks for confirmation on
 * modules used by active server workflows, uploads an inactive copy of each module's settings,
 * then pulls pending events and restores the tree selection.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class ServerModuleDeActivateAction extends AbstractToolsetAction {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ServerModuleDeActivateAction.class);

    /**
     * Progress runnable that holds a flattened, duplicate-free list of module nodes built once in
     * the constructor, so the step count is fixed before the dialog starts.
     */
    private class DeactivateModulesRunnable extends ProgressDialogRunnable {
        private final List<ModuleTreeNode> moduleTreeNodes = new ArrayList<ModuleTreeNode>();

        public DeactivateModulesRunnable(List<ModuleTreeNode> moduleTreeNodesToDeActivate) {
            extractModuleTreeNodes(moduleTreeNodesToDeActivate, moduleTreeNodes);
        }

        /**
         * Recurses through type and group nodes down to module nodes and adds each module node
         * only once, using a linear contains check. Nodes that match none of the three predicates
         * are skipped together with their children.
         */
        private void extractModuleTreeNodes(List<ModuleTreeNode> nodesToCheck, List<ModuleTreeNode> nodesToActivate) {
            for (ModuleTreeNode nodeToCheck : nodesToCheck) {
                if (isTechnicalModuleNode(nodeToCheck)) {
                    if (!nodesToActivate.contains(nodeToCheck)) {
                        nodesToActivate.add(nodeToCheck);
                    }
                } else if (isTechnicalModuleGroupNode(nodeToCheck)) {
                    List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
                    extractModuleTreeNodes(childNodes, nodesToActivate);
                } else if (isTechnicalModuleTypeNode(nodeToCheck)) {
                    List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
                    extractModuleTreeNodes(childNodes, nodesToActivate);
                }
            }
        }

        @Override
        public int getMaximumStepSize() {
            // Equals the number of steps that startProgress announces, because re-extracting from
            // this already flattened list yields the same nodes.
            return moduleTreeNodes.size();
        }

        @Override
        public void startProgress() {
            // Captures the selection before any upload so it can be reapplied after the event
            // refresh below.
            TreeState state = TreeUIUtil.saveTreeState(getModuleTree());

            List<ModuleTreeNode> systemConnectorModules = new ArrayList<ModuleTreeNode>();
            extractSystemConnectorModules(moduleTreeNodes, systemConnectorModules);
            for (ModuleTreeNode systemConnectorModule : systemConnectorModules) {
                setNextStep(ServerModuleDeActivateAction.this.getLangString("DeactivateModules.ProgressDialog.Action.DeactivateModule", new String[] {
                    systemConnectorModule.getModuleData().getModuleName() }));
                // Answering "No" skips only the upload; the step is still marked finished, so the
                // progress count still reaches its maximum.
                if (shouldDeactivateModuleUsedInAnActiveWorkflow(systemConnectorModule)) {
                    deactivateModuleOnServer(systemConnectorModule.getModuleData());
                }
                setNextStepFinished();
            }
            // Fetches pending events right away so the tree can reflect the uploaded changes
            // before the selection is restored.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
            // Reselection runs later on the Swing event thread rather than on the thread that runs
            // startProgress.
            SwingUtilities.invokeLater(() -> TreeUIUtil.selectAndScrollToSelectNodePaths(getModuleTree(), state
                .getSelectedNodePaths()));
        }

        /**
         * Returns true without asking when no active workflow uses the module. Otherwise a yes/no
         * question decides, and any answer other than YES, such as closing the dialog, returns
         * false.
         */
        private boolean shouldDeactivateModuleUsedInAnActiveWorkflow(ModuleTreeNode moduleTreeNode) {
            ModuleData moduleData = moduleTreeNode.getModuleData();
            if (isModuleUsedInActiveWorkflow(moduleData)) {
                String title = ServerModuleDeActivateAction.this.getLangString("DeactivateModule.ProgressDialog.Title");
                String warning = ServerModuleDeActivateAction.this.getLangString("InactiveModuleInWF.Warning", new String[] { moduleData.getModuleName() });
                int result = IBISMessage.getInstance().showQuestion(BasePanel.getModuleEditorPanel(), warning, title, JOptionPane.YES_NO_OPTION);
                return result == JOptionPane.YES_OPTION;
            }
            return true;
        }

        /**
         * A null moduleData counts as unused. The server workflow tree is filtered to workflows
         * containing this module name, and a single active match is enough.
         */
        private boolean isModuleUsedInActiveWorkflow(ModuleData moduleData) {
            if (moduleData != null) {
                String moduleName = moduleData.getModuleName();

                List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(
                    WorkflowSelectorFactory.containsTechnicalModule(moduleName));
                for (I_Workflow serverWorkflow : serverWorkflows) {
                    if (serverWorkflow.isActive()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Uploads a clone flagged inactive, so the tree's own ModuleData object is not changed by
         * this method. The upload uses the user group that ServerModules reports for the module
         * key.
         */
        private void deactivateModuleOnServer(ModuleData moduleData) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("deactivateModule(moduleData=" + moduleData + ")");
            }
            try {
                String userGroup = ServerModules.getInstance().getUserGroup(moduleData.getModuleKey());
                ModuleData moduleDataClone = (ModuleData) moduleData.clone();
                moduleDataClone.setActive(false);
                moduleDataClone.setCheckinComment("DefaultCommitCommentDeactivated");
                ModuleEditorPanel.uploadLocalModuleSettings(moduleDataClone, userGroup);
            } catch (Exception ex) {
                TRACER.error("Could not deactivate the module.", ex);
                IBISMessage.getInstance().showErrorByKey("InternalErrorDeactivateModule", new String[] { moduleData.getModuleName() },
                    ex);
            }
        }

        private void extractSystemConnectorModules(List<ModuleTreeNode> nodesToCheck, List<ModuleTreeNode> systemConnectorModules) {
            for (ModuleTreeNode nodeToCheck : nodesToCheck) {
                if (isTechnicalModuleNode(nodeToCheck)) {
                    if (!systemConnectorModules.contains(nodeToCheck)) {
                        systemConnectorModules.add(nodeToCheck);
                    }
                } else if (isTechnicalModuleGroupNode(nodeToCheck)) {
                    List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
                    extractSystemConnectorModules(childNodes, systemConnectorModules);
                } else if (isTechnicalModuleTypeNode(nodeToCheck)) {
                    List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
                    extractSystemConnectorModules(childNodes, systemConnectorModules);
                }
            }
        }
    }

    private final ServerModuleTree moduleTree;

    /**
     * Cached result of expanding the current selection. It is cleared at the start of each
     * canUseAction and filled lazily by the getter.
     */
    private List<ModuleTreeNode> technicalModuleNodes;

    public ServerModuleDeActivateAction(ServerModuleTree moduleTree) {
        super(BasePanel.getLangString("DeactivateModule"));
        this.moduleTree = moduleTree;
    }

    private BaseModuleTree getModuleTree() {
        return this.moduleTree;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        deactivateModules(getSelectedTechnicalModuleNodes());
    }

    @Override
    public boolean canUseAction() {
        // Clearing the cache makes this check recompute from the current selection; canPerform and
        // perform then reuse that list until the next call here.
        technicalModuleNodes = null;
        if (super.canUseAction()) {
            List<ModuleTreeNode> nodes = getSelectedTechnicalModuleNodes();
            if ((nodes == null) || nodes.isEmpty()) {
                return false;
            }
            for (ModuleTreeNode node : nodes) {
                // A single module without management rights disables the action for the whole
                // selection.
                if (!ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {

            List<ModuleTreeNode> nodes = getSelectedTechnicalModuleNodes();
            if (!nodes.isEmpty()) {
                for (ModuleTreeNode node : nodes) {
                    // Any blocked module in the selection prevents running.
                    if (isBlockedModule(node)) {
                        return false;
                    }
                }
                // Example: for three selected modules where only one is active, this returns true;
                // if all three are inactive, it returns false and there is nothing to deactivate.
                return isAtLeastOneNodeActivated(nodes);
            }
        }
        return false;
    }

    private boolean isBlockedModule(ModuleTreeNode node) {
        ModuleBlockedDetector detector = new ModuleBlockedDetector(node.getModuleData());
        return detector.isBlocked();
    }

    private boolean isAtLeastOneNodeActivated(List<ModuleTreeNode> nodes) {
        for (ModuleTreeNode node : nodes) {
            if (node.getModuleData().isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private lazy accessor shared by the enablement checks and perform.
     */
    List<ModuleTreeNode> getSelectedTechnicalModuleNodes() {
        if (technicalModuleNodes == null) {
            technicalModuleNodes = getSelectedTechnicalModuleNodes(getModuleTreeNodes());
        }
        return technicalModuleNodes;
    }

    /**
     * Unlike the runnable's extraction, this keeps duplicates. For example, a group selected
     * together with one of its modules lists that module twice, and the runnable later removes the
     * extra copy.
     */
    private List<ModuleTreeNode> getSelectedTechnicalModuleNodes(List<ModuleTreeNode> nodes) {
        List<ModuleTreeNode> moduleNodes = new ArrayList<ModuleTreeNode>();
        for (ModuleTreeNode node : nodes) {
            if (isTechnicalModuleNode(node)) {
                moduleNodes.add(node);
            } else if (isTechnicalModuleTypeNode(node)) {
                List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
                moduleNodes.addAll(getSelectedTechnicalModuleNodes(childNodes));
            } else if (isTechnicalModuleGroupNode(node)) {
                List<ModuleTreeNode> childNodes = TreeUtil.getChildNodes(node);
                moduleNodes.addAll(getSelectedTechnicalModuleNodes(childNodes));
            }
        }
        return moduleNodes;
    }

    /**
     * Naming as used here: a PluginGroupTreeNode is a "type" node, a PluginTreeNode is a "group"
     * node and a ServerModuleTreeNode is a single module. Each also requires membership in the
     * System Connector plugin group.
     */
    private boolean isTechnicalModuleTypeNode(ModuleTreeNode node) {
        return isSystemConnectorModule(node) && (node instanceof PluginGroupTreeNode);
    }

    private boolean isTechnicalModuleGroupNode(ModuleTreeNode node) {
        return isSystemConnectorModule(node) && (node instanceof PluginTreeNode);
    }

    private boolean isTechnicalModuleNode(ModuleTreeNode node) {
        return isSystemConnectorModule(node) && (node instanceof ServerModuleTreeNode);
    }

    /**
     * A null node is never treated as a System Connector node, so all three predicates return
     * false for it.
     */
    private boolean isSystemConnectorModule(ModuleTreeNode node) {
        if (node != null) {
            return node.isPluginGroup("System Connector");
        }
        return false;
    }

    /**
     * Subclasses supply the raw selected nodes, which may mix module, group and type nodes.
     */
    public abstract List<ModuleTreeNode> getModuleTreeNodes();

    private void deactivateModules(final List<ModuleTreeNode> moduleTreeNodes) {
        // The node list passed in is already expanded to module nodes, so the title checks the
        // size of that list and not the number of tree rows selected.
        ProgressDialog dialog = new ProgressDialog(BasePanel.myIBISConfigurationSuite, new DeactivateModulesRunnable(
            moduleTreeNodes)) {

            @Override
            public String getComponentName() {
                return "DeactivateModules";
            }

            @Override
            protected String getDialogTitle() {
                // The singular title is used only when exactly one module node was collected; two
                // or more, including a module counted twice, use the plural title.
                if (moduleTreeNodes.size() == 1) {
                    return ServerModuleDeActivateAction.this.getLangString("DeactivateModule.ProgressDialog.Title");
                } else {
                    return ServerModuleDeActivateAction.this.getLangString("DeactivateModules.ProgressDialog.Title");
                }
            }
        };
        dialog.pack();
        dialog.pack();
        // The dialog is positioned only after packing, so its size is known when it is placed
        // relative to its owner.
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }
}

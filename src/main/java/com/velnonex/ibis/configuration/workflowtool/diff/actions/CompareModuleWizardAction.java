package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.dialogs.ChooseModuleWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * This action opens a wizard for selecting versions that shall be compared.
 */
public abstract class CompareModuleWizardAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;
    private final BaseModuleTree moduleTree;

    public CompareModuleWizardAction(BaseModuleTree moduleTree) {
        super(BasePanel.getLangString("diff.diagram.treePopup"));
        this.moduleTree = moduleTree;
    }

    public BaseModuleTree getModuleTree() {
        return moduleTree;
    }

    @Override
    public final void perform(ActionEvent event)
                throws VelnonexException {

        // canPerform allows only one or two selected nodes, so the else branch covers exactly one
        // node.
        if (getModuleTree().getSelectedNodeCount() == 2) {

            List<ModuleTreeNode> nodes = getModuleTree().getSelectedNodes();
            new ChooseModuleWizard(nodes.get(0), nodes.get(1), isLocalCompare());

        } else {
            ChooseModuleWizard wizard = new ChooseModuleWizard(getModuleTree().getSelectedNode(), isLocalCompare());
            wizard.showWizard();
        }
    }

    /**
     * Whether the compare is a local one.
     * 
     * @return <code>false</code>
     */
    public boolean isLocalCompare() {
        return false;
    }

    @Override
    public boolean canPerform() {

        boolean canCompare = super.canPerform();
        if (!canCompare) {
            return false;
        }

        // Unlike the diagram action, two modules are not checked against each other here; only the
        // count matters, and canUseAction requires every node to be a module.
        int size = getModuleTree().getSelectedNodeCount();

        return size == 1 || size == 2;
    }

    @Override
    public boolean canUseAction() {

        if (super.canUseAction()) {

            List<ModuleTreeNode> nodes = getModuleTree().getSelectedNodes();
            for (ModuleTreeNode node : nodes) {
                if (canNotCompareWithNode(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks to whether this action should be disabled for the selected node
     * 
     * @param node
     *            node to check
     * @return <code>true</code> if the node can not be compared; else <code>false</code>
     */
    private boolean canNotCompareWithNode(ModuleTreeNode node) {
        // Only module nodes are comparable; any other node in the selection disables the action.
        return !node.isModule();
    }

}

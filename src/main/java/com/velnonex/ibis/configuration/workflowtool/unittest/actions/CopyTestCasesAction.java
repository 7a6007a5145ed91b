/*
 * Copy action for the test case tree that lets a start point or breakpoint be copied only together
 * with its parent test case node; canPerform adds this check on top of the base class check.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;

import java.util.List;

public abstract class CopyTestCasesAction extends CopyTreeNodesAction<UnitTestsTestCasesTreeNode> {


    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            List<UnitTestsTestCasesTreeNode> selectedNodes = getUnitTestsTestCasesTree().getSelectedNodes();
            for (UnitTestsTestCasesTreeNode selectedNode : selectedNodes) {
                // Example: selecting test case A and its breakpoint passes; selecting that
                // breakpoint alone, or with a different test case B, makes the action unavailable.
                if (selectedNode.isStartPointNode() || selectedNode.isBreakPointNode()) {
                    UnitTestsTestCasesTreeNode parentNode = (UnitTestsTestCasesTreeNode) selectedNode.getParent();
                    if (!selectedNodes.contains(parentNode)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
        return getUnitTestsTestCasesTree();
    }

    protected abstract UnitTestsTestCasesTree getUnitTestsTestCasesTree();

}

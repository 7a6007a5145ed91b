/*
 * Opens the matching editor for the node being edited in the unit test tree, delegating start
 * point configuration, breakpoint configuration or the test case itself to UnitTestsToolPane.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsToolPane;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class EditTestCaseAction extends EditTreeNodeAction<UnitTestsTestCasesTreeNode> {

    public EditTestCaseAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.Edit"));
    }

    @Override
    public void editNode(UnitTestsTestCasesTreeNode nodeToEdit) throws VelnonexException {
        UnitTestsToolPane unitTestsToolPane = getUnitTestTree().getUnitTestsToolPane();
        // Checked in this order; a node that is none of the three kinds is left unedited and
        // raises no error.
        if (nodeToEdit.isStartPointNode()) {
            unitTestsToolPane.editStartpointConfiguration(nodeToEdit);
        } else if (nodeToEdit.isBreakPointNode()) {
            unitTestsToolPane.editBreakpointConfiguration(nodeToEdit);
        } else if (nodeToEdit.isTestCaseInfoNode()) {
            unitTestsToolPane.editTestCase(nodeToEdit);
        }
    }

    /**
     * Empty override, so the base class's handling for this hook is skipped after each edit.
     */
    @Override
    public void reloadTreeModelAndRestoreTreeState(TreeState state, UnitTestsTestCasesTreeNode nodeToEdit) {
    }

    @Override
    public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
        return getUnitTestTree();
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

}

/*
 * Deletes test cases, start points and breakpoints from the unit test tree. getDeleteQuestion
 * picks the confirmation text from the current selection. beforeDeletion asks the tool pane to
 * remove each selected item before the nodes go, and deletionDone writes the resulting tree back
 * to the workflow. The tree comes from the subclass through getUnitTestTree.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;

import java.util.List;

import javax.swing.tree.TreePath;

public abstract class DeleteTestCaseAction extends DeleteTreeNodesAction<UnitTestsTestCasesTreeNode> {

    public DeleteTestCaseAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.Delete"));
    }

    @Override
    public String getDeleteQuestion() {
        // Several selected nodes share one plural question and a single node gets a text for its
        // kind; no selection, or a single node of any other kind, falls back to the base class
        // question.
        if (getUnitTestTree().getSelectedNodeCount() > 1) {
            return getLangString("UnitTests.TestCase.deleteTestCases.question");
        } else if (getUnitTestTree().getSelectedNodeCount() == 1) {
            UnitTestsTestCasesTreeNode selectedTreeNode = getUnitTestTree().getSelectedNode();
            if (selectedTreeNode.isTestCaseInfoNode()) {
                return getLangString("UnitTests.TestCase.deleteTestCase.question");
            } else if (selectedTreeNode.isStartPointNode()) {
                return BasePanel.getLangString("UnitTests.TestCase.deleteStartpoint.question");
            } else if (selectedTreeNode.isBreakPointNode()) {
                return BasePanel.getLangString("UnitTests.TestCase.deleteBreakpoint.question");
            }
        }
        return super.getDeleteQuestion();
    }

    @Override
    public void beforeDeletion(List<UnitTestsTestCasesTreeNode> selectedNodes) {
        // Null entries in the list are skipped.
        for (UnitTestsTestCasesTreeNode selectedTreeNode : selectedNodes) {
            if (selectedTreeNode != null) {
                if (selectedTreeNode.isTestCaseInfoNode()) {
                    getUnitTestTree().getUnitTestsToolPane().deleteTestCase(selectedTreeNode);
                } else if (selectedTreeNode.isStartPointNode()) {
                    // Removing a start point or breakpoint returns its test case node, which is
                    // then shown so the affected test case stays in view.
                    UnitTestsTestCasesTreeNode selectedTestCaseInfoNode =
                            getUnitTestTree().getUnitTestsToolPane().deleteStartpoint(selectedTreeNode);
                    getUnitTestTree().showTreeNode(selectedTestCaseInfoNode);
                } else if (selectedTreeNode.isBreakPointNode()) {
                    UnitTestsTestCasesTreeNode testCaseInfoNode =
                            getUnitTestTree().getUnitTestsToolPane().deleteBreakpoint(selectedTreeNode);
                    getUnitTestTree().showTreeNode(testCaseInfoNode);
                }
            }
        }
    }

    @Override
    public void deletionDone(TreePath[] paths) {
        // Runs after the nodes are gone, so the workflow receives the tree as it stands after the
        // deletion.
        getUnitTestTree().saveTreeModelToWorkflow();
    }

    @Override
    public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
        return getUnitTestTree();
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

}

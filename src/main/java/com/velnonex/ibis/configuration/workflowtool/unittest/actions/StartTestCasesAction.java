/*
 * Runs the selected test cases against their workflows. perform first clears old validation
 * results on the root's children. It then maps each selected node to its test case node and
 * starts, through the tool pane, those that pass isRunnableTestCaseNode. canPerform uses the same
 * static check, so the action is offered only when every selected node passes it.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

public abstract class StartTestCasesAction extends AbstractToolsetAction {

    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf04b'), 16, 16); 

    protected StartTestCasesAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.StartSelectedTestCases"), ICON);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        removeAllValidationResult();
        // A node that fails the check below is skipped and the loop goes on with the rest.
        List<UnitTestsTestCasesTreeNode> nodes = getUnitTestTree().getSelectedTestCases();
        for (UnitTestsTestCasesTreeNode node : nodes) {
            UnitTestsTestCasesTreeNode testCaseNode = getUnitTestTree().getNodeWithTestCaseInfoFromNode(node);
            if (isRunnableTestCaseNode(testCaseNode)) {
                getUnitTestTree().getUnitTestsToolPane().startTestCase(testCaseNode);
            }
        }
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getUnitTestTree().getSelectedNodeCount() > 0) {
            List<UnitTestsTestCasesTreeNode> nodes = getUnitTestTree().getSelectedNodes();
            for (UnitTestsTestCasesTreeNode node : nodes) {
                // One failing node disables the action for the whole selection.
                if (!isRunnableTestCaseNode(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

    /**
     * True only when the node, its TestCaseInfo and its test case all exist, the test case has a
     * start point and breakpoints, and ServerWorkflows returns a workflow for the test case's
     * workflow name. Example: a test case with a start point but no breakpoints returns false.
     */
    public static boolean isRunnableTestCaseNode(UnitTestsTestCasesTreeNode testCaseNode) {
        if (testCaseNode != null) {
            TestCaseInfo tcInfo = testCaseNode.getTestCaseInfo();
            if (tcInfo != null) {
                UnitTestTestCase tc = tcInfo.getTestCase();
                if (tc != null) {
                    return tc.hasStartPoint() && tc.hasBreakPoints() && null != ServerWorkflows.getInstance()
                            .getWorkflow(tcInfo.getTestCase().getWorkflowName());
                }
            }
        }
        return false;
    }

    /**
     * If there are any ValidationResults stored in the {@link TestCaseInfo}s in the test tree, they will be removed.
     */
    protected void removeAllValidationResult() {
        // Only the root's direct children are visited; deeper nodes are not touched.
        UnitTestsTestCasesTreeNode root = getUnitTestTree().getRootNode();
        for (int i = 0; i < root.getChildCount(); i++) {
            UnitTestsTestCasesTreeNode childNode = (UnitTestsTestCasesTreeNode) root.getChildAt(i);
            if (childNode != null) {
                TestCaseInfo tcInfo = childNode.getTestCaseInfo();
                if (tcInfo != null) {
                    tcInfo.removeValidationResult();
                }
            }
        }
    }

}

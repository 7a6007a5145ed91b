/*
 * Creates a new test case for the current workflow from the name and description entered in
 * AddTestCaseDialog. createNewNode reads the workflow from the tool pane and shows the dialog. It
 * then builds a UnitTestTestCase tied to the workflow by UID and name and wraps it in a
 * TestCaseInfo with status New. Points can optionally be copied from the diagram before the info
 * is added to the tree and stored.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfoStatus;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.AddTestCaseDialog;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public abstract class AddTestCaseAction extends AppendTreeNodeAction<UnitTestsTestCasesTreeNode> {

    public AddTestCaseAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.Add"));
    }

    @Override
    protected UnitTestsTestCasesTreeNode createNewNode() throws VelnonexException {
        // Fetched before the dialog opens because the dialog is given the same workflow the new
        // test case is later bound to.
        I_Workflow currentWorkflow = getUnitTestTree().getUnitTestsToolPane().getWorkflow();
        AddTestCaseDialog dialog = new AddTestCaseDialog(getBaseTree());
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setCurrentWorkflow(currentWorkflow);
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            UnitTestTestCase testCase = new UnitTestTestCase();
            testCase.setName(dialog.getTestCaseName());
            testCase.setDescription(dialog.getTestCaseDescription());
            testCase.setWorkflowUID(currentWorkflow.getUId());
            testCase.setWorkflowName(currentWorkflow.getWorkflowIdentifier().getWorkflowName());
            // Status New, unlike the Unchanged status of tests added from the repository.
            TestCaseInfo testCaseInfo =
                    new TestCaseInfo(TestCaseInfoStatus.New, currentWorkflow.getWorkflowIdentifier().getWorkflowName());
            testCaseInfo.setTestCase(testCase);
            // persist runs only after points are taken over from the diagram; without that option
            // the info is handed on unpersisted.
            if (dialog.getTakeOverPointsFromDiagram()) {
                getUnitTestTree().getUnitTestsToolPane().takeOverPointsFromDiagram(testCaseInfo);
                testCaseInfo.persist();
            }
            // Added to the tree before storeNewTestCase; null is returned because the node is
            // inserted here, not by the base action.
            getUnitTestTree().addToTree(testCaseInfo);
            getUnitTestTree().storeNewTestCase(testCaseInfo);
        }
        return null;
    }

    @Override
    public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
        return getUnitTestTree();
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

}

/*
 * Lets the user pick existing unit tests in a repository browser dialog and attaches each chosen
 * test case to the current workflow. createNewNode opens the dialog, converts each selected
 * repository object through UnittestTestCaseFactory, filters the results through canAddUnitTest,
 * and hands the rest to addUnitTestToTree. That method persists a TestCaseInfo, shows it in the
 * tree and appends it to the workflow's test case list. Subclasses supply the tree through
 * getUnitTestTree, which every step uses.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfoStatus;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.List;

public abstract class AddExistingTestCaseFromRepositoryAction extends AppendTreeNodeAction<UnitTestsTestCasesTreeNode> {

    public AddExistingTestCaseFromRepositoryAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.AddExisting") + "...");
        // The accelerator set up by the base action is removed, so this entry has no key shortcut
        // of its own; the label ends in "..." because choosing it opens a dialog.
        removeAcceleratorKey();
    }

    @Override
    public AbstractBaseTree<UnitTestsTestCasesTreeNode> getBaseTree() {
        return getUnitTestTree();
    }

    protected abstract UnitTestsTestCasesTree getUnitTestTree();

    @Override
    protected UnitTestsTestCasesTreeNode createNewNode() throws VelnonexException {
        RepositoryFileBrowserDialog dialog =
                new RepositoryFileBrowserDialog(getUnitTestTree(), new UnitTestRepositoryObjectsPanel(false), false);
        dialog.setVisible(true);
        // A cancelled dialog adds nothing, and the selection is read only after setVisible
        // returns.
        if (!dialog.isCanceled()) {
            //now Build the tree with it
            List<RepositoryObject> unitTests = dialog.getSelectedRepositoryObjects();
            for (RepositoryObject unitTest : unitTests) {
                // The factory result is typed as AbstractUnitTest, so it need not be a test case;
                // canAddUnitTest rejects anything else, so the cast below only sees
                // UnitTestTestCase instances.
                AbstractUnitTest test = UnittestTestCaseFactory.getInstance(unitTest);
                if (canAddUnitTest(test)) {
                    addUnitTestToTree((UnitTestTestCase) test, unitTest.getUUID());

                }
            }
        }
        // Nodes are inserted by addUnitTestToTree itself, so null goes back to the base action
        // instead of a new node.
        return null;
    }

    private boolean canAddUnitTest(AbstractUnitTest unitTest) {
        boolean canAddUnitTest = false;
        if (unitTest instanceof UnitTestTestCase) {
            UnitTestTestCase testCase = (UnitTestTestCase) unitTest;
            canAddUnitTest = canSetStartAndBreakPointsFromTest(testCase,
                    getUnitTestTree().getUnitTestsToolPane().getWorkflow());
        }
        return canAddUnitTest;
    }

    /**
     * Returns true for every input, so every UnitTestTestCase from the dialog is accepted.
     */
    private boolean canSetStartAndBreakPointsFromTest(UnitTestTestCase testCase, I_Workflow workflow) {
        return true;
    }

    private void addUnitTestToTree(UnitTestTestCase testCase, String uuid) throws VelnonexException {
        // Status Unchanged marks the info as already stored, unlike the New status used when a
        // test case is created from scratch; the repository UUID links it back to its source
        // object.
        TestCaseInfo testCaseInfo =
                new TestCaseInfo(TestCaseInfoStatus.Unchanged, testCase.getWorkflowName());
        testCaseInfo.setTestCase(testCase);
        testCaseInfo.setRepositoryUUID(uuid);
        // Persisted before it reaches the tree or the workflow list; no lookup for an entry
        // already attached is made here.
        testCaseInfo.persist();
        getUnitTestTree().addToTree(testCaseInfo);
        I_Workflow workflow = getUnitTestTree().getUnitTestsToolPane().getWorkflow();
        // Appended after the tree insert, so both the tree and the workflow's list hold this info.
        workflow.getTestCaseInfos().add(testCaseInfo);
    }




}

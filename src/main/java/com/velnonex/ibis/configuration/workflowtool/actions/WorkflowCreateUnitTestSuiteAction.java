/*
 * Builds a unit test suite from the workflows selected in a workflow tree and saves it as a new
 * repository file. perform reads the selection once. createTestSuite gathers test case UUIDs from
 * each selected workflow, or from every workflow of a selected group folder, and an empty result
 * stops with an information message. Otherwise the repository tab is brought forward in its unit
 * test view on a folder derived from the selection, and a TestSuiteAddDialog is shown. Unless it
 * is cancelled, storeTestSuite writes the suite's XML into that folder. canUseAction and
 * canPerform gate the action on the plugin right, on technical content and on create rights for
 * every selected node.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.TestSuiteAddDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;

public class WorkflowCreateUnitTestSuiteAction extends AbstractToolsetAction {

    /**
     * Set once at construction; its current selection drives the enablement checks, the suite
     * contents and the target folder.
     */
    private final AbstractBaseTree<WorkflowTreeNode> workflowTree;

    public WorkflowCreateUnitTestSuiteAction(AbstractBaseTree<WorkflowTreeNode> workflowTree) {
        super(BasePanel.getLangString("WorkflowCreateTestSuite"));
        this.workflowTree = workflowTree;
    }

    public AbstractBaseTree<WorkflowTreeNode> getWorkflowTree() {
        return workflowTree;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // The same list feeds both suite building and folder choice, so both work from one
        // snapshot of the selection.
        List<WorkflowTreeNode> workflowTreeNodes = getWorkflowTree().getSelectedNodes();
        UnitTestTestSuite suite = createTestSuite(workflowTreeNodes);
        // The run ends here when no selected node is a workflow or group folder, or when none of
        // the test cases found can be loaded; no tab switch or dialog happens in that case.
        if (suite.getTestcaseList().isEmpty()) {
            IBISMessage.getInstance().showInformation(getLangString("WorkflowCreateUnittestTestSuiteAction.Info.NoUnitTestsFound"));
            return;
        }

        String repositoryFolder = getRepositoryFolder(workflowTreeNodes);
        // The tab switch happens before the dialog opens, so the repository view already shows the
        // target folder even if the user cancels.
        showRepositoryTab(repositoryFolder);

        TestSuiteAddDialog dialog = new TestSuiteAddDialog(getWorkflowTree(), suite);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        // Cancelling drops the suite; nothing is written to the repository.
        if (dialog.isCanceled()) {
            return;
        }

        // The same suite instance that was handed to the dialog is the one serialized here.
        storeTestSuite(suite, repositoryFolder);
    }

    /**
     * Only test cases whose repository object can be loaded are added. A UUID whose lookup throws
     * VelnonexException is dropped without any notice.
     */
    private void addTestCasesToSuite(I_Workflow workflow, UnitTestTestSuite suite) {
        List<TestCaseInfo> infoList = workflow.getTestCaseInfos();
        for (TestCaseInfo info : infoList) {
            try {
                // The returned object is ignored; the lookup only serves as an existence check,
                // because a throw skips the addTestCase below. A UUID referenced by several
                // selected workflows reaches addTestCase once per reference.
                GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(info.getRepositoryUUID());
                suite.addTestCase(info.getRepositoryUUID());
            } catch (VelnonexException e) {
                // testcase doesn't exist - add nothing
            }
        }
    }

    @Override
    public boolean canPerform() {
        // One selected node without create rights disables the action, and an empty selection is
        // never performable.
        if (super.canPerform() && getWorkflowTree().getSelectedNodeCount() > 0) {
            for (WorkflowTreeNode node : getWorkflowTree().getSelectedNodes()) {
                if (!BaseWorkflowTree.hasCurrentUserCreateRightsForNode(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canUseAction() {
        // Needs the "Unit Tests" plugin right and a non-empty selection before any node is
        // inspected.
        if (super.canUseAction() && CurrentUser.canUsePlugin("Unit Tests") && getWorkflowTree().getSelectedNodeCount() > 0) {
            List<WorkflowTreeNode> nodes = getWorkflowTree().getSelectedNodes();
            for (WorkflowTreeNode node : nodes) {
                // A node passes only if it is a technical workflow or a group folder directly
                // under the "technical" type folder; any other node disables the whole action.
                if (!BaseWorkflowTree.isTechnicalWorkflow(node) && isNotTechnicalWorkflowGroupFolder(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false only for a group folder whose direct parent is a workflow type folder of type
     * "technical"; every other node, including group folders under other parents, yields true.
     */
    private boolean isNotTechnicalWorkflowGroupFolder(WorkflowTreeNode node) {
        if (node.isWorkflowGroupFolder()) {
            WorkflowTreeNode parent = (WorkflowTreeNode) node.getParent();
            if (parent.isWorkflowTypeFolder()) {
                return !StringUtil.isOneOf(parent.getFolderType(), "technical");
            }
        }
        return true;
    }

    /**
     * The suite name comes from the first workflow or group folder in the list; later nodes only
     * add test cases. Selecting workflow "A" and then group "G" gives "Test suite A". Nodes of any
     * other kind are skipped.
     */
    private UnitTestTestSuite createTestSuite(List<WorkflowTreeNode> workflowTreeNodes) {
        UnitTestTestSuite suite = new UnitTestTestSuite();
        for (WorkflowTreeNode treeNode : workflowTreeNodes) {
            if (treeNode.isWorkflow()) {
                I_Workflow workflow = treeNode.getWorkflow();
                if (StringUtil.isNotSet(suite.getName())) {
                    suite.setName("Test suite " + workflow.getName());
                }
                addTestCasesToSuite(workflow, suite);
            } else if (treeNode.isWorkflowGroupFolder()) {
                I_WorkflowGroup wfGroup = ((WorkflowGroupTreeNode) treeNode).getWorkflowGroup();
                if (StringUtil.isNotSet(suite.getName())) {
                    suite.setName("Test suite " + wfGroup.getName());
                }
                Collection<I_Workflow> workflowList = wfGroup.getWorkflows();
                for (I_Workflow workflow : workflowList) {
                    addTestCasesToSuite(workflow, suite);
                }
            }
        }
        return suite;
    }

    /**
     * One node gives owner plus the name of its nearest group folder, e.g. a workflow owned by
     * "owner1" in group "Billing" gives "/Root/owner1/Billing". Several nodes use only the first
     * node's owner, without a subfolder. An empty list falls back to the current user's folder.
     */
    private String getRepositoryFolder(List<WorkflowTreeNode> workflowTreeNodes) {
        if (workflowTreeNodes.size() == 1) {
            WorkflowTreeNode treeNode = workflowTreeNodes.get(0);
            String owner = treeNode.getOwnerName();
            String folder = getFolderPath(treeNode);
            return "/Root/" + owner + "/" + folder;
        } else if (workflowTreeNodes.size() > 1) {
            WorkflowTreeNode treeNode = workflowTreeNodes.get(0);
            String owner = treeNode.getOwnerName();
            return "/Root/" + owner;
        }
        return "/Root/" + CurrentUser.getName();
    }

    /**
     * Walks up the parents until it reaches a group folder, so the node must be a group folder or
     * lie beneath one.
     */
    private String getFolderPath(WorkflowTreeNode treeNode) {
        if (treeNode.isWorkflowGroupFolder()) {
            return ((WorkflowGroupTreeNode) treeNode).getWorkflowGroup().getName();
        }
        return getFolderPath((WorkflowTreeNode) treeNode.getParent());
    }

    private void showRepositoryTab(String repositoryFolder) {
        RepositoryPanel repositoryPanel = BasePanel.getRepositoryPanel();
        int tabIndex = getRepositoryPanelTabIndex();
        IBISJTabbedPane tabbedPane = BasePanel.myIBISConfigurationSuite.getTabbedPane();
        // -1 means no tab hosts the repository plugin, so the tab stays as it is; the tab is also
        // left alone when it is already selected.
        if (tabIndex != -1 && tabIndex != tabbedPane.getSelectedIndex()) {
            tabbedPane.setSelectedIndex(tabIndex);
        }
        // Without a repository panel, the unit test view and the folder selection are skipped,
        // though the tab may still have been switched.
        if (repositoryPanel != null) {
            repositoryPanel.setUnitTestViewActivated();
            repositoryPanel.setSelectedRepositoryFolder(repositoryFolder);
        }
    }

    private int getRepositoryPanelTabIndex() {
        return BasePanel.myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(RepositoryPanel.class.getName());
    }

    private void storeTestSuite(UnitTestTestSuite suite, String repositoryFolder) {
        try {
            // Misc.guid() gives each stored suite its own file name.
            RepositoryObject newRepositoryObject = new RepositoryFile("testcase_" + Misc.guid()
                    + ".unittest");
            newRepositoryObject.setContentType("application/xml");
            newRepositoryObject.setContentEncoding("UTF-8");
            Document doc = suite.asXML();
            InputStream objectDataInputStream = XmlUtil.documentToInputStream(doc);
            GenericRepositoryAccess.getInstance().saveNewRepositoryObject(newRepositoryObject, repositoryFolder,
                    objectDataInputStream);
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        } catch (VelnonexException ex) {
            // Any failure while building, serializing or saving is shown as an error over the main
            // frame; perform then returns normally.
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite.getParentFrame(), ex);
        }
    }
}

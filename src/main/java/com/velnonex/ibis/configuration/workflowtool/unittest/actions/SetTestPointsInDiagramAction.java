/*
 * Toolbar action that marks the selected test case's start point and breakpoints in the workflow
 * diagram. It is offered only when exactly one test case node is selected and its info has both
 * kinds of points. perform then passes that info to the tool pane's setPointsInDiagram.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public abstract class SetTestPointsInDiagramAction extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf351'), 16, 16);
    
    protected SetTestPointsInDiagramAction() {
        super(BasePanel.getLangString("UnitTests.TestCase.setpointsindiagram.Tooltip"), ICON);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // The selection is resolved to the node carrying the TestCaseInfo; a null result leaves
        // the diagram unchanged.
        UnitTestsTestCasesTreeNode treeNode = getUnitTestTree().getNodeWithTestCaseInfoFromNode(getUnitTestTree().getSelectedNode());
        if (treeNode != null) {
            TestCaseInfo testCaseInfo = treeNode.getTestCaseInfo();
            getUnitTestTree().getUnitTestsToolPane().setPointsInDiagram(testCaseInfo, true);
        }
    }

    @Override
    public boolean canPerform() {
        // Needs exactly one selected node; with zero or several the action is unavailable.
        if (super.canPerform() && getUnitTestTree().getSelectedNodeCount() == 1) {
            return getUnitTestTree().getSelectedNode().isTestCaseInfoNode()
                    && getUnitTestTree().getSelectedNode().getTestCaseInfo().testCaseHasStartAndBreakpoints();
        }
        return false;
    }

    public abstract UnitTestsTestCasesTree getUnitTestTree();

}

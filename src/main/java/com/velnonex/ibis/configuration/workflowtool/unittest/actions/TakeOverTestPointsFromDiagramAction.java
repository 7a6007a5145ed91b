/*
 * Copies start-point and break-point data from the diagram shown in the unit-test tool pane into
 * the selected unit-test tree entry. perform dispatches on the selected node. A start or break
 * point node has its data refreshed through the tool pane, and its test case is persisted. A test
 * case node takes over all points, and after a successful persist it is rebuilt in the tree.
 * canPerform allows the action only for exactly one selected node whose test case is accessible,
 * and it relabels the action to match the node kind. Subclasses supply the tree.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTree;
import com.velnonex.ibis.configuration.workflowtool.unittest.UnitTestsTestCasesTreeNode;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public abstract class TakeOverTestPointsFromDiagramAction extends AbstractToolsetAction {

  private static final int NO_NODE_SELECTED = 0;
  private static final int ONE_NODE_SELECTED = 1;
  /**
   * Created once when the class loads and shared by every instance.
   */
  private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf352'), 16, 16);
  
  protected TakeOverTestPointsFromDiagramAction() {
    super(BasePanel.getLangString("UnitTests.TestCase.takeoverpoints.Tooltip"), ICON);
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    // No null check here: this relies on canPerform having already required exactly one selected
    // node.
    UnitTestsTestCasesTreeNode node = getUnitTestTree().getSelectedNode();
    if (node.isStartPointNode()) {
      takeOverStartPointFromDiagram(node);
      // Unlike the test case branch, the persist result is not used and the tree is not refreshed.
      node.getTestCaseInfo().persist();
    }
    else if (node.isBreakPointNode()) {
      takeOverBreakPointFromDiagram(node);
      node.getTestCaseInfo().persist();
    }
    // single test case
    else if (node.isTestCaseInfoNode()) {
      TestCaseInfo testCaseInfo = node.getTestCaseInfo();
      getUnitTestTree().getUnitTestsToolPane().takeOverPointsFromDiagram(testCaseInfo);
      if (testCaseInfo.persist()) {
        // refresh tree entry
        node.removeAllChildren();
        getUnitTestTree().getTreeModel().reload(node);
        TreeUIUtil.expand(getUnitTestTree(), node);
      }
    }
  }

  private void takeOverBreakPointFromDiagram(UnitTestsTestCasesTreeNode node) {
    // persisting is done outside this method
    UnitTestBreakPoint bp = node.getBreakPoint();
    getUnitTestTree().getUnitTestsToolPane().setDataOnBreakPoint(bp);
  }

  private void takeOverStartPointFromDiagram(UnitTestsTestCasesTreeNode node) {
    // persisting is done outside this method
    UnitTestStartPoint startPoint = node.getStartPoint();
    getUnitTestTree().getUnitTestsToolPane().setDataOnStartPoint(startPoint);
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      // A count of 0 gives false and 1 checks the node itself; any count of 2 or more goes to
      // canPerformOnMultipleNodes, which always returns false.
      switch (getUnitTestTree().getSelectedNodeCount()) {
      case NO_NODE_SELECTED:
        return false;
      case ONE_NODE_SELECTED:
        return canPerformOnOneNode();
      default:
        return canPerformOnMultipleNodes();
      }
    }
    else {
      return false;
    }
  }

  private boolean canPerformOnMultipleNodes() {
    return false;
  }
  
  private boolean canPerformOnOneNode() {
    UnitTestsTestCasesTreeNode node = getUnitTestTree().getSelectedNode();
    // test point can be taken over if the test case is accessible
    if(node.isBreakPointNode() || node.isStartPointNode()) {
      // NAME is changed as a side effect of canPerform, so the label follows the selection:
      // singular text for a point node, plural text for a test case node.
      putValue(NAME, getLangString("UnitTests.TestCase.takeoverpoint.Tooltip"));
      return node.getTestCaseInfo().isTestCaseAccessible();
    }
    else if(node.isTestCaseInfoNode()) {
      putValue(NAME, getLangString("UnitTests.TestCase.takeoverpoints.Tooltip"));
      boolean isAccessible = node.getTestCaseInfo().isTestCaseAccessible();
      // A whole test case also needs the current diagram to contain start or break points; a
      // single point node only needs an accessible test case.
      boolean hasTestPoints = getUnitTestTree().getUnitTestsToolPane().currentDiagramHasStartOrBreakPoints();
      return isAccessible && hasTestPoints;
    }
    else {
      return false;
    }
  }

  /**
   * Supplies the tree whose selection and tool pane all the methods above use.
   */
  public abstract UnitTestsTestCasesTree getUnitTestTree();

}

/*
 * Shows the result of testing one assignment as two read-only views side by side in a horizontal
 * split pane, with the source value on the left and the target value on the right. The constructor
 * builds both child panels once and keeps them in fields. showResults then either clears both
 * sides or hands the test result to each side, together with the assignment's from part and, for
 * the target side, its to part.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultValue;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

public class AssignmentTestResultPanel extends IBISJPanel {

  private static final long serialVersionUID = 1L;

  private AssignmentTestResultSourceValuePanel srcValuePanel;
  private AssignmentTestResultTargetValuePanel targetValuePanel;

  public AssignmentTestResultPanel() {
    super(new BorderLayout());
    initPanel();
  }

  private void initPanel() {
    add(createSplitPane(), BorderLayout.CENTER);
    // A zero minimum width leaves width free, while the minimum height of 100 keeps the panel from
    // collapsing when layouts shrink it.
    setMinimumSize(new Dimension(0, 100));
  }

  private JSplitPane createSplitPane() {
    IBISJSplitPane splitPane = IBISComponentFactory.createHorizontalSplitPane(buildSrcSidePanel(), buildTargetSidePanel()).withName("Main");
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    // A resize weight of 0.5 shares any extra width equally between the source and target sides
    // when the split pane is resized.
    splitPane.setResizeWeight(0.5);
    splitPane.setDividerLocation(0.5);
    return splitPane;
  }

  private Component buildSrcSidePanel() {
    // The field is assigned here as a side effect of building the split pane, and showResults
    // depends on it being set.
    srcValuePanel = new AssignmentTestResultSourceValuePanel();
    return srcValuePanel;
  }

  private Component buildTargetSidePanel() {
    targetValuePanel = new AssignmentTestResultTargetValuePanel();
    return targetValuePanel;
  }

  /**
   * Transient overview rows and workflow output variable mapping assignments blank both sides. Any
   * other assignment passes its from part to the target side as well, because the target side uses
   * it to decide on masking and on the null-value case.
   */
  public void showResults(I_SingleAssignment assignment, AssignmentTestResultValue testResult) {
    if ((assignment instanceof AssignmentsOverviewTableRow && ((AssignmentsOverviewTableRow) assignment).isTransient())
        || WFCInOutVariableMappingsSupport.isWFCOutputVarMappingAssignment(assignment)) {
      srcValuePanel.clear();
      targetValuePanel.clear();
    } else {
      srcValuePanel.showValue(testResult, assignment.getFrom());
      targetValuePanel.showValue(testResult, assignment.getTo(), assignment.getFrom());
    }
  }
}

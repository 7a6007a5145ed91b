/*
 * Supplies the four read-only columns of the suite table from each repository test entry: a type
 * marker, the name, the description and the workflow. Only entries whose unit test is a
 * UnitTestTestCase get the "1" marker and a workflow name; all others show empty strings in those
 * columns.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs;

import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryTestCase;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;

/**
 * implements table model
 * 
 */
@SuppressWarnings("serial")
public class UnitTestSuiteTableModel extends AbstractBaseTableModel<UnitTestRepositoryTestCase> {
  /**
   * These indices must match the order of the headers passed to the superclass constructor.
   */
  public static final int COLUMN_UNITTESTTYPE = 0;
  public static final int COLUMN_NAME = 1;
  public static final int COLUMN_DESCRIPTION = 2;
  public static final int COLUMN_WORKFLOW = 3;

  public UnitTestSuiteTableModel() {
    super(new String[] {
      // stored columns in the right order, also covered by "getValueAt"
        "", BasePanel.getLangString("UnittestOverviewTableHeaderNameTitle"),
        BasePanel.getLangString("UnittestOverviewTableHeaderDescriptionTitle"),
        BasePanel.getLangString("UnittestOverviewTableHeaderWorkflowTitle")
    });
  }

  @Override
  public Class<UnitTestRepositoryTestCase> getRowClass() {
    return UnitTestRepositoryTestCase.class;
  }

  @Override
  public Object getValueAt(UnitTestRepositoryTestCase row, int columnIndex) {
    // A null row renders as an empty string in every column.
    if (row == null) {
      return "";
    }

    switch (columnIndex) {
      case COLUMN_NAME:
        return row.getName();
      case COLUMN_DESCRIPTION:
        // An entry with no unit test object shows an empty description.
        if (row.getUnittest() == null) {
          return "";
        }
        return row.getUnittest().getDescription();
      case COLUMN_UNITTESTTYPE:
        if (row.getUnittest() instanceof UnitTestTestCase) {
          return "1";
        }
        return "";
      case COLUMN_WORKFLOW:
        if (row.getUnittest() instanceof UnitTestTestCase) {
          return ((UnitTestTestCase) row.getUnittest()).getWorkflowName();
        }
        return "";
    }
    // unknown column: fall back to the name
    return row.getName();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // No cell is editable; rows change only through appendRow and deleteRows.
    return false;
  }
}

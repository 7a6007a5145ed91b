/*
 * Toolset action that sets the checkbox column of a CheckboxColumnTable to false in every row that
 * canUncheckRow admits and then sends one data-changed event through the model. canPerform scans
 * the same column and allows the action while at least one row does not hold FALSE.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

/**
 * Action to uncheck all checkboxes in the {@link CheckboxColumnTable}
 */
public class UncheckAllCheckBoxesAction extends AbstractToolsetAction {

  private static final IBISTracer TRACER = IBISTracer.getTracer(UncheckAllCheckBoxesAction.class);

  private final CheckboxColumnTable checkboxColumnTable;

  public UncheckAllCheckBoxesAction(final CheckboxColumnTable checkboxColumnTable) {
    super(new BaseTableResourceBundle().getLangString("UncheckAll.Action.Title"));
    this.checkboxColumnTable = checkboxColumnTable;
  }

  @Override
  public void perform(ActionEvent e) {
    if (!isEnabled()) {
      return;
    }

    TRACER.info("Uncheck all checkboxes");
    final int checkboxColumnIndex = checkboxColumnTable.getCheckboxColumnIndex();
    for (int row = 0; row < checkboxColumnTable.getRowCount(); row++) {
      // canUncheckRow admits every row here; subclasses can override it to leave some rows
      // checked.
      if (canUncheckRow(row)) {
        checkboxColumnTable.setValueAt(false, row, checkboxColumnIndex);
      }
    }
    ((AbstractBaseTableModel)checkboxColumnTable.getModel()).fireTableDataChanged();
  }

  /**
   * @param row the row index
   * @return whether this row can be unchecked
   */
  protected boolean canUncheckRow(int row) {
    return true;
  }

  @Override
  public boolean canPerform() {
    int uncheckedCheckboxCount = 0;
    final int rowCount = checkboxColumnTable.getRowCount();
    final int checkboxColumnIndex = checkboxColumnTable.getCheckboxColumnIndex();

    // Example: 3 rows with 2 FALSE gives 2 != 3, so the action is performable; all 3 FALSE gives
    // false; an empty table gives 0 == 0 and is never performable.
    for (int i = 0; i < rowCount; i++) {
      Boolean checkboxValue = (Boolean)checkboxColumnTable.getValueAt(i, checkboxColumnIndex);
      // Only Boolean.FALSE counts, so a null cell counts the same as a checked one.
      if (Boolean.FALSE.equals(checkboxValue)) {
        uncheckedCheckboxCount++;
      }
    }

    // action is performable if not all checkboxes are unchecked
    return uncheckedCheckboxCount != rowCount;
  }

}

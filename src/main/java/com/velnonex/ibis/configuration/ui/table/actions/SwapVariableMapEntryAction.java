package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AbstractAssignmentsOverviewTable;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Toolset action, bound to Shift+W, that swaps the entries of every selected row of an assignments
 * overview table through the table model and keeps the same rows selected. It can be used only
 * when the table enables swapping and is an AbstractAssignmentsOverviewTable, and it can be
 * performed only while at least one row is selected.
 */
public class SwapVariableMapEntryAction extends AbstractToolsetAction {
  private static final long serialVersionUID = 1L;

  private final BaseTable baseTable;

  /**
   * Creates a new {@link SwapVariableMapEntryAction} for the specified table
   *
   */
  public SwapVariableMapEntryAction(final BaseTable baseTable) {
    super(new BaseTableResourceBundle().getLangString("Swap.Action.Title"), ImageServer.getInstance().getImageIcon(
        IconConstants.CONTEXT_MENU_SWAP));
    this.baseTable = baseTable;
    KeyStroke swapVal = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.SHIFT_DOWN_MASK);
    setAcceleratorKey(swapVal);
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() ? getSelectedTableRows().length > 0 : false;
  }

  @Override
  public boolean canUseAction() {
    return super.canUseAction() && baseTable.isSwapVariableMapEntryEnabled()
        && baseTable instanceof AbstractAssignmentsOverviewTable;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    swapRow();
  }

  /**
   * Swap update the row in the table according to the selected index
   */
  protected void swapRow() {
    // Ends any running cell edit before the model changes the rows.
    baseTable.stopCellEditing();

    int[] rows = getSelectedTableRows();
    // With no selection there is nothing to swap and no selection to restore.
    if (rows.length == 0) {
      return;
    }

    // Each selected view row index is handed to the model's swapRow together with the table, one
    // row at a time.
    for (int row : rows) {
      baseTable.getBaseTableModel().swapRow(row, baseTable);
    }
    // Selects the same row indices again after the model has been updated.
    baseTable.setSelectedRows(rows);
  }

  /**
   * @return selected rows from table
   */
  protected int[] getSelectedTableRows() {
    return baseTable.getSelectedRows();
  }

  /**
   * @return model from table
   */
  protected BaseTableModel<?> getTableModel() {
    return baseTable.getBaseTableModel();
  }
}

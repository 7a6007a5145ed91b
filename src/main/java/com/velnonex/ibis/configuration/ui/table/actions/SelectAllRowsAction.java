/*
 * Toolset action, bound to Ctrl+A, that selects every row of a table and reports whether selecting
 * and multi-row selection are possible.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class SelectAllRowsAction extends AbstractToolsetAction {

  private final BaseTable baseTable;

  public SelectAllRowsAction(BaseTable baseTable) {
    super(BasePanel.getLangString("SelectAll")); // NOI18N
    this.baseTable = baseTable;

    KeyStroke selectAll = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
    setAcceleratorKey(selectAll);

  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // Does nothing when the action is disabled or the table has no rows, so selectAll is never
    // called on an empty table.
    if (isEnabled() && canSelect()) {
      getBaseTable().selectAll();
    }
  }

  public boolean canSelect() {
    // Selecting is possible if the table row count is greater than zero
    return getBaseTable() != null && getBaseTable().getRowCount() > 0;
  }

  /**
   * True only when the selection model allows more than one row, that is any mode other than
   * SINGLE_SELECTION; a null table gives false.
   */
  public boolean canUseSelection() {
    return getBaseTable() != null && getBaseTable().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
  }

  public BaseTable getBaseTable() {
    return baseTable;
  }
}

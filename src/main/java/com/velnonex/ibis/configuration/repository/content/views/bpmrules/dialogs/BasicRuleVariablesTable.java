/*
 * Sets up the rule variables table with a RuleVariablesTableModel built with true, a 150-pixel
 * name column and a 220-pixel value column, and offers no actions for appending or deleting rows.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;

public class BasicRuleVariablesTable extends RuleVariablesTable {

  private static final long serialVersionUID = 1L;

  public BasicRuleVariablesTable(boolean readOnly) {
    super(new RuleVariablesTableModel(true));
    setReadOnly(readOnly);
    getColumnModel().getColumn(getTM().COL_NAME).setPreferredWidth(150);
    getColumnModel().getColumn(getTM().COL_VALUE).setPreferredWidth(220);
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }
}

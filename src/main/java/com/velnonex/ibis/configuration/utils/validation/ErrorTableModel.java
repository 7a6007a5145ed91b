/*
 * Table model for ErrorTableRow entries with two columns: a 1-based running number and the error
 * description.
 */
package com.velnonex.ibis.configuration.utils.validation;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class ErrorTableModel extends AbstractBaseTableModel<ErrorTableRow> {

  public ErrorTableModel() {
    // The header order must match COLUMN_NUMBER and COLUMN_DESCRIPTION below.
    super(new String[] {
        "#",
        BasePanel.getLangString("ErrorDescription") });
  }

  public static final int COLUMN_NUMBER = 0;
  public static final int COLUMN_DESCRIPTION = 1;

  @Override
  public Class<ErrorTableRow> getRowClass() {
    return ErrorTableRow.class;
  }

  @Override
  public Object getValueAt(ErrorTableRow row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_NUMBER:
        // getRowIdx is zero-based, so the first row shows 1. Any other column index yields "".
        return getRowIdx(row) + 1;
      case COLUMN_DESCRIPTION:
        return row.getErrorDescription();
      default:
        return "";
    }
  }
}

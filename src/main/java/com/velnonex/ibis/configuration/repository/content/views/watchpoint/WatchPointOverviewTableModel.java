/*
 * Table model for watchpoint rows, telling the base filter table model which row class it holds
 * and where its four columns sit.
 */
package com.velnonex.ibis.configuration.repository.content.views.watchpoint;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;

/**
 *
 *
 */
public class WatchPointOverviewTableModel extends AbstractRepositoryFilterTableModel<WatchPointOverviewTableRow> {

  /**
   * Column order is icon 0, name 1, changed on 2, changed by 3; the index getters below report
   * these to the base class.
   */
  private static final int COLUMN_ICON = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_CHANGEDON = 2;
  private static final int COLUMN_CHANGEDBY = 3;

  /**
   * @see AbstractRepositoryFilterTableModel#getColumnChangedByIndex()
   */
  @Override
  protected int getColumnChangedByIndex() {
    return COLUMN_CHANGEDBY;
  }

  /**
   * @see AbstractRepositoryFilterTableModel#getColumnChangedOnIndex()
   */
  @Override
  protected int getColumnChangedOnIndex() {
    return COLUMN_CHANGEDON;
  }

  /**
   * @see AbstractRepositoryFilterTableModel#getColumnIconIndex()
   */
  @Override
  protected int getColumnIconIndex() {
    return COLUMN_ICON;
  }

  /**
   * @see AbstractRepositoryFilterTableModel#getColumnNameIndex()
   */
  @Override
  protected int getColumnNameIndex() {
    return COLUMN_NAME;
  }

  @Override
  public Class<WatchPointOverviewTableRow> getRowClass() {
    // Rows are WatchPointOverviewTableRow objects, matching the model's type parameter.
    return WatchPointOverviewTableRow.class;
  }

}

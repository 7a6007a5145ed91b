/*
 * Model for the file list, with seven columns in a fixed order; the COLUMN_ constants are the
 * indices into the header array. The icon, size, type and anonymous-readable values come from the
 * row itself. The name, changed-by and changed-on columns are left to the base class, which learns
 * their positions from the index getters. Sorting reads values through the same getValueAt, so
 * each column sorts by what it displays.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Comparator;

/**
 * A {@link javax.swing.table.TableModel} for the Standard View file list table.
 */
public class StandardFileListTableModel
    extends AbstractRepositoryFilterTableModel<StandardRepositoryFileListRow> {

  /** Constant for the icon column. */
  public static final int COLUMN_ICON = 0;

  /** Constant for the name column. */
  public static final int COLUMN_NAME = 1;

  /** Constant for the 'size' column. */
  public static final int COLUMN_SIZE = 2;

  /** Constant for the 'type' column. */
  public static final int COLUMN_TYPE = 3;

  /** Constant for the 'changed by' column. */
  public static final int COLUMN_CHANGEDBY = 4;

  /** Constant for the 'changed on' column. */
  public static final int COLUMN_CHANGEDON = 5;

    /** column, which shows anonymous readable flag */
    public static final int COLUMN_ANONYMOUS_READABLE = 6;

  /**
   * Default constructor.
   */
  public StandardFileListTableModel() {
    // The header order must match the constants: for example, the size header at position 2
    // corresponds to COLUMN_SIZE = 2, and the anonymous-readable header is last at 6.
    super(
      new String[] {
        getColumnIconHeader(),
        getColumnNameHeader(),
        BasePanel.getLangString("Repository.table.objects.col.size"),
        BasePanel.getLangString("Repository.table.objects.col.type"),
        getColumnChangedByHeader(),
        getColumnChangedOnHeader(),
        BasePanel.getLangString("Repository.table.objects.col.anonymousReadable")
      }
    );
  }

  /**
   * These index getters tell the base class which columns it fills in itself.
   */
  @Override
  protected int getColumnChangedByIndex() {
    return COLUMN_CHANGEDBY;
  }

  @Override
  protected int getColumnChangedOnIndex() {
    return COLUMN_CHANGEDON;
  }

  @Override
  protected int getColumnIconIndex() {
    return COLUMN_ICON;
  }

  @Override
  protected int getColumnNameIndex() {
    return COLUMN_NAME;
  }

  @Override
  public Class<StandardRepositoryFileListRow> getRowClass() {
    return StandardRepositoryFileListRow.class;
  }

  @Override
  public Comparator<StandardRepositoryFileListRow> getSortComparator(
    int column,
    Integer sortOrder) {

    // The comparator sorts on the displayed value of the column, so size sorts by its Long value
    // and type by its uppercase extension text; a null row compares as an empty string.
    return new AbstractTableSortComparator<StandardRepositoryFileListRow>(
        column, sortOrder) {

      @Override
      public Object getColumnValue(StandardRepositoryFileListRow row,
          int columnIndex) {
        if (row == null) {
          return "";
        }
        return StandardFileListTableModel.this.getValueAt(row, columnIndex);
      }
    };
  }

  @Override
  public Object getValueAt(StandardRepositoryFileListRow row, int columnIndex) {
    // Only the four columns specific to this view are answered here; the name, changed-by and
    // changed-on columns fall through to super.getValueAt.
    switch (columnIndex) {
    case ( COLUMN_ICON):
      return row.getIcon();
    case ( COLUMN_SIZE):
      return row.getSize();
    case ( COLUMN_TYPE):
      return row.getType();
    case ( COLUMN_ANONYMOUS_READABLE):
        return row.getIsAnonymousReadable();
    default:
      return super.getValueAt(row, columnIndex);
    }
  }
}

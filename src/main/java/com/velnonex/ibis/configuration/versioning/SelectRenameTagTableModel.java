/*
 * Exposes RenameTagTableEntry rows as two string columns: a read-only tag name and an editable new
 * name. It also supplies the comparator that sorts either column in the direction given by
 * sortOrder.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Comparator;

/**
 * Fields in the tag list / table.
 */
public class SelectRenameTagTableModel extends AbstractBaseTableModel<RenameTagTableEntry> {
    private static final int
    COLUMN_NAME = 0,
    COLUMN_NEW_NAME = 1;

  public SelectRenameTagTableModel() {
        super(new String[] {
            BasePanel.getLangString("Tagging.Table.Name"),
            BasePanel.getLangString("Tagging.Table.New.TagName")
        });
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return String.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Only the new-name column can be edited, which SelectRenameTagTable.setValueAt relies on when
    // it reads the old name from the column to its left.
    return columnIndex == COLUMN_NEW_NAME;
  }

  @Override
  public Object getValueAt(RenameTagTableEntry entry, int columnIndex) {
    switch(columnIndex) {
        // The entry getters map null to "", so neither the cells nor the comparator below ever see
        // null.
        case COLUMN_NAME: return entry.getTagName();
        case COLUMN_NEW_NAME: return entry.getTagNewName();
      default: return "";
    }
  }

  @Override
  public Class<RenameTagTableEntry> getRowClass() {
    return RenameTagTableEntry.class;
  }


  @Override
  public Comparator<RenameTagTableEntry> getSortComparator(final int columnIndex, final Integer sortOrder) {
    return new Comparator<RenameTagTableEntry>() {
      public int compare(RenameTagTableEntry o1, RenameTagTableEntry o2) {
        switch(columnIndex) {
            case COLUMN_NAME:
                // The comparison is multiplied by sortOrder, so a value of -1 reverses it; for
                // example, "a" against "b" turns from negative to positive.
                return o1.getTagName().compareTo(o2.getTagName()) * sortOrder.intValue();
            case COLUMN_NEW_NAME:
                return o1.getTagNewName().compareTo(o2.getTagNewName()) * sortOrder.intValue();
          default: return 0;
        }
      }
    };
  }

}

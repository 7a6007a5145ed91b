/*
 * Presents TagTableEntry rows as four read-only string columns: an empty check column, name,
 * description and status. resort saves the table's selected tag names and reapplies them after
 * sorting, because sorting changes the row indices. The comparator sorts by the chosen column in
 * the direction given by sortOrder.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Comparator;
import java.util.List;

/**
 * @see #getValueAt(TagTableEntry, int)
 */
public class SelectTagTableModel extends AbstractBaseTableModel<TagTableEntry> {
  private static final int COLUMN_INDEX = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_DESCRIPTION = 2;
  private static final int COLUMN_STATUS = 3;
  /**
   * The table this model feeds, needed only by resort to save and restore its selection.
   */
  private SelectTagTable tagTable;
  
  public SelectTagTableModel(SelectTagTable table) {
    super(new String[] {
      "",
      BasePanel.getLangString("Tagging.Table.Name"),
      BasePanel.getLangString("Tagging.Table.Description"),
      BasePanel.getLangString("Tagging.Table.State")
    });
    tagTable = table;
  }
  
  public Class<?> getColumnClass(int columnIndex) {
    return String.class;
  }  
  
  /**
   * No cell is editable; the table is used only to select rows.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }
  
  @Override
  public Object getValueAt(TagTableEntry entry, int columnIndex) {
    switch(columnIndex) {
      // Column 0 has no text; the table's renderer draws a check icon there on selected rows.
      case COLUMN_INDEX: return "";
      case COLUMN_NAME: return entry.getTagName();
      case COLUMN_DESCRIPTION: return entry.getTagDescription();
      case COLUMN_STATUS: return entry.getTagStatus();
      default: return "";
    }
  }
  
  @Override
  public Class<TagTableEntry> getRowClass() {
    return TagTableEntry.class;
  }
  
  @Override
  public void resort() {
    // store selection
    List<String> selectedTagNames = tagTable.getSelectedTagNames();
    super.resort();
    // restore selection
    tagTable.setSelectedTagNames(selectedTagNames);
  }


  @Override
  public Comparator<TagTableEntry> getSortComparator(final int columnIndex, final Integer sortOrder) {
    return new Comparator<TagTableEntry>() {
      public int compare(TagTableEntry o1, TagTableEntry o2) {
        switch(columnIndex) {
          // Every pair compares equal, so sorting by the check column does not order the rows.
          case COLUMN_INDEX: return 0; // keep intact
          case COLUMN_NAME: return o1.getTagName().compareTo(o2.getTagName()) * sortOrder.intValue();
          case COLUMN_DESCRIPTION: return o1.getTagDescription().compareTo(o2.getTagDescription()) * sortOrder.intValue();
          // Covers COLUMN_STATUS and every other index beyond the description.
          default: return o1.getTagStatus().compareTo(o2.getTagStatus()) * sortOrder.intValue();
        }
      }
    };
  }
}

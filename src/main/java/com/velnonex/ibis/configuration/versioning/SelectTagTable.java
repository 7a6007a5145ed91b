/*
 * Lists tags in four columns (a check mark, the name, the description and the status) for
 * selection. A custom selection model turns each click into a toggle, blocks ranges that contain
 * unselectable tags and, in mandatory mode, keeps at least one row selected. The renderer shows
 * the check icon in column 0 on selected rows, bolds the active tag and greys out unselectable
 * ones. Tags are read and selected by name through column 1, and SelectTagTableModel keeps the
 * selection across sorting.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Lists tags for selection.
 */
public class SelectTagTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by getName, since the constructor sets it as the component name.
     */
    public static final String COMPONENT_NAME = "versioning.selectTagTable";


    public SelectTagTable(boolean allowMultiSelect) {
      this(allowMultiSelect, false);
    }

  /**
   * @param allowMultiSelect can we select multiple rows at once
   * @param mandatorySelection must at least one row stay selected
   */
  public SelectTagTable(boolean allowMultiSelect, boolean mandatorySelection) {
      super(false);
      // The model keeps a reference to this table so its resort can save and restore the
      // selection.
      setBaseTableModel(new SelectTagTableModel(this));

      setDefaultRenderer(String.class, new ActiveTagCellRenderer());
      setComponentName(COMPONENT_NAME);

      //set size for some columns
      getColumnModel().getColumn(2).setPreferredWidth(50);
      // Column 0 only holds the check icon, so it is kept narrow and fixed.
      getColumnModel().getColumn(0).setMaxWidth(20);
      getColumnModel().getColumn(0).setResizable(false);
      //setup sorting on columns
      TableSorter.applyTo(this);

      // The selection model is installed before the mode is set, so the mode is applied to this
      // model.
      setSelectionModel(new SelectTagSelectionModel(mandatorySelection, this));
      if(allowMultiSelect) {
        setMultipleIntervalSelection();
      } else {
        setSingleSelection();
      }
  }


  @Override
  public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
    // toggle is forced to false here; toggling is done in
    // SelectTagSelectionModel.setSelectionInterval instead, so a plain click on a selected row
    // clears it.
    super.changeSelection(rowIndex, columnIndex, false, extend);
  }


  @Override
  public void doDoubleClickAction() {
    // nothing to do
  }


  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }


  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }


  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }

  /**
   * The cast relies on the selection model set in the constructor not having been replaced.
   */
  public void setTagUnselectable(String tag) {
    ((SelectTagSelectionModel) getSelectionModel()).addUnselectableTag(tag);
  }

  /**
   * Reads the name from column 1 of each selected row, in ascending row order.
   */
  public List<String> getSelectedTagNames() {
    List<String> selectedTagsList = new ArrayList<String>();
    for (int row : getSelectedRows()) {
      selectedTagsList.add((String)getValueAt(row, 1));
    }
    return selectedTagsList;
  }

    /**
     * Returns null when nothing is selected, otherwise the name in the lowest selected row.
     */
    public String getSelectedTagName() {
        if(getSelectedRowCount() == 0){
            return null;
        }
        return (String)getValueAt(getSelectedRow(),1);
    }

    /**
     * Rows are appended as given, with no duplicate check.
     */
    public void addEntry(String tagName, String tagDescription, Revision.TagReleaseState tagState, boolean isActive) {
        TagTableEntry tableEntry = new TagTableEntry(tagName,tagDescription,tagState,isActive);
        ((SelectTagTableModel)getBaseTableModel()).appendRow(tableEntry);
    }

    @Override
    public String getName(){
      if(getComponentName() != null){
        return getComponentName();
      }
      return super.getName();
    }


    private static class ActiveTagCellRenderer extends DefaultTableCellRenderer {
        /**
         * Loaded once and shared by every renderer instance.
         */
        private static ImageIcon check = ImageServer.getInstance().getImageIcon("14x14/colored/validation_unittest_ok_14.png");
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

        // DefaultTableCellRenderer returns the same label for every cell, so the icon set for
        // column 0 must be cleared on the other columns.
        if (column > 0) {
          ((JLabel) cmp).setIcon(null);

          TagTableEntry entry = ((SelectTagTableModel)table.getModel()).getRow(row);
          if (entry.isActive()) {
            cmp.setFont(cmp.getFont().deriveFont(Font.BOLD));
          } else {
            cmp.setFont(cmp.getFont().deriveFont(Font.PLAIN));
          }
          boolean selectable = ((SelectTagSelectionModel) table.getSelectionModel()).isSelectable(entry.getTagName());
          if (!selectable) {
            // Unselectable tags are drawn disabled; the else branch resets this for the reused
            // component.
            cmp.setEnabled(false);
          } else {
            cmp.setEnabled(true);
          }
        } else {
          cmp.setEnabled(true);
          if(isSelected) {
            ((JLabel)cmp).setIcon(check);
          }
        }

        return cmp;
      }
    }


  private static class SelectTagSelectionModel extends DefaultListSelectionModel {
    /**
     * Holds tag names, not row indices, so the list still holds after rows are sorted.
     */
    private List<String> unselectables = new ArrayList<String>();
    private boolean mandatorySelection = false;
    private final SelectTagTable table;


    public SelectTagSelectionModel(boolean mandatorySelection, SelectTagTable table) {
      this.mandatorySelection = mandatorySelection;
      this.table = table;
    }


    @Override
    public void setSelectionInterval(int index0, int index1) {
      // Only index0 decides: if it is already selected, the whole range is removed, so clicking a
      // selected row deselects it.
      if (super.isSelectedIndex(index0)) {
        // toggle
        super.removeSelectionInterval(index0, index1);
        if (isSelectionEmpty() && mandatorySelection) {
          // In mandatory mode this recursion reaches the else branch, because index0 is no longer
          // selected, and selects that row again unless it is unselectable.
          setSelectionInterval(index0, index0);
        }
      } else {
        // Any unselectable tag in the range cancels the whole change; for example, a range of rows
        // 2 to 5 with row 4 unselectable selects nothing.
        for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
          TagTableEntry entry = ((SelectTagTableModel) table.getModel()).getRow(i);
          if (entry != null && unselectables.contains(entry.getTagName())) {
            return;
          }
        }

        if (ListSelectionModel.SINGLE_SELECTION == getSelectionMode()) {
          super.setSelectionInterval(index0, index1);
        } else {
          // In multi-select modes clicks add to the selection, so unselected rows pile up without
          // holding ctrl.
          super.addSelectionInterval(index0, index1);
        }
      }
    }


    public void addUnselectableTag(String tag) {
      unselectables.add(tag);
    }

    /**
     * Removes only the first occurrence, while addUnselectableTag does not check for duplicates.
     */
    public void removeUnselectableRow(String tagName) {
      unselectables.remove(tagName);
    }


    public boolean isSelectable(String tagName) {
      return !unselectables.contains(tagName);
    }

  }

    public void setSelectedTagName(String tagName){
        if(tagName==null){
            return;
        }
        SelectTagTableModel tableModel = (SelectTagTableModel) this.getBaseTableModel();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if(tableModel.getRow(i).getTagName().equals(tagName)){
                // Only the first row with that name is selected; a null name or a name with no row
                // leaves the selection as it is.
                this.setSelectedRow(i,true);
                break;
            }
        }
    }

    public void setSelectedTagNames(List<String> tagNameList){
        if (tagNameList == null) {
            return;
        }
        SelectTagTableModel tableModel = (SelectTagTableModel) this.getBaseTableModel();
        ArrayList<Integer> idxList = new ArrayList<Integer>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if(tagNameList.contains(tableModel.getRow(i).getTagName())){
                idxList.add(i);
            }
        }
        // Every row whose name is in the list is collected; names with no row are skipped, and an
        // empty list passes an empty index list.
        this.setSelectedRows(idxList,true);

    }
}

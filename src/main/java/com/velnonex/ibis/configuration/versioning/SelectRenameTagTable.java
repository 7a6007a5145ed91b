/*
 * Shows each tag in a read-only name column beside an editable new-name column and gathers the
 * renames in the static renamedTagsMap. addEntry seeds the map with every old name as a key.
 * setValueAt rejects a new name that equals the old name, another existing tag name or a new name
 * already given to another tag, then stores it in the model, the row entry and the map.
 * getRenamedTagsMap returns only real renames. The renderer draws the active tag in bold.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Displays existing tag names and an input field
 * (which may be set or changed by the user) for
 * the new name of each tag.
 */
public class SelectRenameTagTable extends BaseTable {
    /**
     * Static, so every instance shares one map: keys are all old tag names added by addEntry,
     * values are their new names. Each new table clears it, which also empties it for any other
     * live instance.
     */
    public static HashMap<String, String> renamedTagsMap = new HashMap<String, String>();

    public SelectRenameTagTable() {
      super(false);
        // Cleared before rows are added, so names from an earlier dialog do not count as taken.
        renamedTagsMap.clear();
      setBaseTableModel(new SelectRenameTagTableModel());
      // The model reports String for every column, so this editor and renderer cover both columns;
      // only the new-name column is editable.
      setDefaultEditor(String.class, new RenameTextFieldCellEditor());
      setDefaultRenderer(String.class, new ActiveTagCellRenderer());

      //set size for some columns
      getColumnModel().getColumn(1).setPreferredWidth(50);
      getColumnModel().getColumn(0).setPreferredWidth(50);
      //setup sorting on columns
      TableSorter.applyTo(this);
    }


    /**
     * The new name is read from the cell editor rather than from aValue. column - 1 is taken as
     * the old-name column, so this relies on column 1 being the only editable one.
     */
    @Override
    public void setValueAt(Object  aValue, int row, int column) {
      // look for duplicated new tag names
      String renamedTagName = (String) getCellEditor(row, column).getCellEditorValue();
        String oldTagName = (String) getModel().getValueAt(row, column - 1);
      // prevent renaming a tag to its own name
      if(StringUtil.isSet(renamedTagName) && renamedTagName.equals(oldTagName)) {
        IBISMessage.getInstance().showInformation(
          IBISUtilsHandler.getLangString("Tagging.RenameTag.SameTag", renamedTagName)
        );
        return;
      } else if(StringUtil.isSet(renamedTagName) && renamedTagsMap.containsKey(renamedTagName)) {
        IBISMessage.getInstance().showInformation(
          IBISUtilsHandler.getLangString("Tagging.RenameTag.TagExists", renamedTagName)
        );
        return;
      } else if(StringUtil.isSet(renamedTagName) && renamedTagsMap.containsValue(renamedTagName)) {
        IBISMessage.getInstance().showInformation(
            IBISUtilsHandler.getLangString("Tagging.RenameTag.TagNameInUse", renamedTagName)
        );
        return;
      }

      getModel().setValueAt(renamedTagName, row, column);

      RenameTagTableEntry entry = ((SelectRenameTagTableModel)getModel()).getRow(row);
        entry.setTagNewName((String) getCellEditor(row, column).getCellEditorValue());
        // put overwrites the old name's previous value, so a new name this row used before is
        // freed for other rows.
        renamedTagsMap.put(oldTagName,renamedTagName);
    }


    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
      // toggle is forced to false, so a ctrl-click selects the cell like a plain click instead of
      // toggling it.
      super.changeSelection(rowIndex, columnIndex, false, extend);
    }


    @Override
    public void doDoubleClickAction() {
      // nothing to do
    }


    @Override
    public AppendRowsAction getAppendRowAction() {
      // No row actions are offered; rows come only from addEntry.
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
     * Leaves out unset values and values equal to their key. For example, {a="", b="c", d="d"}
     * yields {b="c"}.
     */
    public HashMap<String, String> getRenamedTagsMap(){
        HashMap<String, String> finalRenamedTagsMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : renamedTagsMap.entrySet()) {
            if(StringUtil.isSet(entry.getValue()) && !entry.getKey().equals(entry.getValue())) {
                finalRenamedTagsMap.put(entry.getKey(), entry.getValue());
            }
        }
        return finalRenamedTagsMap;
    }

  /**
   * Puts the old name into the shared map as well as the table, which the duplicate checks in
   * setValueAt depend on. A repeated tagName overwrites its map value but still adds a second row.
   */
  public void addEntry(String tagName, String tagNewName, boolean isActiveTag) {
      renamedTagsMap.put(tagName,tagNewName);
      RenameTagTableEntry tableEntry = new RenameTagTableEntry(tagName,tagNewName,isActiveTag);
      ((SelectRenameTagTableModel)getBaseTableModel()).appendRow(tableEntry);
  }

  @Override
  public String getName(){
    if(getComponentName() != null){
      return getComponentName();
    }
    return super.getName();
  }


  private static class ActiveTagCellRenderer extends DefaultTableCellRenderer {
      public ActiveTagCellRenderer() {
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

          // The view row index is used directly as a model row.
          RenameTagTableEntry entry = ((SelectRenameTagTableModel)table.getModel()).getRow(row);
        // The active tag is bold in both columns; other rows are reset to plain because the
        // renderer component is reused.
        if (entry.isActiveTag()) {
          cmp.setFont(cmp.getFont().deriveFont(Font.BOLD));
        } else {
          cmp.setFont(cmp.getFont().deriveFont(Font.PLAIN));
        }

        return cmp;
      }
    }
}

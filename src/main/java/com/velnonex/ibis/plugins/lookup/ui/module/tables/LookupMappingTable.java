/*
 * Swing table listing lookup mapping rules, one TaskAction per row, edited directly in its cells.
 * AppendRowAction adds an empty TaskAction and selects it, and deletion uses a lazily created
 * DeleteRowsAction bound to this table. Drops go to LookupMappingTableTransferHandler, which fills
 * the XPath cell under the drop point from a dragged source document node.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.TaskAction;

import javax.swing.DropMode;

/**
 * table for list lookups
 */
public class LookupMappingTable extends BaseTable {

  private AppendRowAction fAppendRowAction = null;
  private DeleteRowsAction fDeleteRowsAction = null;

  /**
   * table for list lookups
   */
  public LookupMappingTable() {
    super(false, true);
    // Dragging is off, so this table is never a drag source. DropMode.ON makes the drop location
    // an existing cell instead of a gap between rows, which the handler needs in order to fill
    // that cell.
    setTransferHandler(new LookupMappingTableTransferHandler());
    setDragEnabled(false);
    setDropMode(DropMode.ON);
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    // Created on the first request and reused afterwards.
    if (fAppendRowAction == null) {
      fAppendRowAction = new AppendRowAction();
    }

    return fAppendRowAction;
  }

  /**
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction()
   */
  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    // is done by cell editing in this table.
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (fDeleteRowsAction == null) {
      // The anonymous subclass ties the delete action to this table instance.
      fDeleteRowsAction = new DeleteRowsAction() {
        @Override
        protected BaseTable getTable() {
          return LookupMappingTable.this;
        }
      };
    }
    return fDeleteRowsAction;
  }

  /**
   * @return String
   */
  public String getComponentName() {
    return "LookupMapping";
  }

  class AppendRowAction extends AppendRowsAction {
    /**
     * Appends a new empty row and selects it.
     */
    public void appendTableRow() {
      // appendRow returns the new row's index, which is then used to select the added row.
      int idx = ((LookupMappingTableModel) getBaseTableModel()).appendRow(new TaskAction());
      setSelectedRow(idx, true);
    }
  }

}

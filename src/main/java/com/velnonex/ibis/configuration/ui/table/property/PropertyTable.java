/*
 * Shows IBISProperty rows in a sortable BaseTable registered with the DataTipManager. Each cell's
 * renderer is looked up in a PropertyTableRendererRegistry by the runtime class of the cell value.
 * Append and delete actions are created on first request and then reused. Appending adds a String
 * property with an empty name and value, and no edit-row action is provided.
 */
package com.velnonex.ibis.configuration.ui.table.property;

import com.velnonex.ibis.configuration.ui.datatip.DataTipManager;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import javax.swing.table.TableCellRenderer;

public class PropertyTable extends BaseTable
{
  private AppendRowsAction appendAction;
  private DeleteRowsAction deleteAction;
  /**
   * Replaced in the constructor and by setPropertyRendererRegistry; getCellRenderer reads
   * whichever instance is current on each call.
   */
  private PropertyTableRendererRegistry rendererRegistry = new PropertyTableRendererRegistry();

  public PropertyTable()
  {
    this(new PropertyTableModel());
  }

  public PropertyTable(PropertyTableModel tableModel)
  {
    super(false, false);
    setBaseTableModel(tableModel);
    setPropertyRendererRegistry(new PropertyTableRendererRegistry());
    DataTipManager.get().register(this);
    TableSorter.applyTo(this);
  }

  public void setPropertyNameRenderer(TableCellRenderer renderer)
  {
    // Column 0 of the column model is the property key column.
    getColumnModel().getColumn(0).setCellRenderer(renderer);
  }

  public void setPropertyRendererRegistry(PropertyTableRendererRegistry registry)
  {
    this.rendererRegistry = registry;
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    // Falls back to the Object.class renderer when the value is null or the registry returns null
    // for its class; a String value, for example, gets PropertyTableStringRenderer.
    Object value = getBaseTableModel().getValueAt(row, column);
    if (value == null)
      return rendererRegistry.createTableCellRenderer(Object.class);
    TableCellRenderer renderer = rendererRegistry.createTableCellRenderer(value.getClass());
    if (renderer == null)
      return rendererRegistry.createTableCellRenderer(Object.class);
    return renderer;
  }

  @Override
  public AppendRowsAction getAppendRowAction()
  {
    if (appendAction == null)
    {
      appendAction = new AppendRowsAction()
      {
        @Override
        public void appendTableRow()
        {
          // The cast holds while the table keeps the PropertyTableModel given to its constructor.
          PropertyTableModel tableModel = (PropertyTableModel) PropertyTable.this.getBaseTableModel();
          IBISProperty newRow = new StringProperty("", "");
          tableModel.appendRow(newRow);
        }
      };
    }
    return appendAction;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction()
  {
    // Returning null means this table offers no edit-row action.
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction()
  {
    if (deleteAction == null)
    {
      deleteAction = new DeleteRowsAction()
      {
        @Override
        protected BaseTable getTable()
        {
          return PropertyTable.this;
        }
      };
    }
    return deleteAction;
  }
}

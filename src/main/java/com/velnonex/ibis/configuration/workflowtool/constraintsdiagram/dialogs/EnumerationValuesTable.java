/*
 * A headerless, one-column table of enumeration values, where each row is a UMLAttribute whose
 * name is the value. The add action creates an attribute with empty name and type, registers it
 * with the id service, appends it, then selects and starts editing its cell. The delete action
 * unregisters each removed attribute from the same service, which keeps the service in step with
 * the table's rows. There is no edit-row action, because values are edited inline in the cell.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;

public class EnumerationValuesTable extends BaseTable
{
  private static final long serialVersionUID = 1L;

  private final DeleteRowsAction deleteAction;
  private final AppendRowsAction addAction;

  public EnumerationValuesTable(final UMLClass.UMLClassAttributesIDService idService)
  {
    super(true, false);

    setModel(new EnumerationValuesTableModel());
    setTableHeader(null);

    deleteAction = new DeleteRowsAction(
        BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.DeleteEnumerationItem"))
    {
      private static final long serialVersionUID = 1L;

      @Override
      protected void deleteRows(int[] idx)
      {
        // Only unregisters the attributes at the given indexes from the id service.
        for (UMLAttribute umlAttribute : EnumerationValuesTable.this.getBaseTableModel().getRows(idx))
        {
          idService.unregisterObject(umlAttribute);
        }
      }

      @Override
      protected BaseTable getTable()
      {
        return EnumerationValuesTable.this;
      }
    };

    addAction = new AppendRowsAction(
        BasePanel.getLangString("ConstraintsDiagram.EditXsdUMLClassDialog.AddEnumerationItem"))
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void appendTableRow()
      {
        // Read before appending, so it equals the new row's index; with 3 rows the new row gets
        // index 3.
        int rowCount = EnumerationValuesTable.this.getRowCount();
        String type = "";
        final UMLAttribute umlAttribute = new UMLAttribute("", type);
        // Registered before it is appended, so the attribute is known to the id service once it
        // appears in the table.
        idService.registerObject(umlAttribute);
        EnumerationValuesTable.this.getBaseTableModel().appendRow(umlAttribute);

        EnumerationValuesTable.this.changeSelection(rowCount, 0, false, false);
        EnumerationValuesTable.this.editCellAt(rowCount, 0);
      }
    };
  }

  @Override
  public EnumerationValuesTableModel getBaseTableModel()
  {
    return (EnumerationValuesTableModel) getModel();
  }

  @Override
  public AppendRowsAction getAppendRowAction()
  {
    return addAction;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction()
  {
    return deleteAction;
  }

  @Override
  public EditRowAction getEditSelectedRowAction()
  {
    // No dialog-based edit; cells are edited in place.
    return null;
  }

  public static class EnumerationValuesTableModel extends AbstractBaseTableModel<UMLAttribute>
  {
    private static final long serialVersionUID = 1L;

    public EnumerationValuesTableModel()
    {
      super("");
    }

    @Override
    public Class<UMLAttribute> getRowClass()
    {
      return UMLAttribute.class;
    }

    @Override
    public Object getValueAt(UMLAttribute row, int columnIndex)
    {
        // Single column, so the column index is ignored and the attribute name is shown.
        return row.getName();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
      // The edited cell text is written back into the attribute's name.
      rows.get(rowIndex).setName((String) value);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return true;
    }
  }

  @Override
  public String getComponentName()
  {
    return "EnumerationValuesTable";
  }
}

/*
 * Adapts IBISProperty rows to a two-column table, with the name in the key column and the value in
 * the value column. Only the value column is editable and writable: setValueAt ignores other
 * columns, and getValueAt returns "" for them. The sort comparator orders rows by name or by
 * string value and reverses the order for any sort order other than ascending.
 */
package com.velnonex.ibis.configuration.ui.table.property;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.SortableTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.Comparator;

/**
 * propertyTableModel, based on {@link IBISProperty}
 */
public class PropertyTableModel extends AbstractBaseTableModel<IBISProperty>
{
  public static final int COLUMN_KEY = 0;
  public static final int COLUMN_VALUE = 1;

  public PropertyTableModel()
  {
    // Default headers come from the language resources through BasePanel.
    this(BasePanel.getLangString("PropertySheetPanelHeaderName"), BasePanel.getLangString("PropertySheetPanelHeaderValue"));
  }

  /**
   * create model with custom headers
   */
  public PropertyTableModel(String columnKeyHeader, String columnValueHeader)
  {
    super(new String[] { columnKeyHeader, columnValueHeader });
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    return isValueColumn(columnIndex);
  }

  public boolean isValueColumn(int columnIndex)
  {
    return COLUMN_VALUE == columnIndex;
  }

  @Override
  public Class<IBISProperty> getRowClass()
  {
    return IBISProperty.class;
  }

  @Override
  public Object getValueAt(IBISProperty row, int columnIndex)
  {
    switch (columnIndex)
    {
      case COLUMN_KEY:
        return row.getName();
      case COLUMN_VALUE:
        return row.getValue();
      default:
        return "";
    }
  }

  @Override
  public void setValueAt(Object value, IBISProperty row, int columnIndex)
  {
    switch (columnIndex)
    {
      case COLUMN_VALUE:
        row.setValue(value);
        break;
      default:
        break;
    }
  }

  @Override
  public Comparator<IBISProperty> getSortComparator(final int columnIndex, final Integer sortOrder)
  {
    // A new comparator is made on each call, with columnIndex and sortOrder captured for its
    // lifetime.
    return new Comparator<IBISProperty>()
    {
      @Override
      public int compare(IBISProperty property, IBISProperty otherProperty)
      {
        switch (columnIndex)
        {
          case COLUMN_KEY:
            return sortStrings(property.getName(), otherProperty.getName(), sortOrder);
          case COLUMN_VALUE:
            return sortStrings(property.getStringValue(), otherProperty.getStringValue(), sortOrder);
          default:
            break;
        }
        // Columns other than key and value compare as equal, so the rows keep their relative
        // order.
        return 0;
      }

      private int sortStrings(final String value, final String otherValue, Integer kindOfSort)
      {
        // For names "alpha" and "beta", ascending gives a negative result and any other order a
        // positive one, so "beta" sorts first.
        if (kindOfSort == SortableTableModel.ASCENDING)
          return value.compareTo(otherValue);
        else
          return value.compareTo(otherValue)*-1;
      }
    };
  }
}

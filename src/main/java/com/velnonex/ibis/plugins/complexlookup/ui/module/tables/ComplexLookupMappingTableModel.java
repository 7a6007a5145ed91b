/*
 * Binds table columns to fields of ComplexLookupMappingTableRow by comparing each column's header
 * text with literal symbols or localized names. A header that matches none of them is treated as a
 * table name, and its value is stored under that name in the row. A fixed-value column reads and
 * writes its value under the header of the column just left of it, so each fixed column must
 * directly follow its table-name column. Editability links the columns: default only when
 * as-default is set, fixed only for search rows without an XPath, XPath only while no fixed value
 * in the row is set.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

public class ComplexLookupMappingTableModel extends AbstractBaseTableModel<ComplexLookupMappingTableRow>
{

	/**
	 * Action, default, fixed and XPath are resource keys resolved through BasePanel.getLangString
	 * before comparison; the as-default and counter names are compared as literal header text.
	 */
	public static final String COLUMN_NAME_ACTION = "LookupActionCol";
	public static final String COLUMN_NAME_ASDEFAULT = ">";
	public static final String COLUMN_NAME_COUNTER = "#";
	public static final String COLUMN_NAME_DEFAULT = "LookupDefaultCol";
	public static final String COLUMN_NAME_FIXED = "LookupFixedCol";
	public static final String COLUMN_NAME_XPATH = "LTChildNodePath";

	/**
	 * Static, so one value is shared by every instance; it holds the last row index passed to
	 * setValueAt.
	 */
	public static int editRowIndex = 0;

	public ComplexLookupMappingTableModel(String[] tableHeaders)
	{
		super(tableHeaders);
	}

	@Override
	public Class< ? > getColumnClass(int column)
	{
		if (isColumnAsDefault(column))
		{
			// Reporting Boolean lets JTable's default renderer show this column as a checkbox.
			return Boolean.class;
		}
		return super.getColumnClass(column);
	}

	@Override
	public Class<ComplexLookupMappingTableRow> getRowClass()
	{
		return ComplexLookupMappingTableRow.class;
	}

	// translate stored data into values usable by this model
	@Override
	public Object getValueAt(ComplexLookupMappingTableRow row, int columnIndex)
	{

		if (row == null)
		{
			return null;
		}

		// be aware that ordering is important here - most specific cell
		// will require a specific value
		if (isColumnCounter(columnIndex))
		{
			// One-based counter, e.g. the row at index 0 shows 1.
			return getRowIdx(row) + 1;
		}
		else if (isColumnXPath(columnIndex))
		{
			return row.getXPath();
		}
		else if (isColumnAction(columnIndex))
		{
			return row.getAction();
		}
		else if (isColumnAsDefault(columnIndex))
		{
			return row.getAsDefault();
		}
		else if (isColumnDefault(columnIndex))
		{
			return row.getDefault();
		}
		else if (isColumnFixed(columnIndex))
		{
			// Uses the previous column's header as the table name, e.g. headers "Orders" then the
			// fixed column read row.getFixed("Orders").
			return row.getFixed(getColumnName(columnIndex - 1));
		}

		// Remaining columns are table-name columns, looked up by their own header.
		return row.getColumnValue(getColumnName(columnIndex));
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// be aware that ordering is important here - most specific cell
		// will require a specific value
		if (isColumnAction(columnIndex))
		{
			return true;
		}
		else if (isColumnAsDefault(columnIndex))
		{
			ComplexLookupMappingTableRow row = getRow(rowIndex);

			if (row == null)
			{
				return false;
			}

			// A search row cannot be flagged as default.
			return !row.getAction().isSearchAction();

		}
		else if (isColumnCounter(columnIndex))
		{
			return false;
		}
		else if (isColumnDefault(columnIndex))
		{
			ComplexLookupMappingTableRow row = getRow(rowIndex);

			if (row == null)
			{
				return false;
			}

			// The default value is editable only while the as-default checkbox is ticked.
			return row.getAsDefault();
		}
		else if (isColumnFixed(columnIndex))
		{
			ComplexLookupMappingTableRow row = getRow(rowIndex);
			if (row == null)
			{
				return false;
			}
			if (row.getAction().isSearchAction())
			{
				// Fixed values may be typed only for search rows whose XPath is still empty; all
				// other actions lock this cell.
				return StringUtil.isNotSet(row.getXPath());
			}
			return false;
		}
		else if (isColumnTableName(columnIndex))
		{
			ComplexLookupMappingTableRow row = getRow(rowIndex);

			if (row == null)
			{
				return false;
			}

			// Table-name cells stay locked while the row's action is none.
			return !row.getAction().isNoneAction();
		}
		else if (isColumnXPath(columnIndex))
		{
			// check if a fixed value is set for the complete row
			// xpath can only be set if all fixed values are not set

			for (int i = 0; i < getColumnCount(); i++) // we need the
														// real
														// column
														// index!
			{
				if (isColumnFixed(i))
				{

					String fixedValue = (String) getValueAt(rowIndex, i);

					if (StringUtil.isSet(fixedValue))
					{
						return false;
					}
				}
			}
		}

		// Reached by an XPath column with no fixed value set, which is therefore editable.
		return true;
	}

	public boolean isColumnAction(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(BasePanel.getLangString(COLUMN_NAME_ACTION));
	}

	public boolean isColumnAsDefault(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(COLUMN_NAME_ASDEFAULT);
	}

	public boolean isColumnCounter(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(COLUMN_NAME_COUNTER);
	}

	public boolean isColumnDefault(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(BasePanel.getLangString(COLUMN_NAME_DEFAULT));
	}

	public boolean isColumnFixed(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(BasePanel.getLangString(COLUMN_NAME_FIXED));
	}

	public boolean isColumnTableName(int columnIndex)
	{
		// A table-name column is any column matching none of the six named kinds.
		return !(isColumnAction(columnIndex) || isColumnAsDefault(columnIndex) || isColumnCounter(columnIndex)
				|| isColumnDefault(columnIndex) || isColumnFixed(columnIndex) || isColumnXPath(columnIndex));
	}

	public boolean isColumnXPath(int columnIndex)
	{
		String colHeaderName = getColumnName(columnIndex);

		return colHeaderName.equals(BasePanel.getLangString(COLUMN_NAME_XPATH));
	}

	// translate value provided by editing within the table into data stored
	// by this model
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{

		ComplexLookupMappingTableRow row = getRow(rowIndex);

		// Recorded before the null check, so it changes even when no row exists at this index.
		editRowIndex = rowIndex;

		if (row != null)
		{
			// be aware that ordering of if else is important here - most
			// specific cell will require a specific value
			if (isColumnXPath(columnIndex))
			{
				row.setXPath((String) value);
			}
			else if (isColumnAction(columnIndex))
			{
				row.setAction((ComplexLookupMappingTableRowAction) value);
			}
			else if (isColumnAsDefault(columnIndex))
			{
				row.setAsDefault((Boolean) value);
			}
			else if (isColumnDefault(columnIndex))
			{
				row.setDefault((String) value);
			}
			else if (isColumnFixed(columnIndex))
			{
				// Stored under the left-hand column's header, mirroring getValueAt.
				row.setFixed(getColumnName(columnIndex - 1), (String) value);
			}
			else
			{
				row.setColumnValue(getColumnName(columnIndex), (String) value);
			}

			// Fired only when a row was updated, so listeners repaint that single cell.
			fireTableCellUpdated(rowIndex, columnIndex);

		}
	}
}

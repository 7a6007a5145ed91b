/*
 * Table model over CPAChooserTableRow objects with four fixed columns: a Boolean selection flag,
 * then CPA id, service and action. Only the flag column is forced editable, and edits to it are
 * written into the row object's selected field. getValue is shared by getValueAt and the sort
 * comparator, so cells are displayed and sorted by the same values.
 */
package com.velnonex.ibis.plugins.as4.ui.listener;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CPAChooserTableModel extends AbstractBaseTableModel<CPAChooserTableRow> {

	/**
	 * The column name list passed to the constructor must follow this index order.
	 */
	public static final int COL_CPA_SELECTED = 0;
	public static final int COL_CPA_ID = 1;
	public static final int COL_CPA_SERVICE = 2;
	public static final int COL_CPA_ACTION = 3;

	public CPAChooserTableModel(final List<String> columnNames) {
		super(columnNames.toArray(new String[] {}));
	}

	@Override
	public Class<CPAChooserTableRow> getRowClass() {
		return CPAChooserTableRow.class;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		if (columnIndex == COL_CPA_SELECTED) {
			// Reporting Boolean lets JTable render and edit this column as a checkbox.
			return Boolean.class;
		}
		return super.getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		if (columnIndex == COL_CPA_SELECTED) {
			return true;
		}
		return super.isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		// Edits to non-editable cells are ignored without firing any event.
		if (isCellEditable(rowIndex, columnIndex)) {
			final CPAChooserTableRow row = getRow(rowIndex);
			// Every accepted edit is stored as the row's selection flag, whatever its column.
			row.setSelected((Boolean) aValue);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return getValue(getRow(rowIndex), columnIndex);
	}

	public Object getValue(final CPAChooserTableRow row, final int columnIndex) {
		Object value;
		switch (columnIndex) {
		case COL_CPA_SELECTED:
			value = row.isSelected();
			break;
		case COL_CPA_ID:
			value = row.getCPAid();
			break;
		case COL_CPA_SERVICE:
			value = row.getService();
			break;
		case COL_CPA_ACTION:
			value = row.getAction();
			break;
		default:
			// Any index outside 0..3 shows and sorts as an empty string.
			value = "";
			break;
		}
		return value;
	}

	@Override
	public Comparator<CPAChooserTableRow> getSortComparator(final int column, final Integer kindOfSort) {
		// A fresh comparator is built on each call and sorts by the same values getValue returns.
		return new AbstractTableSortComparator<CPAChooserTableRow>(column, kindOfSort) {

			@Override
			public Object getColumnValue(final CPAChooserTableRow ruleObject, final int columnIndex) {
				return getValue(ruleObject, columnIndex);
			}

		};
	}

	/**
	 * Only sets flags to true. Rows not listed keep their current flag, and no table change event
	 * is fired here.
	 */
	public void setSelectedRows(final List<Integer> rowIdxs) {

		for (final Integer rowNr : rowIdxs) {
			rows.get(rowNr).setSelected(true);
		}
	}

	public List<CPAChooserTableRow> getSelectedRows() {

		final List<CPAChooserTableRow> selectedRows = new ArrayList<>();

		// Collects checked rows in model order.
		for (final CPAChooserTableRow row : getRows()) {
			if (row.isSelected()) {
				selectedRows.add(row);
			}
		}

		return selectedRows;
	}
}

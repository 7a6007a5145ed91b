/*
 * Table model for choosing libraries. Column 0 is a check box, column 1 the name, and columns 2
 * and 3 the local and remote results. Ticking a row or typing a remote name records a
 * local-to-remote mapping in a static map shared by every instance, which callers read through
 * getSelectedLibrariesMap. existingLibraries holds mappings already in use, so a typed remote name
 * cannot repeat one of them.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LibraryCompareResultTableModel extends
		AbstractBaseTableModel<CompareResult> {

	private static final int COLUMN_ONE = 0;

	private static final int COLUMN_TWO = 1;

	private static final int COLUMN_THREE = 2;

	private static final int COLUMN_FOUR = 3;

	private boolean isComparison;

	private Map<String,String> existingLibraries = new HashMap<>();

	/**
	 * Static, so selections are shared by all models and stay until a row is unticked.
	 */
	private static final Map<String,String> SELECTED_LIBRARIES = new HashMap<>();

	public LibraryCompareResultTableModel(String[] tableHeaders,
			boolean isComparison) {
		super(tableHeaders);
		this.isComparison = isComparison;
	}

	@Override
	public Class<CompareResult> getRowClass() {
		return CompareResult.class;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == COLUMN_ONE)
			return Boolean.class;
		else
			return super.getColumnClass(columnIndex);
	}

	@Override
	public Object getValueAt(CompareResult row, int columnIndex) {
		if (row == null)
			return null;
		switch (columnIndex) {
		case COLUMN_ONE:
			return row.isChecked();
		case COLUMN_TWO:
			return row.getCompareName();
		case COLUMN_THREE:
			return row.getLocalResult();
		case COLUMN_FOUR:
			return row.getRemoteResult();
		default:
			return "";
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		CompareResult compareResult = getRow(rowIndex);
		// The remote column is editable only outside comparison mode and when the local result is
		// not the empty string.
		boolean ediCellEditable = (isComparison == false
				&& columnIndex == COLUMN_FOUR && (!"".equals(
				compareResult.getLocalResult())) ? true : false);
		if (ediCellEditable == true || columnIndex == COLUMN_ONE)
			return true;
		else
			return super.isCellEditable(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (isCellEditable(rowIndex, columnIndex)) {
			CompareResult row = rows.get(rowIndex);
			if (columnIndex == COLUMN_ONE) {
				boolean ischecked = (boolean) aValue;
				// The local result is the map key, so ticking a row without one changes nothing.
				if (StringUtil.isSet(row.getLocalResult())) {
					row.setChecked(ischecked);
					if (ischecked) {
						addToSelectedLibrariesMap(row);
					} else {
						SELECTED_LIBRARIES.remove(row.getLocalResult());
					}
				}
				return;
			} else if (!existingLibraries.keySet().contains(aValue)
					&& !existingLibraries.values().contains(aValue)) {
				row.setRemoteResult(aValue.toString());
				row.setChecked(true);
				// The check box was set in code, so its cell is repainted.
				fireTableCellUpdated(rowIndex, COLUMN_ONE);
				// Recording the pair here blocks the same remote name for later rows.
				existingLibraries.put(row.getLocalResult(), row.getRemoteResult());
				SELECTED_LIBRARIES.put(row.getLocalResult(), row.getRemoteResult());
			}
		}
	}

	private void addToSelectedLibrariesMap(CompareResult row) {
		// Without a remote name the library maps to itself, e.g. "a.jar" to "a.jar".
		if (StringUtil.isNotSet(row.getRemoteResult()))
			SELECTED_LIBRARIES.put(row.getLocalResult(), row.getLocalResult());
		else
			SELECTED_LIBRARIES.put(row.getLocalResult(), row.getRemoteResult());
	}

	/**
	 * The map is stored by reference, so later edits put entries into the caller's map.
	 */
	public void setExistingLibraries(Map<String, String> existingLibraries) {
		this.existingLibraries = existingLibraries;
	}

	public static Map<String, String> getSelectedLibrariesMap() {
		return SELECTED_LIBRARIES;
	}

}

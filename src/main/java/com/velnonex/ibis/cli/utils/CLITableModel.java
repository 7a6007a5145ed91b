package com.velnonex.ibis.cli.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class CLITableModel {

	public static final int INITIAL_INDEX = 0;

	/**
	 * LinkedHashMap keeps the insertion order, which is the display order regardless of key
	 * values. For addRow(Element) the key is the index of the child element to read.
	 */
	private final Map<Integer, CLITableColumn> columnsMap = new LinkedHashMap<Integer, CLITableColumn>();
	private final List<Object[]> rows = new ArrayList<Object[]>();
	

	/**
	 * Adds a new column to be printed.
	 * 
	 * @param column
	 *            the column to add
	 * @deprecated use the new add column with {@link Integer} and a column
	 *             object instead. Using this {@link CLITableModel} like a model
	 *             would be the best approach: First call the column adding and
	 *             than add the row data with this model.
	 */
	@Deprecated
	public void addColumn(CLITableColumn column) {
		// The next index is the largest key plus one, e.g. keys 0 and 3 give 4, so this never
		// overwrites an existing column.
		Integer index = determineNextIndex();
		columnsMap.put(index, column);
	}

	/**
	 * Adds the given column as given column index to the table.
	 */
	public void addColumn(Integer elementPos, CLITableColumn view) {
		columnsMap.put(elementPos, view);
	}

	/**
	 * Returns the indices of the added columns in the order to be displayed on
	 * a line.
	 */
	public Set<Integer> getColumnIndices() {
		return columnsMap.keySet();
	}

	/**
	 * Adds a new row to be printed.
	 * 
	 * @param rowValues
	 *            the cell values of the row
	 */
	public void addRow(List<String> rowValues) {
		// Unlike the varargs overload, this one does not check the values against the column
		// count.
		this.rows.add(rowValues.toArray());
	}

	/**
	 * Adds a new row to be printed.
	 * 
	 * @param row
	 *            the cell values of the row
	 */
	public void addRow(Object... row) {
		// Rows shorter than the column count are accepted. Their missing cells read as null and
		// print empty.
		if (row != null && row.length > columnsMap.size()) {
			throw new IllegalArgumentException("Column size exceeded.");
		}
		this.rows.add(row);
	}

	/**
	 * Adds a new row to the table with the element as base. The order of the
	 * cell elements is given by the added columns and its specified position in
	 * the column map. If the element position is not specified for specific
	 * columns (aka. {@link Element} position) they will be ignored.
	 * 
	 * @param rowElement
	 *            the row element from which the cell values will be used to
	 *            build the table row.
	 */
	public void addRow(Element rowElement) {
		addRow(rowElement, null);
	}

	/**
	 * Adds a new row to the table with the element as base. The order of the
	 * cell elements is given by the added columns and its specified position in
	 * the column map. If the element position is not specified for specific
	 * columns (aka. {@link Element} position) they will be ignored.
	 * 
	 * @param rowElement
	 *            the row element from which the cell values will be used to
	 *            build the table row.
	 * @param valueFormatter
	 *            if not <code>null</code> the method value formatter will be
	 *            used to format the read cell value.
	 */
	public void addRow(Element rowElement, ValueFormatter valueFormatter) {
		List<Element> cellElements = rowElement.elements();
		List<String> rowValues = new ArrayList<String>();

		for (Map.Entry<Integer, CLITableColumn> entry : columnsMap.entrySet()) {
			Integer elementPos = entry.getKey();
			// Each key must be smaller than the number of child elements, otherwise get throws
			// IndexOutOfBoundsException. Values are collected in column insertion order, which
			// matches the display order.
			String cellValue = cellElements.get(elementPos).getText();
			if (valueFormatter != null) {
				cellValue = valueFormatter.getDisplayedValue(cellValue, elementPos);
			}
			rowValues.add(cellValue);
		}

		addRow(rowValues);
	}

	/**
	 * Returns the number of rows in this table.
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Returns the number of columns for the given table.
	 */
	public int getColumnCount() {
		return columnsMap.size();
	}

	/**
	 * Returns the column for the given index.
	 */
	public CLITableColumn getColumn(int columnIndex) {
		return columnsMap.get(columnIndex);
	}

	/**
	 * Returns the cell value for the given row and column index.
	 */
	public Object getValueAt(int rowIndex, int lengthIndex) {
		Object[] row = rows.get(rowIndex);
		// Positions past the end of a short row yield null instead of failing.
		if (row.length > lengthIndex) {
			return row[lengthIndex];
		}
		return null;
	}

	/**
	 * Determined the next Map key (which is the index here) which can be used
	 * to add a new value to the map.
	 * 
	 * @return the key based on the current max key from the added columns set or
	 *         if no columns are there yet returns the {@link #INITIAL_INDEX}
	 */
	private int determineNextIndex() {
		if (columnsMap.isEmpty()) {
			return INITIAL_INDEX;
		} else {
			return Collections.max(columnsMap.keySet()) + 1;
		}
	}

}

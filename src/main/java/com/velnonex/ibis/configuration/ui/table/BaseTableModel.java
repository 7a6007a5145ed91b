/*
 * Declares what the shared table code needs from a table model: access to rows by index and by
 * object, appending, inserting, deleting and reordering rows, cloning rows and wrapping them in a
 * transferable with a matching data flavor. Sorting comes from SortableTableModel.
 */
package com.velnonex.ibis.configuration.ui.table;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * common interface to handle model functionality
 * 
 */
public interface BaseTableModel<T> extends TableModel, SortableTableModel {

	public Class<T> getRowClass();

	public BaseTableRowTransferable<T> getTransferable(int[] selectedRows, Object additionalData);

	public DataFlavor getDataFlavor();

	public void moveUp(int selectedRow);

	public void moveDown(int selectedRow);

	public int[] move(int[] selectedRows, int indexTo);

	public void deleteRows(int[] selectedRows);

	public void deleteAllRows();

	public int appendRow(T rowObject);

	public void appendRows(List<T> rows);

	public void insertRow(int row, T rowObject);

	public T getRow(int row);

	public List<T> getRows(int[] rows);

	public List<T> getClonedRows(List<T> rowsToClone);
	
	public int getRowIdx(T row);

	/**
	 * Exchanges the source and target of the row at the given index.
	 */
	public void swapRow(int rowIndex, T rowObject);
}

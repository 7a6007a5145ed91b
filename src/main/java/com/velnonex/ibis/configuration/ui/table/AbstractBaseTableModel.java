/*
 * Keeps table rows as a list of row objects and serves them to Swing as read-only string cells,
 * firing a table-model event after each change to the list. Subclasses supply the row class and,
 * optionally, cell values, editing and a sort comparator. Sorting state is kept in two fields: a
 * column click picks a column and order, and resort reapplies them. Row sets for drag and drop or
 * the clipboard are wrapped in a transferable under a data flavor built once from the row class.
 * Swapping a variable assignment's source and target also records the row index for later lookup.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Default implementation to use in tables.
 * 
 * Some transferable business logic is handled here for moving or inserting rows.
 * 
 */
public abstract class AbstractBaseTableModel<T> extends AbstractTableModel implements BaseTableModel<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * A value below zero means no sort column is chosen, and resort then returns without sorting
	 * or firing.
	 */
	private int currentSortColumn = -1;
	private Integer currentSortOrder = ASCENDING;

	/**
	 * Being transient, this list is null after default deserialization, which is why getRowCount
	 * checks for null.
	 */
	protected transient List<T> rows = new ArrayList<>();
	
	/**
	 * Holds the constructor's array itself, so the column count is the number of headers given.
	 */
	protected String[] columnNames;

	/**
	 * Built on first request and reused, so each call returns the same flavor object.
	 */
	private DataFlavor flavor = null;
	
	/** 
	 * Marks the row indexes whose variable assignments have been swapped. 
	 */
	private Map<Integer, Boolean> swapVariableActionMap = new HashMap<>();
	
	/** 
	 * Index of the row that was swapped last. 
	 */
	private int currentSwapRowIdx;
	
	protected AbstractBaseTableModel(String tableHeader) {
		this(new String[] { tableHeader });
	}

	protected AbstractBaseTableModel(String... tableHeaders) {
		columnNames = tableHeaders;
	}

	@Override
	public abstract Class<T> getRowClass();

	@Override
	public BaseTableRowTransferable<T> getTransferable(int[] rowIndexes, Object additionalData) {
		// Passes the selected rows through getClonedRows before wrapping them, so the transfer
		// does not hand out the model's own list.
		return new BaseTableRowTransferable<>(this, getClonedRows(getRows(rowIndexes)), additionalData);
	}
		
	@Override
	public DataFlavor getDataFlavor() {
		// Lazy creation depends on getRowClass, which a subclass can only answer once it is
		// constructed.
		if (flavor == null) {
			flavor = getDataFlavorForRowClass(getRowClass());
		}
		return flavor;
	}

	/**
	 * flavor have to be similar for the same row class
	 * 
	 * @return DataFlavor
	 */
	public static DataFlavor getDataFlavorForRowClass(Class<?> rowClass) {
		// For a row class com.x.Row this gives "com-x-row", so the MIME type becomes
		// "application/x-java-basetablerow-com-x-row; class=" plus the TransferData class name.
		// Any two models with the same row class therefore produce flavors with the same
		// human-presentable name, which the transferable compares.
		String rowClassNameCompact = rowClass.getName().replace('.', '-').toLowerCase();
		String mimeType = String.format("application/x-java-basetablerow-%s; class=%s", rowClassNameCompact,
				BaseTableRowTransferable.TransferData.class.getName());
		return new DataFlavor(mimeType, "BaseTableRow-" + rowClassNameCompact);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		T row = getRow(rowIndex);
		if (row == null) {
			return null;
		}
		// Falls through to the row-based overload, which subclasses override to supply the cell
		// value; the default gives null.
		return getValueAt(row, columnIndex);
	}

	public Object getValueAt(T row, int columnIndex) {
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		T row = getRow(rowIndex);
		// Writes to an out-of-range index are ignored, because getRow returns null for them.
		if (row != null) {
			setValueAt(value, row, columnIndex);
		}
	}

	/**
	 * Enable editing by overriding this method.
	 */
	public void setValueAt(Object value, T row, int columnIndex) {
		// stub
	}

	@Override
	public T getRow(int rowIndex) {
		T row;
		try {
			// Any index outside the list, negative included, gives null instead of an exception.
			row = rows.get(rowIndex);
		} catch (IndexOutOfBoundsException e) {
			row = null;
		}
		return row;
	}
	
	@Override
	public int getRowIdx(T row) {
		int numberOfRows = rows.size();
		for (int i  = 0; i<numberOfRows; i++) {
			// Matches by equals, so for equal rows the first one's index is returned; -1 means not
			// found.
			if (rows.get(i).equals(row)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<T> getRows(int[] rowIndexes) {
		List<T> rowList = new ArrayList<>();
		// A null array gives an empty list, and an out-of-range index adds a null entry.
		if (rowIndexes == null) {
			return rowList;
		}
		for (int rowIdx : rowIndexes) {
			rowList.add(getRow(rowIdx));
		}
		return rowList;
	}
	
	public List<T> getRows() {
		return new ArrayList<>(rows);
	}
	public void updateRow(T rowObject, int rowIndex) {
		// The index must already exist, since List.set does not append.
		rows.set(rowIndex, rowObject);
		this.fireTableRowsUpdated(rowIndex, rowIndex);
	}
	
	public void setRows(List<T> rows) {
		// Each row is appended one by one, so listeners get a delete event for the old rows and
		// then one insert event per row.
		deleteAllRows();
		for(T row : rows)
		{
			appendRow(row);
		}
	}
	
	@Override
	public List<T> getClonedRows(List<T> rowsToClone) {
		return DeepCopy.copy(rowsToClone);
	}
	
	@Override
	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}
	
	@Override
	public void deleteRows(int[] rowIndexes) {
		int rowIndex;
		// Removing from the last entry first keeps the lower indexes valid, which assumes the
		// array is in ascending order; indexes past the end are skipped.
		for (int i = rowIndexes.length - 1; i >= 0; i--) {// from bottom to top
			rowIndex = rowIndexes[i];
			if (rows.size() > rowIndex) {
				rows.remove(rowIndex);
				fireTableRowsDeleted(rowIndex, rowIndex);
			}
		}
	}

	@Override
	public void deleteAllRows() {
		int numberOfExisting = rows.size();
		// Returning early avoids firing a delete event with the range 0 to -1.
		if (numberOfExisting == 0) {
			return;
		}
		rows.clear();
		fireTableRowsDeleted(0, numberOfExisting - 1);
	}
	
	@Override
	public int appendRow(T rowObject) {
		// The new row goes at index size, so with 3 rows it lands at 3 and 3 is returned.
		int newRowIdx = getRowCount();
		insertRow(newRowIdx, rowObject);
		return newRowIdx;
	}

	@Override
	public void appendRows(List<T> rowObjects) {
		if (rowObjects == null || rowObjects.isEmpty()) {
			return;
		}
		// One insert event covers the whole batch: with 3 existing rows and 2 new ones it reports
		// rows 3 to 4.
		int startIdx = getRowCount();
		int endIdx = startIdx;
		for (T rowObject : rowObjects) {
			rows.add(endIdx, rowObject);
			endIdx++;
		}

		fireTableRowsInserted(startIdx, endIdx - 1);
	}

	@Override
	public void insertRow(int rowIndex, T rowObject) {
		// The index may range from 0 to the row count; ArrayList throws outside that range.
		rows.add(rowIndex, rowObject);
		fireTableRowsInserted(rowIndex, rowIndex);
	}

	@Override
	public void moveUp(int rowIndex) {
		// Moving up the first row does nothing; otherwise the row trades places with the one
		// above, and both rows are reported as updated.
		if (rowIndex > 0) {
			T rowObject = rows.get(rowIndex);
			rows.remove(rowIndex);
			rows.add(rowIndex - 1, rowObject);
			fireTableRowsUpdated(rowIndex - 1, rowIndex);
		}
	}

	@Override
	public void moveDown(int rowIndex) {
		// Moving down the last row does nothing.
		if (rowIndex < getRowCount() - 1) {
			T rowObject = rows.get(rowIndex);
			rows.remove(rowIndex);
			rows.add(rowIndex + 1, rowObject);
			fireTableRowsUpdated(rowIndex, rowIndex + 1);
		}
	}

	@Override
	public void swapRow(int rowIndex, T rowObject) {		
		// Assumes every row is an I_SingleAssignment and the passed object is a BaseTable; the
		// object is used only to select the swapped row.
		I_SingleAssignment singleAssignment = (I_SingleAssignment) getRow(rowIndex);
		BaseTable baseTableRowObj = ((BaseTable)rowObject);
		// Only an assignment with a variable on both sides is swapped; any other row is left
		// unchanged and no event is fired.
		if("VARIABLE".equals(singleAssignment.getFromType().name()) 
				&& "VARIABLE".equals(singleAssignment.getToType().name())) {
			FromVariable fromVarSource = (FromVariable)singleAssignment.getFrom();		
			ToVariable toVarSource = (ToVariable)singleAssignment.getTo();
			
			// The new source takes the old target's name, XPath and comment, and the new target
			// takes those of the old source.
			FromVariable assignmentFomVariable = new FromVariable(toVarSource.getName(),toVarSource.getXPath(),false,toVarSource.getComment());
			singleAssignment.setFrom(assignmentFomVariable);

			ToVariable assignmentToVariable = new ToVariable(fromVarSource.getName(),fromVarSource.getXPath(),fromVarSource.getComment());			
			singleAssignment.setTo(assignmentToVariable);	
			Collections.synchronizedMap(swapVariableActionMap);			
			// Records that this row was swapped and that it was the latest swap, for callers that
			// read these through the getters.
			swapVariableActionMap.put(rowIndex, true);
			setSwapVariableActionMap(swapVariableActionMap);
			setCurrentSwapRowIdx(rowIndex);
			updateRow((T)singleAssignment, rowIndex);			
			fireTableRowsUpdated(rowIndex,rowIndex);
			baseTableRowObj.setSelectedRow(rowIndex);
		}		
	}

	public int getCurrentSwapRowIdx() {
		return currentSwapRowIdx;
	}

	public void setCurrentSwapRowIdx(int currentSwapRowIdx) {
		this.currentSwapRowIdx = currentSwapRowIdx;
	}

	public Map<Integer, Boolean> getSwapVariableActionMap() {
		return swapVariableActionMap;
	}

	public void setSwapVariableActionMap(Map<Integer, Boolean> swapVariableActionMap) {
		this.swapVariableActionMap = swapVariableActionMap;
	}
	
	@Override
	public int[] move(int[] moveRowIndexes, int toRowIndex) {
		// Row objects are collected before any removal, because indexes shift once rows start
		// moving.
		ArrayList<T> rowObjects = new ArrayList<>(moveRowIndexes.length);
		for (int moveRowIndex : moveRowIndexes) {
			rowObjects.add(rows.get(moveRowIndex));
		}
		moveRows(rowObjects, toRowIndex);
		// Indexes are looked up again after the move, since each row's position has changed.
		return getRowIndexes(rowObjects);
	}

	private void moveRows(List<T> rowObjects, int toRowIndex) {
		T rowObject;
		int idxOfRowToRemove;

		// Example: rows A,B,C,D with indexes 2,3 moved to 0: D is removed and put at 0 giving
		// D,A,B,C, then C is removed and put at 0 giving C,D,A,B, and move returns 0,1.
		for (int i = rowObjects.size() - 1; i >= 0; i--) {// backwards loop because bottom rows must be moved first, if moved upward
			rowObject = rowObjects.get(i);
			idxOfRowToRemove = getRowIdx(rowObject);
			rows.remove(idxOfRowToRemove);
			fireTableRowsDeleted(idxOfRowToRemove, idxOfRowToRemove);
			// A row taken from above the target shifts the target up by one, so it goes in at
			// toRowIndex - 1.
			if (idxOfRowToRemove < toRowIndex) {
				rows.add(toRowIndex - 1, rowObject);
				fireTableRowsInserted(toRowIndex - 1, toRowIndex - 1);
			} else {
				rows.add(toRowIndex, rowObject);
				fireTableRowsInserted(toRowIndex, toRowIndex);
			}
		}
	}

	private int[] getRowIndexes(List<T> rowObjects) {
		int[] newRowIndexes = new int[rowObjects.size()];
		for (int i = 0; i < rowObjects.size(); i++) {
			newRowIndexes[i] = getRowIdx(rowObjects.get(i));
		}
		return newRowIndexes;
	}
	
	@Override
	public void sortByColumn(int column) {
		// A new column starts ascending; clicking the current column again flips between ascending
		// and descending.
		if (currentSortColumn != column) {
			sortByColumn(column, ASCENDING);
		} else {
			sortByColumn(column, getColumnSortOrder());
		}
	}

	private int getColumnSortOrder() {
		if (currentSortOrder.intValue() == ASCENDING.intValue()) {
			return DESCENDING;
		}
		return ASCENDING;
	}

	@Override
	public void sortByColumn(int column, Integer sortOrder) {
		currentSortColumn = column;
		currentSortOrder = sortOrder;
		resort();
	}

	@Override
	public void resort() {
		if (currentSortColumn < 0) {
			return;
		}
		// The default comparator is null, so the rows stay in order, yet a full-table change event
		// is still fired.
		Comparator<T> sortComparator = getSortComparator(currentSortColumn, currentSortOrder);
		if (sortComparator != null) {
			rows.sort(sortComparator);
		}
		fireTableChanged(new TableModelEvent(this));
	}
	
	@Override
	public int getCurrentSortColumn() {
		return currentSortColumn;
	}
	
	@Override
	public int getCurrentSortOrder() {
		// Gives ascending when the order was set to null.
		return Objects.requireNonNullElse(currentSortOrder, ASCENDING);
	}

	/**
	 * return instance of implementation of {@link AbstractTableSortComparator}
	 * 
	 * @param columnIndex
	 * @param sortOrder ASCENDING or DESCENDING
	 */
	@Override
	public Comparator<T> getSortComparator(int columnIndex, Integer sortOrder) {
		return null;
	}
	
	public String[] getAllColumnNames(){
		// Builds a new array from getColumnName, so callers never get the columnNames field
		// itself.
		String[] names = new String[this.getColumnCount()];
		
		for (int i = 0; i < this.getColumnCount(); i++) {
			names[i]=this.getColumnName(i);
		}
		
		return names;
	}
}

/*
 * Maps CompareResult rows onto the columns of the detail compare view. For a CompareLibraryResult,
 * the three columns show the name, the local value and the remote value. Any other result shows
 * its local and remote values in the first two columns. The model also hands out its backing row
 * list, and it lets rows that carry a compare button be edited.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

import java.util.List;

public class CompareResultDetailTableModel extends AbstractBaseTableModel<CompareResult> {

	private static final int COLUMN_ONE = 0;
	private static final int COLUMN_TWO = 1;
	private static final int COLUMN_THREE = 2;

	/**
	 * Constructor
	 *
	 * @param tableHeaders
	 */
	public CompareResultDetailTableModel(String[] tableHeaders) {
		super(tableHeaders);		
	}

	@Override
	public Class<CompareResult> getRowClass() {
    	return CompareResult.class;
	}

	@Override
	public Object getValueAt(CompareResult row, int columnIndex) {
		// A null row yields null rather than the empty string that unknown columns get.
		if (row == null) {
			return null;
		}
		// Column index 2 only has a value for library results. For any other result it breaks out
		// and returns "".
		switch (columnIndex) {
			case COLUMN_ONE:
				if (row instanceof CompareLibraryResult) {
					return row.getCompareName();
				}
				else {
					return row.getLocalResult();
				}
			case COLUMN_TWO:
				if (row instanceof CompareLibraryResult) {
					return row.getLocalResult();
				}
				else {
					return row.getRemoteResult();
				}
			case COLUMN_THREE:
				if (row instanceof CompareLibraryResult) {
					return row.getRemoteResult();
				}
				break;
		}
    	return "";
	}
    
    public List<CompareResult> getAllRows() {    	
    	// Returns the model's own list field, so changes made through it change the model's rows.
    	return rows;    	
	}
    
	@Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	// When the row's button flag is set, every column, including column 0, counts as editable,
    	// whatever the base class would decide.
    	CompareResult compareResult = getRow(rowIndex);
    	
    	//So that the insert origin value can also be performed for rows with a compare button
    	if (compareResult.isButtonCreated()) {
    		return true;
    	}
    	
    	return super.isCellEditable(rowIndex, columnIndex);
    }
}

/*
 * Table model that holds one AssignmentsOverviewTableRow per assignment, in three columns: source,
 * target and a skip flag. Edits write through the row into the assignment it wraps. setData fills
 * the rows from a list, and getData returns the wrapped assignments minus any transient rows.
 * Whether the skip column is editable depends on the local mode flag and on the AssignmentParams,
 * which must be set through setWfcAssignmentParams before the table asks about editability.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.ArrayList;
import java.util.List;

public class AssignmentsOverviewTableModel extends AbstractBaseTableModel<AssignmentsOverviewTableRow> {
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column indices. They follow the order of COL_CLASSES and of the headers in getColNames.
	 */
	static final int COL_FROM = 0;
	static final int COL_TO = 1;
	static final int COL_SKIP = 2;
	private AssignmentParams assignmentParams;
	
	private static final Class<?>[] COL_CLASSES = {
		I_SingleAssignment.From.class, 
		I_SingleAssignment.To.class, 
		Boolean.class};

	private boolean isLocalMode;

    public AssignmentsOverviewTableModel() {
        super(getColNames());
    }

	@Override
	public Class<AssignmentsOverviewTableRow> getRowClass() {
		return AssignmentsOverviewTableRow.class;
	}
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {  
        // Only indices 0 to 2 exist in COL_CLASSES.
        return COL_CLASSES[columnIndex];
    }
    
    
    @Override
    public void setValueAt(Object value, int row, int col) {
    	//Cell editors will return the same kind of objects, therefore casting them should work in all cases.
		I_SingleAssignment singleAssignment = rows.get(row);
		if (col == COL_FROM) {
			singleAssignment.setFrom((I_SingleAssignment.From) value);
		} 
		if (col == COL_TO) {
			singleAssignment.setTo((I_SingleAssignment.To) value);
		}
		if (col == COL_SKIP) {
			singleAssignment.setSkipAssignment((Boolean) value);
		}
		
		fireTableCellUpdated(row, col);
    }
    
    @Override
    public Object getValueAt(AssignmentsOverviewTableRow row, int columnIndex) {
    	switch (columnIndex) {
			case COL_FROM :
				return row.getFrom();
			case COL_TO :
				return row.getTo();
			case COL_SKIP :
				return row.isSkipAssignment();
			default :
				return "";
		}
    }
    
    public void setData(List<I_SingleAssignment> assignments) {
    	// Existing rows are removed first, so a repeated call replaces the contents instead of
    	// appending to them.
    	if (getRowCount() > 0) {
    		deleteAllRows();
    	}
    	for (I_SingleAssignment assignment : assignments) {
    		// Rows created here are not transient, so getData returns them.
    		AssignmentsOverviewTableRow assignmentsOverviewTableRow = new AssignmentsOverviewTableRow(assignment);
    		assignmentsOverviewTableRow.setSkipAssignment(assignment.isSkipAssignment());
			rows.add(assignmentsOverviewTableRow);
    	}
    	fireTableRowsInserted(0, assignments.size() - 1);
    }
    
    public List<I_SingleAssignment> getData() {
    	List<I_SingleAssignment> result = new ArrayList<I_SingleAssignment>(rows.size());
    	for (AssignmentsOverviewTableRow row: rows) {
    		// Transient rows exist only in the table and are left out of the result.
    		if (!row.isTransient()) {
    			result.add(row.getAssignment());
    		}
    	}
    	return result;
    }
    
    /**
     * returns the 0-based row with the supplied assignment or -1 if there is no such line 
     * @param assignment
     * @return 0-based row with the supplied assignment or -1 if there is no such line
     */
    public int getRowWithAssignment(I_SingleAssignment assignment) {
    	for (int i = 0; i < rows.size(); i++) {
    		AssignmentsOverviewTableRow row = getRow(i);
			// The row class does not override equals, so the first test matches only when the row
			// wrapper itself is passed. The second test matches the wrapped assignment.
			if (row.equals(assignment) || row.getAssignment().equals(assignment)) {
    			return i;
    		}
    	}
    	return -1;
    }

	public List<? extends I_SingleAssignment> getInternalRowList() {
		// Returns the live row list, not a copy. Changes made through it fire no table events.
		return rows;
	}

    public static String[] getColNames() {
    	return new String[] {
    		BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.ColHeader.Source"), 
    		BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.ColHeader.Target"), 
    		BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.ColHeader.Skip") 
    	};
    }

	public void setLocalMode(boolean localMode) {
		this.isLocalMode = localMode;
		
	}

	public void setWfcAssignmentParams(AssignmentParams assignmentParams) {
		this.assignmentParams = assignmentParams;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		I_SingleAssignment singleAssignment = rows.get(rowIndex);
		// The skip cell is locked when getWfcMappingParams() is non-null and the row targets a
		// workflow input variable or reads a workflow output variable. Otherwise the skip cell is
		// editable only in local mode.
		if (assignmentParams.getWfcMappingParams() != null && 
				(I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE.equals(singleAssignment.getTo().getType()) ||
						I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE.equals(singleAssignment.getFrom().getType())) &&
						 columnIndex == COL_SKIP) {
			return false;
		}
		if (columnIndex == COL_SKIP) {
			return isLocalMode;
		} else {
			return super.isCellEditable(rowIndex, columnIndex);
		}

	}

}

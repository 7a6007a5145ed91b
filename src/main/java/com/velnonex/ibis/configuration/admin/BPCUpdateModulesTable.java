/*
 * Checkbox table for choosing which BPC modules to update. The standard append, delete, edit and
 * search actions are switched off by returning null for them. Rows whose view index is not in
 * BPCUpdateDialog.getRowsToUpdate() are rendered disabled. The context menu offers only check all
 * and uncheck all. Check all skips rows that need no update, which keeps it in step with the
 * model's rule that only those rows are editable.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.dialogs.BPCUpdateDialog;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CheckAllCheckBoxesAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;
import com.velnonex.ibis.portal.bpc.pojo.BPCUpdateModulesPOJO;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * The Class BPCUpdateModulesTable.
 * 
 */
public class BPCUpdateModulesTable extends CheckboxColumnTable {

	private CheckAllCheckBoxesAction checkAllCheckBoxesAction;
		
	/**
	 * Taken straight from the model, so the table shows every column the model defines.
	 */
	@Override
	public int getColumnCount() {
		return getModel().getColumnCount();
	}
	
	/**
	 * Constructor
	 * 
	 * @param tableModel
	 */
	public BPCUpdateModulesTable(final TableModel tableModel) {
		super(0, false, false);
		setModel(tableModel);
	}

	/**
	 * Returning null here, and in the next three getters, withholds the inherited row append,
	 * delete, edit and search actions from this table.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;	
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	@Override
	public SearchRowsAction getSearchRowsAction() {
		return null;
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex,
			int vColIndex) {
		
		Component comp = super.prepareRenderer(renderer, rowIndex, vColIndex);
	    // The row index is compared as a view index. With rows-to-update {0, 2}, row 1 is drawn
	    // disabled while rows 0 and 2 stay enabled.
	    comp.setEnabled(BPCUpdateDialog.getRowsToUpdate().contains(rowIndex));
	    
	    return comp;
	}
	
	@Override
	public ISPopupMenu getContextMenu() {
		ISPopupMenu popupMenu = new ISPopupMenu();
		// Check and uncheck items are added only when column 0 holds Boolean checkboxes.
		if (getColumnClass(0).equals(Boolean.class)) {
			// we have selectable values
			if (getCheckAllCheckBoxesAction() != null) {
				popupMenu.addActionMenuItem(getCheckAllCheckBoxesAction());
			}
			if (getUncheckAllCheckBoxesAction() != null) {
				popupMenu.addActionMenuItem(getUncheckAllCheckBoxesAction());
			}			
		}
		return popupMenu;
	}
	
	/**
	 * Overrides the inherited check all action.
	 * 
	 * This is because additional not checkable rows are in this table.
	 * 
	 * @return
	 * 			the action which checks all checkable cells and does not regard the uncheckable rows.
	 */
	@Override
	public CheckAllCheckBoxesAction getCheckAllCheckBoxesAction() {
		if (checkAllCheckBoxesAction == null) {
			checkAllCheckBoxesAction = new CheckAllCheckBoxesAction(this) {
				
				@Override
				public void perform(ActionEvent event) {
					// Walks the view rows, converts each to its model index and sets column 0 to
					// true only where an update is needed. It then fires a single data-changed
					// event after the loop instead of one event per cell.
					if (isEnabled()) {
						for (int row = 0; row < getRowCount(); row++) {
							if (!isRowDisabled(row)) {
								getBaseTableModel().setValueAt(true, convertRowIndexToModel(row), 0);
							}
						}
						((AbstractBaseTableModel<BPCUpdateModulesPOJO>) getBaseTableModel()).fireTableDataChanged();
					}
				}
				
				@Override
				public boolean canPerform() {
					// Disabled when the number of checked boxes equals the number of updatable
					// rows, or equals the total row count. For example, with 5 rows of which 3 are
					// updatable, 3 checked gives false and 1 checked gives true.
					int checkedCellCount = 0;
					int rowCount = getRowCount();
					for (int row = 0; row < rowCount; row++) {
						boolean isCheckBoxSelected = (Boolean) getValueAt(row, BPCUpdateModulesTableModel.COLUMN_CHECKBOX);
						if (isCheckBoxSelected) {
							checkedCellCount++;
						}						
					}		
					// checks if the number of checked cells is equal to the number of rows to update
					if (checkedCellCount == BPCUpdateDialog.getRowsToUpdate().size()) {
						return false;
					}
					return checkedCellCount != rowCount;
				}
				
				// Decides by the row's own update-needed flag rather than by the dialog's
				// rows-to-update list.
				private boolean isRowDisabled(int rowIndex) {
					BPCUpdateModulesPOJO row = ((BPCUpdateModulesTableModel) getModel()).getRow(convertRowIndexToModel(rowIndex));
					return !row.isUpdateNeeded();
				}
			};
		}
		return checkAllCheckBoxesAction;
	}


	@Override
	public String getComponentName() {
		return "UpdateBPCModules";
	}	
}

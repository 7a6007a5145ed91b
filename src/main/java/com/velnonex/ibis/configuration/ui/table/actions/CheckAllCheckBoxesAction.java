package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

/**
 * Action for {@link CheckboxColumnTable}s to check the checkboxes of all rows.
 */
public class CheckAllCheckBoxesAction extends AbstractToolsetAction {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(CheckAllCheckBoxesAction.class);
	private final CheckboxColumnTable checkboxColumnTable;

	public CheckAllCheckBoxesAction(CheckboxColumnTable checkboxColumnTable) {
		super(new BaseTableResourceBundle().getLangString("CheckAll.Action.Title"));
		this.checkboxColumnTable = checkboxColumnTable;
	}

	/**
	 * The model is refreshed once after all rows are set, not once per row.
	 */
	@Override
	public void perform( ActionEvent event) {

		// Nothing is changed while the action is disabled.
		if (isEnabled()) {
			TRACER.info("Check all checkboxes");
			// get the index of the checkbox column in the table
			int checkboxColumnIndex = checkboxColumnTable.getCheckboxColumnIndex();

			// check the checkbox of every row that may be checked
			for (int row = 0; row < checkboxColumnTable.getRowCount(); row++) {
				if (canCheckRow(row)) {
					checkboxColumnTable.setValueAt(true, row, checkboxColumnIndex);
				}
			}
			((AbstractBaseTableModel) checkboxColumnTable.getBaseTableModel()).fireTableDataChanged();
		}
	}

	/**
	 * This method is invoked before a row is marked as checked.
	 * 
	 * This can be used to prevent the checking of a row based on it's content
	 * or it's metadata.
	 * 
	 * @param row
	 *            the row number to check, if the checkbox should be marked.
	 * @return true, if the checkbox in the row passed should be marked as checked;<br>
	 *         false, informs that the checkbox checked operation should be
	 *         ignored, leaving the row unselected.
	 */
	protected boolean canCheckRow(int row) {
		// By default every row may be checked; override to skip rows.
		return true;
	}

	
	@Override
	public boolean canPerform() {
		int checkedCellCount = 0;
		int rowCount = checkboxColumnTable.getRowCount();
		int checkboxColumnIndex = checkboxColumnTable.getCheckboxColumnIndex();

		for (int row = 0; row < rowCount; row++) {
			// Cells in the checkbox column are cast to Boolean; null and false both count as
			// unchecked.
			Boolean isCheckBoxSelected = (Boolean) checkboxColumnTable.getValueAt(row, checkboxColumnIndex);
			if (Boolean.TRUE.equals(isCheckBoxSelected)) {
				checkedCellCount++;
			}

		}
		// Enabled while at least one row is unchecked. An empty table gives 0 == 0 and disables
		// the action.
		return checkedCellCount != rowCount;
	}
}

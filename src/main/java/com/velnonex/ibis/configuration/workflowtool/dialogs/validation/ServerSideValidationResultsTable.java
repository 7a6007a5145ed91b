/*
 * A read-only, sortable table that shows validation results through
 * ServerSideValidationResultsTableModel, with a fixed-width severity icon column and a narrow
 * version column. Editing is disabled and the append, delete and edit actions are null, so the
 * table is for viewing and selection only.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.validation;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.renderer.IconCellRenderer;

import javax.swing.table.TableColumn;

/**
 * A very simple table to display the server side validation results.
 */

public class ServerSideValidationResultsTable extends BaseTable {

	public ServerSideValidationResultsTable() {
		super(false, false);

		this.setModel(new ServerSideValidationResultsTableModel());
		// Runs after setModel so the column model already holds the model's columns.
		this.configureColumns();
	}

	private void configureColumns() {
		TableColumn iconColumn = getColumnModel().getColumn(ServerSideValidationResultsTableModel.COLUMN_SEVERITY);
		// Minimum and maximum are both 50, which fixes the severity column at 50 pixels; the
		// version column only gets a 70-pixel cap.
		iconColumn.setMaxWidth(50);
		iconColumn.setMinWidth(50);

		iconColumn.setCellRenderer(new IconCellRenderer());

		TableColumn version = this.getColumn(ServerSideValidationResultsTableModel.COLUMN_VERSION);
		version.setMaxWidth(70);

	}

	/**
	 * Looks columns up by index; this overloads JTable's getColumn(Object), which looks them up by
	 * identifier.
	 */
	private TableColumn getColumn(final int columnIndex) {
		return getColumnModel().getColumn(columnIndex);
	}

	@Override
	public String getComponentName() {
		return "ServerSideValidationDetails";
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		// deactivate editing for the table
		return false;
	}

	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	/**
	 * Reports automatic row sorter creation as enabled, so view order and model order can differ.
	 */
	@Override
	public boolean getAutoCreateRowSorter() {
		return true;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		return null;
	}
}

/*
 * Table for the namespace list, with append and delete actions that are created on first request
 * and then reused. Appending adds an empty row to the model and selects it. No edit action is
 * offered, while the model keeps every cell editable.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import javax.swing.table.TableModel;

public class NamespaceListTable extends BaseTable {

	// Append Action
	private class AppendRowAction extends AppendRowsAction {

		@Override
		public void appendTableRow() {
			addRow();
		}
	}

	private AppendRowAction fAppendRowAction;

	private DeleteRowsAction fDeleteRowsAction;

	public NamespaceListTable(TableModel tableModel) {
		super(false, true);
		// addRow casts this model to NamespaceListTableModel, so any other model type makes
		// appending fail with ClassCastException.
		setModel(tableModel);
	}

	private void addRow() {
		// The index returned by appendRow is used to select the new row.
		int idx = ((NamespaceListTableModel) getModel()).appendRow(new StringBuffer());
		setSelectedRow(idx, true);
	}

	// Get append row action
	@Override
	public AppendRowsAction getAppendRowAction() {
		if (fAppendRowAction == null) {
			fAppendRowAction = new AppendRowAction();
		}
		return fAppendRowAction;
	}

	// Get delete selected rows action
	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		if (fDeleteRowsAction == null) {
			fDeleteRowsAction = new DeleteRowsAction() {
				@Override
				protected BaseTable getTable() {
					return NamespaceListTable.this;
				}
			};
		}
		return fDeleteRowsAction;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		// Null means the table offers no edit action.
		return null;
	}

	@Override
	public String getComponentName() {
		return "NamespaceList";
	}
}

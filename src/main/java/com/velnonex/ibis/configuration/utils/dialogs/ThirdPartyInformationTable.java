/*
 * Shows third-party library entries from a ThirdPartyInformationTableModel in a table that users
 * can sort but not change. The append, edit and delete actions all return null.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

@SuppressWarnings("serial")
public class ThirdPartyInformationTable extends BaseTable {

	public ThirdPartyInformationTable(ResourceManager resourceManager) {
		super(false, false);
		// The model reads its column headers from resourceManager.
		setBaseTableModel(new ThirdPartyInformationTableModel(resourceManager));
		//Allow simple Table-Sort
		this.setAutoCreateRowSorter(true);
	}

	@Override
	public AppendRowsAction getAppendRowAction() {
		//disabled
		return null;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		//disabled
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		//disabled
		return null;
	}



}

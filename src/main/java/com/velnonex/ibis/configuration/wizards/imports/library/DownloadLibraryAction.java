/*
 * Saves each selected library from the server through the table's downloadLibrary, which opens one
 * save dialog per row.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.ui.table.actions.DownloadRowsAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class DownloadLibraryAction extends DownloadRowsAction {

	private final LibraryTable table;

	public DownloadLibraryAction(String name, LibraryTable pTable) {
		super(name);
		this.table = pTable;

	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		downloadTableRow();
	}

	@Override
	public void downloadTableRow() {

		int[] idx = getSelectedTableRows();
		// An empty selection returns before any dialog opens.
		if (idx.length == 0)
			return;

		// Rows are handled one after another, and cancelling one save dialog skips only that row.
		for (int i : idx) {
			LibraryTableModel.LibraryRow library = table.getBaseTableModel().getRow(i);
			table.downloadLibrary(library);
		}
	}

	@Override
	protected int[] getSelectedTableRows() {
		return table.getSelectedRows();
	}

}

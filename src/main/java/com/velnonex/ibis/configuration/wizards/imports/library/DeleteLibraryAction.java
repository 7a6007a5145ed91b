/*
 * Marks the selected libraries as deleted on the server after a yes to a confirmation question.
 * Each row whose server call succeeds gets its deleted flag set. The table is then reloaded for
 * the current filter and records that a restart is needed. canPerform disables the action while
 * any selected row is already flagged.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

public class DeleteLibraryAction extends DeleteRowsAction {

	private final LibraryTable table;

	public DeleteLibraryAction(String pName, LibraryTable pTable) {
		super(pName);
		this.table = pTable;

	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		int[] idx = getTable().getSelectedRows();
		if (idx.length == 0)
			return;
		int result = IBISMessage.getInstance().showQuestion(getDeleteQuestion());
		// Only a yes answer goes ahead. Any other answer leaves every selected library
		// untouched.
		if (result == JOptionPane.YES_OPTION) {
			for (int i : idx) {
				// The selected indexes are used directly as base model rows. A failed delete shows
				// its error inside deleteLibrary, leaves this row's flag unset, and the loop goes
				// on with the rest.
				LibraryTableModel.LibraryRow library = getTable().getBaseTableModel().getRow(i);
				if(table.deleteLibrary(library)) {
					library.setDeletedFlag(true);
				}
			}

			// The filter is chosen the same way as when adding. The reload rebuilds the rows from
			// the server names, where deleted entries come back flagged.
			if(table.getFilterLibraries().getSelectedItemString().equals(getLangString("LibraryManagerPanel.Option.LibraryFilters.driver"))) {
				table.refresh(LibraryFilters.DRIVERS);
			}
			else if(table.getFilterLibraries().getSelectedItemString().equals(getLangString("LibraryManagerPanel.Option.LibraryFilters.plugin"))) {
				table.refresh(LibraryFilters.PLUGINS);
			}
			else {
				table.refresh(LibraryFilters.ALL);
			}

			table.setRestartNeeded(true);

		}
	}

	@Override
	public boolean canPerform() {
		// With nothing selected, the loop does not run and the result is true. One flagged row
		// among several selected rows is enough to return false.
		int[] idx = getTable().getSelectedRows();
		for(int i : idx) {
			LibraryTableModel.LibraryRow library = getTable().getBaseTableModel().getRow(i);
			if(library.isDeletedFlag()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getDeleteQuestion() {
		return getLangString("LibraryManager.Type.DeleteLibrary");
	}

	@Override
	public LibraryTable getTable() {
		return table;
	}

}

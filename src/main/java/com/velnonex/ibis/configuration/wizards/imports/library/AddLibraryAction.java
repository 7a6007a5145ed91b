/*
 * Adds a library chosen in an upload dialog. The table uploads the file first, and only when that
 * succeeds is a row appended and selected. The table is then reloaded for the filter currently
 * shown, and a restart is flagged as needed.
 */
package com.velnonex.ibis.configuration.wizards.imports.library;

import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.server.libraries.LibraryType;

import java.io.File;

public class AddLibraryAction extends AppendRowsAction {

	private final LibraryTable table;

	public AddLibraryAction(String name, LibraryTable pTable) {
		super(name);
		this.table = pTable;
	}

	@Override
	public void appendTableRow() {
		// Read before the append, so it equals the index the new row receives, which
		// changeSelection then uses to select it.
		final int rowCount = table.getRowCount();

		final LibraryUploadDialog uploadDialog = new LibraryUploadDialog(ComponentUtils.getTopParentFrame(table));
		uploadDialog.setLocationRelativeToOwner();
		uploadDialog.setVisible(true);

		if (uploadDialog.isCanceled()) {
			return;
		}

		LibraryType libraryType = uploadDialog.getSelectedLibraryType();

		File libraryFile = uploadDialog.getSelectedFile();

		// The row takes the file's plain name and absolute path and starts with its deleted flag
		// false.
		if (libraryFile != null) {
			LibraryTableModel.LibraryRow row = new LibraryTableModel.LibraryRow(libraryFile.getName(),libraryFile.getAbsolutePath(), libraryType, false);
			if(table.uploadLibrary(row)) {
				table.getBaseTableModel().appendRow(row);
				table.changeSelection(rowCount, 0, false, false);

				// The filter is picked by comparing the combo's displayed text with the language
				// strings. Any text other than driver or plugin reloads everything. refresh clears
				// the model and rebuilds it from the server list, so the appended row is replaced
				// by what the server reports.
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
	}

}

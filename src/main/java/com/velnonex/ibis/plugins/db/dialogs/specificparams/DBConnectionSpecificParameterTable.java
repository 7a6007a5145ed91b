/*
 * Shows name/value parameter rows backed by DBConnectionSpecificParameterTableModel. The append
 * and delete actions are created on first request and the same instance is returned afterwards,
 * while no edit-row action is offered. Committing an edit in the name column is refused when any
 * row already holds that name, ignoring case.
 */
package com.velnonex.ibis.plugins.db.dialogs.specificparams;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class DBConnectionSpecificParameterTable extends BaseTable {
	
    private AppendRowsAction fAppendRowAction;
    private DeleteRowsAction fDeleteRowsAction;
	
	public DBConnectionSpecificParameterTable() {
		super(false, false);
		setModel(new DBConnectionSpecificParameterTableModel());
	}

	@Override
	public AppendRowsAction getAppendRowAction() {
		// Built once on first call; later calls return the cached action.
		if (fAppendRowAction == null) {
            fAppendRowAction = new AppendRowsAction() {
                public void appendTableRow() {
                    ((DBConnectionSpecificParameterTableModel) DBConnectionSpecificParameterTable.this.getBaseTableModel()).appendRow(new DBConnectionSpecificParameterTableRow("", ""));                 
                }
            };
        }
        return fAppendRowAction;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		if (fDeleteRowsAction == null) {
            fDeleteRowsAction = new DeleteRowsAction() {
                protected BaseTable getTable() {
                    return DBConnectionSpecificParameterTable.this;
                }
            };
        }
        return fDeleteRowsAction;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	
	/**
	 * Overrides the TableEditor to check for duplicate names before changing an cell
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		// Only the name column, index 0, is checked; value edits go straight through.
		if (editingColumn == 0){
			TableCellEditor editor = getCellEditor();
			if (editor != null){
				Object value = editor.getCellEditorValue();
				
				String name = (String)value;
				// Every row is compared, including the one being edited, which still holds its old
				// name at this point because the model is updated only by super.editingStopped.
				if (existName(name)){
					 IBISMessage.getInstance().showError(this, BasePanel.getLangString("DBConnectionSpecfiic.Error.NameAlreadyExists", new String[]{name}));
					 // Returning before super.editingStopped keeps the editor open and leaves the
					 // model value unchanged.
					 return;
				}
			}
		}
		super.editingStopped(e);
	}

	private boolean existName(String name) {
		List<DBConnectionSpecificParameterTableRow> allRows = ((DBConnectionSpecificParameterTableModel) getBaseTableModel()).getRows();
		for (DBConnectionSpecificParameterTableRow row : allRows) {
			// Case-insensitive, so "User" and "user" count as the same name.
			if (row.getName().equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}
}

/*
 * A table for choosing new BPC archives. It shows the given model in four columns and switches off
 * the base table's append, delete, edit, search and select-all actions by returning null for each.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SelectAllRowsAction;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * Table to select new BPC archives.
 *
 */
public class PortletNewArchivesTable extends BaseTable {
	
	@Override
	public int getColumnCount() {
		// Fixed at four to match the checkbox, name, title and comment columns of
		// PortletNewArchivesTableModel.
		return 4;
	}

	/**
	 * Creates the table with the given model.
	 * 
	 * @param theTableModel
	 */
	public PortletNewArchivesTable(TableModel theTableModel) {
		super(false, false);
		// Installs the caller's model once the base table has been constructed.
		setModel(theTableModel);
	}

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
	public SelectAllRowsAction getSelectAllAction() {
		return null;
	}
	
	@Override
	public TableCellEditor getCellEditor(int theRow, int theColumn) {
		return super.getCellEditor(theRow, theColumn);
	}

	/**
	 * Returns component name.
	 * 
	 * @return component name
	 */
	@Override
	public String getComponentName() {
		// A fixed name that identifies this table as a component.
		return "PortletNewArchives";
	}
	
	
}

/*
 * Shows database columns as a checkbox table with a fixed set of rows. The constructor installs a
 * DBDatasourcePropertiesTableModel, and the append, delete and edit actions return null. The
 * context menu instead offers select-all and deselect-all, which reach the model through
 * getBaseTableModel and flip every row's use flag in one call.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Table to show Database Columns to be selected for the task
 */
public class DBDatasourcePropertiesTable extends BaseTable {

	/**
	 * Checks every row by casting the base model, which the constructor set to a
	 * DBDatasourcePropertiesTableModel.
	 */
	private class SelectAllRowsAction extends AbstractToolsetAction {

		public SelectAllRowsAction() {
			super(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTable.SelectAllRowsAction.Name"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			((DBDatasourcePropertiesTableModel) DBDatasourcePropertiesTable.this.getBaseTableModel()).setAllRowsChecked(true);
		}
	}

	private class DeselectAllRowsAction extends AbstractToolsetAction {

		public DeselectAllRowsAction() {
			super(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTable.DeselectAllRowsAction.Name"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			((DBDatasourcePropertiesTableModel) DBDatasourcePropertiesTable.this.getBaseTableModel()).setAllRowsChecked(false);
		}
	}

	private DeselectAllRowsAction fDeselectAllAction;
	private SelectAllRowsAction fSelectAllAction;

	/**
	 * Creates a table without any internal functions for creating or editing rows
	 */
	public DBDatasourcePropertiesTable() {
		super(false, false);

		setBaseTableModel(new DBDatasourcePropertiesTableModel());
		// Column 0 is the model's use checkbox, so it is kept narrow at 25 pixels; this needs the
		// model set on the line before.
		getColumnModel().getColumn(0).setMaxWidth(25);
	}
	
	@Override
	public AppendRowsAction getAppendRowAction() {
		// No row creation
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		// No row deletion
		return null;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		// No row editing
		return null;
	}
	
	
	/**
	 * Created on first request and then reused, so the context menu and the enable-state update
	 * refer to the same action instance.
	 */
	private DeselectAllRowsAction getDeselectAllRowsAction() {
		if (this.fDeselectAllAction == null) {
			this.fDeselectAllAction = new DeselectAllRowsAction();
		}
		return this.fDeselectAllAction;
	}

	private SelectAllRowsAction getSelectAllRowsAction() {
		if (this.fSelectAllAction == null) {
			this.fSelectAllAction = new SelectAllRowsAction();
		}
		return this.fSelectAllAction;
	}

	/**
	 * Fills the context menu's create slot with the two selection actions in place of row
	 * creation.
	 */
	@Override
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
	    popupMenu.addActionMenuItem(getSelectAllRowsAction());
	    popupMenu.addActionMenuItem(getDeselectAllRowsAction());
	}

	/**
	 * Adds the two selection actions to the enable-state refresh after the base actions.
	 */
	@Override
	public void setTableActionsEnabled() {
		super.setTableActionsEnabled();
		setTableActionEnabled(getDeselectAllRowsAction());
		setTableActionEnabled(getSelectAllRowsAction());
	}

	@Override
	public String getComponentName() {
		return "DBDatasourceProperties";
	}
}

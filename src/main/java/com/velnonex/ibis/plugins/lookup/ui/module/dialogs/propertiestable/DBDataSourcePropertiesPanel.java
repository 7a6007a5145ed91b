/*
 * Lists the columns of a database table as rows, each carrying an input flag and an output flag,
 * and checks that exactly one column is input and one is output. Names set through setColumnNameIn
 * and setColumnNameOut are matched against rows as they are appended, which preselects the flags.
 * The getters then read the flags back out of the rows.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDatasourcePropertiesPanel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDatasourcePropertiesTableRow;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;

import java.util.ArrayList;
import java.util.List;

public class DBDataSourcePropertiesPanel extends DBDatasourcePropertiesPanel {

	/**
	 * Only read in addRow, so it must be set before the rows are appended to have any effect; the
	 * empty string matches only a column whose name is empty.
	 */
	private String tableColumnNameIn = "";
	private String tableColumnNameOut = "";
    public DBDataSourcePropertiesPanel(String tableName) {
		super(tableName);
	}
	
    @Override
	protected BaseTable createColumnTable() {
		return new DBDataSourcePropertiesTable();
	}
    
	private DBDataSourcePropertiesTableModel getDBDataSourceTableModel() {
		return (DBDataSourcePropertiesTableModel)getDatasourceTable().getBaseTableModel();
	}


	@Override
	protected DBDatasourcePropertiesTableRow createNewRow() {
		return new DBDataSourcePropertiesTableRow();
	}

	@Override
	protected void addRow(DBDatasourcePropertiesTableRow row) {
		DBDataSourcePropertiesTableRow newRow = (DBDataSourcePropertiesTableRow)row;
		// If the in and out names are equal, the later setIsColumnOut clears the input flag, so
		// that row ends up as output only.
		if (newRow.getColumnName().equals(tableColumnNameIn)) {
			newRow.setIsColumnIn(true);
		}
		if (newRow.getColumnName().equals(tableColumnNameOut)) {
			newRow.setIsColumnOut(true);
		}
		getDBDataSourceTableModel().appendRow((DBDataSourcePropertiesTableRow)row);
	}
	
	@Override
	public List<String> getColumnNameList() {
		// A row counts only when useRow is true, and the row's flag setters switch useRow together
		// with the in/out flags.
		List<DBDataSourcePropertiesTableRow> rows = getDBDataSourceTableModel().getRows();
		List<String> columnNames = new ArrayList<String>(rows.size());
		for (DBDatasourcePropertiesTableRow row : rows) {
			if (row.isUseRow()) {
				columnNames.add(row.getColumnName());
			}
		}
		return columnNames;
	}
	
	@Override
	protected int getUsedRowCount() {
		int cnt = 0;
		List<DBDataSourcePropertiesTableRow> rowList = getDBDataSourceTableModel().getRows();
		for (DBDataSourcePropertiesTableRow row : rowList) {
			if (row.isUseRow()) {
				cnt++;
			}
		}
		return cnt;
	}

	public String getColumnNameIn() {
		List<DBDataSourcePropertiesTableRow> rows = getDBDataSourceTableModel().getRows();
		// Returns the first used row flagged as input in table order, or the empty string when
		// there is none.
		for (DBDataSourcePropertiesTableRow row : rows) {
			if (row.isUseRow() && row.isColumnIn()) {
				return row.getColumnName();
			}
		}
		return "";
	}

	public String getColumnNameOut() {
		List<DBDataSourcePropertiesTableRow> rows = getDBDataSourceTableModel().getRows();
		for (DBDataSourcePropertiesTableRow row : rows) {
			if (row.isUseRow() && row.isColumnOut()) {
				return row.getColumnName();
			}
		}
		return "";
	}
	
	public void setColumnNameIn(String tableColumnNameIn) {
		this.tableColumnNameIn = tableColumnNameIn;
	}
	
	public void setColumnNameOut(String tableColumnNameOut) {
		this.tableColumnNameOut = tableColumnNameOut;
	}
	
	@Override
	public boolean validatePanel() {
		if (!super.validatePanel()) {
			return false;
		}
		// Counts the flags across all rows whether used or not. For example, two rows flagged as
		// input give cntIn 2, so an error message is shown and false is returned.
		int cntIn = 0;
		int cntOut = 0;
		List<DBDataSourcePropertiesTableRow> rows = getDBDataSourceTableModel().getRows();
		for (DBDataSourcePropertiesTableRow row : rows) {
			if (row.isColumnIn()) {
				cntIn++;
			}
			if (row.isColumnOut()) {
				cntOut++;
			}
		}
		if ((cntIn == 1) && (cntOut == 1)) {
			return true;
		}
		IBISMessage.getInstance().showError(this, 
				IBISLookupClient.getLangString("DBDataSourcePropertiesPanel.Error.OneInOneOutMustBeSelected"));
		return false;
	}
}

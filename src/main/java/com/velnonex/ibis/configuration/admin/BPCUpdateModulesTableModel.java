/*
 * Table model over BPCUpdateModulesPOJO rows with four columns: a selection checkbox, the module
 * name, the client version and the server version. Only the checkbox column can be edited, and
 * only in rows whose POJO needs an update. Writes accept only a Boolean for that column and fire a
 * cell update.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.portal.bpc.pojo.BPCUpdateModulesPOJO;

/**
 * The Class BPCUpdateModulesTableModel.
 * 
 */
public class BPCUpdateModulesTableModel extends AbstractBaseTableModel<BPCUpdateModulesPOJO> {
	
	/**
	 * These indexes must match the order of the header strings passed to the super constructor.
	 */
	public static final int COLUMN_CHECKBOX = 0;
	public static final int COLUMN_MODULE_NAME = 1;
	public static final int COLUMN_BPC_VERSION = 2;
	public static final int COLUMN_VELNONEX_VERSION = 3;
	

	public BPCUpdateModulesTableModel() {
		// The version columns are headed "Client" and "Server" through the language keys, matching
		// getBpcClientVersion and getBpcServerVersion.
		super(new String[] { BasePanel.getLangString("dialogTableHeaderAction"),		
				BasePanel.getLangString("dialogTableHeaderModuleNames"),
				BasePanel.getLangString("dialogTableHeaderClient"),
				BasePanel.getLangString("dialogTableHeaderServer")});
	}

	@Override
	public Class<BPCUpdateModulesPOJO> getRowClass() {
		return BPCUpdateModulesPOJO.class;
	}
	
	 @Override
	public Class<?> getColumnClass(int column) {
		 // Reporting Boolean for column 0 lets the table render and edit that column as a
		 // checkbox.
		 if (column == COLUMN_CHECKBOX) {
			 return Boolean.class;
		 }
	     return super.getColumnClass(column);
	 }

	@Override
	public Object getValueAt(BPCUpdateModulesPOJO row, int columnIndex) {
		switch (columnIndex) {
			case COLUMN_CHECKBOX :
				return row.isSelected();
			case COLUMN_MODULE_NAME :
				return row.getBpcModuleNameForDialog();
			case COLUMN_BPC_VERSION : 
				return row.getBpcClientVersion();
			case COLUMN_VELNONEX_VERSION : 
				return row.getBpcServerVersion();
		
		}
		// Any column index outside 0 to 3 gives a new plain Object rather than null.
		return new Object();
	}	
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		BPCUpdateModulesPOJO pojo = getRow(rowIndex);
		// Other columns and non-Boolean values are ignored without firing an event.
		if (columnIndex == COLUMN_CHECKBOX && aValue instanceof Boolean) {
			pojo.setSelected((Boolean) aValue);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		BPCUpdateModulesPOJO dms = getRow(rowIndex);
		// This keeps rows that need no update from being checked by hand; check all in
		// BPCUpdateModulesTable skips the same rows.
		return columnIndex == COLUMN_CHECKBOX && dms.isUpdateNeeded();
	}
}

/*
 * Exposes AliasTableEntry rows to SelectAliasTable as three read-only string columns with
 * localized headers. The first column is always empty, because the renderer draws only a check
 * icon there. When the model re-sorts, it records the selected alias name and selects the same
 * alias again afterwards, whatever its new position.
 */
package com.velnonex.ibis.configuration.utils.alias;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class SelectAliasTableModel extends AbstractBaseTableModel<AliasTableEntry> {
	
	/** Table column for index number. */
	private static final int COLUMN_INDEX = 0;
	/** Table column for alias name. */
	private static final int COLUMN_ALIASNAME = 1;
	/** Table column of description. */
	private static final int COLUMN_DESCRIPTION = 2;
	
	/** The alias table. */
	private SelectAliasTable aliasTable;
	
	/**
	 * Alias table model constructor.
	 * @param aliasTable Parent table.
	 */
	public SelectAliasTableModel(SelectAliasTable aliasTable) {
		// The first header is empty because that column carries only the selection marker.
		super(new String[] { 
			"", 
			BasePanel.getLangString("Alias.Table.aliasname"),
			BasePanel.getLangString("Alias.ColumnDescription")
		});
		this.aliasTable = aliasTable;
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
			// Every column is reported as String, so the table's String renderer is used for all
			// cells.
			return String.class;
	}
	

	/**
	 * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(java.lang.Object, int)
	 */
	@Override
	public Object getValueAt(AliasTableEntry entry, int columnIndex) {
			// A null entry or any column index other than 1 or 2 yields an empty string.
			switch (columnIndex) {
							case COLUMN_INDEX:
									return  "";
							case COLUMN_ALIASNAME:
							  if (entry == null) {
							    return "";
							  }
							  return entry.getAliasName();
							case COLUMN_DESCRIPTION:
							  if (entry == null) {
							    return "";
							  }
									return entry.getDescription();
							default:
									return "";
			}
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.table.IBaseTableModel#getRowClass()
	 */
	@Override
	public Class<AliasTableEntry> getRowClass() {
			return AliasTableEntry.class;
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#resort()
	 */
	@Override
	public void resort() {
	  // The selection is captured by name, since sorting moves rows to other positions. Restoring
	  // it does nothing when no name was selected, because setSelectedAliasName ignores null.
	  String selectedAliasName = aliasTable.getSelectedAliasName();
		super.resort();
		aliasTable.setSelectedAliasName(selectedAliasName);
	}
}

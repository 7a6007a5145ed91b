/*
 * Maps each ProcessingRulePropertiesTableRow to four columns: the use flag, then the data source's
 * name, type and description.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;

public class ProcessingRulePropertiesTableModel extends AbstractBaseTableModel<ProcessingRulePropertiesTableRow>{
	
	/** Column index: select */
	public static final int COLUMN_SELECT = 0;
	/** Column index: table name */
	public static final int COLUMN_NAME = 1;
	/** Column index: table type */
	public static final int COLUMN_TYPE = 2;
	/** Column index: table comment */
	public static final int COLUMN_COMMENT = 3;
	
	public ProcessingRulePropertiesTableModel() {
		// The header order must match the COLUMN_ constants: index 0 is "#", then the name, type
		// and comment headers.
		super(new String[]{"#", IBISLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Name"), IBISLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Type"), IBISLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Comment")});
	}

	@Override
	public Class<ProcessingRulePropertiesTableRow> getRowClass() {
		return ProcessingRulePropertiesTableRow.class;
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		// Reporting Boolean for column 0 lets Swing draw the use flag as a checkbox.
		if(column == COLUMN_SELECT) {
			return Boolean.class;
		}
		return super.getColumnClass(column);
	}

	@Override
	public Object getValueAt(ProcessingRulePropertiesTableRow row, int columnIndex) {
		switch(columnIndex) {
		case COLUMN_SELECT:
			return row.getUseTable();
		case COLUMN_NAME:
			return row.getTableName();
		case COLUMN_TYPE: 
			return row.getTableType();
		case COLUMN_COMMENT:
			return row.getTableComment();
		default:
			return "";
		}
	}
}

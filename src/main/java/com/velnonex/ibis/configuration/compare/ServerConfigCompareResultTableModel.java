/*
 * Table model for compare results. Column 0 is an editable checkbox backed by each row's checked
 * flag. The meaning of the other columns depends on whether the row has a compare name. Rows live
 * in the base class's rows list.
 */
package com.velnonex.ibis.configuration.compare;


import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerConfigCompareResultTableModel extends AbstractBaseTableModel<CompareResult> {

    private static final int COLUMN_ONE = 0;
    private static final int COLUMN_TWO = 1;
    private static final int COLUMN_THREE = 2;
    private static final int COLUMN_FOUR = 3;
    private static final int COLUMN_FIVE = 4;


	private Map<String, String> existingEntries = new HashMap<String, String>();

	private static final Map<String, String> SELECTED_ENTRIES_MAP = new HashMap<String, String>();

	public ServerConfigCompareResultTableModel(String[] tableHeaders) {
		super(tableHeaders);
	}

    @Override
    public Class<CompareResult> getRowClass() {
        return CompareResult.class;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Declaring Boolean for column 0 lets a JTable render and edit it as a checkbox.
        if (columnIndex == COLUMN_ONE) {
            return Boolean.class;
        } else {
            return super.getColumnClass(columnIndex);
        }
    }

    @Override
    public Object getValueAt(CompareResult row, int columnIndex) {
        if (row == null) {
            return null;
        }
        // With a compare name the columns are checked, name, local, remote, similar. Without one
        // they are checked, local, remote, similar, "". For example, a row with no name, local
        // "a", remote "b" and similar false gives true/false, "a", "b", "false", "". Unknown
        // indexes give "".
        switch (columnIndex) {
            case COLUMN_ONE:
                return row.isChecked();
            case COLUMN_TWO:
                return row.getCompareName() == null ? row.getLocalResult() : row.getCompareName();
            case COLUMN_THREE:
                return row.getCompareName() == null ? row.getRemoteResult() : row.getLocalResult();
            case COLUMN_FOUR:
                return row.getCompareName() != null ? row.getRemoteResult() : String.valueOf(row.isSimilar());
            case COLUMN_FIVE:
                return row.getCompareName() != null ? String.valueOf(row.isSimilar()) : "";
        }
        return "";
    }

    /**
     * Returns the model's own list, so changes made through it change the table's rows.
     */
    public List<CompareResult> getAllRows() {
        return this.rows;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Column 0 is always editable; other columns follow the base class.
        if (columnIndex == COLUMN_ONE) {
            return true;
        } else {
            return super.isCellEditable(rowIndex, columnIndex);
        }
    }

	@Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The value is unboxed from Boolean, so a null value throws. A row whose local result is
        // not set keeps its checked flag unchanged.
        if (isCellEditable(rowIndex, columnIndex)) {
            CompareResult row = this.rows.get(rowIndex);
            switch (columnIndex) {
                case COLUMN_ONE:
                    boolean ischecked = (Boolean) aValue;
                    if (StringUtil.isSet(row.getLocalResult())) {
                        row.setChecked(ischecked);
                    }
                    break;
            }
        }
    }

}

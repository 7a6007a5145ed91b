package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;

/**
 * Table model with three columns: row number, column name and comment. The column constants must
 * match the order of the headers passed to super.
 */
public class XMLDatasourcePropertiesTableModel extends AbstractBaseTableModel<XMLDatasourcePropertiesTableRow> {

    /**
     * The column index for the row number of the table.
     */
    public static final int COLUMN_INDEX = 0;
    /**
     * The column index for the column name of the attribute table.
     */
    public static final int COLUMN_NAME = 1;
    /**
     * The column index for the comment of the column.
     */
    private static final int COLUMN_COMMENT = 2;

    public XMLDatasourcePropertiesTableModel() {
        // The header order must match COLUMN_INDEX, COLUMN_NAME and COLUMN_COMMENT (0, 1, 2).
        super(new String[]{"#",
                    IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTableModel.Column.ColumnName"),
                    IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesTableModel.Column.Comment")
                });
    }

    @Override
    public Class<XMLDatasourcePropertiesTableRow> getRowClass() {
        return XMLDatasourcePropertiesTableRow.class;
    }

    /**
     * Returns the value of the given row for the given column.
     */
    @Override
    public Object getValueAt(XMLDatasourcePropertiesTableRow row, int columnIndex) {
        switch (columnIndex) {
            case COLUMN_INDEX:
                return row.getIndex();
            case COLUMN_NAME:
                return row.getColumnName();
            case COLUMN_COMMENT:
                return row.getComment();
            default:
                // Any column index outside 0 to 2 shows as an empty string.
                return "";
        }
    }

    /**
     * All cells are editable.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is editable, the "#" column included.
        return true;
    }

    /**
     * Assigns the value to the given row and column.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        XMLDatasourcePropertiesTableRow row = getRow(rowIndex);
        // Unknown column indexes are ignored.
        switch (columnIndex) {
            case COLUMN_INDEX:
                // The index cell arrives as text and is parsed to an int. Text that is not a
                // number is ignored.
                try {
                    row.setIndex(Integer.parseInt((String) value));
                } catch (NumberFormatException e) {
                    // keep the previous index
                }
                break;
            case COLUMN_NAME:
                row.setColumnName((String) value);
                break;
            case COLUMN_COMMENT:
                row.setComment((String) value);
                break;
        }
    }
}

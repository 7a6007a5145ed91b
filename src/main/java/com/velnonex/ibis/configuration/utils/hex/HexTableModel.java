/*
 * Maps HexTableRow objects to 18 columns: the offset, sixteen hex columns headed 00 to 0F, and the
 * text.
 */
package com.velnonex.ibis.configuration.utils.hex;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class HexTableModel extends AbstractBaseTableModel<HexTableRow> {

    public static final int COLUMN_OFFSET = 0;

    public static final int COLUMN_TEXT = 17;

    public HexTableModel() {
        super(new String[] { "Offset", "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F", "Text" });
    }

    @Override
    public Class<HexTableRow> getRowClass() {
        return HexTableRow.class;
    }

    @Override
    public Object getValueAt(HexTableRow row, int columnIndex) {
        switch (columnIndex) {
        case COLUMN_OFFSET: {
            // The offset is derived from the row's current position in the model, not stored in
            // the row.
            return row.getOffset(getRowIdx(row));
        }
        case COLUMN_TEXT:
            return row.getText();
        default: {
            // Table columns 1 to 16 map to row slots 0 to 15. Column 11, headed 0A, reads slot 10.
            return row.getHexValueAt(columnIndex - 1);
        }
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        final HexTableRow row = getRow(rowIndex);
        switch (columnIndex) {
        case COLUMN_OFFSET: {
            // Offset writes are dropped because the offset is always computed from the row
            // position.
            break;
        }
        case COLUMN_TEXT: {
            row.setText((String) aValue);
            break;
        }
        default: {
            row.setHexValueAt(columnIndex - 1, (String) aValue);
            break;
        }
        }
    }

}

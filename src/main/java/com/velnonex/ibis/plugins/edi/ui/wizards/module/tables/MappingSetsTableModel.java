/*
 * Supplies MappingsSetsRow rows to a three-column table showing mapping name, the rule element
 * names of the row's fields, and rule name. The headers are read from localized strings in that
 * same column order. fireModelChanged lets the owning table force a full redraw whenever a row
 * reports a change.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.util.List;

public class MappingSetsTableModel extends AbstractBaseTableModel<MappingsSetsRow> {

    private static final int COLUMN_MAPPING_NAME = 0;
    private static final int COLUMN_RULE_ELEMENTS = 1;
    private static final int COLUMN_RULE_NAME = 2;

    public MappingSetsTableModel() {
        super(new String[] { EDIUIUtil.getLangString("MappingSetsTable.Column.Name"),
                        EDIUIUtil.getLangString("MappingSetsTable.Column.Segments"),
                        EDIUIUtil.getLangString("MappingSetsTable.Column.Rule") });
    }

    @Override
    public Class<MappingsSetsRow> getRowClass() {
        return MappingsSetsRow.class;
    }

    @Override
    public Object getValueAt(MappingsSetsRow row,
                    int columnIndex) {

        // Column indices follow the header order passed to the constructor; any other index shows
        // an empty string.
        switch (columnIndex) {
        case COLUMN_MAPPING_NAME:
            return row.getMappingName();
        case COLUMN_RULE_ELEMENTS:
            return getRuleElements(row.getFields());
        case COLUMN_RULE_NAME:
            return row.getRuleName();

        default:
            return "";
        }
    }

    /**
     * Appends each name followed by ", " and then cuts the trailing separator: fields A and B
     * build "A, B, " (6 chars), returned as "A, B"; an empty list gives "".
     */
    private Object getRuleElements(List<Field> fields) {
        String token = ", ";
        StringBuilder builder = new StringBuilder();
        for (Field field : fields) {
            builder.append(field.getRuleElementName());
            builder.append(token);
        }

        if (builder.length() > token.length()) {
            return builder.subSequence(0, builder.length() - token.length());
        } else {
            return "";
        }
    }

    // ******
    // public interface
    // ******

    public void fireModelChanged() {
        fireTableDataChanged();
    }
}

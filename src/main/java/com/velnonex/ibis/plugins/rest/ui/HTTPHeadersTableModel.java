/*
 * Table model for HTTP header rows, built with either three columns (name, description, value) or
 * two (name, value). The constructor records which index each field occupies, so getValueAt maps
 * columns without checking the layout again.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

public class HTTPHeadersTableModel extends AbstractBaseTableModel<HTTPHeadersTableRow> {

    private static final long serialVersionUID = 1L;

    private final int colName;
    private final int colDescription;
    private final int colValue;

    static final String[] COL_NAMES = {
        RESTConnectorClient.getLangString("HTTPHeadersTable.ColHeader.Name"),
        RESTConnectorClient.getLangString("HTTPHeadersTable.ColHeader.Description"),
        RESTConnectorClient.getLangString("HTTPHeadersTable.ColHeader.Value")
    };

    static final String[] COL_NAMES_NO_DESCRIPTION = {
            RESTConnectorClient.getLangString("HTTPHeadersTable.ColHeader.Name"),
            RESTConnectorClient.getLangString("HTTPHeadersTable.ColHeader.Value")
    };

    public HTTPHeadersTableModel() {
        this(false);
    }

    public HTTPHeadersTableModel(boolean hideDescription) {
        super(hideDescription ? COL_NAMES_NO_DESCRIPTION : COL_NAMES);

        colName = 0;
        // -1 marks the description column as absent; no real column index equals it, so getValueAt
        // never returns the description then.
        colDescription = hideDescription ? -1 : 1;
        // Example: hidden gives name 0 and value 1; shown gives name 0, description 1 and value 2.
        colValue = hideDescription ? 1 : 2;
    }

    @Override
    public Class<HTTPHeadersTableRow> getRowClass() {
        return HTTPHeadersTableRow.class;
    }

    @Override
    public Object getValueAt(HTTPHeadersTableRow row, int columnIndex) {
        if(columnIndex == colName) {
            return row.getHeaderName();

        }
        else if(columnIndex == colDescription) {
            return row.getHeaderDescription();
        }
        else if(columnIndex == colValue) {
            return row.getHeaderValue();
        }
        // Unknown column indices yield an empty string.
        return "";
    }

    public void deleteRow(int rowIndex) {
        // Negative indices, such as -1 for no selection, are ignored.
        if(rowIndex >= 0) {
            rows.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }
}

/*
 * Table model listing existing REST resources, one row per module and workflow pair, with columns
 * for module name, workflow name, URI template, allowed methods and the auth-required flag.
 * getValueAt maps a column index to the matching row getter, and the sort comparator reuses that
 * same mapping, so display and sorting agree on what a column holds. deleteRow removes a single
 * row and notifies listeners for just that index.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.util.Comparator;

public class ExistingResourcesTableModel extends AbstractBaseTableModel<ExistingResourcesTableRow> {

    private static final long serialVersionUID = 1L;

    /**
     * Column indices; they must match the order of the headers in COL_NAMES, e.g. index 2 is the
     * URI template header.
     */
    public static final int COL_MODULE_NAME = 0;
    public static final int COL_WORKFLOW_NAME = 1;
    public static final int COL_URI_TEMPLATE = 2;
    public static final int COL_ALLOWED_METHODS = 3;
    public static final int COL_AUTH_REQUIRED = 4;

    static final String[] COL_NAMES = {
            RESTConnectorClient.getLangString("ExistingResourcesTable.ColHeader.ModuleName"),
            RESTConnectorClient.getLangString("ExistingResourcesTable.ColHeader.WorkflowName"),
            RESTConnectorClient.getLangString("ExistingResourcesTable.ColHeader.URITemplate"),
            RESTConnectorClient.getLangString("ExistingResourcesTable.ColHeader.AllowedMethods"),
            RESTConnectorClient.getLangString("ExistingResourcesTable.ColHeader.AuthRequired")
    };

    public ExistingResourcesTableModel() {
        super(COL_NAMES);
    }

    @Override
    public Class<ExistingResourcesTableRow> getRowClass() {
        return ExistingResourcesTableRow.class;
    }

    @Override
    public Object getValueAt(ExistingResourcesTableRow row, int columnIndex) {
        switch(columnIndex) {
            case COL_MODULE_NAME:
                return row.getModuleName();
            case COL_WORKFLOW_NAME:
                return row.getWorkflowName();
            case COL_AUTH_REQUIRED:
                // Autoboxed to a Boolean, while every other column yields a String.
                return row.isAuthRequired();
            case COL_ALLOWED_METHODS:
                return row.getAllowedMethods();
            case COL_URI_TEMPLATE:
                return row.getURITemplate();
            default:
                // Any index outside 0 to 4 yields an empty string rather than an error.
                return "";
        }
    }

    public void deleteRow(int rowIndex) {
        // A negative index, such as -1 when nothing is selected, is ignored.
        if(rowIndex >= 0) {
            rows.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    @Override
    public Comparator<ExistingResourcesTableRow> getSortComparator(final int column, Integer sortOrder) {
        return new AbstractTableSortComparator<ExistingResourcesTableRow>(column, sortOrder) {
            @Override
            public Object getColumnValue(ExistingResourcesTableRow bpmRuleObject, int columnIndex) {
                // Delegates to the outer model's getValueAt so sorting compares the same values
                // the table displays.
                return ExistingResourcesTableModel.this.getValueAt(bpmRuleObject, columnIndex);
            }
        };
    }
}

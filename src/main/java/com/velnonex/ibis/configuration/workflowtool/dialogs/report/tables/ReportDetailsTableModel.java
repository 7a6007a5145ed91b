/*
 * Table model for the results of one report, one WizardProtocolResult per row. getValueAt maps the
 * column constants to the type's icon path, the description, the affected element, the formatted
 * date, the user and the target system. Sorting compares the same values that getValueAt returns,
 * so the table sorts by what it displays.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;

import java.util.Comparator;

public class ReportDetailsTableModel extends AbstractBaseTableModel<WizardProtocolResult> {

    /**
     * The column constants are positions in the array from getColumnNames, so the two must stay in
     * the same order.
     */
    public static final int COLUMN_TYPE = 0;

    public static final int COLUMN_DESCRIPTION = 1;

    public static final int COLUMN_LINK = 2;

    public static final int COLUMN_DATE = 3;

    public static final int COLUMN_USER = 4;

    public static final int COLUMN_TARGET_SYSTEM = 5;

    private static String[] getColumnNames() {
        return new String[]{
                BasePanel.getLangString("ReportDetailsTable.ColumnType"),
                BasePanel.getLangString("ReportDetailsTable.ColumnDescription"),
                BasePanel.getLangString("ReportDetailsTable.ColumnAffectedWFModule"),
                BasePanel.getLangString("ReportDetailsTable.ColumnDate"),
                BasePanel.getLangString("ReportDetailsTable.ColumnUser"),
                BasePanel.getLangString("ReportDetailsTable.TargetSystem")};
    }

    /**
     * Creates a new {@link ReportDetailsTableModel} instance.
     */
    public ReportDetailsTableModel() {
        super(getColumnNames());
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getRowClass()
     */
    @Override
    public Class<WizardProtocolResult> getRowClass() {
        return WizardProtocolResult.class;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(java.lang.Object, int)
     */
    @Override
    public Object getValueAt(final WizardProtocolResult rowData, final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_TYPE:
            return getColumnTypeIcon(rowData.getResultType());
        case COLUMN_DESCRIPTION:
            return rowData.getDescription();
        case COLUMN_LINK:
            // A missing affected element is shown as an empty string rather than null.
            if (rowData.getAffectedElement() == null) {
                return "";
            } else {
                return rowData.getAffectedElement();
            }
        case COLUMN_DATE:
            // The date column shows, and sorts by, the result of ReportDialog.getDate rather than
            // the raw date.
            return ReportDialog.getDate(rowData.getResultDate());
        case COLUMN_USER:
            return rowData.getUser();
        case COLUMN_TARGET_SYSTEM:
            return rowData.getTargetSystem();
        default:
            return "";
        }
    }

    /**
     * Maps a numeric result type to an icon resource path. 1 gives the error icon, 2 the warning
     * icon, 3 the success icon, and any other value, such as 0, the information icon.
     */
    public static String getColumnTypeIcon(int type) {

        // result types: 1 = error, 2 = warning, 3 = success
        switch (type) {
        case 1:
            return "32x32/colored/message-type_error_32.png";
        case 2:
            return "32x32/colored/message-type_warning_32.png";
        case 3:
            return "32x32/colored/message-type_success_32.png";
        default:
            return "32x32/colored/message-type_information_32.png";
        }
    }

    @Override
    public Comparator<WizardProtocolResult> getSortComparator(final int columnIndex, final Integer sortOrder) {
        return new AbstractTableSortComparator<WizardProtocolResult>(columnIndex, sortOrder) {

            @Override
            public Object getColumnValue(final WizardProtocolResult row, final int column) {
                // Delegates to getValueAt, so the type column, for example, is compared by icon
                // path string, not by the numeric result type.
                return getValueAt(row, column);
            }
        };
    }
}

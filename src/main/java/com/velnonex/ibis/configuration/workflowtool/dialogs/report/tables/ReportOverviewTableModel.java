/*
 * Table model for the report overview, one WizardProtocol per row, showing report type, affected
 * file, formatted report date and user. Sorting uses a comparator that reads cells through
 * getValueAt, so columns sort by their displayed values.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.Comparator;

public class ReportOverviewTableModel extends AbstractBaseTableModel<WizardProtocol>{
    
    /**
     * Column constants index into the names from getColumnNames; reordering one requires
     * reordering the other.
     */
    public static final int COLUMN_TYPE = 0;
    
    public static final int COLUMN_FILE = 1;
    
    public static final int COLUMN_DATE = 2;
    
    public static final int COLUMN_USER = 3;

    /**
     * The user column reuses the ReportDetailsTable.ColumnUser text, so both tables share one
     * caption.
     */
    private static String[] getColumnNames() {
        return new String[] { BasePanel.getLangString("ReportOverviewTable.ColumnType"),
                BasePanel.getLangString("ReportOverviewTable.ColumnFile"),
                BasePanel.getLangString("ReportOverviewTable.ColumnDate"),
                BasePanel.getLangString("ReportDetailsTable.ColumnUser") };
    }

    /**
     * Creates a new {@link ReportOverviewTableModel} instance.
     */
    public ReportOverviewTableModel() {
        super(getColumnNames());
    }
    
    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getRowClass()
     */
    @Override
    public Class<WizardProtocol> getRowClass() {
        return WizardProtocol.class;
    }
    
    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(java.lang.Object, int)
     */
    @Override
    public Object getValueAt(final WizardProtocol report, final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_TYPE:
            return report.getReportType();
        case COLUMN_FILE:
            return report.getAffectedFile();
        // The date column shows, and sorts by, the result of ReportDialog.getDate, as the details
        // table's date column does.
        case COLUMN_DATE:
            return ReportDialog.getDate(report.getReportDate());
        case COLUMN_USER:
            return report.getUser();
        // An index outside 0 to 3 yields an empty string instead of failing.
        default:
            return "";
        }
    }
    
    @Override
    public Comparator<WizardProtocol> getSortComparator(
            final int columnIndex, final Integer sortOrder) {
        return new AbstractTableSortComparator<WizardProtocol>(columnIndex,
                sortOrder) {

            @Override
            public Object getColumnValue(final WizardProtocol row,
                    final int column) {
                // Delegates to getValueAt, so the comparator sees exactly the cell values,
                // including the formatted date rather than the raw one.
                return getValueAt(row, column);
            }
        };
    }
}

/*
 * Read-only table listing the results of one report, with a narrow icon column for the result
 * type. Its edit action is a lazily created ShowReportDetailAction, bound to this table, that
 * opens a message dialog for the selected result. No append or delete action is returned.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.renderer.IconCellRenderer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions.ShowReportDetailAction;

import javax.swing.table.TableColumn;

public class ReportDetailsTable extends BaseTable {

    private ShowReportDetailAction showReportDetailAction;

    /**
     * Creates a new {@link ReportDetailsTable} instance.
     */
    public ReportDetailsTable() {
        super(false, false);
        setModel(new ReportDetailsTableModel());

        // Runs after setModel so that column 0 refers to the model's type column.
        configureIconColumn();
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }

    /**
     * Gives the type column a fixed width and an icon renderer.
     */
    private void configureIconColumn() {
        // Column 0 is COLUMN_TYPE of ReportDetailsTableModel, whose cells hold an icon path; equal
        // minimum and maximum widths pin it at 50 pixels.
        TableColumn column = getColumnModel().getColumn(0);
        column.setMaxWidth(50);
        column.setMinWidth(50);
        column.setCellRenderer(new IconCellRenderer());
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getComponentName()
     */
    @Override
    public String getComponentName() {
        return "ReportDetails";
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Created once and cached, so every call returns the same action instance; getTable ties
        // it to this table.
        if (showReportDetailAction == null) {
            showReportDetailAction = new ShowReportDetailAction() {

                @Override
                public BaseTable getTable() {
                    return ReportDetailsTable.this;
                }
            };
        }
        return showReportDetailAction;
    }
}

/*
 * Read-only table of loaded reports, whose rows come from ReportOverviewTableModel and whose data
 * is held by a ReportDialog. Its context menu offers import and export actions. Deleting rows
 * removes the matching reports from the dialog, and the dialog's list is then reloaded. The load,
 * store and delete actions are anonymous subclasses created lazily, cached in fields and each
 * bound back to this table; setTableActionsEnabled refreshes their enabled state from canLoad and
 * canStore.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.report.tables;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions.LoadReportAction;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.actions.StoreReportAction;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.List;

public class ReportOverviewTable extends BaseTable {

    protected DeleteRowsAction fDeleteRowsAction = null;
    protected LoadReportAction fLoadReportAction = null;
    private StoreReportAction fStoreReportAction = null;
    /**
     * Owning dialog. Changes to the report list, whether adding, removing or reloading, go through
     * ReportDialog rather than through the model directly.
     */
    private ReportDialog fReportDialog;
    
    public ReportOverviewTable(ReportDialog reportDialog) {
        super(false, false);
        this.fReportDialog = reportDialog;
        setModel(new ReportOverviewTableModel());
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#appendEditActionsToContextMenu(com.velnonex.ibis.configuration.ui.ISPopupMenu)
     */
    @Override
    protected void appendEditActionsToContextMenu(final ISPopupMenu popupMenu) {
        // Import and export are the only entries this method adds; their enabled state comes from
        // setTableActionsEnabled.
        popupMenu.addActionMenuItem(getLoadReportAction());
        popupMenu.addActionMenuItem(getStoreReportAction());
    }

    public StoreReportAction getStoreReportAction() {
        if (fStoreReportAction == null) {
            fStoreReportAction = new StoreReportAction() {

                @Override
                public ReportOverviewTable getReportOverviewTable() {
                    return ReportOverviewTable.this;
                }
            };
        }
        return fStoreReportAction;
    }

    /**
     * Called by the load action after a successful import. The report is added through the static
     * ReportDialog.addReport, then this table's dialog reloads its report list.
     */
    public void resetAndReloadReport(WizardProtocol report) {
        ReportDialog.addReport(report);
        fReportDialog.reloadReportList();
    }
    
    public LoadReportAction getLoadReportAction() {
        if (fLoadReportAction == null) {
            // Binds the import to this table. A loaded report goes to resetAndReloadReport, and
            // the table also serves as the parent for the file dialog and error messages.
            fLoadReportAction = new LoadReportAction() {

                @Override
                public ReportOverviewTable getReportOverviewTable() {
                    return ReportOverviewTable.this;
                }

                @Override
                public void reportLoaded(WizardProtocol report) {
                    resetAndReloadReport(report);
                }
            };
        }
        return fLoadReportAction;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
       return null;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getDeleteSelectedRowsAction()
     */
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (fDeleteRowsAction == null) {
            fDeleteRowsAction = new DeleteRowsAction() {

                /*
                 * (non-Javadoc)
                 * @see com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction#getDeleteQuestion()
                 */
                @Override
                protected String getDeleteQuestion() {
                    // Picks the plural question when more than one row is selected: two selected
                    // rows ask the DeleteReports question, and one asks DeleteReport.
                    if (getTable().getSelectedRows().length > 1) {
                        return getLangString("RepositoryDialog.Question.DeleteReports");
                    } else {
                        return getLangString("RepositoryDialog.Question.DeleteReport");
                    }
                }

                /*
                 * (non-Javadoc)
                 * @see com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction#deleteRows(int[])
                 */
                @Override
                protected void deleteRows(final int[] idx) {
                    deleteReportRow(idx);
                }

                /*
                 * (non-Javadoc)
                 * @see com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction#deletionDone(int[])
                 */
                @Override
                public void deletionDone(final int[] idxs) {
                    // Refreshes the dialog's report list through reloadReports once the deletion
                    // is done.
                    reloadReports();
                }

                /*
                 * (non-Javadoc)
                 * @see com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction#getTable()
                 */
                @Override
                protected BaseTable getTable() {
                    return ReportOverviewTable.this;
                }

            };
        }
        return fDeleteRowsAction;
    }

    /**
     * Reloads the report list of the dialog
     */
    protected void reloadReports() {
        fReportDialog.reloadReportList();
    }


    /**
     * Deletes the Selected Rows
     *
     * @param idx
     */
    protected void deleteReportRow(final int[] idx) {
        // Translates the selected row indices into report objects through the model, then passes
        // the whole list to the dialog in a single removeReport call.
        List<WizardProtocol> rows = ((ReportOverviewTableModel) getBaseTableModel()).getRows(idx);
        fReportDialog.removeReport(rows);
    }
    
    /*
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction()
     */
    @Override
    public EditRowAction getEditSelectedRowAction() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#setTableActionsEnabled()
     */
    @Override
    public void setTableActionsEnabled() {
        super.setTableActionsEnabled();
        // The getters create the actions on first use, so these null checks always pass, and
        // calling this also creates both actions. Load stays enabled while this table exists,
        // since canLoad only tests for the table. Store is enabled only with exactly one selected
        // row.
        if (getLoadReportAction() != null) {
            getLoadReportAction().setEnabled(getLoadReportAction().canLoad());
        }
        if (getStoreReportAction() != null) {
            getStoreReportAction().setEnabled(getStoreReportAction().canStore());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getComponentName()
     */
    @Override
    public String getComponentName() {
        return "ReportOverview";
    }

}

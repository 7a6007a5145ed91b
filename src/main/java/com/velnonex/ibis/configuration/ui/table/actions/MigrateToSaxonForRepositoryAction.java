package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryFileListRow;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IBISRepositoryConnection;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.server.globalsearch.GlobalSearchUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Action that migrates the selected Repository Files (*.xsl, *.xslt) for Saxon 10.
 * 
 */
public abstract class MigrateToSaxonForRepositoryAction<T> extends AbstractToolsetAction {
    private static final IBISTracer Tracer = IBISTracer.getTracer(MigrateToSaxonForRepositoryAction.class);
    /**
     * The same search type is used for extracting the search texts and for the repository search.
     */
    private static final short SEARCH_TYPE_REPOSITORY = 0;
    private static final String SEARCH_TEXT_FIELD_REPOSITORY = ".xsl";
    private static final String SEARCH_TEXT_FIELD_REPOSITORY_XSLT = ".xslt";
    public static final String SEARCHAREAS = "Repository";
    private final transient BaseTableResourceBundle bundle = new BaseTableResourceBundle();

    /**
     * Default Constructor
     */
    public MigrateToSaxonForRepositoryAction() {
        super(new BaseTableResourceBundle().getLangString("MigrateToSaxon10"));
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
     */
    @Override
    public boolean canPerform() {
        // Disabled while the table has no values.
        return super.canPerform() && !getTableValues().isEmpty();
    }

    /**
     * Implementation of the actual logic of the action
     * 
     * @param ev ActionEvent of the UI
     * @throws VelnonexException if an error occurred during processing
     */
    @Override
    public void perform(final ActionEvent ev) throws VelnonexException {

        // Every selected row must be a StandardRepositoryFileListRow, otherwise the cast below
        // throws before any dialog opens.
        List<T> rows = getTable().getBaseTableModel().getRows(getTable().getSelectedRows());
        List<String> selectedRows = new ArrayList<>();
        ListIterator<T> iterator = rows.listIterator();
        while (iterator.hasNext()) {
            T row = iterator.next();
            String selectedRow = ((StandardRepositoryFileListRow) row).getName();
            selectedRows.add(selectedRow);
        }
        // Only the file names are handed to the runnable, not the table rows.
        ProgressDialog dialog = new ProgressDialog(getTable(), new MigrateToSaxonForRepositoryAction.PrefixJavaRelevantNamespaceInMIgrationRunnable(selectedRows)) {
            @Override
            public String getComponentName() {
                return "MigrateToSaxon10";
            }

            @Override
            protected String getDialogTitle() {
                return MigrateToSaxonForRepositoryAction.this.bundle.getLangString("MigrateToSaxon10.ProgressDialog.Title");
            }
        };
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }

    /**
     * Runnable migrating the selected repository files
     */
    static class PrefixJavaRelevantNamespaceInMIgrationRunnable extends ProgressDialogRunnable {

        private List<String> fSelectedRows;
        private final transient BaseTableResourceBundle bundle;

        /**
         * Raw list; every element is expected to be a String file name.
         */
        public PrefixJavaRelevantNamespaceInMIgrationRunnable(final List selectedRows) {
            super();
            fSelectedRows = selectedRows;
            bundle = new BaseTableResourceBundle();
        }

        @Override
        public int getMaximumStepSize() {
            return 0;
        }

        @Override
        public void startProgress() {
            // One connection is created per run and reused for all selected files.
            IBISRepositoryConnection client = new IBISRepositoryConnection(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID());
            // for loop to migrate the list of files selected from migrational component
            for (String selectedRow : fSelectedRows) {
                this.setNextStep(bundle.getLangString("MigrateToSaxon10.ProgressDialog.Description", new String[] { selectedRow }));
                try {
                    // The extension is taken from the last dot. "a.xsl" and "a.b.xsl" give ".xsl",
                    // and a name without a dot gives "", so it is
                    // skipped.
                    int dotIndex = selectedRow.lastIndexOf('.');
                    String searchTextFromSelectedRow = dotIndex >= 0 ? selectedRow.substring(dotIndex) : "";
                    List<String> searchAreas = new ArrayList<>();
                    searchAreas.add(SEARCHAREAS);

                    // customize search for only .xsl and .xslt
                    if (SEARCH_TEXT_FIELD_REPOSITORY.equalsIgnoreCase(searchTextFromSelectedRow)
                            || SEARCH_TEXT_FIELD_REPOSITORY_XSLT.equalsIgnoreCase(searchTextFromSelectedRow)) {
                        String[] searchTexts = GlobalSearchUtils.extractSearchTexts(selectedRow, SEARCH_TYPE_REPOSITORY);
                        String[] escapedSearchTexts = GlobalSearchUtils.escapeSpecialCharacter(searchTexts);
                        if (!searchAreas.isEmpty()) {
                            client.searchForRepository(escapedSearchTexts, searchAreas, SEARCH_TYPE_REPOSITORY);
                        }
                    }

                } catch (VelnonexException ex) {
                    // A failure is logged and the loop continues with the next file.
                    Tracer.error("Exception while migrating the file " + selectedRow, ex);
                } finally {
                    // finish the step and refresh the repository tree
                    this.setNextStepFinished();
                    RepositoryTree repo = new RepositoryTree();
                    repo.refresh();
                }
            }

        }
    }

    /**
     * Returns the list of repository files that needed to migrate()
     * 
     * @return List of files listed for migrated
     */
    public abstract List<List<String>> getTableValues();

    /**
     * @return {@link BaseTable} the Action is attached to
     */
    public abstract BaseTable getTable();

}

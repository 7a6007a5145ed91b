package com.velnonex.ibis.configuration.repository.content.views;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.content.views.standard.VersionsTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.VersionsTableModel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.util.List;

/**
 * Panel containing a table showing information about versions for a repository object.
 *
 */
public class VersionDetailTabPanel extends AbstractTabPanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(VersionDetailTabPanel.class);

    private VersionsTable fVersionsTable;

    private long lastRefreshVersionsCallTime;

    private GradientTitlePanel fVersionTitlePanel = null;

    /**
     * Creates a new VersionDetailTabPanel.
     */
    public VersionDetailTabPanel() {
        super(new BorderLayout(5, 5));
        init();
    }

    private void init() {
        //create the table
        fVersionsTable = new VersionsTable();

        // now sort the table
        TableSorter.applyTo(fVersionsTable);
        // Sort column and order come from the workspace options and are set before any rows exist.
        fVersionsTable.getBaseTableModel()
                .sortByColumn(WorkSpace.getIntegerProperty(RepositoryOptions.VersionsTableSortColumn),
                Integer.valueOf(WorkSpace.getIntegerProperty(RepositoryOptions.VersionsTableSortOrder)));

        //create the title panel
        fVersionTitlePanel = new GradientTitlePanel("");

        //add components
        add(fVersionTitlePanel, BorderLayout.NORTH);
        add(new TableDecorator(fVersionsTable), BorderLayout.CENTER);
    }

    /**
     * Reloads the versions table.
     *
     * @param repositoryObject the repository object for which the data should be reloaded
     */
    @Override
    public void reloadTab(RepositoryObject repositoryObject) {
        //show empty title if no object is selected
        fVersionTitlePanel.setTitle(BasePanel.getLangString("Repository.table.versions.header.empty") + ":");

        //clear the table model
        getVersionsTable().getBaseTableModel().deleteAllRows();

        if (repositoryObject != null) {
            //set version panel title if an object is selected
            String name = BaseDetailTabPanel.getTemplateName(repositoryObject);

            //refresh title
            fVersionTitlePanel.setTitle(BasePanel.getLangString("Repository.table.versions.header.notEmpty", name));

            RepositoryClient client =
                    new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                            CurrentUser.getUsedAdditionalUserGroup());
            // Stamps this request in both the field and the client so that the reply can be
            // matched to the newest request.
            client.setCallTime(lastRefreshVersionsCallTime = System.nanoTime());
            try {
                List<RepositoryVersion> versionsObjects = client.getObjectVersions(repositoryObject.getPath());
                // If another reloadTab call started in the meantime, the field holds its newer
                // stamp and this stale result is dropped. Only the latest request fills the table.
                if (client.getCallTime() == lastRefreshVersionsCallTime) {
                    ((VersionsTableModel) getVersionsTable().getBaseTableModel()).appendRows(versionsObjects);
                    // Re-applies the configured sort so the appended rows follow it.
                    getVersionsTable().getBaseTableModel().resort();
                }
            } catch (Exception ex) {
                // A message naming PathNotFoundException leaves the table empty without logging or
                // a dialog. A null message still counts as an error.
                if (ex.getMessage() == null || !ex.getMessage().contains("PathNotFoundException")) {
                    Tracer.error("Could not read the repository object versions.", ex);
                    IBISMessage.getInstance().showError(ex);
                }
            }
        }
    }

    /**
     * Returns the table showing all versions for a repository object.
     *
     * @return the table showing all versions for a repository object
     */
    public VersionsTable getVersionsTable() {
        return fVersionsTable;
    }

}

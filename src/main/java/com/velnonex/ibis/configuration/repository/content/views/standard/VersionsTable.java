/*
 * Shows the versions of one repository object in a read-only table and offers a context menu of
 * actions on the selected rows: view, download, tag, untag, delete, use as head and compare. Each
 * action is an inner class that reads the selection through getCurrentRepositoryVersion and the
 * object's tree node, which setCurrentRepositoryTreeNode must set before the rights checks can
 * pass. The menu builders ask each action whether it can run for the current selection. Deletes go
 * to the server through a RepositoryClient and then pull pending server events. A restored head
 * version is passed to listeners as a property change.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.actions.RepositoryCompareVersionAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryTaggingWithVersionAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryUnTagVersionAction;
import com.velnonex.ibis.configuration.repository.actions.UseVersionAsHeadAction;
import com.velnonex.ibis.configuration.repository.content.DateTimeTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.SizeTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.UserNameTableCellRenderer;
import com.velnonex.ibis.configuration.repository.content.views.standard.dialogs.RepositoryObjectViewDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;

public class VersionsTable extends BaseTable {

    /**
     * Shared by the download and delete actions to log failures before they are shown to the user.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(VersionsTable.class);

    /**
     * Tree node of the object whose versions are listed; it stays null until
     * setCurrentRepositoryTreeNode is called, and until then hasWritableRights answers false.
     */
    private RepositoryTreeNode fRepositoryTreeNode = null;
    /**
     * Each action field is created by its getter on first use and then reused, so every popup menu
     * built for this table holds the same action instances.
     */
    private ObjectDownloadAction fDownloadAction = null;
    private ObjectTagAction fTaggingAction = null;
    private ObjectUnTagAction fUnTaggingAction = null;
    private ShowVersionContent fShowVersionContentAction = null;
    private DeleteRepositoryVersionAction fDeleteAction = null;
    private UseRepositoryObjectVersionAsHeadAction fUseVersionAsHeadAction = null;
    private RepositoryCompareVersionAction fCompareVersionsAction = null;

    public VersionsTable() {
        super(false, false);
        setModel( new VersionsTableModel());

        // Column indices follow the COL_ constants of VersionsTableModel: 0 is the version, 2 the
        // creation time, 3 the creator, 4 the size and 5 the comment; column 1, the joined tag
        // names, gets no renderer here.
        getColumnModel().getColumn(0).setCellRenderer(new VersionNameTableCellRenderer(this));
        getColumnModel().getColumn(2).setCellRenderer(new DateTimeTableCellRenderer());
        getColumnModel().getColumn(3).setCellRenderer(new UserNameTableCellRenderer());
        getColumnModel().getColumn(4).setCellRenderer(new SizeTableCellRenderer());
        getColumnModel().getColumn(5).setCellRenderer(new TransLangTableCellRenderer());
    }

    /**
     * @return the showVersionContentAction
     */
    private ShowVersionContent getShowContentAction() {
        if (fShowVersionContentAction == null) {
            fShowVersionContentAction = new ShowVersionContent();
        }
        return fShowVersionContentAction;
    }

    /**
     * @return the compareVersionsAction
     */
    private RepositoryCompareVersionAction getCompareVersionsAction() {
        if (fCompareVersionsAction == null) {
            // The anonymous subclass supplies this table through getRepositoryVersionTable, so the
            // compare action can reach its rows and selection.
            fCompareVersionsAction = new RepositoryCompareVersionAction() {
                @Override
                public VersionsTable getRepositoryVersionTable() {
                    return VersionsTable.this;
                }
            };
        }
        return fCompareVersionsAction;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // No append action is supplied for version rows.
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // No edit action is supplied; the model also marks every cell as not editable.
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (fDeleteAction == null) {
            fDeleteAction = new DeleteRepositoryVersionAction();
        }
        return fDeleteAction;
    }

    RepositoryVersion getCurrentRepositoryVersion() {
        // Uses the first selected row index, so with several rows selected only that row's version
        // is returned.
        return ((VersionsTableModel) getBaseTableModel()).getRow(getSelectedRow());
    }

    /**
     * @return the downloadObjectAction
     */
    private ObjectDownloadAction getDownloadVersionAction() {
        if (fDownloadAction == null) {
            fDownloadAction = new ObjectDownloadAction();
        }
        return fDownloadAction;
    }

    /**
     * @return the taggingAction
     */
    private ObjectTagAction getTaggingAction() {
        if (fTaggingAction == null) {
            fTaggingAction = new ObjectTagAction();
        }
        return fTaggingAction;
    }

    /**
     * @return the unTaggingAction
     */
    private ObjectUnTagAction getUnTaggingAction() {
        if (fUnTaggingAction == null) {
            fUnTaggingAction = new ObjectUnTagAction();
        }
        return fUnTaggingAction;
    }

    /**
     * @return the useVersionAsHead
     */
    private UseRepositoryObjectVersionAsHeadAction getUseVersionAsHeadAction() {
        if (fUseVersionAsHeadAction == null) {
            fUseVersionAsHeadAction = new UseRepositoryObjectVersionAsHeadAction();
        }
        return fUseVersionAsHeadAction;
    }

    @Override
    protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
        // Tag and untag items appear only when versioning is licensed for the current user. The
        // view item is always added, and canShow() is passed with it so the menu reflects the
        // selection at the moment it is built.
        if (CurrentUser.hasVersioningLicensed()) {
            popupMenu.addSeparator();
            popupMenu.addActionMenuItem(getTaggingAction());
            popupMenu.addActionMenuItem(getUnTaggingAction());
        }
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getShowContentAction(), getShowContentAction().canShow());
    }

    @Override
    protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
        // Each item is passed its action's own test, evaluated against the selection at the time
        // the menu is built.
        popupMenu.addActionMenuItem(getDownloadVersionAction(), getDownloadVersionAction().canDownload());
        popupMenu.addActionMenuItem(getUseVersionAsHeadAction(), getUseVersionAsHeadAction().canUse());
        popupMenu.addActionMenuItem(getCompareVersionsAction(), getCompareVersionsAction().canCompare());
    }

    @Override
    public RepositoryTreeNode getCurrentRepositoryTreeNode() {
        return fRepositoryTreeNode;
    }

    public void setCurrentRepositoryTreeNode(RepositoryTreeNode repositoryTreeNode) {
        fRepositoryTreeNode = repositoryTreeNode;
    }

    public boolean hasWritableRights() {
        // This is false when no tree node has been set, so delete and use-as-head stay unavailable
        // until setCurrentRepositoryTreeNode is called.
        return (getCurrentRepositoryTreeNode() != null && getCurrentRepositoryTreeNode().hasWriteableRights());
    }

    @Override
    public String getComponentName() {
        return "Versions";
    }

    /**
     * Informs about a change event of a repository object
     *
     * @param changedRepositoryObject changed repositoryObject
     */
    public void repositoryObjectChanged(RepositoryObject changedRepositoryObject) {
        // Listeners registered for this property name receive the changed object as the new value,
        // with null as the old value.
        firePropertyChange("repositoryobject_edit", null, changedRepositoryObject);
    }

    /**
     * Show the version of the selected repository object which should be
     * displayed
     */
    private class ShowVersionContent extends AbstractToolsetAction {

        /**
         * Constructor
         */
        public ShowVersionContent() {
            super(BasePanel.getLangString("UnitTests.TestCase.View"));
        }

        /* (non-Javadoc)
         * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
         */
        @Override
        public void perform(ActionEvent e) {
            // Re-checks at run time, so the dialog opens only while exactly one version is
            // selected.
            if (isEnabled() && canShow()) {
                // The table is the dialog's owner. Packing before placing lets
                // setLocationRelativeToOwner work with the dialog's final size.
                RepositoryObjectViewDialog dialog = new RepositoryObjectViewDialog(VersionsTable.this, VersionsTable.this.getCurrentRepositoryVersion());
                dialog.pack();
                dialog.pack();

                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
            }
        }

        /**
         * Gets the information whether a single version can be shown.
         *
         * @return <code>TRUE</code> if a single selection of a repository
         * version is present
         */
        public boolean canShow() {
            // Needs both a single selected row and a model row for it; any other number of
            // selected rows gives false.
            if (VersionsTable.this.getSelectedRowCount() == 1) {
                return (VersionsTable.this.getCurrentRepositoryVersion() != null);
            }
            return false;
        }
    }

    private class ObjectDownloadAction extends AbstractToolsetAction {

        public ObjectDownloadAction() {
            super(BasePanel.getLangString("Repository.DownloadFile.ContextMenu"));
        }

        @Override
        public void perform(ActionEvent e) {
            if (isEnabled() && canDownload()) {
                RepositoryVersion repositoryVersion = VersionsTable.this.getCurrentRepositoryVersion();
                // Builds the default file name with the version inserted; for example, object
                // report.xml at version 1.3 gives report.1.3.xml.
                String repositoryObjectName = getRepositoryObjectName(repositoryVersion);

                try {
                    IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("Repository.DownloadFile.FileChooserTitle"));
                    // Proposes that name in the chooser's current directory, and the user may
                    // still change it.
                    fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() + File.separator + repositoryObjectName));
                    // Nothing is downloaded when the save dialog is cancelled or closed.
                    if (fileChooser.showSaveDialog(BasePanel.myIBISConfigurationSuite) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        RepositoryUtils.downloadFile(file, repositoryVersion);
                    }
                } catch (Exception ex) {
                    // A failure from the chooser or from the download is logged and shown to the
                    // user instead of propagating.
                    Tracer.error("Could not download the repository file.", ex);
                    IBISMessage.getInstance().showError(ex);
                }
            }
        }

        /**
         * lastIndexOf puts the version before the last extension only: archive.tar.gz at version
         * 1.3 becomes archive.tar.1.3.gz, and a name without a dot, such as README, becomes
         * README.1.3.
         */
        private String getRepositoryObjectName(RepositoryVersion repositoryVersion) {
            String repositoryObjectName = repositoryVersion.getObject().getName();

            //insert the version before the filename extension
            final int idx = repositoryObjectName.lastIndexOf(".");
            if (idx == -1) {
                return repositoryObjectName + "." + repositoryVersion.getName();
            }
            String version = repositoryVersion.getName();
            return repositoryObjectName.substring(0, idx) + "." + version + repositoryObjectName.substring(idx, repositoryObjectName.length());
        }

        public boolean canDownload() {
            // Same rule as canShow: exactly one selected row with a model row behind it.
            return VersionsTable.this.getSelectedRowCount() == 1 && VersionsTable.this.getCurrentRepositoryVersion() != null;
        }
    }

    /**
     * Action for tagging.
     */
    class ObjectTagAction extends RepositoryTaggingWithVersionAction {

        @Override
        protected List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
            // The tagging action receives only the one tree node whose versions this table shows;
            // the list holds null if no node has been set.
            List<RepositoryTreeNode> nodeList = new Vector<RepositoryTreeNode>(1);
            nodeList.add(VersionsTable.this.getCurrentRepositoryTreeNode());
            return nodeList;
        }

        @Override
        public RepositoryVersion getSelectedRepositoryVersion() {
            return VersionsTable.this.getCurrentRepositoryVersion();
        }

        @Override
        public boolean canPerform() {
            // Besides the inherited check and a selected version, tagging needs a node outside the
            // global directory, a single selected row, and the right named tag_create on the
            // current node.
            if (super.canPerform() && getSelectedRepositoryVersion() != null) {
                // action should be disabled
                // if running inside <Global>
                boolean isInsideGlobal = RepositoryTreeUtil.isInsideGlobalDirectory(VersionsTable.this.getCurrentRepositoryTreeNode());
                // also when multiple versions are selected
                return !isInsideGlobal &&
                        VersionsTable.this.getSelectedRowCount() == 1 &&
                        CurrentUser.hasVersioningUseRightInRepository("tag_create", VersionsTable.this.getCurrentRepositoryTreeNode());
            }
            return false;
        }
    }

    /**
     * Action for untagging.
     */
    class ObjectUnTagAction extends RepositoryUnTagVersionAction {

        @Override
        protected RepositoryVersion getSelectedRepositoryVersion() {
            return VersionsTable.this.getCurrentRepositoryVersion();
        }

        @Override
        protected RepositoryTreeNode getSelectedRepositoryTreeNode() {
            return VersionsTable.this.getCurrentRepositoryTreeNode();
        }

        @Override
        public boolean canPerform() {
            // Same conditions as tagging, except that the version must already carry at least one
            // tag and the right checked is tag_delete.
            if (super.canPerform() && getSelectedRepositoryVersion() != null) {
                // action should be disabled
                // if running inside <Global>
                final boolean hasTagNames = !getSelectedRepositoryVersion().getTagNames().isEmpty();
                final boolean isInsideGlobal = RepositoryTreeUtil.isInsideGlobalDirectory(VersionsTable.this.getCurrentRepositoryTreeNode());
                // also when multiple versions are selected
                return !isInsideGlobal &&
                        VersionsTable.this.getSelectedRowCount() == 1
                        && hasTagNames && CurrentUser.hasVersioningUseRightInRepository("tag_delete", VersionsTable.this.getCurrentRepositoryTreeNode());
            }
            return false;
        }
    }

    /**
     * Deletes a repository entry version.
     */
    class DeleteRepositoryVersionAction extends DeleteRowsAction {

        public DeleteRepositoryVersionAction() {
            super(BasePanel.getLangString("Repository.DeleteVersionEntry.ContextMenu"));
        }

        @Override
        protected void deleteRows(int[] idxs) throws VelnonexException {
            // Walks the indices from last to first, so if a row is removed while the loop runs,
            // the lower indices still to be visited keep pointing at the same rows.
            for (int i = idxs.length - 1; i >= 0; i--) {
                int idx = idxs[i];
                RepositoryVersion repositoryVersion = ((VersionsTableModel) VersionsTable.this.getBaseTableModel()).getRow(idx);
                // A row with no model entry is skipped without any server call.
                if (repositoryVersion != null) {
                    try {
                        // A new client is built for each row from the current user's name, client
                        // id and additional user group.
                        RepositoryClient client = new RepositoryClient(
                                IBISClient.getBlockingInstance(),
                                CurrentUser.getName(),
                                CurrentUser.getClientUID(),
                                CurrentUser.getUsedAdditionalUserGroup());
                        client.deleteObject(repositoryVersion.getObject().getPath(), repositoryVersion.getName());
                    } catch (VelnonexException ex) {
                        Tracer.error("Could not delete the repository object version.", ex);
                        IBISMessage.getInstance().showError(ex);
                    }
                    //next the events from the subscription that the user has with his
                    // client to the server
                    IBISEventWorkerThread.getInstance().getEventsImmediately();
                }
            }
        }

        @Override
        protected String getDeleteQuestion() {
            // Several selected rows get a generic question, and a single row gets a question that
            // names its version, for example 1.3.
            if (getTable().getSelectedRows().length > 1) {
                return BasePanel.getLangString("Repository.DeleteVersions.Question");
            } else {
                RepositoryVersion selectedVersion = ((VersionsTableModel) VersionsTable.this.getBaseTableModel()).getRow(VersionsTable.this.getSelectedRow());
                return BasePanel.getLangString("Repository.DeleteVersion.Question", selectedVersion.getName());
            }
        }

        @Override
        public boolean canPerform() {
            if (super.canPerform()) {
                // Deletion needs write rights on the node, and the selection may contain neither
                // the initial version nor the HEAD version as the model defines them. One such row
                // among the selected rows blocks the whole delete.
                return VersionsTable.this.hasWritableRights() &&
                        !containsInitialVersion(VersionsTable.this.getSelectedRows()) &&
                        !containsHEADVersion(VersionsTable.this.getSelectedRows());
            }
            return false;
        }

        private boolean containsInitialVersion(int[] rowIdxs) {
            // An empty selection gives false, as does containsHEADVersion below.
            for (int rowIdx : rowIdxs) {
                if (((VersionsTableModel) VersionsTable.this.getBaseTableModel()).isInitialVersion(rowIdx)) {
                    return true;
                }
            }
            return false;
        }

        private boolean containsHEADVersion(int[] rowIdxs) {
            for (int rowIdx : rowIdxs) {
                if (((VersionsTableModel) VersionsTable.this.getBaseTableModel()).isHEADVersion(rowIdx)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected BaseTable getTable() {
            // getDeleteQuestion above reads the selected row count through this table.
            return VersionsTable.this;
        }
    }

    /**
     * Use action for arbitrary versions
     */
    class UseRepositoryObjectVersionAsHeadAction extends UseVersionAsHeadAction {

        @Override
        protected RepositoryVersion getRepositoryVersion() {
            return VersionsTable.this.getCurrentRepositoryVersion();
        }

        @Override
        public void afterRestoreRepositoryObject(RepositoryObject repObj) {
            // Reports the restored object through repositoryObjectChanged, so listeners on this
            // table learn of the new head.
            VersionsTable.this.repositoryObjectChanged(repObj);
        }

        @Override
        public boolean canUse() {
            // Restoring needs exactly one selected row, and that row must not be the highest
            // version by the versions' own ordering; the delete check instead compares numbers
            // parsed from the names. The node must also be writable.
            if (super.canUse() && VersionsTable.this.getSelectedRowCount() == 1) {
                RepositoryVersion version = ((VersionsTableModel) VersionsTable.this.getBaseTableModel()).getRow(VersionsTable.this.getSelectedRow());
                final boolean isHEADVersionSelected = ((VersionsTableModel) VersionsTable.this.getBaseTableModel()).isHighestVersion(version);
                return !isHEADVersionSelected && VersionsTable.this.hasWritableRights();
            }
            return false;
        }
    }
}

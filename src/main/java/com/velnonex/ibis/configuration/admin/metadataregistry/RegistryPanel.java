/*
 * Shows the metadata registry as an editable property sheet beside a tree of where each metadata
 * property is allocated, and keeps both in step with the server configuration. The lazy
 * constructor loads both views from the server configuration and then adds listeners on the server
 * properties, the table model and the tree model. Local edits set the registryChanged or
 * allocationsChanged flag and mark the panel dirty. A save writes the registry first, then sends
 * queued renames and deletes, then writes the allocations. The shared flags updateMode, importMode
 * and the two ignoreNext flags let the listeners tell the panel's own changes apart from changes
 * made elsewhere.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.border.GradientTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MetaDataConfigOptions;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetMetadataPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableModel;

/**
 * Lazily built tab panel that shares its dirty state with the embedded property sheet: every path
 * that sets or clears the panel's dirty flag also sets or clears the sheet's flag. Observation
 * events, server property events and table or tree model events all funnel into the same boolean
 * fields.
 */
public class RegistryPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon {

    /* Tracer for logging */
    private static final IBISTracer TRACER = IBISTracer.getTracer(RegistryPanel.class);

    /** Subject of the observation event that refreshes the allocation tree */
    private static final String REFRESH_METADATA = "RefreshMetadata";

    // ui members
    private RegistryTable registryTable;
    private AllocationTree allocationTree;

    private IBISJSplitPane mainSplitPane;
    private IBISPropertySheetMetadataPanel registrySheet;

    /**
     * True while the panel changes its own models or saves, so model listeners and server
     * listeners return early instead of marking the panel dirty or reloading.
     */
    private boolean updateMode = false;
    /**
     * Set by an import so that the next registry event from the server reloads the registry
     * without asking the user; the listener clears it after that one event.
     */
    private boolean importMode = false;
    /**
     * Set by table edits and by a kept local state; only while it is true does a save write the
     * registry and send queued renames and deletes.
     */
    private boolean registryChanged = false;
    /**
     * Set by node inserts or removals in the tree, by queued renames or deletes, and by a kept
     * local state; a save writes the allocations only while it is true.
     */
    private boolean allocationsChanged = false;

    /**
     * Each ignoreNext flag is set right after the panel writes its own property, so the listener
     * drops the next event it receives, whatever its source, and then clears the flag.
     */
    private boolean ignoreNextRegistryEvent = false;
    private boolean ignoreNextAllocationEvent = false;

    // listeners
    private transient ServerRegistryChangeListener serverRegistryChangeListener;
    private transient ServerAllocationChangeListener serverAllocationChangeListener;

    public RegistryPanel() {
        TRACER.debug("RegistryPanel()");
    }

    @Override
    public String getHelpIdentifier() {
        return "Configuration.MetaDataManager";
    }

    /**
     * Can the current user show this panel?
     *
     * @return boolean
     */
    public static boolean canAdd() {
        // The tab is offered only to users who hold the "Metadata Manager" use right; canAddTab
        // delegates here.
        return CurrentUser.hasUseRight("Metadata Manager"); //$NON-NLS-1$
    }

    @Override
    public boolean canAddTab() {
        return canAdd();
    }

    @Override
    public String getTabPaneTitle() {
        return getLangString("MetadataManager"); //$NON-NLS-1$
    }

    @Override
    protected void reloadPanelData() {
        // A refresh first reloads the base panel data and then pulls the registry and allocations
        // from the server again.
        super.reloadPanelData();
        synchronizeRegistry();
    }

    @Override
    protected void lazyConstructor() {
        // The registry sheet goes on the left and the allocation tree on the right of a horizontal
        // split pane.
        setLayout(new BorderLayout(10, 10));

        this.registryTable = new RegistryTable();

        registrySheet = new RegistrySheetPanel(registryTable);
        registrySheet.setToolBarVisible(false);
        registrySheet.setSortingCategories(true);
        registrySheet.setSortingProperties(true);
        registrySheet.setMode(1);
        registrySheet.setFeatureModifyEnabled(true);

        IBISJPanel registryPanel = new IBISJPanel(new BorderLayout());
        registryPanel.add(registrySheet, BorderLayout.CENTER);
        // The tree's context menu gets metadata import and export entries after the default import
        // and export actions; both entries send their command names back to actionPerformed.
        this.allocationTree = new AllocationTree() {
            @Override
            protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
                super.appendImportExportActionsToContextMenu(popupMenu);
                addImportMenu(popupMenu);
                addExportMenu(popupMenu);
            }
        };
        allocationTree.setBorder(
                new CompoundBorder(
                        new GradientTitledBorder(getLangString("PropertyRegistryAllocationTitle")), BorderFactory
                                .createEmptyBorder(4, 4, 4, 4)));
        // Selecting a node in the tree selects and scrolls to the matching registry row.
        allocationTree.addTreeSelectionListener(event -> allocationSelectionChanged());

        IBISJPanel allocationPanel = new IBISJPanel(new BorderLayout());
        allocationPanel.add(new TreeDecorator(allocationTree), BorderLayout.CENTER);

        // create the main split pane
        mainSplitPane = IBISComponentFactory
                .createHorizontalSplitPane(registryPanel, allocationPanel)
                .withName("Background");
        mainSplitPane.setOpaque(false);
        // The divider position is restored only when a value was stored earlier by the shutdown
        // event handler.
        if (WorkSpace
                .existsProperty(MetaDataConfigOptions.DividerLocationTreeAndEditor)) {
            mainSplitPane
                    .setDividerLocation(WorkSpace
                            .getIntegerProperty(MetaDataConfigOptions.DividerLocationTreeAndEditor));
        }

        add(mainSplitPane, BorderLayout.CENTER);

        // Shutdown stores the divider position, destruction removes the server listeners, and a
        // RefreshMetadata event rebuilds the allocation tree.
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
        ObservationManager.register(REFRESH_METADATA, this);

        // The registry must be loaded before the tree, because refreshTree builds the allocations
        // against the registry read back from the table.
        initializeMetadataRegistry();
        refreshTree();

        // The server listeners are added only after the initial load, so that load is not handled
        // as a server change.
        serverRegistryChangeListener = new ServerRegistryChangeListener();
        ServerConfiguration.addPropertyChangeListener(ServerConfiguration.MetadataRegistryDefault.getName(),
                serverRegistryChangeListener);
        serverAllocationChangeListener = new ServerAllocationChangeListener();
        ServerConfiguration.addPropertyChangeListener(ServerConfiguration.MetadataAllocationsDefault.getName(),
                serverAllocationChangeListener);

        // One listener handles both row changes of the table model and property changes of the
        // underlying sheet model; both mark the registry as changed.
        TableModelChangeListener tableModelChangeListener = new TableModelChangeListener();
        this.registryTable.getModel().addTableModelListener(tableModelChangeListener);
        this.registryTable.getTM().addPropertyChangeListener(tableModelChangeListener);

        this.allocationTree.getTreeModel().addTreeModelListener(
                new TreeModelChangeListener());

        // The panel subscribes to plugin events, but receiveEventList does nothing with them.
        IBISEventWorkerThread.getInstance().subscribe(this, "PluginEvent");
    }

    private final static String CMD_METADATA_IMPORT = "MetadataImport";
    private final static String CMD_METADATA_EXPORT = "MetadataExport";

    private void addExportMenu(ISPopupMenu menu) {
        IBISJMenuItem myMenuMetadataExport = createAndRegisterMenuItem(CMD_METADATA_EXPORT, true);
        menu.add(myMenuMetadataExport);
    }

    private void addImportMenu(ISPopupMenu menu) {
        IBISJMenuItem myMenuMetadataImport = createAndRegisterMenuItem(CMD_METADATA_IMPORT, true);
        menu.add(myMenuMetadataImport);
    }

    private final static String CMD_METADATE_DEPLOY = "MetadataDeploy";

    private void addDeployMenu(JMenu menu) {
        IBISJMenuItem myMenuMetadadaDeploy = createAndRegisterMenuItem(CMD_METADATE_DEPLOY, true);
        menu.add(myMenuMetadadaDeploy);
    }

    @Override
    public void save() {
        // Saving the tab is the same as the Save command.
        this.saveProperties();
    }

    @Override
    public String getComponentName() {
        return "MetadataManager";
    }

    //--------------------------------------------------------------------------

    private void refreshTree() {
        TRACER.debug("refreshTree");

        // The server allocations are copied and then passed to the tree together with the registry
        // taken from the table.
        MapProperty allocations = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault).copy();
        this.allocationTree.updateMetadataAllocations(this.registryTable.toMetadataRegistry(), allocations, true);
    }

    private void initializeMetadataRegistry() {
        TRACER.debug("initializeRegistry");

        // The property array of the copied server registry replaces the table's properties.
        MapProperty propertyRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault).copy();
        this.registryTable.getTM().setProperties(propertyRegistry.getPropertyArray());
    }

    /**
     * Reloads the registry from the server configuration and merges it into the table and the allocation tree.
     */
    private void synchronizeRegistry() {
        TRACER.debug("synchronizeRegistry");

        try {
            // The server configuration is reinitialized first; if that fails, the failure is only
            // logged and the values already held are used.
            ServerConfiguration.getHandler().initialize();
        } catch (VelnonexException e) {
            TRACER.debug("Refresh for Server changes failed");
        }
        MapProperty metadata = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
        // The filtered registry is built into a new map so that Link properties whose target can't
        // be resolved are left out.
        MapProperty copyMetaData = new MapProperty();
        copyMetaData.clear();

        updateMetaDataBeforeSet(metadata, copyMetaData);

        // updateMode stops the merge from marking the panel dirty and stops the server listeners
        // from reacting while the table and tree are merged.
        this.updateMode = true;
        this.registryTable.mergeRegistry(copyMetaData);
        this.synchronizeAllocations();
        this.updateMode = false;
    }

    /**
     * Synchronizes the registry later on the event dispatch thread.
     */
    protected void updateRegistry() {
        // The merge is queued with invokeLater, so it runs on the event dispatch thread after the
        // current event has been handled.
        SwingUtilities.invokeLater(this::synchronizeRegistry);
    }

    /**
     * Refresh allocations tree
     */
    void synchronizeAllocations() {
        TRACER.debug("synchronizeAllocations");
        // The expansion and selection state of the tree is saved before the merge and restored
        // afterwards, so a merge does not collapse the user's view.
        TreeState state = TreeUIUtil.saveTreeState(this.allocationTree);
        this.updateMode = true;
        final MapProperty propertyRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
        TRACER.debug("Actual server props: " + propertyRegistry);
        // The server allocations are merged against the current registry table, so the tree
        // matches the properties it now holds.
        this.allocationTree.mergeAllocations(propertyRegistry, this.registryTable);
        this.updateMode = false;
        TreeUIUtil.restoreTreeState(this.allocationTree, state);
    }

    private void importProperties(ActionEvent event){
        // importMode is set before the import runs, so the registry event that the import causes
        // reloads the registry without the warning dialog.
        this.importMode = true;
        registrySheet.getImportAction().actionPerformed(event);
        reloadPanelData();
        updateRegistry();
    }

    private void exportProperties(ActionEvent event){
        // Export is refused while there are unsaved edits, because the export would not contain
        // them.
        if (isDirty()) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("ExportMetadataDirtyWarning"));
        } else {
            registrySheet.getExportAction().actionPerformed(event);
        }
    }

    private void deployProperties(ActionEvent event){
        registrySheet.getDeployAction().actionPerformed(event);
    }

    private void processRenamedOrDeletedProperties(){

        //Properties were renamed or deleted
        if(!registrySheet.getPropertiesToRename().isEmpty() || !registrySheet.getPropertiesToDelete().isEmpty()) {
            allocationsChanged = true;
        }
        processRenamedProperties(registrySheet.getPropertiesToRename());
        processDeletedProperties(registrySheet.getPropertiesToDelete());
        // The server answers a rename or delete with its report, which counts as done. Any other
        // failure is rethrown, so the save fails and the queues are kept.
        registrySheet.clearPropertiesToRenameOrDelete();

    }

    private void processRenamedProperties(Map<String, TranslatableText> toRename) {
        // The client is built from the current user's name, client UID and additional user group;
        // nothing is sent when the rename map is empty.
        MetadataClient mc = new MetadataClient(IBISClient.getInstance(), CurrentUser.getName(),
                CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
        if(!toRename.isEmpty()) {
            try {
                mc.renameMetadata(toRename);
            } catch(Exception ex1) {
                showReport(ex1);
                TRACER.debug(ex1);
                // An exception that is not a report becomes an IllegalStateException, which
                // reaches the catch in saveProperties and marks the save as failed.
                if (!isReport(ex1)) {
                    throw new IllegalStateException(ex1);
                }
            }
        }
    }

    /**
     * A null result does nothing. Only an VelnonexException that WizardProtocol.isReport accepts
     * opens the report dialog; any other result is ignored.
     */
    protected void showReport(Object result) {
        if (result == null) {
            return;
        }

        try {
            // getReport returns null for anything but a report exception, so only such a report is
            // added to the dialog and the dialog opened.
            WizardProtocol report = getReport(result);
            if(report != null) {
                ReportDialog.addReport(report);
                ReportDialog.openDialog();
            }
        } catch (Exception e) {
            TRACER.error("showReport()", e);
            IBISMessage.getInstance().showErrorByKey("InternalErrorImport", e);
        }

    }

    private static boolean isReport(Exception e) {
        // The instanceof check comes first, so WizardProtocol.isReport only gets VelnonexException
        // values.
        return e instanceof VelnonexException && WizardProtocol.isReport((VelnonexException) e);
    }

    protected WizardProtocol getReport(Object result) throws Exception {
        if (result instanceof VelnonexException) {
            VelnonexException velnonexException = (VelnonexException) result;
            if(WizardProtocol.isReport(velnonexException)) {
                WizardProtocol report = new WizardProtocol(velnonexException);
                // The report is stamped with the current time and the current user's name before
                // it is shown.
                report.setReportDate(new Date());
                report.setUser(CurrentUser.getName());
                return report;
            }
        }
        return null;
    }

    private void processDeletedProperties(Set<TranslatableText> toDelete) {
        MetadataClient mc = new MetadataClient(IBISClient.getInstance(), CurrentUser.getName(),
                CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
        if(!toDelete.isEmpty()) {
            try {
                mc.deleteMetadata(toDelete);
            } catch(Exception e) {
                TRACER.debug(e);
                showReport(e);
                if (!isReport(e)) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * saveMetadataConfiguration Save metadata configuration to server.
     */
    private void saveProperties() {
        TRACER.debug("saveMetadataConfiguration");

        // updateMode stays true for the whole save, so store and redraw calls made during it do
        // not mark the models as changed again.
        this.updateMode = true;
        boolean saveFailed = false;

        // The registry is written first, so renames and deletes are sent to the server only after
        // the new registry has been stored.
        if (this.registryChanged) {
            try {
                ServerConfiguration.setProperty(this.registryTable.toMetadataRegistry().copy());

                // An exception from a rename or delete that is not a report skips both the ignore
                // flag and modelStored and marks the save as failed.
                processRenamedOrDeletedProperties();

                // The flag is set after setProperty, so the listener drops the next registry event
                // it receives.
                this.ignoreNextRegistryEvent = true;

                this.registryTable.modelStored();
            } catch (Exception e) {
                TRACER.error("saveProperties()", e);
                saveFailed = true;
                IBISMessage.getInstance().showError(e);
            }
        }

        // Allocations are written only if the registry part did not fail; with registryChanged
        // false and allocationsChanged true, only the allocations are written.
        if (!saveFailed && this.allocationsChanged) {
            try {

                ServerConfiguration.setProperty(this.allocationTree.toMetadataAllocationProperty().copy());

                this.ignoreNextAllocationEvent = true;

                this.allocationTree.modelStored();
                this.allocationTree.treeDidChange();
            } catch (Exception ex) {
                TRACER.error("saveProperties()", ex);
                saveFailed = true;
                IBISMessage.getInstance().showError(ex);
            }
        }

        // Dirty state and both change flags are cleared only on full success; after any failure
        // they stay set, so the next save tries again.
        if (!saveFailed) {
            setDirty(false);
            this.registrySheet.setDirty(false);
            this.registryChanged = false;
            this.allocationsChanged = false;
        }

        this.updateMode = false;
    }

    //--------------------------------------------------------------------------

    /**
     * A new node was selected in the allocation tree.
     */
    protected void allocationSelectionChanged() {
        // Nothing happens when the selection was cleared.
        if (this.allocationTree.getSelectedNodeCount() == 0) {
            return;
        }

        DiagramObjectTreeNode selectedNode = this.allocationTree.getSelectedNode();
        String propertyName = selectedNode.getObjectName();

        TableModel model = this.registryTable.getModel();
        // The rows are scanned in order and column 0 is read; category rows are skipped and the
        // first property row whose name equals the node's object name is selected.
        for (int i = 0; i < model.getRowCount(); i++) {
            Object selectedValue = model.getValueAt(i, 0);
            if (selectedValue instanceof PropertySheetTableModel.Item) {
                PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) selectedValue;
                if (item.isProperty() && propertyName.equals(item.getProperty().getName())) {
                    this.registryTable.getSelectionModel().setSelectionInterval(i, i);
                    this.registryTable.scrollRectToVisible(this.registryTable
                            .getCellRect(i, 0, true));
                    break;
                }
            }
        }
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */

    @Override
    public void actionPerformed(ActionEvent event) {
        // Refresh, Save and the metadata import, export and deploy commands are handled here; any
        // other command goes to the base class.
        String sourceText = getSourceText(event);

        if ("Refresh".equals(sourceText)) //$NON-NLS-1$
        {
            reloadPanelData();
        } else if ("Save".equals(sourceText)) //$NON-NLS-1$
        {
            saveProperties();
        } else if (CMD_METADATA_EXPORT.equals(sourceText)) {
            exportProperties(event);
        } else if (CMD_METADATA_IMPORT.equals(sourceText)) {
            importProperties(event);
        } else if (CMD_METADATE_DEPLOY.equals(sourceText)) {
            deployProperties(event);
        } else {
            super.actionPerformed(event);
        }
    }

    /**
     * @see ObservationObserver#eventOccurred(java.lang.String, java.lang.Object)
     */

    @Override
    public void eventOccurred(String subject, Object object) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        // On shutdown the current divider position is stored, so lazyConstructor can restore it
        // next time.
        if ("TOOLSET_SHUTDOWN".equals(subject)) {
            WorkSpace.setIntegerProperty(
                    MetaDataConfigOptions.DividerLocationTreeAndEditor,
                    this.mainSplitPane.getDividerLocation());
        } else if ("TOOLSET_DESTRUCTOR".equals(subject)) {
            // On destruction both server property listeners are removed, so server changes no
            // longer reach this panel.
            ServerConfiguration.removePropertyChangeListener(ServerConfiguration.MetadataRegistryDefault.getName(),
                    this.serverRegistryChangeListener);
            ServerConfiguration.removePropertyChangeListener(ServerConfiguration.MetadataAllocationsDefault.getName(),
                    this.serverAllocationChangeListener);
        } else if (REFRESH_METADATA.equals(subject)) {
            refreshTree();
        }
    }

    //--------------------------------------------------------------------------

    private class ServerRegistryChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            TRACER.debug("ServerRegistryChangeEvent received."); //$NON-NLS-1$

            // The order of the checks matters: an ignore flag is checked and cleared before
            // updateMode, so a flagged event is dropped even when it arrives during an update.
            if (RegistryPanel.this.ignoreNextRegistryEvent) {
                TRACER.debug("Next registry event ignored"); //$NON-NLS-1$

                RegistryPanel.this.ignoreNextRegistryEvent = false;
                return;
            }

            // During the panel's own updates the event is dropped and no flag is changed.
            if (RegistryPanel.this.updateMode) {
                TRACER.debug("In update mode."); //$NON-NLS-1$

                return;
            }

            // After an import, the first registry event clears importMode and reloads the registry
            // without a warning.
            if (RegistryPanel.this.importMode) {
                TRACER.debug("In import mode."); //$NON-NLS-1$

                RegistryPanel.this.importMode = false;

                updateRegistry();
                return;
            }

            // ask the user whether the server changes should replace the local state
            if (RegistryPanel.this.isShowing() && hasToDisplayWarning(event)) {
                int option = IBISMessage
                        .getInstance()
                        .showWarningOkCancel(
                                BasePanel.getLangString("PropertyRegistryServerConfigChanged"),
                                BasePanel.getLangString("Hint"));
                // Any answer other than OK (0) keeps the local state and marks everything changed,
                // so the next save writes the local registry and allocations back over the
                // server's.
                if (option != 0) {
                    RegistryPanel.this.allocationsChanged = true;
                    RegistryPanel.this.registryChanged = true;
                    RegistryPanel.this.setDirty(true);
                    RegistryPanel.this.registrySheet.setDirty(true);
                    return;
                }
            }
            updateRegistry();
        }

        private boolean hasToDisplayWarning(PropertyChangeEvent event) {
            // An event without a source always shows the warning; an event whose source is this
            // client's UID or a ServerConfigurationHandler does not.
            if (event.getSource() == null) {
                return true;
            }

            return !
                    event.getSource().equals(CurrentUser.getClientUID()) &&
                            !(event.getSource() instanceof ServerConfigurationHandler);
        }

        /**
         * Synchronizes the registry later on the event dispatch thread.
         */
        private void updateRegistry() {
            // Like the outer updateRegistry, this queues synchronizeRegistry on the event dispatch
            // thread.
            SwingUtilities.invokeLater(RegistryPanel.this::synchronizeRegistry);
        }
    }

    private class ServerAllocationChangeListener implements
            PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            TRACER.debug("ServerAllocationChangeEvent received."); //$NON-NLS-1$

            // An allocation event caused by the panel's own save is dropped once and the flag is
            // cleared.
            if (RegistryPanel.this.ignoreNextAllocationEvent) {
                TRACER.debug("Next allocation event ignored"); //$NON-NLS-1$

                RegistryPanel.this.ignoreNextAllocationEvent = false;
                return;
            }

            if (RegistryPanel.this.updateMode) {
                TRACER.debug("In update mode."); //$NON-NLS-1$
                return;
            }

            // The allocations are merged later on the event dispatch thread without asking the
            // user, unlike registry changes.
            SwingUtilities.invokeLater(RegistryPanel.this::synchronizeAllocations);
        }
    }

    //--------------------------------------------------------------------------

    /**
     * TreeModelChangeListener.
     */
    private class TreeModelChangeListener implements TreeModelListener {

        /**
         * Changed nodes, such as renamed allocations, don't mark the tree as modified; only
         * inserts and removals do.
         */
        @Override
        public void treeNodesChanged(TreeModelEvent e) {
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("treeNodesRemoved - " + e.getTreePath().getLastPathComponent()); //$NON-NLS-1$
            }
            setModified();
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("treeNodesInserted - " + e.getTreePath().getLastPathComponent()); //$NON-NLS-1$
            }

            setModified();
        }

        /**
         * Inserts and removals made during the panel's own merges are skipped because updateMode
         * is set then.
         */
        private void setModified() {
            if (RegistryPanel.this.updateMode) {
                return;
            }

            RegistryPanel.this.allocationsChanged = true;
            RegistryPanel.this.setDirty(true);
            RegistryPanel.this.registrySheet.setDirty(true);
        }
    }

    private class TableModelChangeListener implements TableModelListener,
            PropertyChangeListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            // Table changes made during merges or saves are skipped because updateMode is set
            // then.
            if (RegistryPanel.this.updateMode) {
                return;
            }

            setModified();

            // A deleted row rebuilds the allocation tree, so tree nodes for the removed property
            // are merged against the smaller registry.
            if (e.getType() == TableModelEvent.DELETE) {
                synchronizeAllocations();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (RegistryPanel.this.updateMode) {
                return;
            }

            setModified();
        }

        /**
         * Unlike the tree listener, this sets registryChanged, so the next save writes the
         * registry.
         */
        private void setModified() {
            RegistryPanel.this.registryChanged = true;
            RegistryPanel.this.setDirty(true);
            RegistryPanel.this.registrySheet.setDirty(true);
        }
    }

    //--------------------------------------------------------------------------

    private class RegistrySheetPanel extends IBISPropertySheetMetadataPanel {

        /**
         * Constructor.
         */
        public RegistrySheetPanel(IBISPropertySheetTable table) {
            super(table);
        }

        @Override
        protected ISPopupMenu getPopupMenu() {
            // Each request for the sheet's popup menu gets a new menu with the extra allocation
            // entry.
            return new RegistryPopupMenu();
        }

        //----------------------------------------------------------------------

        /**
         * Customized popup menu.
         */
        class RegistryPopupMenu extends DefaultPropertySheetPopupMenu {

            RegistryPopupMenu() {
                super();
            }

            @Override
            protected void appendOtherContextMenuItems() {
                addSeparator();

                // The action is handed the outer panel's registry table and allocation tree
                // through these two overrides.
                final ShowAllocationsAction showAction = new ShowAllocationsAction() {
                    @Override
                    public RegistryTable getRegistryTable() {
                        return RegistryPanel.this.registryTable;
                    }

                    @Override
                    public AllocationTree getAllocationTree() {
                        return RegistryPanel.this.allocationTree;
                    }
                };

                // The entry is enabled only when the action reports that it can show allocations.
                addActionMenuItem(showAction, showAction.canShow());
            }
        }

        @Override
        protected DefaultAddPropertyDialog getAddMetadataDialog() {
            return new AddMetadataDialog();
        }

        /**
         * Dialog for adding a metadata property.
         */
        protected class AddMetadataDialog extends DefaultAddPropertyDialog {
            /**
             * Constructor. Creates a dialog.
             */
            protected AddMetadataDialog() {
                super();
            }

            /**
             * Retrieve the property types that can be added as metadata.
             *
             * @return an array of supported property types
             */
            @Override
            protected String[] getSupportedPropertyTypes() {
                // Only these property types are offered in the dialog for adding a metadata
                // property.
                return new String[]{"String", "Text", "Integer", "Double", "Date", "TimePeriod", "Cost", "Boolean",
                        "ExternalDocument", "I18NString", "I18NText", "I18NDocumentExternal", "LinkToObject",
                        "MultipleMetadata"};
            }
        }

        @Override
        protected AbstractAction getRenameAction() {
            return new RenameMetadataAction();
        }

        /**
         * Renames a metadata property.
         */
        private class RenameMetadataAction extends DefaultEditPropertyAction {
            /**
             * Constructor.
             */
            private RenameMetadataAction() {
                super();
            }

            /**
             * Rename the property in the table and also in the tree.
             */
            @Override
            public void perform(ActionEvent event) throws VelnonexException {
                // The edit dialog is prefilled with the current name and every translated name;
                // the same values go into oldTranslatableText, which is used later to queue the
                // server rename.
                IBISProperty oldValue = RegistrySheetPanel.this.getTable().getSelectedProperty();

                DefaultEditPropertyDialog dialogDefault = getEditDialog();
                TranslatableText oldTranslatableText = new TranslatableText(oldValue.getName());
                dialogDefault.setPropertyName(oldValue.getName());
                if(oldValue.getNames() != null && oldValue.getNames().size() > 0 ) {
                    Map<String, String> i18nNames = oldValue.getNames();
                    for(Map.Entry<String, String> entry : i18nNames.entrySet() ) {
                        dialogDefault.addTranslatableAttribute(entry.getKey(), entry.getValue());
                        oldTranslatableText.setAdditionalLanguageText(entry.getKey(), entry.getValue());
                    }
                }
                dialogDefault.pack();
                dialogDefault.pack();
                dialogDefault.setLocationRelativeTo(dialogDefault.getOwner());
                dialogDefault.setVisible(true);
                // A canceled dialog leaves the table, the tree and the rename queue unchanged.
                if (dialogDefault.isCanceled()) {
                    return;
                }

                // The new property is a copy of the old one under the entered name; each language
                // of the new translatable name is then set on it.
                IBISProperty newValue = oldValue.copy(dialogDefault.getPropertyName());

                IBISTranslatableTextField newTranslatablePropertyName = ((IBISTranslatableTextField) dialogDefault.getTranslatablePropertyName());
                if(newTranslatablePropertyName != null && newTranslatablePropertyName.getTranslatableText().hasAdditionalLanguages()) {
                    Set<String> additionalLanguages = newTranslatablePropertyName.getTranslatableText().getExistingLanguages();
                    for (String strLangKey : additionalLanguages) {
                        newValue.setName(strLangKey, newTranslatablePropertyName.getTranslatableText().getLanguageText(strLangKey));
                    }
                }


                ((IBISPropertySheetTableModel) RegistrySheetPanel.this.getTable().getModel())
                        .removeProperty(oldValue);

                // The old property is removed before this check, so keeping the same name does not
                // count as a clash; on a clash the old property is added back and an error is
                // shown.
                if (((IBISPropertySheetTableModel) RegistrySheetPanel.this.getTable().getModel())
                        .containsProperty(newValue.getName())) {
                    dialogDefault.showError(dialogDefault.getTranslatablePropertyName(),
                            "PropertySheetPanelAddDialogErrorNameExists");
                    ((IBISPropertySheetTableModel) RegistrySheetPanel.this.getTable().getModel())
                            .addProperty(oldValue);
                    return;
                }

                // The renamed property is marked as new before it is added to the table.
                newValue.setNew(true);
                ((IBISPropertySheetTableModel) RegistrySheetPanel.this.getTable().getModel())
                        .addProperty(newValue);

                // Every tree node allocated to the old name gets the new name, and nodeChanged
                // redraws it without marking the allocations changed.
                List<AllocationTreeNode> foundAllocations = allocationTree
                        .getAllocationNodes(oldValue.getName());
                for (AllocationTreeNode allocationTreeNode : foundAllocations) {
                    allocationTreeNode.setUserObject(newValue.getName());
                    allocationTree.getTreeModel().nodeChanged(
                            allocationTreeNode);
                }

                // A server rename is queued only when the default-language name changed; for
                // example, editing only a translation of "Owner" changes the table but queues
                // nothing.
                if(newTranslatablePropertyName != null) {
                    TranslatableText newTranslatableText = newTranslatablePropertyName.getTranslatableText();
                    if(!oldTranslatableText.getDefaultLanguageText().equals(newTranslatableText.getDefaultLanguageText())) {
                        RegistrySheetPanel.this.addToRename(oldTranslatableText.getDefaultLanguageText(), newTranslatableText);
                    }
                }
            }
        }

        @Override
        protected AbstractAction getDeleteAction() {
            return new DeleteMetadataAction();
        }

        /**
         * Delete.
         */
        private class DeleteMetadataAction extends DefaultDeletePropertyAction {
            /**
             * Constructor.
             */
            private DeleteMetadataAction() {
                super();
            }

            /**
             * @see com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel.DefaultDeletePropertyAction#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent event) {
                // The user must confirm with Yes; any other answer leaves the property in place.
                String propertyName = RegistrySheetPanel.this.getTable().getSelectedProperty().getName();
                String question = BasePanel.getLangString("PropertyRegistryPanelAskDeleteProperty",
                        propertyName);
                // Deletion goes ahead only when the answer is yes.
                int option = IBISMessage.getInstance().showQuestion(RegistrySheetPanel.this, question, JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION) {
                    return;
                }

                IBISProperty p = RegistrySheetPanel.this.getTable().getSelectedProperty();
                // The name and all its translations are collected, so the server delete queued at
                // save time can match the property in every language.
                TranslatableText tt = new TranslatableText(p.getName());

                if (p.getNames() != null && !p.getNames().isEmpty()) {
                    for(Map.Entry<String, String> i18n : p.getNames().entrySet()) {
                        tt.setAdditionalLanguageText(i18n.getKey(), i18n.getValue());
                    }
                }
                // All tree nodes allocated to the property are deleted first, and each of these
                // removals marks the allocations as changed.
                List<AllocationTreeNode> foundAllocations = allocationTree
                        .getAllocationNodes(p.getName());
                for (AllocationTreeNode allocationTreeNode : foundAllocations) {
                    allocationTree.getTreeModel().deleteNode(allocationTreeNode);
                }
                // Removing the property from the model triggers the table's delete event, which
                // also rebuilds the allocation tree.
                registryTable.getTM().removeProperty(p);

                // The delete is only queued here; it is sent to the server by the next successful
                // registry save.
                RegistrySheetPanel.this.addToDelete(tt);
            }
        }
    }

    private void updateMetaDataBeforeSet(MapProperty metadata, MapProperty copyMetaData) {
        // Every property is copied from metadata into copyMetaData, except Link properties whose
        // target can't be resolved.
        List<String> propertyNames = metadata.getPropertyNames();
        for (String property : propertyNames) {
            IBISProperty ibisProperty = metadata.get(property);
            // A Link property whose value is null is not copied.
            if (ibisProperty != null && ibisProperty.getCategory().equals("Link")) {
                LinkToObject value = (LinkToObject) ibisProperty.getValue();
                if (value != null) {

                    String modelName = value.getModelName();
                    String objectID = value.getObjectID();

                    try {
                        // If both model name and object ID are set, the module is looked up in the
                        // server workflow tree; the property is copied only if the module is
                        // found, after its current name is written into the link.
                        if (!modelName.isEmpty() && !objectID.isEmpty()) {
                            I_WorkflowModule moduleById = BasePanel
                                    .getWorkflowPanel()
                                    .getServerWorkflowTree().getWorkflow(modelName).getModuleById(objectID);
                            if (moduleById != null) {
                                value.setObjectName(moduleById.getName());
                                copyMetaData.setProperty(ibisProperty);
                            }
                        } else {
                            // A link that lacks a model name or an object ID is copied as it is,
                            // without a lookup.
                            copyMetaData.setProperty(ibisProperty);
                        }
                    } catch (Exception e) {
                        TRACER.debug(e.fillInStackTrace());
                        // Only the failing property is skipped; the loop goes on with the next one.
                        continue;
                    }
                }
            } else {
                // Properties of any category other than Link are copied unchanged.
                copyMetaData.setProperty(ibisProperty);
            }
        }
    }

    /**
     * We do not react on Plugin events.
     */
    @Override
    public void receiveEventList(Vector<EventData> eventList) {

    }

    @Override
    public Character getTabIconFileName() {
        return '\uf7bf';
    }
}

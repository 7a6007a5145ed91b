/*
 * Shows a monitoring tab where the user picks a data source and a table, sets a row limit and
 * fetches rows into a MonitorPane, which is rebuilt on every fetch or view change. Data sources
 * are the fixed "IS Log Database" entry plus connector modules from the module tree. Tables come
 * either from the log server client or from database metadata loaded by a worker thread, and
 * internal tables are filtered out. Saved views are XML files whose names carry the user, table
 * and view name. lazyConstructor must run before reloadPanelData does anything, since it creates
 * the pane, combo boxes and spinner and registers for process log events and the shutdown
 * notification, on which the current view is written back to disk.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.db.MainDialogWorkerThread;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexConnectionTableDef;
import com.velnonex.ibis.server.log.VelnonexEventsTableDef;
import com.velnonex.ibis.server.log.VelnonexKeyManagerTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * As an ItemListener the panel refetches on any item event without filtering the state change; the
 * combo boxes below are wired to the inner listeners instead.
 */
public class ProcessLogPanel extends LazyTabbedPaneComponent implements ItemListener, ObservationObserver,
        TabWithIcon {

    /**
     * Shared prefix of monitor types, log IDs and view file names, so a file
     * "_bob_alltablesorders_daily" belongs to user bob, table orders and view daily.
     */
    public static final String ALL_TABLES = "alltables";

    private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessLogPanel.class);
    private static final String UNDERSCORE = "_";
    private static final String CMB_DATASOURCE_NAME = "cmb_datasource";
    /**
     * Internal-table prefixes are compared against lower-cased table names; "ibis" also matches
     * "ibis_as4", which isIbisBinaryStoreTable excludes so AS4 tables stay listed.
     */
    private static final String CACHE_TABLE_PREFIX = "ispn";
    private static final String REPOSITORY_TABLE_PREFIX = "jcr";
    private static final String IBIS_BINARY_STORE_TABLE_PREFIX = "ibis";
    private static final String IBIS_AS4_TABLE_PREFIX = "ibis_as4";
    /**
     * Bounds and default of the row limit spinner; the default also replaces an out-of-range value
     * before a fetch.
     */
    private static final Long ROW_COUNT_MIN_VALUE = 1L;
    private static final Long ROW_COUNT_MAX_VALUE = Long.MAX_VALUE;
    private static final Long ROW_COUNT_DEFAULT_VALUE = 100L;
    private static final String EMPTY = "";
    /**
     * Light red background used for rows of color level 0 in the monitor table.
     */
    private static final Color ERROR_COLOR = new Color(255, 200, 200);

    /**
     * Identifier handed to each rebuilt MonitorPane, built by createLogID from the current data
     * source and table.
     */
    private String logID = null;
    /**
     * Set both from the worker thread and again by getTableList; transient, so it is not
     * serialized with the panel.
     */
    private transient NativeSyntax nativeSyntax;
    /**
     * Connection parameters of the last connector data source that loaded, passed to every rebuilt
     * pane; choosing "IS Log Database" leaves the previous value in place.
     */
    private IBISPropertyHandler databasePropertyHandler;
    /**
     * Null until lazyConstructor runs, which is why reloadPanelData and eventOccurred check it
     * first.
     */
    private MonitorPane processLogPane = null;
    private MonitorTable monitorTable = null;
    /**
     * Last data source chosen by the user; reloadPanelData and a failed connection restore it, and
     * while empty both fall back to "IS Log Database".
     */
    private String preSelectedDatabaseName = EMPTY;

    // UI elements
    private IBISJComboBox<String> comboBoxDatasources;
    private IBISJComboBox<String> comboBoxTables;
    private IBISJSpinner rowsLimit;
    /**
     * Handles data source selection, reacting only to SELECTED so the DESELECTED event for the
     * previous item is ignored. The blank " " entry clears the table list and disables the row
     * limit; any other name loads its tables through databaseSelected and fills the table combo
     * box.
     */
    private final transient ItemListener itemListener = new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {

            if (e.getStateChange() == ItemEvent.SELECTED) {
                String selectedDatabaseName = comboBoxDatasources.getSelectedItemString();
                // A blank selection is remembered too, but reloadPanelData never restores it
                // because getDatasourceList never contains " ".
                preSelectedDatabaseName = selectedDatabaseName;
                if (selectedDatabaseName != null && selectedDatabaseName.equals(" ")) {
                    rowsLimit.setEnabled(false);
                    comboBoxTables.removeAllItems();
                    return;
                }
                if (StringUtil.isSet(selectedDatabaseName)) {
                    databaseSelected(selectedDatabaseName, true);
                }
                // Undoes the disabling done for the blank entry, including the spinner's text
                // field.
                rowsLimit.setEnabled(true);
                ((JSpinner.DefaultEditor) rowsLimit.getEditor()).getTextField().setEditable(true);
            }
        }
    };
    /**
     * Replaces the MonitorPane's own view listener. For a chosen view name it scans the view
     * directory for the current user's file of that view, cuts the table name out of it, checks
     * that the data source and table still exist, selects both, rebuilds the pane and opens the
     * view.
     */
    private final transient ItemListener viewItemListenerPL = evt -> {
        Object item = evt.getItem();
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            String viewName = item.toString();
            String viewCmpName = "";
            File directory = new File(processLogPane.get_viewDirectory());
            // File.list returns null when the path is not a readable directory, in which case the
            // selection does nothing.
            String[] files = directory.list();
            if (StringUtil.isNotSet(viewName)) {
                return;
            }
            if (files != null) {
                // The server table list is fetched only on the first IS Log view file met;
                // isLoaded returns true, so later files reuse tableNames.
                boolean loaded = false;
                List<String> tableNames = new ArrayList<String>();
                for (String file : files) {
                    Document viewDoc = null;
                    String viewFilePrefix = UNDERSCORE + CurrentUser.getName() + UNDERSCORE + ALL_TABLES;
                    // Only files with the current user's "_<user>_alltables" prefix are parsed; a
                    // file that does not parse leaves viewDoc null and is skipped.
                    if (file.startsWith(viewFilePrefix)) {
                        viewDoc = XmlUtil.getDocument(processLogPane.get_viewDirectory() + file);
                    }
                    if (viewDoc != null) {
                        Element root = viewDoc.getRootElement();
                        String viewDBName = root.attributeValue(MonitorHelper.getElementDatabase());
                        // A view without a database attribute counts as an IS Log Database view,
                        // and its file is matched against each known log table name.
                        if (viewDBName == null || "IS Log Database".equals(viewDBName)) {
                            loaded = isLoaded(loaded, tableNames);
                            for (String tableName : tableNames) {
                                String isLogDBView = UNDERSCORE + CurrentUser.getName() + UNDERSCORE + ALL_TABLES
                                                + tableName;
                                // For user bob, table orders and view daily, isLogDBView is
                                // "_bob_alltablesorders" (length 20), so substring(21) of
                                // "_bob_alltablesorders_daily" is "daily" and the file matches.
                                if (file.startsWith(isLogDBView) && viewName.equals(file.substring(isLogDBView.length() + 1))) {
                                    viewCmpName = file;
                                    break;
                                }
                            }
                        } else {
                            // For a connector view the view name is the text after the last
                            // underscore, e.g. "daily" from "_bob_alltablesorders_daily".
                            String fileViewName = file.substring(file.lastIndexOf(UNDERSCORE) + 1);
                            if (viewName.equals(fileViewName)) {
                                viewCmpName = file;
                                break;
                            }
                        }
                    }
                }
                // When no file matched, viewCmpName stays empty and the selection has no effect.
                if (StringUtil.isSet(viewCmpName)) {
                    String strWrd = UNDERSCORE + CurrentUser.getName() + UNDERSCORE + ALL_TABLES;
                    // The table name is cut out of a file name of the form
                    // "_<user>_alltables<table>_<view>". For user "bob", table "orders" and view
                    // "daily", the file is "_bob_alltablesorders_daily": the prefix
                    // "_bob_alltables" has length 14, and lastIndexOf("daily") - 1 = 20 is the
                    // separator, so the result is "orders".
                    String tableName = viewCmpName.substring(strWrd.length(), viewCmpName.lastIndexOf(viewName) - 1);
                    // Rebuilds the full path of the matched file from the directory, view name and
                    // table.
                    String docViewName = getViewName(processLogPane.get_viewDirectory(), viewName, tableName);
                    Document view = XmlUtil.getDocument(docViewName);
                    Element root = view.getRootElement();
                    String databaseName = root.attributeValue(MonitorHelper.getElementDatabase());
                    // The same default as in the scan above, so a view without the attribute is
                    // opened against the IS Log Database.
                    databaseName = (databaseName == null) ? "IS Log Database" : databaseName;
                    List<String> dataSources = getDatasourceList();
                    if (!dataSources.contains(databaseName)) {
                        IBISMessage.getInstance()
                                        .showInformation(BasePanel.getLangString("PDLViewDatabaseNotExist", databaseName));
                        return;
                    }
                    // With updateUI false the table list is returned without touching the table
                    // combo box; a connector that fails to connect gives an empty list, so the
                    // check below reports the table as missing.
                    Collection<String> tableCollection = databaseSelected(databaseName, false);
                    if (!tableCollection.contains(tableName)) {
                        IBISMessage.getInstance()
                                        .showInformation(BasePanel.getLangString("PDLViewTableNotExist", tableName));
                        return;
                    }
                    // When this changes the selection, itemListener loads the tables again and
                    // refills the table combo box, so the table selection that follows finds its
                    // entry.
                    comboBoxDatasources.setSelectedItem(databaseName);
                    comboBoxTables.setSelectedItem(tableName);

                    // viewChanged sets a monitor type from the combo boxes; it is set again from
                    // the view's own names before the view is opened.
                    viewChanged();
                    processLogPane.set_monitorType(createMonitorType(databaseName, tableName));
                    processLogPane.openView(viewName);
                }
            }
        }
    };

    public ProcessLogPanel() {
        TRACER.debug("ProcessLogPanel()");
    }

    /**
     * Rebuilds the pane for the current selection like tableChanged, but without reload, so
     * openView decides what is shown.
     */
    private void viewChanged() {
        logID = createLogID();
        remove(processLogPane);
        String selectedDB = comboBoxDatasources.getSelectedItemString();
        // Any data source name containing "IS Log Database" is treated as the log database, and
        // the pane is told not to use the connector handler.
        boolean nonISLogsDB = !selectedDB.contains("IS Log Database");
        String selectedTable = comboBoxTables.getSelectedItemString();
        long rowLimit = (Long) rowsLimit.getValue();

        if (rowLimit > ROW_COUNT_MAX_VALUE) {
            rowLimit = ROW_COUNT_DEFAULT_VALUE;
            rowsLimit.setValue(rowLimit);
        }

        // The rebuilt pane gets the spinner value as its row limit.
        processLogPane =
                        new MonitorPane(logID, WorkSpace.getDirectoryInstallMonitorView() + File.separator,
                                        nonISLogsDB, databasePropertyHandler, selectedTable, rowLimit);
        processLogPane.set_monitorType(createMonitorType(selectedDB, selectedTable));
        // MonitorPane installs its own view listener; it is swapped for viewItemListenerPL so view
        // selections go through this panel's file lookup.
        processLogPane.getview().removeItemListener(processLogPane.get_viewItemListener());
        processLogPane.set_viewItemListener(viewItemListenerPL);
        processLogPane.getview().addItemListener(processLogPane.get_viewItemListener());
        monitorTable = processLogPane.getMonitorTable();
        // Each new pane has a new monitor table, so the error color must be set again.
        monitorTable.setColorLevel(0, ERROR_COLOR);
        add(processLogPane, BorderLayout.CENTER);

        // The component tree changed after layout, so revalidate and repaint are needed for the
        // new pane to show.
        this.revalidate();
        this.repaint();
    }

    /**
     * @return true if the monitor can be added
     */
    public static boolean canAdd() {
        // The tab is offered only when the current user may use the process data logger plugin.
        return CurrentUser.canUsePlugin("Process Data Logger");
    }

    @Override
    public boolean canAddTab() {
        return canAdd();
    }

    @Override
    public String getTabPaneTitle() {
        return getLangString("ProcessLog");
    }

    /**
     * Refills the data source combo box and the view list. The item listener is removed while
     * items are cleared and added, so that each insertion does not load tables or open a
     * connection dialog; the final setSelectedItem runs with the listener attached and loads the
     * tables once.
     */
    @Override
    protected void reloadPanelData() {
        super.reloadPanelData();

        if (processLogPane == null) {
            TRACER.debug("Process log pane null");
            return;
        }

        if (TRACER.isDebugEnabled()) {
            TRACER.debugf("refresh Process log pane %s", processLogPane);
        }

        List<String> dataSources = getDatasourceList();
        comboBoxDatasources.removeItemListener(itemListener);
        comboBoxDatasources.removeAllItems();
        // The blank entry comes first and means that no data source is chosen.
        comboBoxDatasources.addItem(" ");
        dataSources.forEach(comboBoxDatasources::addItem);
        comboBoxDatasources.addItemListener(itemListener);
        if (StringUtil.isSet(preSelectedDatabaseName) && dataSources.contains(preSelectedDatabaseName)) {
            comboBoxDatasources.setSelectedItem(preSelectedDatabaseName);
        } else {
            // Used when nothing is remembered or the remembered source no longer exists.
            comboBoxDatasources.setSelectedItem("IS Log Database");
        }
        IBISJComboBox<Object> comboBoxView = processLogPane.getview();
        fillFileList(comboBoxView);
    }

    /**
     * Fills the given combo box with the names of the stored views of the current user.
     *
     * @param comboBox the view combo box
     */
    private void fillFileList(IBISJComboBox<Object> comboBox) {
        processLogPane.getview().removeItemListener(processLogPane.get_viewItemListener());
        processLogPane.getview().removeActionListener(processLogPane.get_viewActionListener());
        processLogPane.getview().removeAllItems();
        File directory = new File(processLogPane.get_viewDirectory());
        String[] files = directory.list();
        if (files != null) {
            // Sorting the file names orders the listed views by their file names.
            Arrays.sort(files);
            processLogPane.getview().addItem(EMPTY);
            boolean loaded = false;
            List<String> tableNames = new ArrayList<String>();
            for (String file : files) {
                Document viewDoc = null;
                String viewFilePrefix = UNDERSCORE + CurrentUser.getName() + UNDERSCORE + ALL_TABLES;
                if (file.startsWith(viewFilePrefix)) {
                    viewDoc = XmlUtil.getDocument(processLogPane.get_viewDirectory() + file);
                }
                if (viewDoc != null) {
                    Element root = viewDoc.getRootElement();
                    String viewDBName = root.attributeValue(MonitorHelper.getElementDatabase());
                    // An IS Log view is listed only when its table is in the server's non-internal
                    // table list; for "_bob_alltablesorders_daily" the text after
                    // "_bob_alltablesorders_" gives "daily".
                    if (viewDBName == null || "IS Log Database".equals(viewDBName)) {
                        loaded = isLoaded(loaded, tableNames);
                        for (String tableName : tableNames) {
                            String isLogDBView = UNDERSCORE + CurrentUser.getName() + UNDERSCORE + ALL_TABLES
                                            + tableName + UNDERSCORE;
                            if (file.startsWith(isLogDBView)) {
                                comboBox.addItem(file.substring(isLogDBView.length()));
                                break;
                            }
                        }
                    } else {
                        // A connector view is listed by the text after the last underscore of its
                        // file name.
                        comboBox.addItem(file.substring(file.lastIndexOf(UNDERSCORE) + 1));
                    }
                }
            }
        }
        processLogPane.getview().setSelectedItem(EMPTY);
        processLogPane.getview().addActionListener(processLogPane.get_viewActionListener());
        processLogPane.getview().addItemListener(processLogPane.get_viewItemListener());
    }

    /**
     * Loads the non-internal process log table names into the list, unless already loaded.
     *
     * @param loaded whether the table names have already been loaded
     * @param tableNames list receiving the table names
     * @return always true
     */
    private boolean isLoaded(boolean loaded, List<String> tableNames) {
        if (loaded) {
            return true;
        }
        Collection<String> tablesInDatabase = getProcessLogDatabaseTableList();
        Set<String> ibisLogTables = getIBISLogTableNames();
        for (String table : tablesInDatabase) {
            if (isNotInternalTable(table, ibisLogTables)) {
                tableNames.add(table);
            }
        }
        return true;
    }

    /**
     * For database "IS Log Database" and table "orders" the result is "alltablesIS Log
     * Database~orders"; with no table it is just "alltables".
     */
    private String createMonitorType(String databaseName, String tableName) {
        if (tableName == null) {
            return ALL_TABLES;
        }
        return new StringBuilder(ALL_TABLES).append(databaseName).append('~').append(tableName).toString();
    }

    /**
     * Keeps the previously selected table when the new list still contains it, otherwise selects
     * the first entry; an empty list leaves no selection.
     */
    private void updateTableList(Collection<String> tableCollection) {
        String selectedItem = comboBoxTables.getSelectedItemString();
        comboBoxTables.removeAllItems();
        tableCollection.forEach(comboBoxTables::addItem);
        if (selectedItem != null && tableCollection.contains(selectedItem)) {
            comboBoxTables.setSelectedItem(selectedItem);
        } else if (!tableCollection.isEmpty()) {
            comboBoxTables.setSelectedIndex(0);
        }
    }

    /**
     * For "ISPN_ENTRIES" or "JCR_NODES" the result is false by the lower-cased prefix checks,
     * "ibis_as4_messages" stays true, and "BIN$x1" is dropped by a final check that, unlike the
     * others, is case-sensitive.
     */
    private boolean isNotInternalTable(String tableName, Set<String> ibisLogTables) {
        if (isIbisCacheTable(tableName)) {
            return false;
        }
        if (isIbisLogTable(tableName, ibisLogTables)) {
            return false;
        }
        if (isIbisBinaryStoreTable(tableName)) {
            return false;
        }
        if (isIbisRepositoryTable(tableName)) {
            return false;
        }
        return !tableName.startsWith("BIN$");
    }

    private boolean isIbisRepositoryTable(String table) {
        return table.toLowerCase().startsWith(REPOSITORY_TABLE_PREFIX);
    }

    private boolean isIbisCacheTable(String table) {
        return table.toLowerCase().startsWith(CACHE_TABLE_PREFIX);
    }

    private boolean isIbisBinaryStoreTable(String table) {
        return table.toLowerCase().startsWith(IBIS_BINARY_STORE_TABLE_PREFIX)
                        && !table.toLowerCase().startsWith(IBIS_AS4_TABLE_PREFIX);
    }

    private boolean isIbisLogTable(String table, Set<String> ibisLogTables) {
        // The set holds lower-cased names, so the table name is lower-cased before the lookup.
        return ibisLogTables.contains(table.toLowerCase());
    }

    /**
     * Builds a new set of the ten log table names, lower-cased, on each call.
     */
    private Set<String> getIBISLogTableNames() {
        return new HashSet<>(Arrays.asList(VelnonexWorkflowTableDef.tableName().toLowerCase(),
                                           VelnonexLogTableDef.tableName().toLowerCase(),
                                           VelnonexWebserviceTableDef.tableName().toLowerCase(),
                                           VelnonexQueueTableDef.tableName().toLowerCase(),
                                           VelnonexSystemStatisticLogTableDef.tableName().toLowerCase(),
                                           VelnonexAuditTableDef.tableName().toLowerCase(),
                                           VelnonexConnectionTableDef.tableName().toLowerCase(),
                                           VelnonexSchedulerTableDef.tableName().toLowerCase(),
                                           VelnonexKeyManagerTableDef.tableName().toLowerCase(),
                                           VelnonexEventsTableDef.tableName().toLowerCase()));
    }

    /**
     * "IS Log Database" is always present; business object and database connector modules are
     * added only when the module editor panel exists. The list is sorted alphabetically, so the
     * log database entry is not necessarily first.
     */
    private List<String> getDatasourceList() {
        List<String> dataSourceList = new ArrayList<>();
        dataSourceList.add("IS Log Database");
        if (BasePanel.getModuleEditorPanel() != null) {
            List<String> boCs =
                            BasePanel.getModuleEditorPanel().getServerModuleTree()
                                            .getModuleNamesOfPlugins("Business Object Connector");
            dataSourceList.addAll(boCs);
            List<String> dbCs =
                            BasePanel.getModuleEditorPanel().getServerModuleTree()
                                            .getModuleNamesOfPlugin("Database Connector");
            dataSourceList.addAll(dbCs);
        }
        Collections.sort(dataSourceList);
        return dataSourceList;
    }

    /**
     * With updateUI false it returns the table names; with updateUI true it fills the table combo
     * box and returns an empty list. For a connector, a worker thread fetches the syntax and
     * connection properties while a dialog is shown. On failure an error is shown, an empty list
     * is returned and, when updateUI is set, the data source selection is set back to the
     * remembered source or to "IS Log Database".
     */
    private Collection<String> databaseSelected(String selectedDB, boolean updateUI) {
        Collection<String> tableCollection = null;
        if ("IS Log Database".equals(selectedDB)) {
            tableCollection = getProcessLogDatabaseTableList();
        } else {
            MainDialogWorkerThread thread = new MainDialogWorkerThread(selectedDB);
            WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), thread);
            progressDialog.setWorkerInfo(getLangString("db.wizard.maindialog.workerthread.info") + ": " + selectedDB);
            progressDialog.setWorkerName(getLangString("db.wizard.maindialog.workerthread.name"));
            // The dialog's own error display is off, so the failure is reported only by the
            // message below.
            progressDialog.setDisplayError(false);
            progressDialog.setCancelable(false);
            progressDialog.show(this);
            if (thread.exceptionOccured()) {
                // The stored exception is cast to the library's exception type to get its
                // log-formatted message.
                VelnonexException exception = (VelnonexException) thread.getException();
                IBISMessage.getInstance().showError(ComponentUtils.getDialog(this),
                                IBISUtilsHandler.getErrorLangString("DBConnectorConnectionFailed"),
                                exception.getFormattedMessageForLog());
                if (updateUI) {
                    if (!StringUtil.isSet(preSelectedDatabaseName)) {
                        comboBoxDatasources.setSelectedItem("IS Log Database");
                    } else {
                        comboBoxDatasources.setSelectedItem(preSelectedDatabaseName);
                    }
                }
                return new ArrayList<>();
            }
            // getTableList sets the property handler again and derives the syntax anew from the
            // same properties.
            setNativeSyntax(thread.getDBSyntax());
            setDatabasePropertyHandler(thread.getDBProperties());
            tableCollection = getTableList(databasePropertyHandler);
        }
        if (!updateUI) {
            return tableCollection;
        }
        updateTableList(tableCollection);
        return new ArrayList<String>();
    }

    /**
     * The method is setting the native syntax.
     *
     * @param nativeSyntax native syntax
     */
    private void setNativeSyntax(NativeSyntax nativeSyntax) {
        this.nativeSyntax = nativeSyntax;
    }

    /**
     * The method is setting the property handler of the database.
     *
     * @param databasePropertyHandler IBISPropertyHandler object containing database connection parameters
     */
    private void setDatabasePropertyHandler(IBISPropertyHandler databasePropertyHandler) {
        this.databasePropertyHandler = databasePropertyHandler;
    }

    /**
     * @param dbPropertyHandler IBISPropertyHandler object containing database connection parameters
     * @return names of the database tables
     */
    private Collection<String> getTableList(IBISPropertyHandler dbPropertyHandler) {

        // Besides returning the names, this stores the handler and syntax in fields that later
        // panes and calls read; the metadata document is read before the syntax is built, and the
        // syntax is then used to pull the table names out of it.
        this.databasePropertyHandler = dbPropertyHandler;
        // get database metadata
        Document fCurrentMetadata = DBUtils.getMetadata(dbPropertyHandler, "");
        // get native syntax object
        this.nativeSyntax = DBSyntaxFactory.getInstance(dbPropertyHandler);
        // get names of database tables
        return DBUtils.getDBTableList(fCurrentMetadata, this.nativeSyntax, true);
    }

    /**
     * @return Cache table prefix
     */
    public static String getCacheTablePrefix() {
        // The table prefixes are exposed so other code can recognise the same internal tables.
        return CACHE_TABLE_PREFIX;
    }

    /**
     * @return Repository table prefix
     */
    public static String getRepositoryTablePrefix() {
        return REPOSITORY_TABLE_PREFIX;
    }


    /**
     * @return IBIS binary store table prefix
     */
    public static String getIbisBinaryStoreTablePrefix() {
        return IBIS_BINARY_STORE_TABLE_PREFIX;
    }

    /**
     * @return IBIS As4 table prefix
     */
    public static String getIbisAs4TablePrefix() {
        return IBIS_AS4_TABLE_PREFIX;
    }

    @Override
    public String getHelpIdentifier() {
        return "Monitoring.ProcessLog";
    }

    /**
     * Builds the pane and its top selection row on first use. The view directory is created with
     * mkdir when missing, which creates only its last level. The first pane gets the ID
     * "alltables~" and no data source or row limit. It ends by subscribing to "ProcessLogEvent"
     * and the shutdown notification.
     */
    @Override
    protected void lazyConstructor() {
        TRACER.debug("lazyConstructor: ");
        File path = new File(WorkSpace.getDirectoryInstallMonitorView());
        if (!path.exists()) {
            path.mkdir();
        }

        processLogPane =
                        new MonitorPane(ALL_TABLES + "~", WorkSpace.getDirectoryInstallMonitorView()
                                        + File.separator);
        processLogPane.getview().removeItemListener(processLogPane.get_viewItemListener());
        processLogPane.set_viewItemListener(viewItemListenerPL);
        processLogPane.getview().addItemListener(processLogPane.get_viewItemListener());

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("lazyConstructor: - panel created " + processLogPane);
        }
        this.setLayout(new BorderLayout());
        add(processLogPane, BorderLayout.CENTER);
        monitorTable = processLogPane.getMonitorTable();
        monitorTable.setColorLevel(0, ERROR_COLOR);
        IBISJLabel lblDatasource = new IBISJLabel(getLangString("PDLLogDB") + ":");
        comboBoxDatasources =
                        (IBISJComboBox) IBISComponentFactory.createComboBox(new String[0]).withName("Datasource");
        comboBoxDatasources.setName(CMB_DATASOURCE_NAME);
        comboBoxDatasources.addItemListener(itemListener);
        comboBoxTables = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[0]).withName("Tables");
        // Default 100, range 1 to Long.MAX_VALUE, and the arrows step by 100.
        SpinnerModel model =
                        new SpinnerNumberModel(ROW_COUNT_DEFAULT_VALUE, ROW_COUNT_MIN_VALUE, ROW_COUNT_MAX_VALUE, Long.valueOf(100L));
        rowsLimit = IBISComponentFactory.createSpinner(model).withName("rowsLimit");
        IBISJButton fetchBtn =
                        IBISComponentFactory.createButton(getLangString("PDLDataFetch"))
                                        .withName("FetchData");
        // The fetch button is the trigger here that rebuilds the pane and reloads rows; choosing a
        // table alone fetches nothing.
        fetchBtn.addActionListener(event -> {
            tableChanged();
        });
        IBISJLabel rowsLimitLbl = new IBISJLabel(getLangString("PDLNoofRows") + ":");
        IBISJLabel lblTableName = new IBISJLabel(getLangString("PDLLoggingTable") + ":");
        DialogPanel tableSelectPanel = new DialogPanel();
        tableSelectPanel.addAsRow(lblDatasource, new DlgCellFixed(comboBoxDatasources), new DlgCellFixed(
                        lblTableName), new DlgCellFilled(comboBoxTables), new DlgCellFixed(rowsLimitLbl),
                        new DlgCellFixed(rowsLimit), new DlgCellFixed(fetchBtn));
        add(tableSelectPanel, BorderLayout.NORTH);

        // Process log events arrive in receiveEventList, and the shutdown notification arrives in
        // eventOccurred.
        IBISEventWorkerThread.getInstance().subscribe(this, "ProcessLogEvent");
        ObservationManager.register("TOOLSET_SHUTDOWN", this);

    }

    /**
     * On the shutdown notification the monitor table's current view is written as pretty-printed
     * ISO-8859-1 XML. Monitor types made by createMonitorType start with ALL_TABLES and take the
     * first branch, which writes the file "_<user>_alltables" in the view directory; any other
     * type is written under the name built by getViewName(String).
     */
    @Override
    public void eventOccurred(String subject, Object object) {

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
        }

        if (subject.equals("TOOLSET_SHUTDOWN") && processLogPane != null) {
            String monitorType = processLogPane.get_monitorType();
            if (monitorType != null && monitorType.startsWith(ALL_TABLES)) {
                XmlUtilUI.documentToFile(monitorTable.getView(),
                                processLogPane.get_viewDirectory() + UNDERSCORE + CurrentUser.getName()
                                                + UNDERSCORE + ALL_TABLES, true,
                                XmlUtil.createPrettyPrintFormatISO88591());
            } else {
                XmlUtilUI.documentToFile(monitorTable.getView(), getViewName(processLogPane.get_viewDirectory()),
                                true, XmlUtil.createPrettyPrintFormatISO88591());
            }
        }
    }

    /**
     * Appends the user and the pane's monitor type to the directory, e.g. "/v/" + "_bob_" +
     * "alltablesIS Log Database~orders".
     */
    private String getViewName(String directory) {
        return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + processLogPane.get_monitorType();
    }

    /**
     * For directory "/v/", user bob, table orders and view daily this gives
     * "/v/_bob_alltablesorders_daily"; with an empty view name it gives "/v/_bob_alltablesorders".
     */
    private String getViewName(String directory, String viewName, String tbName) {
        String viewMonitorType = ALL_TABLES.concat(tbName);
        if (viewName.isEmpty()) {
            return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + viewMonitorType;
        }
        return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + viewMonitorType + UNDERSCORE + viewName;
    }

    /**
     * Process log table has been changed
     */
    private void tableChanged() {
        logID = createLogID();
        remove(processLogPane);
        String selectedDB = comboBoxDatasources.getSelectedItemString();
        boolean nonISLogsDB = !selectedDB.contains("IS Log Database");
        String selectedTable = comboBoxTables.getSelectedItemString();
        Long limit = (Long) rowsLimit.getValue();

        // A limit below 1 is reset to 100 both for the fetch and in the spinner.
        if (limit < ROW_COUNT_MIN_VALUE) {
            limit = ROW_COUNT_DEFAULT_VALUE;
            rowsLimit.setValue(limit);
        }

        processLogPane =
                        new MonitorPane(logID, WorkSpace.getDirectoryInstallMonitorView() + File.separator,
                                        nonISLogsDB, databasePropertyHandler, selectedTable, limit);
        processLogPane.set_monitorType(createMonitorType(selectedDB, selectedTable));
        processLogPane.getview().removeItemListener(processLogPane.get_viewItemListener());
        processLogPane.set_viewItemListener(viewItemListenerPL);
        processLogPane.getview().addItemListener(processLogPane.get_viewItemListener());
        monitorTable = processLogPane.getMonitorTable();
        monitorTable.setColorLevel(0, ERROR_COLOR);
        add(processLogPane, BorderLayout.CENTER);

        this.revalidate();
        this.repaint();

        // Runs after the new pane is added and laid out.
        processLogPane.reload();
    }

    /**
     * Same shape as createMonitorType, e.g. "alltablesIS Log Database~orders", or "alltables" when
     * no table is selected.
     */
    private String createLogID() {
        String selectedTableName = comboBoxTables.getSelectedItemString();
        if (selectedTableName != null) {
            String selectedDatabaseName = comboBoxDatasources.getSelectedItemString();
            return new StringBuilder(ALL_TABLES).append(selectedDatabaseName).append('~').append(selectedTableName)
                            .toString();
        }
        return ALL_TABLES;
    }

    /**
     * Asks the server client for the log table names, AS4 tables included; a missing client or any
     * exception gives an empty list, so callers see no tables rather than an error.
     */
    private Collection<String> getProcessLogDatabaseTableList() {
        try {
            I_IBISClientInterface client = IBISClient.getInstance();
            if (client != null) {
                List<String> tables =
                                client.getObjectList(CurrentUser.getName(), EMPTY, "log_tables_names_include_AS4");
                if (TRACER.isDebugEnabled()) {
                    TRACER.debug("getProcessLogDatabaseTableList(): get pdl tables from server=" + tables);
                }
                return tables;
            }
        } catch (Exception e) {
            TRACER.debug("getProcessLogDatabaseTableList(): cannot get table names", e);
        }
        return new ArrayList<>();
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Change state event: " + event.getStateChange());
        }
        tableChanged();
    }


    /**
     * Nothing is edited in this panel, so there is nothing to save and it never reports changes.
     */
    @Override
    public void save() {
        //nothing to do
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "ProcessLog";
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        // Reads false when the option has never been stored.
        return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshProcessLog.getName(), false);
    }

    @Override
    public void setAutoRefreshEnabled(boolean enabled) {
        WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshProcessLog, enabled);
    }

    @Override
    public boolean isAutoRefreshSelectable() {
        return true;
    }

    /**
     * Reloads at most once per batch, when at least one event is a process log event and auto
     * refresh is on.
     */
    @Override
    public void receiveEventList(Vector<EventData> eventList) {
        TRACER.debug("receiveEventList(...)");
        for (EventData eventData : eventList) {

            if (eventData.isEventType("ProcessLogEvent")
                            && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshProcessLog)) {
                this.reloadPanelData();
                break;
            }

        }
    }

    @Override
    public Character getTabIconFileName() {
        return '\uF084';
    }
}

/*
 * Lists the system connections that have an owner in a table with a status bar, shown only to
 * users with the "System Connections" use right. lazyConstructor creates the table before filling
 * it, and reloadPanelData refills it from a fresh read. The auto refresh choice is kept in
 * WorkSpace, while save and receiveEventList do nothing.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.UsedSystemConnectors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class UserSystemConnectionsPanel extends LazyTabbedPaneComponent implements TabWithIcon {

    private final transient SystemConnectionsResourceBundle bundle = new SystemConnectionsResourceBundle();

    private SystemConnectionsTable table;

    public static boolean canAdd() {
        return CurrentUser.hasUseRight("System Connections");
    }

    @Override
    public boolean canAddTab() {
        return canAdd();
    }

    @Override
    public String getTabPaneTitle() {
        return bundle.getLangString("Tab.Title");
    }

    @Override
    public void save() {

    }

    @Override
    public String getHelpIdentifier() {
        return "Monitoring.SystemConnections";
    }

    @Override
    public void receiveEventList(Vector<EventData> eventList) {
    }

    @Override
    protected void lazyConstructor() {

        setLayout(new BorderLayout(10,10));
        // createContentPanel assigns table, so it has to run before fillTable.
        add(createContentPanel(), BorderLayout.CENTER);
        fillTable();
    }

    private Component createContentPanel() {
        table = new SystemConnectionsTable();

        final TableDecorator decorator = new TableDecorator(table);
        decorator.setShowStatusBar(true);

        final DialogPanel panel = new DialogPanel(new BorderLayout(10,10));
        panel.add(decorator, BorderLayout.CENTER);

        return panel;
    }

    private List<SystemConnection> loadSystemConnections() {
        // Each call reads a new UsedSystemConnectors. Only connections with a set owner are kept,
        // and they are returned as an unmodifiable list.
        final UsedSystemConnectors systemConnectors = new UsedSystemConnectors();
        systemConnectors.read();
        return systemConnectors.getUsedSystemConnections().stream()
                .filter(systemConnection -> StringUtil.isSet(systemConnection.getOwner())).collect(Collectors.toUnmodifiableList());
    }

    private void fillTable() {
        // Rows are cleared before appending so that a reload does not duplicate them. The first
        // row is then selected.
        table.getBaseTableModel().deleteAllRows();
        ((SystemConnectionsTableModel)table.getModel()).appendRows(loadSystemConnections());
        table.setSelectedRow(0);
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        // Defaults to false when no value is stored.
        return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshSystemConnections.getName(), false);
    }

    @Override
    public void setAutoRefreshEnabled(boolean autoRefresh) {
        WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshSystemConnections, autoRefresh);
    }

    @Override
    public boolean isAutoRefreshSelectable() {
        return true;
    }

    @Override
    protected void reloadPanelData() {

        super.reloadPanelData();
        fillTable();
    }

    @Override
    public String getComponentName() {
        return "SystemConnections";
    }

    @Override
    public Character getTabIconFileName() {
        return '\uf1eb';
    }
}

/*
 * Fills a Swing table with monitoring data for one object type, offering no append, edit or delete
 * actions. A single loader built from getMonitorObjectType() supplies both the column names, used
 * for the model headers and the header context menu, and the value rows. After construction,
 * callers use loadTableData() to replace all rows, and each result's values are placed by position
 * into a MonitoringTableRow.
 */
package com.velnonex.ibis.configuration.admin.monitor.table;

import com.velnonex.ibis.configuration.admin.monitor.data.MonitorDataColumn;
import com.velnonex.ibis.configuration.admin.monitor.data.MonitorDataLoader;
import com.velnonex.ibis.configuration.admin.monitor.data.MonitorValueColumn;
import com.velnonex.ibis.configuration.admin.monitor.data.MonitorValueResult;
import com.velnonex.ibis.configuration.admin.monitor.table.renderer.MonitoringHeaderCellRenderer;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.InvisibleTableColumnModel;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bietet eine Generische implementierung eines monitortables.
 * Es lädt die monitorspalten und daten und fuellt es in das tablemodel.
 * 
 * Um diese Tabelle zu verwenden muss lediglich getMonitorObjectType() um einen
 * richtigen String ersetzt werden
 * 
 */
public abstract class MonitoringTable
    extends BaseTable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(MonitoringTable.class);

    /**
     * Created once in the constructor and used for both the column names and the data rows.
     */
    private final MonitorDataLoader loader;

    /**
     * Erstellt eine nicht editierbare Tabelle
     */
    public MonitoringTable() {
        super(false, false);
        // getMonitorObjectType() runs before a subclass's constructor body, so an override must
        // not depend on that subclass's instance fields, which are still unset here.
        this.loader = new MonitorDataLoader(getMonitorObjectType());
        setColumnModel(new InvisibleTableColumnModel());
        // The header's context menu calls getColumnNames() each time it opens, so it offers the
        // loader's current columns.
        setTableHeader(new MonitoringTableHeader(getColumnModel()) {
            @Override
            protected List<String> getAvailableColumnNames() {
                return MonitoringTable.this.getColumnNames();
            }
        });
        // If the loader fails here, the model is created with no columns.
        setBaseTableModel(new MonitoringTableModel(getColumnNames()));
        MonitoringHeaderCellRenderer headerSortRenderer = new MonitoringHeaderCellRenderer();
        TableSorter.applyTo(this, headerSortRenderer);
    }

    @Override
    public List<String> getColumnNames() {
        // Names are kept in loader order, and that order defines the column indexes that
        // createTableRow fills.
        try {
            List<String> columnNames = new ArrayList<String>();
            List<MonitorDataColumn> columns = loader.getMonitorColumns();
            for (MonitorDataColumn column : columns) {
                columnNames.add(column.getName());
            }
            return columnNames;
        } catch (VelnonexException e) {
            Tracer.warn("getColumnNames", e);
            IBISMessage.getInstance().showError(this, e);
        }
        return Collections.<String>emptyList();
    }

    /**
     * @return Den string um welches Monitoringobjekt es sich handelt
     */
    protected abstract String getMonitorObjectType();

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }


    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    /**
     * Holt sich alle Daten vom Monitoring für das Monitoringobjekt aus
     * getMonitorObjectType() und fuellt damit die Zeilen der Tabelle neu
     * 
     */
    public void loadTableData() {
        try {
            MonitoringTableModel tableModel = (MonitoringTableModel) getBaseTableModel();
            // Rows are cleared before loading, so if loadData() throws, the table is left empty
            // rather than showing old rows.
            tableModel.deleteAllRows();
            List<MonitorValueResult> data = loader.loadData();
            for (MonitorValueResult aData : data) {
                MonitoringTableRow newRow = createTableRow(aData);
                tableModel.appendRow(newRow);
            }
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e);
        }

    }

    private MonitoringTableRow createTableRow(MonitorValueResult dataRow) {
        MonitoringTableRow tableRow = new MonitoringTableRow();
        List<MonitorValueColumn> columns = dataRow.getColumns();
        // Values go in by list position, not by name: a result with columns [a, b] fills index 0
        // with a and index 1 with b. On a new row each index equals the current size, so
        // MonitoringTableRow appends each value.
        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            MonitorValueColumn column = columns.get(columnIndex);
            tableRow.setColumnValue(column.getValue(), columnIndex);
        }
        return tableRow;
    }

}

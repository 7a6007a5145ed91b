/*
 * Adapts MonitoringTableRow objects to the shared base table model. Reading, writing and sorting
 * all use the row's position-indexed value list, so a column index is the position where a value
 * was stored.
 */
package com.velnonex.ibis.configuration.admin.monitor.table;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;

import java.util.Comparator;
import java.util.List;

/**
 * 
 * {@link MonitoringTableModel} ist das TableModel fuer die
 * MonitoringTable
 * 
 * 
 */
public class MonitoringTableModel extends AbstractBaseTableModel<MonitoringTableRow> {

    /**
     * Constructor
     * 
     * @param tableHeaders die Spaltenueberschriften
     */
    public MonitoringTableModel(List<String> tableHeaders) {
        // The names are copied in list order, and an empty list gives a model with no columns.
        super(tableHeaders.toArray(new String[tableHeaders.size()]));
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getRowClass()
     */
    @Override
    public Class<MonitoringTableRow> getRowClass() {
        return MonitoringTableRow.class;
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(Object, int)
     */
    @Override
    public Object getValueAt(MonitoringTableRow row, int columnIndex) {
        // An index that the row never filled throws IndexOutOfBoundsException rather than
        // returning null.
        return row.getColumnValue(columnIndex);
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#setValueAt(Object, Object, int)
     */
    @Override
    public void setValueAt(Object value, MonitoringTableRow row, int columnIndex) {
        // An existing index is overwritten, and an index equal to the row's size appends: a row
        // holding 2 values takes index 2 as its third.
        row.setColumnValue(value, columnIndex);
    }

    /*
     * (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getSortComparator(int, Integer)
     */
    @Override
    public Comparator<MonitoringTableRow> getSortComparator(final int columnIndex,
            final Integer sortOrder) {
        // Compares the same values that getValueAt returns.
        return new AbstractTableSortComparator<MonitoringTableRow>(columnIndex, sortOrder) {

            @Override
            public Object getColumnValue(MonitoringTableRow row, int columnIndex) {
                return row.getColumnValue(columnIndex);
            }
        };
    }

}

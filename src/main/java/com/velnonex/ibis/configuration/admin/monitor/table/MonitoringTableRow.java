package com.velnonex.ibis.configuration.admin.monitor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Eine MonitoringTableRow fuer die Tabelle
 * 
 * 
 */
public class MonitoringTableRow {

    private final List<Object> values = new ArrayList<Object>();

    /**
     * @param columnIndex Index der Spalte einer Zeile
     * @return Den Wert der Spalte einer Zeile
     */
    public Object getColumnValue(int columnIndex) {
        return this.values.get(columnIndex);
    }

    /**
     * Setze den Wert der Spalte
     * 
     * @param value der neue Wert
     * @param columnIndex der index der Spalte
     */
    public void setColumnValue(Object value, int columnIndex) {
        // Indices must be filled in ascending order from 0: e.g. with 3 values, index 2 replaces,
        // index 3 appends, index 5 throws IndexOutOfBoundsException.
        if (canSetValue(columnIndex)) {
            values.set(columnIndex, value);
        } else {
            values.add(columnIndex, value);
        }
    }

    private boolean canSetValue(int columnIndex) {
        // An empty list always reports false, so index 0 is added.
        if (values.isEmpty()) {
            return false;
        }
        return (((values.size() - 1) >= columnIndex));

    }
}

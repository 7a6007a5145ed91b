/*
 * Plain mutable holder for one table row: ID, value and escaped flag, set through setters without
 * any checks, so the strings stay null until set and escaped starts as false.
 */
package com.velnonex.ibis.plugins.csv.ui.tables;

/**
 * One row of the CSV adapter's field table: the 1-based position as ID, the field name as value,
 * and whether the field name is written escaped.
 */
public class AdapterTableRow {

    private String id;
    private String value;
    private boolean escaped;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEscaped() {
        return escaped;
    }

    public void setEscaped(boolean escaped) {
        this.escaped = escaped;
    }
}

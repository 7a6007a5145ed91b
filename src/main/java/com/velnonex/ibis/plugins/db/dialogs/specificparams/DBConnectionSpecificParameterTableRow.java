/*
 * Mutable name and value pair for one row of the connection specific parameter table. The
 * constructor sets both, the setters replace them, and neither is checked for null.
 */
package com.velnonex.ibis.plugins.db.dialogs.specificparams;

/**
 * One connection specific parameter of a database connection: its name and value.
 */
public class DBConnectionSpecificParameterTableRow {

    private String name;
    private String value;

    public DBConnectionSpecificParameterTableRow(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * Holds one configured lookup action: the XPath it targets, an optional default value, and a map
 * from table name to column name.
 */
package com.velnonex.ibis.plugins.complexlookup;

import java.util.HashMap;

class LookupAction {

    private final String xPath;
    private String deFault = null;

    private final HashMap<String, String> lookupTable = new HashMap<>();

    LookupAction(String xpath) {
        this.xPath = xpath;
    }

    String getXpath() {
        return xPath;
    }

    String getDefault() {
        return deFault;
    }

    void setDefault(String deFault) {
        this.deFault = deFault;
    }

    /**
     * A null or blank table or column name is dropped without notice, and a repeated table name
     * replaces its earlier column.
     */
    void addTable(String tableName, String colName) {
        if (tableName == null || tableName.trim().isEmpty() || colName == null || colName.trim().isEmpty()) {
            return;
        }

        this.lookupTable.put(tableName, colName);
    }

    /**
     * Returns null for a table that was never added.
     */
    String getColumnName(String tableName) {
        return this.lookupTable.get(tableName);
    }
}

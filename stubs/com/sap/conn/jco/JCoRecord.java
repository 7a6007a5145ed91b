// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// a set of named fields.
package com.sap.conn.jco;

public interface JCoRecord {
    JCoMetaData getMetaData();
    String getString(String name);
    int getInt(String name);
    void setValue(String name, String value);
    JCoStructure getStructure(String name);
    JCoTable getTable(String name);
    JCoFieldIterator getFieldIterator();
    String toXML();
}

// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// one field of a record.
package com.sap.conn.jco;

public interface JCoField {
    String getName();
    boolean isStructure();
    boolean isTable();
    JCoStructure getStructure();
    JCoTable getTable();
    void setValue(String value);
}

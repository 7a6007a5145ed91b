// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// a structure (one row of fields).
package com.sap.conn.jco;

public interface JCoStructure extends JCoRecord {
}

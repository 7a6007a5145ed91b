// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// the description of a record.
package com.sap.conn.jco;

public interface JCoMetaData {
    String getName();
}

// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// runs over the fields of a record.
package com.sap.conn.jco;

public interface JCoFieldIterator {
    boolean hasNextField();
    JCoField nextField();
}

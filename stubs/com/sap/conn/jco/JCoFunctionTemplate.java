// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// the metadata of a function module, from which calls are made.
package com.sap.conn.jco;

public interface JCoFunctionTemplate {
    JCoFunction getFunction();
}

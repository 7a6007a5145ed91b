// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// what is known of a server connection when an error is told.
package com.sap.conn.jco.server;

public interface JCoServerContextInfo {
    String getConnectionID();
}

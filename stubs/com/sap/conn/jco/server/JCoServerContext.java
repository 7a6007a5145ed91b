// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// the context of one incoming call.
package com.sap.conn.jco.server;

public interface JCoServerContext {
    String getConnectionID();
}

// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// hears of exceptions on a server's connections.
package com.sap.conn.jco.server;

public interface JCoServerExceptionListener {
    void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo context, Exception exception);
}

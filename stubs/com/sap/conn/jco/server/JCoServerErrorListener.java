// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// hears of errors on a server's connections.
package com.sap.conn.jco.server;

public interface JCoServerErrorListener {
    void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo context, Error error);
}

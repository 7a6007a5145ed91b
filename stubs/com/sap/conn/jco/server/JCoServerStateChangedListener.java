// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// hears that a server's state changed.
package com.sap.conn.jco.server;

public interface JCoServerStateChangedListener {
    void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}

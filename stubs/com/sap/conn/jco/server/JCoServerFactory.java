// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// gives servers by name; with no SAP system to register at, getting one fails.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;

public final class JCoServerFactory {
    private JCoServerFactory() {
    }

    public static JCoServer getServer(String serverName) throws JCoException {
        // Always throws, whereas JCo returns the server configured through the registered
        // ServerDataProvider.
        throw new JCoException("Starting the JCo server " + serverName
                + " is not possible: SAP JCo is a stand-in here (com.sap.conn.jco.server) without a connection to an SAP system");
    }
}

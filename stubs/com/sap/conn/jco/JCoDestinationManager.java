// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// gives destinations by name; with no SAP system to connect to, getting one fails.
package com.sap.conn.jco;

public final class JCoDestinationManager {
    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String name) throws JCoException {
        // Always throws, whereas JCo returns the destination whose logon properties the registered
        // DestinationDataProvider supplies.
        throw JCoException.noSystem("Connecting to the SAP destination " + name);
    }
}

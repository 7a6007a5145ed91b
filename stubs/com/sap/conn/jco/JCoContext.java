// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// a stateful session on a destination; with no destination to be had, beginning one fails.
package com.sap.conn.jco;

public final class JCoContext {
    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        throw new JCoRuntimeException("JCO_ERROR_COMMUNICATION", JCoException.noSystem("Beginning a session on " + destination).getMessage());
    }

    /**
     * Ending throws too, whereas JCo ends the stateful session that begin opened on that
     * destination.
     */
    public static void end(JCoDestination destination) {
        throw new JCoRuntimeException("JCO_ERROR_COMMUNICATION", JCoException.noSystem("Ending a session on " + destination).getMessage());
    }
}

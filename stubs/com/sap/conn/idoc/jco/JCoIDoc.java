// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc.jco), which no package registry serves; the SAP system is a host that is not rebuilt:
// the entry to IDocs over JCo. Every way in needs an SAP system, so each fails with the stand-in's message.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * Every method here always throws; in SAP JCo they return the named server, repository or factory,
 * or send the IDoc.
 */
public final class JCoIDoc {
    private static final String STAND_IN = " is not possible: SAP JCo IDoc is a stand-in here (com.sap.conn.idoc.jco) without a connection to an SAP system";

    private JCoIDoc() {
    }

    public static JCoIDocServer getServer(String serverName) throws JCoException {
        throw new JCoException("Starting the IDoc server " + serverName + STAND_IN);
    }

    public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
        throw new JCoException("Reading the IDoc repository of " + destination + STAND_IN);
    }

    public static void send(IDocDocument document, char version, JCoDestination destination, String tid) throws JCoException {
        throw new JCoException("Sending an IDoc" + STAND_IN);
    }

    public static IDocFactory getIDocFactory() {
        throw new JCoRuntimeException("JCO_ERROR_UNSUPPORTED_FEATURE", "Making or writing IDocs" + STAND_IN);
    }
}

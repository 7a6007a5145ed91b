// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc.jco), which no package registry serves; the SAP system is a host that is not rebuilt:
// a JCo server that takes IDocs.
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServer;

public interface JCoIDocServer extends JCoServer {
    void setIDocHandlerFactory(JCoIDocHandlerFactory factory);
}

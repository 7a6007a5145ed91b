// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc.jco), which no package registry serves; the SAP system is a host that is not rebuilt:
// the context of IDocs received.
package com.sap.conn.idoc.jco;

public interface JCoIDocServerContext {
}

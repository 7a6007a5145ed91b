// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// a connection target in an SAP system.
package com.sap.conn.jco;

public interface JCoDestination {
    JCoAttributes getAttributes() throws JCoException;
    JCoRepository getRepository() throws JCoException;
    String createTID() throws JCoException;
    void confirmTID(String tid) throws JCoException;
}

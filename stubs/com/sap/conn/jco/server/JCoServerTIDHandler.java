// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// keeps the transaction ids of transactional calls.
package com.sap.conn.jco.server;

public interface JCoServerTIDHandler {
    boolean checkTID(JCoServerContext context, String tid);
    void confirmTID(JCoServerContext context, String tid);
    void commit(JCoServerContext context, String tid);
    void rollback(JCoServerContext context, String tid);
}

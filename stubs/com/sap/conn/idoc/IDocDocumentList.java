// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// IDocs received together.
package com.sap.conn.idoc;

public interface IDocDocumentList {
    int getNumDocuments();
    IDocDocumentIterator iterator();
}

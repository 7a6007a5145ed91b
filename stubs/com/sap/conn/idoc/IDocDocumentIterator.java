// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// runs over a list of IDocs.
package com.sap.conn.idoc;

public interface IDocDocumentIterator {
    boolean hasNext();
    IDocDocument next();
}

// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// the IDoc metadata of an SAP system.
package com.sap.conn.idoc;

public interface IDocRepository {
    void clear();
}

// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// an IDoc error of its kind.
package com.sap.conn.idoc;

public class IDocFieldNotFoundException extends IDocException {
    public IDocFieldNotFoundException(int group, String key, String message) {
        super(group, key, message);
    }
}

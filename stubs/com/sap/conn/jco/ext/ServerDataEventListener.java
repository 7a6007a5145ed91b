// Stand-in for SAP JCo (com.sap.conn.jco.ext), which no package registry serves; the SAP system is a host that is not rebuilt:
// hears that a server's properties changed or were deleted.
package com.sap.conn.jco.ext;

public interface ServerDataEventListener {
    void deleted(String serverName);
    void updated(String serverName);
}

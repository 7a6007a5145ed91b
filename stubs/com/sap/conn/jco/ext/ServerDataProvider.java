// Stand-in for SAP JCo (com.sap.conn.jco.ext), which no package registry serves; the SAP system is a host that is not rebuilt:
// gives the properties of a server (a registered program).
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {
    Properties getServerProperties(String serverName);
    boolean supportsEvents();
    void setServerDataEventListener(ServerDataEventListener listener);
}

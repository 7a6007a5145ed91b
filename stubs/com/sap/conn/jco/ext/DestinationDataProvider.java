// Stand-in for SAP JCo (com.sap.conn.jco.ext), which no package registry serves; the SAP system is a host that is not rebuilt:
// gives the logon properties of a destination.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
    Properties getDestinationProperties(String destinationName);
    boolean supportsEvents();
    void setDestinationDataEventListener(DestinationDataEventListener listener);
}

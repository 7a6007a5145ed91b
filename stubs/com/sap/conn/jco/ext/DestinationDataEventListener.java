// Stand-in for SAP JCo (com.sap.conn.jco.ext), which no package registry serves; the SAP system is a host that is not rebuilt:
// hears that a destination's properties changed or were deleted.
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
    void deleted(String destinationName);
    void updated(String destinationName);
}

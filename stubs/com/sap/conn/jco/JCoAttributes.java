// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// what is known of a connection's partner.
package com.sap.conn.jco;

public interface JCoAttributes {
    String getPartnerRelease();
}

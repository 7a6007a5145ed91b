// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// tells which JCo this is.
package com.sap.conn.jco;

public final class About {
    private About() {
    }

    public static String getFullVersion() {
        // A fixed text, unlike JCo, whose getFullVersion reports the installed library's version.
        return "SAP JCo stand-in (com.sap.conn.jco): no SAP JCo library and no SAP connection";
    }
}

// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// the XML format of an SAP release.
package com.sap.conn.idoc;

public final class IDocXMLFormat {
    public static final IDocXMLFormat SAP_RELEASE_46 = new IDocXMLFormat("46");
    private final String release;

    private IDocXMLFormat(String release) {
        this.release = release;
    }

    public String toString() { return "SAP release " + release; }
}

// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// writes an IDoc as XML.
package com.sap.conn.idoc;

public interface IDocXMLProcessor {
    String render(IDocDocument document, String encoding);
    String render(IDocDocument document, String encoding, int options);
    String render(IDocDocument document, IDocXMLFormat format, String encoding);
    String render(IDocDocument document, IDocXMLFormat format, String encoding, int options);
}

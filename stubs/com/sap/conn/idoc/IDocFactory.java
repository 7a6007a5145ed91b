// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// makes IDocs (from a system's repository) and XML processors.
package com.sap.conn.idoc;

public interface IDocFactory {
    IDocDocument createIDocDocument(IDocRepository repository, String type) throws IDocMetaDataUnavailableException;
    IDocDocument createIDocDocument(IDocRepository repository, String type, String extension) throws IDocMetaDataUnavailableException;
    IDocXMLProcessor getIDocXMLProcessor();
}

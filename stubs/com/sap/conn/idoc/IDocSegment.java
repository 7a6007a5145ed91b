// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// a segment of an IDoc.
package com.sap.conn.idoc;

public interface IDocSegment {
    void setValue(String field, String value) throws IDocFieldNotFoundException, IDocConversionException, IDocSyntaxException;
    IDocSegment addChild(String type) throws IDocIllegalTypeException, IDocMetaDataUnavailableException;
}

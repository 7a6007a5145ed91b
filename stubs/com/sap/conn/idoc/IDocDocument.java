// Stand-in for SAP JCo's IDoc library (com.sap.conn.idoc), which no package registry serves; the SAP system is a host that is not rebuilt:
// an IDoc: its control record and its segments.
package com.sap.conn.idoc;

/**
 * This stub declares only the control-record setters and getRootSegment, unlike JCo's
 * IDocDocument, which also has getters for control-record fields such as getIDocType and
 * getMessageType.
 */
public interface IDocDocument {
    IDocSegment getRootSegment();
    void setClient(String value);
    void setIDocNumber(String value);
    void setIDocSAPRelease(String value);
    void setStatus(String value);
    void setDirection(String value);
    void setOutputMode(String value);
    void setTestFlag(String value);
    void setIDocType(String value);
    void setIDocTypeExtension(String value);
    void setMessageType(String value);
    void setMessageCode(String value);
    void setMessageFunction(String value);
    void setEDIStandardFlag(String value);
    void setEDIStandardVersion(String value);
    void setEDIMessageType(String value);
    void setSenderPort(String value);
    void setSenderPartnerType(String value);
    void setSenderPartnerFunction(String value);
    void setSenderPartnerNumber(String value);
    void setSenderAddress(String value);
    void setSenderLogicalAddress(String value);
    void setRecipientPort(String value);
    void setRecipientPartnerType(String value);
    void setRecipientPartnerFunction(String value);
    void setRecipientPartnerNumber(String value);
    void setRecipientAddress(String value);
    void setRecipientLogicalAddress(String value);
    void setCreationDate(String value);
    void setCreationTime(String value);
    void setEDITransmissionFile(String value);
    void setEDIMessageGroup(String value);
    void setEDIMessage(String value);
    void setArchiveKey(String value);
    void setSerialization(String value);
}

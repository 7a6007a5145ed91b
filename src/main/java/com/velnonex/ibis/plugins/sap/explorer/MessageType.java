/*
 * Immutable row holding the five columns of one IDoc type search result; every field is set once
 * in the constructor and only read afterward, with no checks on any value.
 */
package com.velnonex.ibis.plugins.sap.explorer;

/**
 * One row of the SAP IDoc type search (IDOCTYPES_FOR_MESTYPE_READ); sent from the server to the
 * explorer as XStream XML.
 */
public class MessageType {

    private final String messageType;
    private final String idocType;
    private final String cimType;
    /**
     * Kept as the raw string from the search rather than parsed into a boolean, so callers compare
     * the string itself.
     */
    private final String released;
    private final String description;

    public MessageType(String messageType, String idocType, String cimType, String released, String description) {
        this.messageType = messageType;
        this.idocType = idocType;
        this.cimType = cimType;
        this.released = released;
        this.description = description;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getIdocType() {
        return idocType;
    }

    public String getCimType() {
        return cimType;
    }

    public String getReleased() {
        return released;
    }

    public String getDescription() {
        return description;
    }
}

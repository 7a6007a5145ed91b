package com.velnonex.ibis.plugins.ldap.core.model;

import javax.naming.ldap.ExtendedResponse;

/**
 * Custom implementation of an extended response
 * 
 * 
 */
public class LDAPExtendedResponse implements ExtendedResponse {

    /**
     * These initial values never last, because the only constructor overwrites both fields.
     */
    private String fRequestID = "";
    private byte[] fBerValue = null;

    /**
     * Constructor
     * 
     * @param id - {@link String}
     * @param berValue - byte[]
     */
    public LDAPExtendedResponse(String id, byte[] berValue) {
        // The array is kept by reference, and getEncodedValue returns that same array.
        this.fRequestID = id;
        this.fBerValue = berValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedResponse#getEncodedValue()
     */
    @Override
    public byte[] getEncodedValue() {
        return this.fBerValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedResponse#getID()
     */
    @Override
    public String getID() {
        return this.fRequestID;
    }

}

package com.velnonex.ibis.plugins.ldap.core.model;

import javax.naming.ldap.ExtendedResponse;

/**
 * Custom implementation of an extended response
 * 
 * 
 */
public class IBISExtendedResponse implements ExtendedResponse {

    /**
     * These initial values never last, because the only constructor overwrites both fields.
     */
    private String fId = "";
    private byte[] fBerValue = null;

    /**
     * Constructor
     * 
     * @param id - {@link String}
     * @param berValue - byte[]
     */
    public IBISExtendedResponse(String id, byte[] berValue) {
        // The array is kept by reference, and getEncodedValue returns that same array.
        fId = id;
        fBerValue = berValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedResponse#getEncodedValue()
     */
    @Override
    public byte[] getEncodedValue() {
        return fBerValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedResponse#getID()
     */
    @Override
    public String getID() {
        return fId;
    }

}

package com.velnonex.ibis.plugins.ldap.core.model;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * Custom implementation of an extended request
 * 
 * 
 */
public class LDAPExtendedRequest implements ExtendedRequest {

    private String fRequestID = "";
    private byte[] fBerValue = null;

    /**
     * Constructor
     * 
     * @param id - {@link String}
     * @param berValue - byte[]
     */
    public LDAPExtendedRequest(String id, byte[] berValue) {
        // The array is kept by reference, not copied, so later changes by the caller show in
        // getEncodedValue.
        this.fRequestID = id;
        this.fBerValue = berValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#createExtendedResponse(java.lang.String, byte[], int, int)
     */
    @Override
    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length)
            throws NamingException {
        // JNDI calls this with the server's reply, and the reply is wrapped in an
        // LDAPExtendedResponse.
        return new LDAPExtendedResponse(id, berValue);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#getEncodedValue()
     */
    @Override
    public byte[] getEncodedValue() {
        return this.fBerValue;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#getID()
     */
    @Override
    public String getID() {
        return this.fRequestID;
    }

}

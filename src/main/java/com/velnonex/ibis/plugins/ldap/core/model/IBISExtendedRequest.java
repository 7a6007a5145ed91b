package com.velnonex.ibis.plugins.ldap.core.model;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * Custom implementation of an extended request
 * 
 * 
 */
public class IBISExtendedRequest implements ExtendedRequest {
    /**
     * Creates an instance based on the passed information
     * 
     * @param requestName
     *            {@link String}
     * @param bytes
     *            - the binary information to be sent
     */
    public IBISExtendedRequest(String requestName, byte[] bytes) {
        // The array is kept by reference, not copied, so later changes by the caller show in
        // getEncodedValue.
        fRequestName = requestName;
        fBytes = bytes;
    }

    private String fRequestName;
    private byte[] fBytes;

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#createExtendedResponse(java.lang.String, byte[], int, int)
     */
    @Override
    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length)
            throws NamingException {
        // JNDI calls this with the server's reply, and the reply is wrapped in an
        // IBISExtendedResponse.
        return new IBISExtendedResponse(id, berValue);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#getEncodedValue()
     */
    @Override
    public byte[] getEncodedValue() {
        return fBytes;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.ldap.ExtendedRequest#getID()
     */
    @Override
    public String getID() {
        return fRequestName;
    }

}

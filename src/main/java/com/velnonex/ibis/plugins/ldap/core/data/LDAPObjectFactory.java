package com.velnonex.ibis.plugins.ldap.core.data;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.JAXBUtil;

import org.dom4j.Document;

/**
 * This factory can be used to create objects based on DOM4J documents.
 */
public class LDAPObjectFactory
    extends ObjectFactory
{

    /**
     * Create a {@link BatchRequest} object from an document
     */
    public static BatchRequest getBatchRequest(Document batchRequestDocument)
        throws VelnonexException
    {
        // Binding or parse failures surface as VelnonexException. The document root must match the
        // BatchRequest root element.
        return JAXBUtil.deserializeDom4JDocumentToObject(batchRequestDocument, BatchRequest.class);
    }

    /**
     * Create a {@link BatchResponse} object from an document
     */
    public static BatchResponse getBatchResponse(Document batchResponseDocument)
        throws VelnonexException
    {
        return JAXBUtil.deserializeDom4JDocumentToObject(batchResponseDocument, BatchResponse.class);
    }

    /**
     * This is the inverse of getBatchRequest. It writes the live lists as they are at the time of
     * the call.
     */
    public static Document getRequestDocument(BatchRequest request)
        throws VelnonexException
    {
        return JAXBUtil.serializeObjectToDom4JDocument(request);
    }

    /**
     * This is the inverse of getBatchResponse.
     */
    public static Document getResponseDocument(BatchResponse response)
        throws VelnonexException
    {
        return JAXBUtil.serializeObjectToDom4JDocument(response);
    }
}

package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Web Service listener is invoked in case of incoming web service has
 * been received for the connected provisioning. 
 */
public interface WebServiceListener {

    /**
     * Invokes the provisioning service.
     * @param wsContext
     * @param requestMessage
     * @param attachments
     * @return Web service response.
     * @throws SOAPFaultException
     */
    public SOAPMessage invoke(WebServiceContext wsContext, SOAPMessage requestMessage, Map<String, DataHandler> attachments)
        throws SOAPFaultException;
    
    /**
     * Invokes the provisioning in one-way mode.
     * @param wsContext
     * @param requestMessage
     * @param attachments
     */
    public void invokeOneWay(WebServiceContext wsContext, SOAPMessage requestMessage, Map<String, DataHandler> attachments);
    
    /**
     * Indicates if the listener can be invoked with a message representation
     * of an exception.
     * @return True if {@link #invokeWithErrorInput(WebServiceContext, SOAPMessage, VelnonexException)}
     * shall be called in case of a recognized SOAP Fault.
     */
    public boolean canBeInvokedWithErrorInput();
    
    /**
     * Invokes the web service listener with the SOAP Fault input.
     * @param wsContext
     * @param requestMessage
     * @param exceptionInput
     * @return Web service response, or null.
     * @throws SOAPFaultException
     */
    public SOAPMessage invokeWithErrorInput(WebServiceContext wsContext, SOAPMessage requestMessage, VelnonexException exceptionInput)
        throws SOAPFaultException;
    
    /**
     * Invokes the web service listener with the SOAP Fault input in a one-way mode.
     * @param wsContext
     * @param requestMessage
     * @param exceptionInput
     */
    public void invokeOneWayWithErrorInput(WebServiceContext wsContext, SOAPMessage requestMessage, VelnonexException exceptionInput);
    
}

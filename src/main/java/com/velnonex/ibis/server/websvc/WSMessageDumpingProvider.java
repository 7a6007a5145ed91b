/*
 * Serves SOAP requests as whole messages, not payloads, and hands each one unchanged to
 * WSProviderImpl, so this endpoint handles requests the way WSProviderImpl does.
 */
package com.velnonex.ibis.server.websvc;

import com.sun.xml.ws.dump.MessageDumping;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.RespectBinding;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * The logging root has the same value as LOGGERNAME_WEBSERVICE_LISTENER, the logger name that
 * WSMessageDumpFormatter checks before labelling a record as listener output.
 */
@WebServiceProvider
@RespectBinding
@MessageDumping(storeMessages=false, messageLoggingLevel="INFO", messageLoggingRoot="webservice.listener")
@ServiceMode(value = Service.Mode.MESSAGE)
public class WSMessageDumpingProvider extends WSProviderImpl {

    @Override
    public SOAPMessage invoke(SOAPMessage request)
            throws SOAPFaultException {
    	return super.invoke(request);
    }

}

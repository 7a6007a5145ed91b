/*
 * Exposes the base security token service implementation as a JAX-WS provider in payload mode on
 * the SOAP 1.2 HTTP binding, delegating token handling to the superclass invoke and supplying the
 * current request's message context from the container-injected field, both with debug traces.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.IBISTracer;
import com.sun.xml.ws.security.trust.sts.BaseSTSImpl;

import javax.annotation.Resource;
import javax.xml.transform.Source;
import javax.xml.ws.BindingType;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

@WebServiceProvider()
@ServiceMode(Service.Mode.PAYLOAD)
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class WSSTSProviderImpl extends BaseSTSImpl implements Provider<Source> {
 
    /**
     * Tracer named after the class with a fixed suffix.
     */
    static IBISTracer Tracer = IBISTracer.getTracer(WSSTSProviderImpl.class.getName() + "(WSX)");
        
    @Resource
    WebServiceContext wsContext;
    
    @Override
    public Source invoke(Source req) throws SOAPFaultException {
        Tracer.debug("STS-Invoke:");
        Source result = super.invoke(req);
        Tracer.debug("STS-Invoke DONE.");
        return result;
    }
    
    protected MessageContext getMessageContext() {
        Tracer.debug("STS-getMessageContext:");
        MessageContext result = wsContext.getMessageContext();
        Tracer.debug("STS-getMessageContext DONE");
        return result;
    }
}

/*
 * Answers each incoming SOAP message, handled as a whole message, by echoing that same message
 * back as the response. invoke starts a new thread and returns at once, and that thread sends the
 * reply through the callback two seconds later.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.IBISTracer;
import com.sun.istack.NotNull;
import com.sun.xml.ws.api.server.AsyncProvider;
import com.sun.xml.ws.api.server.AsyncProviderCallback;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;

/**
 * Asynchronous provider that sends the received message back through the callback after a delay.
 */
@WebServiceProvider()
@ServiceMode(value = Service.Mode.MESSAGE)
public class WSAsyncProviderImpl implements AsyncProvider<SOAPMessage> {
    static IBISTracer Tracer = IBISTracer.getTracer(WSAsyncProviderImpl.class);

    @Override
    public void invoke(
            @NotNull
            final SOAPMessage soapMessage,
            @NotNull
            final AsyncProviderCallback<SOAPMessage> soapMessageAsyncProviderCallback,
            @NotNull
            WebServiceContext webServiceContext) {
        Tracer.debug("invoke: soapMessage = " + soapMessage);
        // Each request gets its own unpooled thread, so the request thread is freed before any
        // reply exists.
        new Thread() {

            @Override
            public void run() {
                try {
                    Tracer.debug("run:start sleep");
                    // Waits 2000 ms, that is two seconds.
                    sleep(2000);
                    Tracer.debug("run: after sleep send callback");
                    soapMessageAsyncProviderCallback.send(soapMessage);
                } catch (InterruptedException ex) {
                    // If the thread is interrupted, the error is only logged and send is never
                    // called, so this request gets no reply.
                    Tracer.error("run:", ex);
                }
            }
        }.start();
    }
}

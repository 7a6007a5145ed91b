/*
 * Routes incoming JMS response messages to the future registered under the message's correlation
 * ID. Lookup and delivery both run while holding the registry's monitor, so they cannot interleave
 * with other code that synchronizes on it. A response is converted to an AS4Message and passed to
 * the callback. Conversion failures are reported to that callback as errors.
 */
package com.velnonex.ibis.plugins.as4.mediator.listener;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.GenericMessageFuture;
import com.velnonex.ibis.plugins.as4.mediator.api.CallbackRegistry;
import com.velnonex.ibis.plugins.as4.mediator.api.SynchronizedMessageListener;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.plugins.as4.utils.AS4MessageUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

public class AS4MessageDemux extends SynchronizedMessageListener {

    private static IBISTracer Tracer = IBISTracer.getTracer(AS4MessageDemux.class);

    public AS4MessageDemux(JmsCommunicationManager jmsCommunicationManager, CallbackRegistry callbackRegistry) {
        super(jmsCommunicationManager, callbackRegistry);
    }

    @Override
    public void messageReceived(Message message) {
        try {
            String jmsCorrelationID = message.getJMSCorrelationID();
            Tracer.debug("Received message with correlation ID " + jmsCorrelationID);
            // The containsKey check and getCallback run under one lock, so the entry seen by the
            // check is the one fetched.
            synchronized (callbackRegistry.getMonitor()) {
                // Messages whose correlation ID has no registered callback are dropped without any
                // log beyond the debug line.
                if (callbackRegistry.containsKey(jmsCorrelationID)) {
                    GenericMessageFuture<AS4Message> callback = callbackRegistry.getCallback(jmsCorrelationID);
                    try {
                        AS4Message as4Message = AS4MessageUtils.convertToAS4Message(message);
                        callback.messageReceived(as4Message);
                    } catch (VelnonexException e) {
                        callback.errorReceived(e);
                    } catch (IOException e) {
                        Tracer.error("Error while converting JMS response message", e);
                        callback.errorReceived(e);
                    }
                }
            }
        } catch (JMSException e) {
            Tracer.error("Error while processing JMS response message", e);
        }
    }
}

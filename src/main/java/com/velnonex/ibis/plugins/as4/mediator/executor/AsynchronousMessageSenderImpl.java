package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;

import org.apache.commons.io.IOUtils;

/**
 * Provides some functionality to asynchronously forward an AS4 message to the Gateway.
 */
public class AsynchronousMessageSenderImpl extends AbstractJMSExecutor {
    /**
     * Fire-and-forget sender: no response queue and no future. It writes to the same queue as
     * InboundMessageForwarderImpl.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(AsynchronousMessageSenderImpl.class);

    private MessageProducer producer;

    public AsynchronousMessageSenderImpl(JmsCommunicationManager jmsCommunicationManager) {
        super(jmsCommunicationManager);

        try {
            TRACER.info("Initializing the connection to the JMS broker..");
            producer = getJmsCommunicationManager().createProducer(InboundMessageForwarderImpl.INBOUND_QUEUE_NAME);
        } catch (JMSException e) {
            TRACER.error("Cannot register a producer to queue " + InboundMessageForwarderImpl.INBOUND_QUEUE_NAME, e);
            throw new AS4Exception("Cannot register a producer to queue " + InboundMessageForwarderImpl.INBOUND_QUEUE_NAME, e);
        }
    }

    /**
     * @param payload
     *            the pay load of the message that will be delivered to the AS4 Partner
     * @param properties
     *            The required properties for the AS4 Gateway to control some aspects of the message
     * @throws JMSException
     * @throws IOException
     */
    public void send(InputStream payload, Map<String, String> properties) throws JMSException, IOException {
        // The whole stream is read into memory and sent as a serialized byte[] object body.
        byte[] bytes = IOUtils.toByteArray(payload);

        ObjectMessage msg = getJmsCommunicationManager().createMessage();
        msg.setObject(bytes);

        // Every entry becomes a string property; properties must not be null.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            msg.setStringProperty(e.getKey(), e.getValue());
        }

        TRACER.info("send: Sending AS4 message to the AS4 Gateway Queue Asynchronously");

        producer.send(msg);

        TRACER.info("send: Sent message to the AS4 Gateway Queue Asynchronously");
    }
}

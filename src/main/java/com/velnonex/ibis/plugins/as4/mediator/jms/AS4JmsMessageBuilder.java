/*
 * A builder filled by chained calls and turned into a message by get. Get asks the shared
 * communication manager for an empty object message, then sets the body, the properties and the
 * reply-to queue. Properties accumulate over several calls, with a later value for a name
 * replacing the earlier one. A later addPayload replaces the earlier payload, and each call to get
 * builds a fresh message from the current state.
 */
package com.velnonex.ibis.plugins.as4.mediator.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.commons.io.IOUtils;

/**
 * Builds the object message of one request to the AS4 gateway: the payload as object body, the
 * properties as string properties and the response queue as reply-to.
 */
public class AS4JmsMessageBuilder {

    private final JmsCommunicationManager jmsCommunicationManager;
    private final Destination responseQueue;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private Serializable payload;

    public AS4JmsMessageBuilder(JmsCommunicationManager jmsCommunicationManager, Destination responseQueue) {
        this.jmsCommunicationManager = jmsCommunicationManager;
        this.responseQueue = responseQueue;
    }

    public AS4JmsMessageBuilder addPayload(Serializable payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Reads the stream to its end; its bytes become the payload.
     */
    public AS4JmsMessageBuilder addPayload(InputStream payload) throws IOException {
        // The stream is consumed to its end but not closed here; closing it stays with the caller.
        this.payload = IOUtils.toByteArray(payload);
        return this;
    }

    public AS4JmsMessageBuilder addProperties(Map<String, String> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
        return this;
    }

    public ObjectMessage get() throws JMSException {
        ObjectMessage message = jmsCommunicationManager.createMessage();
        // Without a payload, no object is set on the message.
        if (payload != null) {
            message.setObject(payload);
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            message.setStringProperty(property.getKey(), property.getValue());
        }
        message.setJMSReplyTo(responseQueue);
        return message;
    }
}

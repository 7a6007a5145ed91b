/*
 * Converts a received JMS message into an AS4Message. Every non-null JMS property is copied into a
 * string header map, with escape tokens in the keys turned back into '-' and '.'. The message is
 * then dispatched on its concrete type to build the payload as text, raw bytes, decoded bytes or a
 * stream. A plain ActiveMQMessage gets an empty body, and other unmatched types are rejected.
 */
package com.velnonex.ibis.plugins.as4.utils;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.BlobMessage;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMessage;

public class AS4MessageUtils {

    /**
     * JMS property names must be valid Java identifiers, so these tokens stand in for '-' and '.'
     * in header keys.
     */
    private static final String ESCAPED_HYPHEN = "_HYPHEN_";
    private static final String ESCAPED_DOT = "_DOT_";

    /**
     * Converts a received javax.jms.Message into an AS4Message, taking over the
     * message properties as header.
     *
     * @param message
     * @return
     * @throws javax.jms.JMSException
     * @throws java.io.IOException
     */
    public static AS4Message convertToAS4Message(Message message)
        throws JMSException, IOException, VelnonexException {
        // Headers are read before the body, whatever the message type.
        Map<String, String> header = grabHeader(message);

        AS4Message as4Message;

        // The order of these checks matters. ActiveMQ's text, object, blob and bytes message
        // classes all extend ActiveMQMessage, so testing ActiveMQMessage earlier would send them
        // to the empty-body branch.
        if (message instanceof TextMessage) {
            as4Message = convertFrom((TextMessage) message, header);
        } else if (message instanceof ObjectMessage) {
            as4Message = convertFrom((ObjectMessage) message, header);
        } else if (message instanceof BlobMessage) {
            as4Message = convertFrom((BlobMessage) message, header);
        } else if (message instanceof ActiveMQBytesMessage) {
            as4Message = convertFrom((ActiveMQBytesMessage) message, header);
        } else if (message instanceof ActiveMQMessage) {
            // An ActiveMQMessage matched by none of the branches above carries no body here and
            // becomes an empty-string payload.
            as4Message = convertFrom((ActiveMQMessage) message, header);
        } else if (message instanceof BytesMessage) {
            as4Message = convertFrom((BytesMessage) message, header);
        } else {
            // Reached only by a type matched by none of the checks above.
            throw new VelnonexException("Cannot handle received message type. ");
        }

        return as4Message;
    }

    private static AS4Message convertFrom(TextMessage message, Map<String, String> header)
        throws JMSException {
        String textContent = message.getText();
        return new AS4Message(textContent, header);
    }

    private static AS4Message convertFrom(ActiveMQMessage message, Map<String, String> header) {
        return new AS4Message("", header);
    }

    private static AS4Message convertFrom(ActiveMQBytesMessage message, Map<String, String> header)
        throws JMSException {
        // Reading through the BytesMessage API honours offset, length and compression.
        byte[] content = new byte[(int) message.getBodyLength()];
        message.readBytes(content);

        // Decoded with the platform default charset, unlike the plain BytesMessage branch, which
        // keeps the raw bytes.
        String contentAsString = new String(content);

        return new AS4Message(contentAsString, header);
    }

    private static AS4Message convertFrom(BlobMessage message, Map<String, String> header)
        throws IOException, JMSException {
        InputStream inputStream = message.getInputStream();
        // The stream is handed over unread, so the payload is consumed later through the
        // AS4Message.
        return new AS4Message(inputStream, header);
    }

    private static AS4Message convertFrom(BytesMessage message, Map<String, String> header)
        throws JMSException {
        byte[] value = new byte[(int) message.getBodyLength()];
        // readBytes fills the array sized from the body length, and the bytes are stored as they
        // are.
        message.readBytes(value);
        return new AS4Message(value, header);
    }

    private static AS4Message convertFrom(ObjectMessage message, Map<String, String> header)
        throws JMSException, VelnonexException {
        Serializable objectContent = message.getObject();

        // Only byte array payloads are accepted. Any other object type is rejected with an
        // VelnonexException.
        if (objectContent instanceof byte[]) {
            return new AS4Message((byte[]) objectContent, header);
        } else {
            throw new VelnonexException(
                "Wrong message format. Got an object message with object of type " + objectContent
                    .getClass().getName() + " but do not know how to handle it.");
        }
    }

    private static Map<String, String> grabHeader(Message message) throws JMSException {
        Map<String, String> headers = new HashMap<String, String>();

        Enumeration enumeration = message.getPropertyNames();
        while (enumeration.hasMoreElements()) {

            // Property names arrive through a raw Enumeration and are cast to String.
            final String key = (String) enumeration.nextElement();
            final Object value = message.getObjectProperty(key);
            // Properties with null values are dropped, and all others are stringified, so an
            // Integer property 5 becomes "5".
            if (value != null) {
                // If two property names unescape to the same key, the later one in enumeration
                // order overwrites the earlier one.
                headers.put(unescapeJMSPropKey(key), value.toString());
            }
        }
        return headers;
    }


    private static String unescapeJMSPropKey(String key) {
        // Hyphen tokens are replaced before dot tokens. For example "Content_HYPHEN_Type" becomes
        // "Content-Type" and "a_DOT_b" becomes "a.b".
        return key.replaceAll(ESCAPED_HYPHEN, "-").replaceAll(ESCAPED_DOT, ".");
    }

}

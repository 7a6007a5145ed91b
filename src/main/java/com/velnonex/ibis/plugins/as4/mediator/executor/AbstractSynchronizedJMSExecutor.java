package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.GenericMessageFuture;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4JmsReconnectListener;
import com.velnonex.ibis.plugins.as4.mediator.api.CallbackRegistry;
import com.velnonex.ibis.plugins.as4.mediator.api.SynchronizedMessageListener;
import com.velnonex.ibis.plugins.as4.mediator.jms.AS4JmsMessageBuilder;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.plugins.as4.mediator.listener.AS4MessageDemux;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Future;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;

/**
 * Executes remote operation on the AS4 Gateway - all these operations have a coming back response and are thus implemented in a
 * synchronized way.
 *
 */
class AbstractSynchronizedJMSExecutor extends AbstractJMSExecutor implements AS4JmsReconnectListener {

    /**
     * Each instance owns its own callback registry and response listener, so futures from
     * different executors never share a map.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(AbstractJMSExecutor.class);

    private final CallbackRegistry callbackRegistry;
    private final String outboundQueueName;
    MessageProducer outboundProducer;

    private final SynchronizedMessageListener responseListener;

    /**
     * Sets up the underlying connections to the AS4 Gateway
     *
     * @param jmsCommunicationManager
     *            the jms connection to the gateway
     * @param outboundQueueName
     *            the jms queue to send messages
     */
    AbstractSynchronizedJMSExecutor(JmsCommunicationManager jmsCommunicationManager, String outboundQueueName) {
        super(jmsCommunicationManager);
        this.outboundQueueName = outboundQueueName;

        // The registry must exist before the demux listener that completes its futures. The
        // listener must exist before any send, because getMessageBuilder reads its response queue.
        callbackRegistry = new CallbackRegistry();
        responseListener = new AS4MessageDemux(jmsCommunicationManager, callbackRegistry);
        Tracer.info("Initializing the connection to the JMS broker..");
        try {
            createOutboundProducer(outboundQueueName);
            // Registered only after the producer exists, so onConnectionLost never sees a
            // half-built executor.
            getJmsCommunicationManager().registerConnectionLister(this);
        } catch (JMSException e) {
            Tracer.error("Cannot properly initialize the connection to the JMS broker", e);
            throw new AS4Exception("Cannot properly initialize the connection to the JMS broker", e);
        }
    }

    private void createOutboundProducer(String outboundQueueName) throws JMSException {
        outboundProducer = getJmsCommunicationManager().createProducer(outboundQueueName);
    }

    @Override
    public void onConnectionLost() {
        Tracer.info("onConnectionLost: AS4 JMS Listener connection lost");
        try {
            // The null check covers a producer that failed to be created. The field keeps the
            // closed producer until onConnectionRestored replaces it.
            if (outboundProducer != null) {
                outboundProducer.close();
            }
        } catch (JMSException e) {
            Tracer.error("Unable to deregister AS4 JMS listener " + responseListener.getClass().getName(), e);
        }
    }

    @Override
    public void onConnectionRestored() {
        try {
            // Failure here is rethrown as AS4Exception to the caller reporting the reconnect,
            // unlike the logging-only lost handler.
            createOutboundProducer(outboundQueueName);
            Tracer.info("Re-established connection to output producer " + outboundQueueName);
        } catch (JMSException e) {
            throw new AS4Exception("Cannot properly initialize the connection to the JMS broker", e);
        }
    }

    @Override
    public void shutdownInternal() throws JMSException {
        if (outboundProducer != null) {
            outboundProducer.close();
        }
    }

    /**
     * Sends a message to the AS4 Gateway
     * 
     * @return the asynchronous response from the gateway
     * @throws JMSException
     */
    public Future<AS4Message> send() throws JMSException {
        // Sends a message carrying only the reply-to set up by the builder. JMS errors propagate
        // unwrapped, unlike the overloads below.
        ObjectMessage objectMessage = getMessageBuilder().get();
        return send(objectMessage);
    }

    /**
     * Sends a message to the AS4 Gateway
     * <p>
     * 
     * @param properties
     *            additional properties that control some aspects of the AS4 Gateway
     * @return the asynchronous response from the gateway
     */

    public Future<AS4Message> send(Map<String, String> properties) {
        Tracer.info("send(Map): sending message to the AS4 Gateway");
        try {
            // JMSException from building or sending is wrapped into AS4Exception, so callers see
            // an unchecked failure.
            ObjectMessage message = getMessageBuilder().addProperties(properties).get();
            return send(message);
        } catch (JMSException e) {
            Tracer.error("send: Error while sending message to the AS4 Gateway.", e);
            throw new AS4Exception("AS4ConnectorGatewayCommunicationError", e);
        }
    }

    /**
     * 
     * @param payload
     *            the payload of the message
     * @param properties
     *            additional properties that control some aspects of the AS4 Gateway
     * @return the asynchronous response from the gateway
     */
    public Future<AS4Message> send(Serializable payload, Map<String, String> properties) {
        Tracer.info("send(Serializable, Map): sending message to the AS4 Gateway");
        try {
            ObjectMessage message = getMessageBuilder()
                    .addPayload(payload)
                    .addProperties(properties)
                    .get();
            return send(message);
        } catch (JMSException e) {
            Tracer.error("send(Serializable, Map): Error while sending message to the AS4 Gateway.", e);
            throw new AS4Exception("AS4ConnectorGatewayCommunicationError", e);
        }
    }

    /**
     * 
     * @param payload
     *            the payload of the message
     * @param properties
     *            additional properties that control some aspects of the AS4 Gateway
     * @return the asynchronous response from the gateway
     * @throws IOException
     */
    public Future<AS4Message> send(InputStream payload, Map<String, String> properties) throws IOException {
        Tracer.info("send(InputStream, Map): sending message to the AS4 Gateway");
        try {
            // IOException from reading the stream is not wrapped and propagates as is.
            ObjectMessage message = getMessageBuilder().addPayload(payload).addProperties(properties).get();
            return send(message);
        } catch (JMSException e) {
            Tracer.error("send(InputStream, Map): Error while sending message to the AS4 Gateway.", e);
            throw new AS4Exception("AS4ConnectorGatewayCommunicationError", e);
        }
    }

    private AS4JmsMessageBuilder getMessageBuilder() {
        // A new builder for every message, so each request picks up the current response queue,
        // including one re-created after reconnect.
        return new AS4JmsMessageBuilder(getJmsCommunicationManager(), responseListener.getResponseQueue());
    }

    private Future<AS4Message> send(Message message) throws JMSException {
        GenericMessageFuture<AS4Message> callback = new GenericMessageFuture<>();

        Tracer.info("send(Message): sending AS4 message to the AS4 Gateway Queue");
        String jmsMessageID;
        // The message ID exists only after send. Holding the registry monitor across send and
        // registration makes a listener that locks the same monitor wait until the callback is
        // present, so an early reply is not missed.
        synchronized (callbackRegistry.getMonitor()) {
            outboundProducer.send(message);
            jmsMessageID = message.getJMSMessageID();
            callbackRegistry.registerCallback(jmsMessageID, callback);
        }
        Tracer.info("Sent message with ID " + jmsMessageID);
        return callback;
    }

    protected CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }

}

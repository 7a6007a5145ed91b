package com.velnonex.ibis.plugins.as4.mediator.api;

import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.utils.IBISTracer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQTempQueue;

/**
 * Base listener implementation in charge of registering all needed queues for local temp response queue and handle Future responses accordingly.
 *
 *
 */
public abstract class SynchronizedMessageListener implements MessageListener, AS4JmsReconnectListener {

    /**
     * Registers on construction and on reconnect, so every outgoing request can name this
     * listener's response queue.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(SynchronizedMessageListener.class);

    protected final CallbackRegistry callbackRegistry;
    private final JmsCommunicationManager jmsCommunicationManager;
    /**
     * The response queue this listener is registered to
     */
    private Destination responseQueue;

    /**
     * @param jmsCommunicationManager
     *            The manager to communicate with the AS4 Gateway
     * @param callbackRegistry
     *            everyone who wants to retrieve messages should register first in this callback registry
     */
    public SynchronizedMessageListener(JmsCommunicationManager jmsCommunicationManager, CallbackRegistry callbackRegistry) {
        this.jmsCommunicationManager = jmsCommunicationManager;
        this.callbackRegistry = callbackRegistry;

        try {
            // Registration returns the destination that message builders set as the reply-to.
            responseQueue = jmsCommunicationManager.registerListenerToResponseQueue(this);
        } catch (JMSException e) {
            throw new AS4Exception("Cannot properly initialize the connection to the JMS broker", e);
        }
    }

    /**
     * Monitors the message queue. This method is executed whenever a new message is available in the queue
     *
     */
    @Override
    public final void onMessage(Message message) {
        // callbackRegistry is final, so this is null only if null was passed to the constructor.
        if (callbackRegistry == null) {
            throw new RuntimeException("Callback Registry is not registered but listener already listening. Register callback map first.");
        }

        messageReceived(message);
    }

    /**
     * Retrieves the incoming AS4 messages. Must be implemented by the subclass
     *
     * @param message the incoming message
     */
    public abstract void messageReceived(Message message);

    @Override
    public void onConnectionLost() {
        try {
            // Unsubscribes by queue name. This requires responseQueue to be an ActiveMQTempQueue,
            // otherwise the cast throws ClassCastException.
            jmsCommunicationManager.unsubscribeListener(((ActiveMQTempQueue) responseQueue).getQueueName(), this);
        } catch (JMSException e) {
            Tracer.error("Unable to deregister AS4 JMS listener " + getClass().getName(), e);
        }
    }

    @Override
    public void onConnectionRestored() {
        try {
            // Replaces the response queue. Builders created afterwards read it through
            // getResponseQueue and use the new one. Failure is rethrown to whoever reports the
            // reconnect.
            responseQueue = jmsCommunicationManager.registerListenerToResponseQueue(this);
        } catch (JMSException e) {
            throw new AS4Exception("Cannot properly initialize the connection to the JMS broker", e);
        }
    }

    public Destination getResponseQueue() {
        return responseQueue;
    }
}

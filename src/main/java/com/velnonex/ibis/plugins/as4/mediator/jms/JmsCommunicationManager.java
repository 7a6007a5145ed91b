/*
 * Wraps one ActiveMQ connection whose lifecycle is initialize, then any number of producers,
 * messages and subscriptions, then shutdown. Until initialize succeeds, every method that needs
 * the connection fails with a JMSException from getConnection. Each subscription keeps its session
 * and consumer in a list, so unsubscribeListener can close exactly those. The session made in
 * initialize serves only producers and messages. The transport listener attached on connect
 * forwards interruptions and resumptions to the reconnect listeners.
 */
package com.velnonex.ibis.plugins.as4.mediator.jms;

import com.velnonex.ibis.plugins.as4.mediator.api.AS4InitializationException;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4JmsReconnectListener;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTempQueue;
import org.apache.activemq.transport.DefaultTransportListener;

/**
 * The JMS connection to the message broker of the AS4 gateway (ActiveMQ). Producers and messages
 * are made on one shared session; every subscribed listener gets a session of its own, so the
 * listeners run independently. Registered reconnect listeners are told when the transport to the
 * broker is interrupted and when it is resumed.
 */
public class JmsCommunicationManager {

    private static final IBISTracer Tracer = IBISTracer.getTracer(JmsCommunicationManager.class);

    private final ActiveMQConnectionFactory connectionFactory;
    /**
     * Copy-on-write so that the transport callbacks can iterate without locking while other
     * threads register listeners.
     */
    private final List<AS4JmsReconnectListener> reconnectListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's lock; every method that touches it is synchronized.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    private ActiveMQConnection connection;
    private Session session;
    /**
     * Volatile so that the unsynchronized isInitialized checks see the latest value set under the
     * lock.
     */
    private volatile boolean initialized;

    /**
     * Holds what is needed to end one subscription: the name and the listener identify it, and the
     * session and the consumer are what gets closed.
     */
    private static final class Subscription {
        final String destinationName;
        final MessageListener listener;
        final Session session;
        final MessageConsumer consumer;

        Subscription(String destinationName, MessageListener listener, Session session, MessageConsumer consumer) {
            this.destinationName = destinationName;
            this.listener = listener;
            this.session = session;
            this.consumer = consumer;
        }
    }

    /**
     * @param brokerUrl the URL of the broker, e.g. "failover:(tcp://localhost:61616)"
     */
    public JmsCommunicationManager(String brokerUrl) {
        if (brokerUrl == null || brokerUrl.trim().isEmpty()) {
            throw new AS4InitializationException("No broker URL for the AS4 gateway configured.");
        }
        try {
            // The trimmed URL goes to the factory. A URL the factory rejects becomes an
            // AS4InitializationException, so a bad URL is reported as soon as the manager is
            // built.
            connectionFactory = new ActiveMQConnectionFactory(brokerUrl.trim());
        } catch (IllegalArgumentException e) {
            throw new AS4InitializationException("Invalid broker URL for the AS4 gateway: " + brokerUrl, e);
        }
    }

    /**
     * Connects to the broker and starts the connection.
     */
    public synchronized void initialize() throws JMSException {
        // Calls after a successful initialize do nothing; after shutdown the flag is false again,
        // and a new connection is made.
        if (initialized) {
            return;
        }
        ActiveMQConnection newConnection = (ActiveMQConnection) connectionFactory.createConnection();
        try {
            newConnection.addTransportListener(new ReconnectNotifier());
            session = newConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            newConnection.start();
        } catch (JMSException e) {
            newConnection.close();
            throw e;
        }
        // Assigned only after start has succeeded, so getConnection never hands out a connection
        // that failed to start.
        connection = newConnection;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isNotInitialized() {
        return !initialized;
    }

    /**
     * Listeners cannot be removed, and a listener registered twice is notified twice.
     */
    public void registerConnectionLister(AS4JmsReconnectListener listener) {
        reconnectListeners.add(listener);
    }

    public synchronized MessageProducer createProducer(String queueName) throws JMSException {
        // Both the producer and its queue come from the shared session; the method is synchronized
        // because a JMS session is meant for use by one thread at a time.
        return getSession().createProducer(getSession().createQueue(queueName));
    }

    public synchronized ObjectMessage createMessage() throws JMSException {
        return getSession().createObjectMessage();
    }

    public void subscribeListenerToQueue(String queueName, MessageListener listener) throws JMSException {
        subscribe(queueName, listener, false);
    }

    public void subscribeListenerToTopic(String topicName, MessageListener listener) throws JMSException {
        subscribe(topicName, listener, true);
    }

    /**
     * Creates a temporary queue that the listener consumes from; it is named as reply-to in the
     * requests, and it can be unsubscribed by its queue name.
     */
    public synchronized Destination registerListenerToResponseQueue(MessageListener listener) throws JMSException {
        // The temporary queue is created on the listener's own session and lasts as long as the
        // connection. The subscription is recorded under the ActiveMQ queue name so that
        // unsubscribeListener can find it later.
        Session listenerSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            TemporaryQueue responseQueue = listenerSession.createTemporaryQueue();
            MessageConsumer consumer = listenerSession.createConsumer(responseQueue);
            consumer.setMessageListener(listener);
            subscriptions.add(new Subscription(((ActiveMQTempQueue) responseQueue).getQueueName(), listener,
                    listenerSession, consumer));
            return responseQueue;
        } catch (JMSException e) {
            listenerSession.close();
            throw e;
        }
    }

    /**
     * Ends the subscriptions of the listener to the queue or topic of that name.
     */
    public synchronized void unsubscribeListener(String destinationName, MessageListener listener) throws JMSException {
        JMSException failure = null;
        for (Iterator<Subscription> it = subscriptions.iterator(); it.hasNext();) {
            Subscription subscription = it.next();
            // A match needs the same name and the very same listener object (identity, not
            // equals); every matching entry is removed and closed.
            if (subscription.destinationName.equals(destinationName) && subscription.listener == listener) {
                it.remove();
                try {
                    subscription.consumer.close();
                    subscription.session.close();
                } catch (JMSException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Closes the connection with all its sessions.
     */
    public synchronized void shutdown() {
        // The entries are simply dropped, because closing the connection also closes their
        // sessions and consumers.
        subscriptions.clear();
        initialized = false;
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                Tracer.error("Unable to close the JMS connection to the AS4 gateway.", e);
            }
            // A close failure is only logged and the references are cleared anyway, so the manager
            // counts as uninitialized in both cases.
            connection = null;
            session = null;
        }
    }

    private synchronized void subscribe(String name, MessageListener listener, boolean topic) throws JMSException {
        Session listenerSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            Destination destination = topic ? listenerSession.createTopic(name) : listenerSession.createQueue(name);
            MessageConsumer consumer = listenerSession.createConsumer(destination);
            consumer.setMessageListener(listener);
            subscriptions.add(new Subscription(name, listener, listenerSession, consumer));
        } catch (JMSException e) {
            listenerSession.close();
            throw e;
        }
    }

    private ActiveMQConnection getConnection() throws JMSException {
        if (connection == null) {
            throw new JMSException("The JMS connection to the AS4 gateway is not initialized.");
        }
        return connection;
    }

    private Session getSession() throws JMSException {
        // Called only for its check, which throws when there is no connection; the session is then
        // returned.
        getConnection();
        return session;
    }

    private class ReconnectNotifier extends DefaultTransportListener {

        @Override
        public void onException(IOException error) {
            Tracer.error("JMS transport to the AS4 gateway failed.", error);
        }

        @Override
        public void transportInterupted() {
            Tracer.info("JMS connection to the AS4 gateway interrupted.");
            // Every registered listener is told, in registration order; an exception thrown by one
            // listener skips the listeners after it.
            for (AS4JmsReconnectListener listener : reconnectListeners) {
                listener.onConnectionLost();
            }
        }

        @Override
        public void transportResumed() {
            Tracer.info("JMS connection to the AS4 gateway resumed.");
            for (AS4JmsReconnectListener listener : reconnectListeners) {
                listener.onConnectionRestored();
            }
        }
    }
}

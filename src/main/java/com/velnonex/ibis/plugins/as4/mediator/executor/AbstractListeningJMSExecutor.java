/*
 * Adds subscription helpers to the executor base, each passing a destination name and listener
 * straight to the communication manager, so subclasses can attach MessageListener instances to
 * queues or topics and detach them again.
 */
package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;

import javax.jms.JMSException;
import javax.jms.MessageListener;

public abstract class AbstractListeningJMSExecutor extends AbstractJMSExecutor {

    public AbstractListeningJMSExecutor(JmsCommunicationManager jmsCommunicationManager) {
        super(jmsCommunicationManager);
    }

    public void registerListenerToQueue(String queue, MessageListener listener) throws JMSException {
        getJmsCommunicationManager().subscribeListenerToQueue(queue, listener);
    }

    public void registerListenerToTopic(String topic, MessageListener listener) throws JMSException {
        getJmsCommunicationManager().subscribeListenerToTopic(topic, listener);
    }

    /**
     * Takes the destination name that was used when subscribing; queues and topics share this
     * single unsubscribe path.
     */
    public void unregisterListener(String detinationName, MessageListener listener) throws JMSException {
        getJmsCommunicationManager().unsubscribeListener(detinationName, listener);
    }
}

/*
 * Receives inbound user messages and signals from two fixed broker queues and hands each message
 * to every receiver registered under its JentrataCPAId property. The constructor subscribes this
 * instance to both queues and then registers it for connection events, so a lost connection
 * unsubscribes both queues and a restored one subscribes them again. Receivers live in a
 * synchronized set multimap keyed by CPA id, where several receivers may share one id.
 */
package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.velnonex.ibis.plugins.as4.AS4MessageReceiver;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4JmsReconnectListener;
import com.velnonex.ibis.plugins.as4.mediator.api.MessageReceiver;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQBytesMessage;

public class AS4MessageQueueListenerImpl extends AbstractListeningJMSExecutor implements MessageListener, AS4JmsReconnectListener {
    private static final IBISTracer TRACER = IBISTracer.getTracer(AS4MessageQueueListenerImpl.class);

    private static final String USER_MSG_QUEUE_NAME = "jentrata_internal_ebms_inbound_payload";
    private static final String SIGNAL_MSG_QUEUE_NAME = "jentrata_internal_ebms_inbound_signals_receipts";

    /**
     * Values are sets, so an equal receiver registered twice under one id is kept once; iterating
     * a returned set is not covered by the wrapper's locking.
     */
    private SetMultimap<String, MessageReceiver> messageReceiverMap = Multimaps.synchronizedSetMultimap(HashMultimap.<String, MessageReceiver>create());

    public AS4MessageQueueListenerImpl(JmsCommunicationManager jmsCommunicationManager) {
        super(jmsCommunicationManager);
        // If either subscription throws, the connection listener is never added and construction
        // fails with AS4Exception.
        try {
            registerListener();
            getJmsCommunicationManager().registerConnectionLister(this);
        } catch (JMSException e) {
            throw new AS4Exception("Cannot register a listener to queue " + USER_MSG_QUEUE_NAME, e);
        }
    }

    @Override
    public void shutdownInternal() throws JMSException {
        super.shutdownInternal();

        unregisterListener();
    }

    @Override
    public void onConnectionLost() {
        // Failures are logged and swallowed, so the connection callback returns normally.
        try {
            unregisterListener();
        } catch (JMSException e) {
            TRACER.error("Unable to deregister AS4 JMS listener " + getClass().getName(), e);
        }
    }

    @Override
    public void onConnectionRestored() {
        try {
            registerListener();
        } catch (JMSException e) {
            TRACER.error("Unable to register AS4 JMS listener " + getClass().getName(), e);
        }
    }

    private void registerListener() throws JMSException {
        registerListenerToQueue(USER_MSG_QUEUE_NAME, this);
        registerListenerToQueue(SIGNAL_MSG_QUEUE_NAME, this);
    }

    private void unregisterListener() throws JMSException {
        unregisterListener(USER_MSG_QUEUE_NAME, this);
        unregisterListener(SIGNAL_MSG_QUEUE_NAME, this);
    }

    public void registerMessageReceiver(String cpaId, MessageReceiver messageReceiver) {
        messageReceiverMap.put(cpaId, messageReceiver);
    }

    /**
     * Removes at most one entry: the first AS4MessageReceiver whose module, workflow and user
     * names all match the given receiver's, ignoring case, even if it is a different object; an
     * argument that is not an AS4MessageReceiver removes nothing. Example: a receiver registered
     * with A, w, u is removed by one built with a, W, U.
     */
    public void unregisterMessageReceiverFor(String cpaId, MessageReceiver receiverTobeRemoved) {

        // An unknown id gives an empty live view rather than null, and removing from it changes
        // the multimap.
        Set<MessageReceiver> receiverSet = messageReceiverMap.get(cpaId);
        AS4MessageReceiver tmpReceiverTobeRemoved = null;
        if (receiverTobeRemoved instanceof AS4MessageReceiver) {
            tmpReceiverTobeRemoved = (AS4MessageReceiver) receiverTobeRemoved;
        }
        if (receiverSet.isEmpty() == false) {
            for (MessageReceiver receiver : receiverSet) {
                if (receiver instanceof AS4MessageReceiver) {
                    if (tmpReceiverTobeRemoved != null) {
                        AS4MessageReceiver tmpReceiver = (AS4MessageReceiver) receiver;

                        boolean moduleNameEquality = StringUtil.equalsIgnoreCase(tmpReceiver.getModuleName(),
                                tmpReceiverTobeRemoved.getModuleName());
                        boolean workFlowNameEquality = StringUtil.equalsIgnoreCase(tmpReceiver.getWorkflowName(),
                                tmpReceiverTobeRemoved.getWorkflowName());
                        boolean userNameEquality = StringUtil.equalsIgnoreCase(tmpReceiver.getUserName(),
                                tmpReceiverTobeRemoved.getUserName());

                        if (moduleNameEquality && workFlowNameEquality && userNameEquality) {
                            receiverSet.remove(receiver);
                            // Stopping right after the removal avoids continuing to iterate a set
                            // that was changed mid-loop.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        try {
            String cpaId = message.getStringProperty("JentrataCPAId");
            Set<MessageReceiver> receivers = messageReceiverMap.get(cpaId);
            // This exception is outside the catch below, so it propagates out of onMessage.
            if (receivers.isEmpty()) {
                throw new IllegalStateException("No message receiver registered for cpaId=" + cpaId);
            }

            // A bytes message body has a read position, so several receivers each get their own
            // copy; a single receiver, or any other message type, gets the original.
            if ((message instanceof ActiveMQBytesMessage) && (receivers.size() > 1)) {
                // each receiver gets its own copy of the bytes message
                ActiveMQBytesMessage activeMQBytesMessage = (ActiveMQBytesMessage) message;
                for (MessageReceiver receiver : receivers) {
                    ActiveMQBytesMessage activeMQBytesMessageCopy = (ActiveMQBytesMessage) activeMQBytesMessage.copy();
                    receiver.receive(activeMQBytesMessageCopy);
                }
                byte[] payload = new byte[(int) activeMQBytesMessage.getBodyLength()];
                activeMQBytesMessage.readBytes(payload);
            } else {
                for (MessageReceiver receiver : receivers) {
                    receiver.receive(message);
                }
            }
        } catch (JMSException | AS4Exception e) {
            // A failure in one receiver stops delivery to the remaining receivers and is only
            // logged.
            TRACER.error("Cannot properly process JMS message.", e);
        }
        TRACER.info("Message processed!");
    }

    /**
     * Returns the live multimap itself, so changes made through it affect dispatch.
     */
    public SetMultimap<String, MessageReceiver> getMessageReceiverMap() {
        return messageReceiverMap;
    }
}

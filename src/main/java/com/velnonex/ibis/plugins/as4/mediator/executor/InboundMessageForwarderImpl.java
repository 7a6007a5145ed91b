package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;

/**
 * This class is used to send messages to the AS4 Gateway through the JMS queue
 *
 */
public class InboundMessageForwarderImpl extends AbstractSynchronizedJMSExecutor {

	/**
	 * Shared with AsynchronousMessageSenderImpl, which writes to this queue without waiting for a
	 * reply.
	 */
	public static final String INBOUND_QUEUE_NAME = "velnonex_ebms_msg_inbound_queue";

	public InboundMessageForwarderImpl(JmsCommunicationManager jmsCommunicationManager) {
		super(jmsCommunicationManager, INBOUND_QUEUE_NAME);
	}
}

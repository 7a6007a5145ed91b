/*
 * Sends messages to the fixed outbound queue through the synchronous executor base, which returns
 * one future per send.
 */
package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.api.CallbackRegistry;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;

/**
 * Sends an AS4 message through the Message Broker.
 *
 */
public class SynchronousMessageSenderImpl extends AbstractSynchronizedJMSExecutor {

	private static final String OUTBOUND_QUEUE_NAME = "jentrata_as4_outbound";

	public SynchronousMessageSenderImpl(JmsCommunicationManager jmsFacade) {
		super(jmsFacade, OUTBOUND_QUEUE_NAME);
	}

	/**
	 * Overridden only to widen access to public, so code outside the package can look up pending
	 * futures.
	 */
	@Override
	public CallbackRegistry getCallbackRegistry() {
		return super.getCallbackRegistry();
	}

}

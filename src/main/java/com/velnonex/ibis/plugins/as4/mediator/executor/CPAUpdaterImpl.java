package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4GatewayUpdateProperties;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;

import java.util.concurrent.Future;

import javax.jms.JMSException;

/**
 * Provides some functionalities to update the set of CPAs that are currently available at the AS4 Gateway's side
 *
 */
public class CPAUpdaterImpl extends AbstractSynchronizedJMSExecutor {

	private static final String CPA_UPDATE_QUEUE_NAME = "cpa_update";

	/**
	 * Requests go to the cpa_update queue; replies are correlated through the inherited callback
	 * registry.
	 */
	public CPAUpdaterImpl(JmsCommunicationManager jmsFacade) {
		super(jmsFacade, CPA_UPDATE_QUEUE_NAME);

	}

	/**
	 * 
	 * Sends an update request for a partner agreement to the AS4 gateway
	 * 
	 * @param updateProperties
	 *            properties to update and re-load (need an ID of the cpa)
	 * @return the asynchronous response from the AS4 gateway
	 * @throws JMSException
	 */
	public Future<AS4Message> send(AS4GatewayUpdateProperties updateProperties) throws JMSException {
		// Uses the Map overload, so JMS failures surface as AS4Exception rather than the declared
		// JMSException.
		return send(updateProperties.getProperties());
	}

}

package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.concurrent.Future;

import javax.jms.JMSException;

/**
 * Provides some functionality related to the CPA list.
 *
 */
public class CPAListFetcherImpl extends AbstractSynchronizedJMSExecutor {

    /**
     * Requests the CPA list by sending to cpa_list_delivery; the reply arrives through the
     * inherited response listener.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(CPAListFetcherImpl.class);

    private static final String CPA_LIST_DELIVERY_QUEUE_NAME = "cpa_list_delivery";

    public CPAListFetcherImpl(JmsCommunicationManager jmsCommunicationManager) {
        super(jmsCommunicationManager, CPA_LIST_DELIVERY_QUEUE_NAME);
    }

    /**
     * Returns a list with the partners agreements that currently held in the AS4 Gateway
     * 
     * @return the asynchronous response from the gateway
     * @throws InterruptedException
     * @throws JMSException
     */
    public Future<AS4Message> getPartnerAgreements() throws InterruptedException, JMSException {
        // The future completes when the gateway's reply, correlated by JMS message ID, reaches the
        // demux.
        return send();// Returns a future object which will be resolved asynchronously
    }

}

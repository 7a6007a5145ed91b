/*
 * Base for the broker executors, holding the shared communication manager; the final shutdown
 * always delegates to shutdownInternal, which subclasses override to close their own producers or
 * subscriptions.
 */
package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;

import javax.jms.JMSException;

public abstract class AbstractJMSExecutor {

    private final JmsCommunicationManager jmsCommunicationManager;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AbstractJMSExecutor(JmsCommunicationManager jmsCommunicationManager) {

        this.jmsCommunicationManager = jmsCommunicationManager;
    }

    protected JmsCommunicationManager getJmsCommunicationManager() {
        return jmsCommunicationManager;
    }

    public final void shutdown() throws JMSException {
        shutdownInternal();
    }

    protected void shutdownInternal() throws JMSException {
        // default implementation does nothing
    }

}

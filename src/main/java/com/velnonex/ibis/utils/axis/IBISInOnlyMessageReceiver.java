/*
 * Axis2 receiver for one-way operations. Each incoming message goes to
 * IBISAxis2Handler.invokeBusinessLogic without an outgoing context.
 */
package com.velnonex.ibis.utils.axis;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractMessageReceiver;

/**
 * InOnly message receiver that delegates to {@link IBISAxis2Handler}.
 */
public class IBISInOnlyMessageReceiver extends AbstractMessageReceiver {
    static IBISTracer Tracer = IBISTracer.getTracer(IBISInOnlyMessageReceiver.class);

    public IBISInOnlyMessageReceiver() {
        super();
    }

    @Override
    public void invokeBusinessLogic(MessageContext inMessage) throws AxisFault {
        Tracer.debug("invokeBusinessLogic:");
        // A null out-context and true mark the one-way case; both InOut receivers pass their
        // out-context and false.
        IBISAxis2Handler.invokeBusinessLogic(inMessage, null, true);
    }
}

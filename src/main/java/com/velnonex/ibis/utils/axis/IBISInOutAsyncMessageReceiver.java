/*
 * InOut receiver built on AbstractInOutMessageReceiver. Axis2 supplies both the request and
 * response message contexts, and both are passed to the shared IBISAxis2Handler.
 */
package com.velnonex.ibis.utils.axis;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

/**
 * InOut message receiver that delegates to {@link IBISAxis2Handler}.
 */
public class IBISInOutAsyncMessageReceiver extends AbstractInOutMessageReceiver {
    static IBISTracer Tracer = IBISTracer.getTracer(IBISInOutAsyncMessageReceiver.class);

    public IBISInOutAsyncMessageReceiver() {
        super();
    }

    @Override
    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        Tracer.debug("invokeBusinessLogic:");
        // Same call as the RPC-based receiver, so both InOut receivers hand the handler identical
        // arguments; only their Axis2 base class differs.
        IBISAxis2Handler.invokeBusinessLogic(inMessage, outMessage, false);
    }
}

/*
 * InOut receiver built on RPCMessageReceiver. It overrides invokeBusinessLogic without calling
 * super, so requests go to IBISAxis2Handler instead of RPC method dispatch.
 */
package com.velnonex.ibis.utils.axis;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;

/**
 * RPC based InOut message receiver that delegates to {@link IBISAxis2Handler}.
 */
public class IBISInOutSyncMessageReceiver extends RPCMessageReceiver {
    static IBISTracer Tracer = IBISTracer.getTracer(IBISInOutSyncMessageReceiver.class);

    public IBISInOutSyncMessageReceiver() {
        super();
    }

    @Override
    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        Tracer.debug("invokeBusinessLogic:");
        // Passes the Axis2-supplied out-context with false, exactly as
        // IBISInOutAsyncMessageReceiver does.
        IBISAxis2Handler.invokeBusinessLogic(inMessage, outMessage, false);
    }
}

package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * This abstract class provides the behaviour needed to create calls to the
 * server.
 */
public abstract class AbstractServerCall {

    /**
     * Sends this request.
     * 
     * @throws VelnonexException
     */
    public void send() throws VelnonexException {
        // Uses the non-blocking client. The subclass's doSend defines what is sent.
        this.doSend(IBISClient.getNonBlockingInstance());
    }
    
    /**
     * Sends the call with a blocking instance to enable e.g. single call...
     * 
     * @throws VelnonexException
     */
    public void sendWithBlockingInstance() throws VelnonexException {
        // Same request as send; only the client instance differs.
        this.doSend(IBISClient.getBlockingInstance());
    }
    
    /**
     * Does the actual sending.
     * 
     * @param client
     * 
     * @throws VelnonexException
     */
    protected abstract void doSend(I_IBISClientInterface client) throws VelnonexException;
    
}

package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Handles receiving of objects able to be handled by server services.
 */
public abstract class GetObjectServerCall extends AbstractServerCall {

    /**
     * Empty string until a send succeeds. If doSend throws, the previous value is kept.
     */
    private String result = "";

    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void doSend(I_IBISClientInterface client) throws VelnonexException {
        // Overwrites any earlier result on every send.
        this.result = client.getObject(CurrentUser.getName(), this.getObjectName(), this.getObjectType());
    }


    /**
     * Returns the object received from the server call.
     * 
     * @return the received object.
     */
    public String getResult() {
        return this.result;
    }

    /**
     * Returns the object name to be handled by the server.
     * 
     * @return the object name.
     */
    protected abstract String getObjectName();

    /**
     * Returns the object type to be handled by the server.
     * 
     * @return the object type.
     */
    protected abstract String getObjectType();

}

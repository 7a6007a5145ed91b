package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles receiving of object lists able to be handled by server services.
 */
public abstract class GetObjectListServerCall extends AbstractServerCall {

    /**
     * Empty until a send succeeds. If doSend throws, the previous value is kept.
     */
    private List result = new ArrayList();

    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void doSend(I_IBISClientInterface client) throws VelnonexException {
        // Replaces the whole list with whatever the client returns.
        this.result = client.getObjectList(CurrentUser.getName(), this.getObjectName(), this
                .getObjectType());
    }


    /**
     * Returns the list received from the server call.
     * 
     * @return the received list.
     */
    public List getResult() {
        // Returns the list itself, so changes by the caller affect this call's result.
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

package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Handles sending of object modifications able to be handled by
 * server services.
 */
public abstract class ModifyObjectServerCall extends AbstractServerCall {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void doSend(I_IBISClientInterface client) throws VelnonexException {
        // Argument order is user, object name, object type, new name, XML data. Each subclass
        // fills these through the hooks below.
        client.modifyObject(CurrentUser.getName(), this.getObjectName(), this.getObjectType(),
                this.getNewObjectName(), this.getDataAsXmlString());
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

    /**
     * Defines any new object name to be used by the server.
     * 
     * @return the new object name.
     */
    protected String getNewObjectName() {
        // Null means no new name. Move calls pass the target location here as XML.
        return null;
    }

    /**
     * Returns the data which will be sent to the server.
     * 
     * @return the data as xml string.
     */
    protected String getDataAsXmlString() {
        // Null means no data. Unlock and release calls send no XML.
        return null;
    }
}

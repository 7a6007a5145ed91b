/*
 * Server call that fetches an object of type ldap_user_list, using the serialized connection
 * properties of the supplied handler as the object name.
 */
package com.velnonex.ibis.configuration.user.wizards.servercalls;

import com.velnonex.ibis.configuration.servercalls.GetObjectServerCall;
import com.velnonex.ibis.utils.IBISPropertyHandler;

public class GetLDAPUserListCall extends GetObjectServerCall {
    private final IBISPropertyHandler handler;

    public GetLDAPUserListCall(IBISPropertyHandler handler) {
        this.handler = handler;
    }

    @Override
    protected String getObjectName() {
        // Serialized anew each time this is called.
        return handler.saveToString();
    }

    @Override
    protected String getObjectType() {
        return "ldap_user_list";
    }
}

/*
 * Server call that fetches an object of type ldap_user_values for the chosen user DNs. The DN list
 * is stored as a UserDNs property on the connection properties, and the whole property set is then
 * serialized as the object name.
 */
package com.velnonex.ibis.configuration.user.wizards.servercalls;

import com.velnonex.ibis.configuration.servercalls.GetObjectListServerCall;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.List;

public class GetLDAPUserValuesCall extends GetObjectListServerCall {
    private final List<String> selectedUserDNs;
    private final IBISPropertyHandler ldapConnectionProperties;

    public GetLDAPUserValuesCall(List<String> selectedUserDNs, IBISPropertyHandler ldapConnectionProperties) {
        this.selectedUserDNs = selectedUserDNs;
        this.ldapConnectionProperties = ldapConnectionProperties;
    }

    @Override
    protected String getObjectName() {
        String[] values = selectedUserDNs.toArray(new String[selectedUserDNs.size()]);
        StringListProperty userDNs = new StringListProperty("UserDNs", values);
        // The handler is the caller's own object, not a copy, and it is changed here before being
        // serialized.
        ldapConnectionProperties.setProperty(userDNs);
        return ldapConnectionProperties.saveToString();
    }

    @Override
    protected String getObjectType() {
        return "ldap_user_values";
    }
}

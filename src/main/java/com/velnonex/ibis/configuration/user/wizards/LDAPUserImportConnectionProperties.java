/*
 * Holds the LDAP connection settings used by the user import wizard as one map of typed entries,
 * keyed by ServerConfiguration constants. An instance starts either as a copy of the server's
 * current LDAP properties or as the result of parsing a serialized property string. Each getter
 * and setter reads or writes a single entry in that map, and toPropertyHandler wraps the map again
 * so it can be serialized or sent to the server.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;

public class LDAPUserImportConnectionProperties {

    /**
     * Every accessor works on this one map, so setters change it in place and later getters or
     * toPropertyHandler calls see those changes.
     */
    private final MapProperty ldapProperties;

    /**
     * Rebuilds settings from text, such as the value saved under the wizard's connection key; a
     * null, empty or whitespace-only string leaves the handler built with no input.
     */
    public static LDAPUserImportConnectionProperties parse(String connectionProperties)
    {
        IBISPropertyHandler handler = new IBISPropertyHandler();

        if(StringUtils.isNotBlank(connectionProperties))
            handler =  new IBISPropertyHandler(new StringReader(connectionProperties));

        // Both branches end in the same conversion, so a blank input still yields an instance,
        // just one built from an empty handler.
        return new LDAPUserImportConnectionProperties(handler.toMapProperty());
    }

    private LDAPUserImportConnectionProperties(MapProperty property)
    {
        this.ldapProperties = property;
    }

    /**
     * Starts from the server's live LDAP settings through copy(), so the wizard edits this map
     * rather than the one ServerConfiguration returned.
     */
    public LDAPUserImportConnectionProperties()
    {
       this.ldapProperties = ServerConfiguration.getLDAPProperties().copy();
    }

    public String getServerHostName()
    {
        return ldapProperties.get(ServerConfiguration.LDAPHost).getStringValue();
    }

    public void setServerHostName(String hostName)
    {
       ldapProperties.get(ServerConfiguration.LDAPHost).setValue(hostName);
    }

    public String getServerPort()
    {
        return ldapProperties.get(ServerConfiguration.LDAPPort).getStringValue();
    }

    public void setServerPort(String port)
    {
        ldapProperties.get(ServerConfiguration.LDAPPort).setValue(port);
    }

    public String getServerLoginName()
    {
        return ldapProperties.get(ServerConfiguration.LDAPLogin).getStringValue();
    }

    public void setServerLoginName(String loginName)
    {
       ldapProperties.get(ServerConfiguration.LDAPLogin).setValue(loginName);
    }

    public String getServerPassword()
    {
        return ldapProperties.get(ServerConfiguration.LDAPPassword).getStringValue();
    }

    public void setServerPassword(String password)
    {
        ldapProperties.get(ServerConfiguration.LDAPPassword).setValue(password);
    }

    public String getServerSearchDN()
    {
        return ldapProperties.get(ServerConfiguration.LDAPSearchDN).getStringValue();
    }

    public void setServerSearchDN(String searchDN)
    {
        ldapProperties.get(ServerConfiguration.LDAPSearchDN).setValue(searchDN);
    }

    public String getServerFilter()
    {
        return ldapProperties.get(ServerConfiguration.LDAPFilter).getStringValue();
    }

    /**
     * Writes the same entry that getServerFilter reads, even though the two method names differ.
     */
    public void setSearchFilter(String filter)
    {
        ldapProperties.get(ServerConfiguration.LDAPFilter).setValue(filter);
    }
    public boolean useGroup()
    {
        return ldapProperties.get(ServerConfiguration.LDAPGroup).booleanValue();
    }
    public void setUseGroup(boolean useGroup){
        ldapProperties.get(ServerConfiguration.LDAPGroup).setValue(useGroup);
    }

    public String getServerGroupFilter()
    {
        return ldapProperties.get(ServerConfiguration.LDAPGroupFilter).getStringValue();
    }

    public void setServerGroupFilter(String groupFilter)
    {
       ldapProperties.get(ServerConfiguration.LDAPGroupFilter).setValue(groupFilter);
    }

    public String getServerGroupAttribute(){
        return ldapProperties.get(ServerConfiguration.LDAPGroupAttribute).getStringValue();

    }

    public void setServerGroupAttribute(String groupAttribute){
        ldapProperties.get(ServerConfiguration.LDAPGroupAttribute).setValue(groupAttribute);

    }

    public String getServerDNAttribute()
    {
        return ldapProperties.get(ServerConfiguration.LDAPDNAttrib).getStringValue();
    }

    /**
     * Wraps the current map, including any setter changes, for saving to a string or for a server
     * call.
     */
    public IBISPropertyHandler toPropertyHandler()
    {
        return new IBISPropertyHandler(ldapProperties);
    }

    public void setSSLProperties(SSLStoreProperty sslProperties)
    {
        // Stores only the value of the given property in the entry already in the map; the entry
        // object itself is not replaced.
        ldapProperties.get(ServerConfiguration.LDAPSSLConfig).setValue(sslProperties.getValue());
    }

    public SSLStoreProperty getSSLProperties()
    {
        // The cast assumes the LDAPSSLConfig entry is an SSLStoreProperty; if it holds another
        // type, this throws ClassCastException.
        return (SSLStoreProperty) ldapProperties.get(ServerConfiguration.LDAPSSLConfig);
    }

    public boolean enableEncryption(){
        return ldapProperties.get(ServerConfiguration.LDAPEnableEncryption).booleanValue();
    }

    public void setEnableEncryption(boolean encryption){
        ldapProperties.get(ServerConfiguration.LDAPEnableEncryption).setValue(encryption);
    }
    public String getServerReferralHandling()
    {
        return ldapProperties.get(ServerConfiguration.LDAPReferralHandling).getStringValue();
    }

    public void setServerReferralHandling(String referralHandling)
    {
        ldapProperties.get(ServerConfiguration.LDAPReferralHandling).setValue(referralHandling);
    }
}

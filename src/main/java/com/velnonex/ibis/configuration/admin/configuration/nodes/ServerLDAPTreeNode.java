/*
 * Defines the LDAP tree node, building a flat list of sixteen LDAP settings from one copy of the
 * LDAP properties map. The settings cover synchronization, login caching, update interval,
 * connection and encryption, credentials, referrals, search base and filters, groups and user
 * attributes. Each applyMapSetting call inserts a copy of the default when the key is missing from
 * the map. The call then lists the entry without its own listener. No categories are set, and the
 * view representation stays flat.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

public class ServerLDAPTreeNode extends ServerConfigurationTreeNode {

   public ServerLDAPTreeNode() {
      super(BasePanel.getLangString("ServerConfigurationNodeLDAP"));
   }

   @Override
   public List<IBISProperty> getProperties() {
      List<IBISProperty> props = new ArrayList<IBISProperty>();
      // All sixteen calls share this copy, so missing keys are filled into the same map before the
      // entries are listed.
      final MapProperty ldapProperties = ServerConfiguration.getProperty(ServerConfiguration.LDAPPropertiesDefault).copy();
      // Each call removes the node's listener from the map before adding it again; the returned
      // entry is not used here.
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPAutoSyncronization);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPLoginCaching);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPUpdateInterval);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPHost);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPPort);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPEnableEncryption);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPSSLConfig);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPLogin);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPPassword);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPReferralHandling);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPSearchDN);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPFilter);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPGroup);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPGroupFilter);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPGroupAttribute);
      applyMapSetting(ldapProperties, props, ServerConfiguration.LDAPUserAttributes);      
      // List order follows the calls, from the synchronization switch down to the user attributes.
      return props;
   }
   
}

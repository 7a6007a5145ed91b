/*
 * Tests the LDAP process-user access against an UnboundID in-memory directory on a loopback port.
 * Each test builds its directory tree, starts listening and installs a ServerConfiguration handler
 * that answers only the multitenancy property, as true. forTenant then configures a
 * ProcessUserLdapImpl with the admin bind, the user filter and a search root containing $CLIENT,
 * and only afterwards sets the tenant. The finally blocks destroy the static configuration and
 * shut the server down, so neither is left set for later tests.
 */
package com.velnonex.ibis.processUser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProcessUserLdapImplTest {

  /** With multitenancy and caching on, each tenant lists the users below its own search base. */
  @Test
  void eachTenantListsItsOwnUsers() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    // Port 0 lets the system pick a free port, which forTenant reads back with getListenPort, so
    // no fixed port is needed.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    // There are two tenants, a and b, each an organisation under the base with one inetOrgPerson
    // whose uid, cn and sn are the user name: ann under o=a and bob under o=b.
    for (String[] tenantAndUser : new String[][] { { "a", "ann" }, { "b", "bob" } }) {
      server.add("dn: o=" + tenantAndUser[0] + ",dc=example,dc=com", "objectClass: organization", "o: " + tenantAndUser[0]);
      server.add("dn: uid=" + tenantAndUser[1] + ",o=" + tenantAndUser[0] + ",dc=example,dc=com", "objectClass: inetOrgPerson",
          "uid: " + tenantAndUser[1], "cn: " + tenantAndUser[1], "sn: " + tenantAndUser[1]);
    }
    server.startListening();
    BooleanProperty multitenancy = new BooleanProperty(ServerConfiguration.ServerTasksMultitenancy.getName(), Boolean.TRUE);
    ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
      public void addPropertyChangeListener(PropertyChangeListener listener) { }
      public void removePropertyChangeListener(PropertyChangeListener listener) { }
      public void setProperty(IBISProperty property) { }
      // Every other property name gets null; the handler only has to make the multitenancy flag
      // read as true.
      public IBISProperty getProperty(String name) { return multitenancy.getName().equals(name) ? multitenancy : null; }
      public <T extends IBISProperty> T getProperty(T prop) { return null; }
      public String asXML() { return ""; }
      public void initialize() { }
      public void reloadServerDetails(IBISProperty property) { }
    });
    try {
      ProcessUserLdapImpl tenantA = forTenant(server, "a");
      // The entity cache is on through ecActive, so it is reset before the first listing to keep
      // older entries out of the comparison, and again at the end so nothing cached stays behind.
      tenantA.resetEntityCache();
      assertEquals(List.of("ann"), ids(tenantA.getUserList()));
      // Tenant b gets a separate instance with the same configuration except the tenant, so
      // getting only bob shows that the $CLIENT placeholder was filled with b.
      assertEquals(List.of("bob"), ids(forTenant(server, "b").getUserList()));
      tenantA.resetEntityCache();
    } finally {
      ServerConfiguration.destroy();
      server.shutDown(true);
    }
  }

  /** Each login closes its connection again, so a server that takes five connections at a time lets twenty logins in a row through. */
  @Test
  void loginsLeaveNoConnectionOpen() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // Twenty logins exceed the limit of five four times over, so all of them can pass only if each
    // connection is closed before the next login.
    config.setMaxConnections(5);
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: o=a,dc=example,dc=com", "objectClass: organization", "o: a");
    // This entry is named by cn and has no uid, unlike the first test's users, and it carries the
    // password the test logs in with.
    server.add("dn: cn=ann,o=a,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: ann", "sn: ann", "userPassword: pw");
    server.startListening();
    BooleanProperty multitenancy = new BooleanProperty(ServerConfiguration.ServerTasksMultitenancy.getName(), Boolean.TRUE);
    ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
      public void addPropertyChangeListener(PropertyChangeListener listener) { }
      public void removePropertyChangeListener(PropertyChangeListener listener) { }
      public void setProperty(IBISProperty property) { }
      public IBISProperty getProperty(String name) { return multitenancy.getName().equals(name) ? multitenancy : null; }
      public <T extends IBISProperty> T getProperty(T prop) { return null; }
      public String asXML() { return ""; }
      public void initialize() { }
      public void reloadServerDetails(IBISProperty property) { }
    });
    try {
      ProcessUserLdapImpl tenantA = forTenant(server, "a");
      for (int login = 1; login <= 20; login++) {
        // The message names the attempt, so a failure shows how many logins passed before one was
        // refused.
        assertTrue(tenantA.isUserLoginValid("ann", "pw"), "login " + login);
      }
    } finally {
      ServerConfiguration.destroy();
      server.shutDown(true);
    }
  }

  /**
   * Builds the system configuration as a list of key/value ConfigElem entries, initialises the
   * LDAP access from it and then sets the tenant. The user root o=$CLIENT,dc=example,dc=com
   * becomes tenant-specific through the $CLIENT placeholder, and ecActive with ecTimeout 300
   * switches on the entity cache that the first test resets.
   */
  private static ProcessUserLdapImpl forTenant(InMemoryDirectoryServer server, String tenant) {
    SystemConfiguration configuration = new SystemConfiguration();
    String[][] elements = { { "accessEndpoint", "ldap://127.0.0.1:" + server.getListenPort() }, { "accessUser", "cn=admin" },
        { "accessPassword", "secret" }, { "ldapUserFilter", "objectClass=inetOrgPerson" },
        { "ldapUserRoot", "o=$CLIENT,dc=example,dc=com" }, { "ldapAttrMapId", "uid" }, { "ecActive", "true" }, { "ecTimeout", "300" } };
    for (String[] element : elements) {
      ConfigElem configElem = new ConfigElem();
      configElem.setKey(element[0]);
      configElem.setValue(element[1]);
      configuration.getConfigElem().add(configElem);
    }
    ProcessUserLdapImpl processUsers = new ProcessUserLdapImpl();
    processUsers.initProcessUserSystemAccess(configuration);
    processUsers.setTenant(tenant);
    return processUsers;
  }

  /**
   * Maps users to their ids in list order, so the assertions also compare order and duplicates.
   */
  private static List<String> ids(List<User> users) {
    return users.stream().map(User::getId).collect(Collectors.toList());
  }
}

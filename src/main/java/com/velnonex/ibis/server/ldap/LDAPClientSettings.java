package com.velnonex.ibis.server.ldap;

import java.util.Hashtable;
import java.util.Set;

/**
 * A pojo holding all information necessary
 * to connect to the ldap server, namely
 * - a login name
 * - a login password
 * - the connection url to connect to
 * - the LDAP provider factory class name
 * Note, that there might be additional parameters
 * hold by this object, depending on the ldap
 * client to be used in ldapNamingContextFactory
 */
public class LDAPClientSettings {

  private static final String CONNECTION_PROTOCOL = "ldap://";
  private static final String CONNECTION_PROTOCOL_SECURE = "ldaps://";

  /**
   * These toString values are passed unchanged by LDAPClient as Context.SECURITY_AUTHENTICATION.
   */
  public enum SecurityAuthentication {
    NONE {
      @Override
      public String toString() {
        return "none";
      }
    },
    SIMPLE {
      @Override
      public String toString() {
        return "simple";
      }
    },
    STRONG
        {
          @Override
          public String toString() {
            return "strong";
          }
        }
  }


  private final String connectionUrl;
  private final String login;
  private final String password;
  private final String ldapNamingContextFactory;
  /**
   * Defaults to SIMPLE. LDAPClient reads it on every connection, so setSecAuth affects all later
   * binds made with this instance.
   */
  private SecurityAuthentication secAuth;
  /**
   * Hashtable rejects null keys and values, so setUserDefinedValue throws NullPointerException for
   * either.
   */
  private Hashtable<String, String> userDefinedValues = new Hashtable<String, String>();


  public LDAPClientSettings(String host, int port, boolean isSecureConnection, String login,
                            String password, String ldapNamingContextFactory) {
    this(generateUrl(host, port, isSecureConnection), login, password, ldapNamingContextFactory);
  }

  public LDAPClientSettings(String connectionUrl, String login,
                            String password, String ldapNamingContextFactory) {
    this.connectionUrl = connectionUrl;
    this.login = login;
    this.password = password;
    this.ldapNamingContextFactory = ldapNamingContextFactory;
    secAuth = SecurityAuthentication.SIMPLE;
  }

  /**
   * Creates a url from the given components.
   *
   * @param host               the host name
   * @param port               the host port
   * @param isSecureConnection indicating if a secure connection should be established
   * @return the connection url
   */
  private static String generateUrl(String host, int port, boolean isSecureConnection) {
    // Only the scheme depends on isSecureConnection; the port is never defaulted.
    if (isSecureConnection) {
      return CONNECTION_PROTOCOL_SECURE + host + ":" + port;
    }
    return CONNECTION_PROTOCOL + host + ":" + port;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public String getLdapNamingContextFactory() {
    return ldapNamingContextFactory;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public void setUserDefinedValue(String name, String value) {
    this.userDefinedValues.put(name, value);
  }

  public Set<String> getUserDefinedKeys() {
    // This is the table's live key view: later puts appear in it, and removing a key from it
    // removes the value.
    return userDefinedValues.keySet();
  }

  public String getUserDefinedValue(String name) {
    // The guard is needed because Hashtable.get throws NullPointerException on a null key.
    if (name != null) {
      return userDefinedValues.get(name);
    }
    return null;
  }

  public SecurityAuthentication getSecAuth() {
    return secAuth;
  }

  public void setSecAuth(SecurityAuthentication secAuth) {
    this.secAuth = secAuth;
  }

  @Override
  public String toString() {
    // The password is left out of this text, which LDAPClient.getInitialContext writes to its
    // trace.
    return "LDAPClientSettings{" +
        "connectionUrl='" + connectionUrl + '\'' +
        ", login='" + login + '\'' +
        ", secAuth=" + secAuth +
        ", ldapNamingContextFactory='" + ldapNamingContextFactory+'\'' +
        ", userDefinedValues=" + userDefinedValues +
        '}';
  }

}

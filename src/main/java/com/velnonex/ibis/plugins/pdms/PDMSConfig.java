package com.velnonex.ibis.plugins.pdms;

import java.io.Serializable;

public class PDMSConfig implements Serializable {
  private static final long serialVersionUID = -2426671128449653153L;
  public String domain;
  public String user;
  public String password;
  public String protocol;
  public String server;
  public int port;
  
  public PDMSConfig() {
  }
  
  public PDMSConfig(String domain, String user, String password, String protocol, String server, int port) {
    this.domain = domain;
    this.user = user;
    this.password = password;
    this.protocol = protocol;
    this.server = server;
    this.port = port;
  }
  
  /**
   * Returns an identifier built from user, domain, protocol, server and port.
   */
  public String getIdentifier() {
    return user + "/" + domain + "@" + protocol + "://" + server + ":" + port;
  }
  
  @Override
  public String toString() {
    return getIdentifier();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PDMSConfig) {
      //both have to produce the same identifier
      PDMSConfig other = (PDMSConfig) obj;
      // The password must match as well; it is left out of the identifier and the hash.
      return getIdentifier().equals(other.getIdentifier())
          && (password == null ? other.password == null : password.equals(other.password));
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return getIdentifier().hashCode();
  }
}

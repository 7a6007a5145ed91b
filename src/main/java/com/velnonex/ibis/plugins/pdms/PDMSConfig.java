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
      // The password is ignored, so configs that differ only in password are equal and hash alike.
      return getIdentifier().equals(other.getIdentifier());
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return getIdentifier().hashCode();
  }
}

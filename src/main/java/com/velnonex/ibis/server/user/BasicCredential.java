/*
 * Immutable record of a user name and a password; the getters just return its components.
 */
package com.velnonex.ibis.server.user;

/**
 * A user name and password to authenticate with at an identity provider.
 */
public record BasicCredential(String username, String password) {

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}

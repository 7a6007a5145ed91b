/*
 * Serializable holder of one client's login data, with a fixed serialVersionUID so the serialized
 * form stays the same.
 */
package com.velnonex.ibis.server;

import java.io.Serializable;

/**
 * The context of one client of the IBIS instance: the user it logged in as, that user's id and
 * password. The id is -1 until a login succeeded, which callers treat as "access denied".
 */
public class IBISContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private String userName;

  /**
   * Starts at -1 and keeps that value until setUserId is called; nothing prevents setting -1
   * again.
   */
  private long userId = -1L;

  /**
   * Stored as given and serialized with the rest of the object, since the field is not transient.
   */
  private String password;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}

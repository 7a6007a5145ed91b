/*
 * Immutable pairing of a resolved user entity with the su parent user name taken unchanged from
 * the request.
 */
package com.velnonex.ibis.server.comm.ibissoap;

import com.velnonex.ibis.utils.IBISUserEntity;

public class UserContext {

  private final String suParentUserName;
  private final IBISUserEntity user;

  public UserContext(IBISUserEntity user, String suParentUserName) {
    this.suParentUserName = suParentUserName;
    this.user = user;
  }

  public String getSuParentUserName() {
    return suParentUserName;
  }

  public IBISUserEntity getUser() {
    return user;
  }
}

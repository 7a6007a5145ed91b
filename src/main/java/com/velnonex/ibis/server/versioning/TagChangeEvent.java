/*
 * Immutable value object for one tag change: the constructor sets the user and both values once,
 * and the getters return them as they were given, with no checks or copies.
 */
package com.velnonex.ibis.server.versioning;

/**
 * A tag of a user or user group changed from the old to the new value; a deleted tag has no new
 * value.
 */
public class TagChangeEvent {

  private final String user;
  private final String oldValue;
  private final String newValue;

  public TagChangeEvent(String user, String oldValue, String newValue) {
    this.user = user;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getUser() {
    return user;
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }
}

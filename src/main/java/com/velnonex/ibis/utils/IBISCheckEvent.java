/*
 * Carries the component that ran a check as the event source, together with the pass or fail
 * result fixed at construction.
 */
package com.velnonex.ibis.utils;

import java.util.EventObject;

/**
 * Tells the check listeners of a component whether its input passed the check.
 */
public class IBISCheckEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final boolean valid;

  public IBISCheckEvent(Object source, boolean valid) {
    super(source);
    this.valid = valid;
  }

  public boolean isValid() {
    return valid;
  }
}

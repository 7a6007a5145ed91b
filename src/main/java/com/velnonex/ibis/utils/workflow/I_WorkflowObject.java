/*
 * Declares the common base of workflow elements: a string id, an active flag, and registration of
 * standard property change listeners.
 */
package com.velnonex.ibis.utils.workflow;

import java.beans.PropertyChangeListener;

public interface I_WorkflowObject extends I_BaseObject {

  /**
   * Default value for the active flag.
   */
  public static final boolean DEFAULT_ACTIVE = true;

  public String getId();
  public void setId(String id);

  public boolean isActive();
  public void setActive(boolean active);

  public void addPropertyChangeListener(PropertyChangeListener l);
  public void removePropertyChangeListener(PropertyChangeListener l);

}

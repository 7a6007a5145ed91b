/*
 * Declares a diagram element that has a style sheet and attached transitions, and lists its
 * outgoing ones.
 */
package com.velnonex.ibis.utils.workflow;

import java.util.Collection;

public interface I_WorkflowDrawObject extends I_WorkflowObject {

  public StyleSheet getStyleSheet ();
  public void setStyleSheet (StyleSheet styleSheet);

  /**
   * Returns a boolean, unlike removeTransition, so callers can see whether adding took effect.
   */
  public boolean addTransition(I_WorkflowTransition transition);
  public void removeTransition(I_WorkflowTransition transition);

  public Collection<I_WorkflowTransition> getOutTransitions ();
}

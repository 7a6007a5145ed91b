package com.velnonex.ibis.utils.workflow;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds a drawable workflow object's style sheet and the transitions that leave it. addTransition
 * accepts a transition only when its source equals this object, so the list holds outgoing edges
 * only.
 */
public class DefaultWorkflowDrawObject extends DefaultWorkflowObject implements I_WorkflowDrawObject {

  protected StyleSheet myStyleSheet = new StyleSheet();
  protected final Collection<I_WorkflowTransition> myOutgoingTransitions = new ArrayList<I_WorkflowTransition>(2);

  public DefaultWorkflowDrawObject(String id) {
    super(id);
  }

  public StyleSheet getStyleSheet() {
    return myStyleSheet;
  }

  /**
   * Null is replaced by a fresh style sheet, so getStyleSheet never returns null.
   */
  public void setStyleSheet(StyleSheet styleSheet) {
    if (styleSheet == null) {
      styleSheet = new StyleSheet();
    }
    myStyleSheet = styleSheet;
  }

  public boolean addTransition(I_WorkflowTransition trans) {
    if ((trans == null) || (trans.getSource() == null)) {
      return false;
    }
    else if (trans.getSource().equals(this)) {
      myOutgoingTransitions.add(trans);
      return true;
    }
    return false;
  }

  public void removeTransition(I_WorkflowTransition trans) {
    if (trans == null) {
      return;
    }
    myOutgoingTransitions.remove(trans);
  }

  /**
   * Returns the field itself, so changes made through it change this object's transitions.
   */
  public Collection<I_WorkflowTransition> getOutTransitions() {
    return myOutgoingTransitions;
  }

}

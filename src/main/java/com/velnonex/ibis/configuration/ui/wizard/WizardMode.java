package com.velnonex.ibis.configuration.ui.wizard;

/**
 * The mode in which the wizard is running (e.g. NEW, VIEW,...).
 * 
 *
 */
public final class WizardMode {
  
  /** The wizard should (finally) create a new instance of this object configuration */
  public static final WizardMode NEW = new WizardMode();
  
  /** The wizard should not alow to make any change to this object configuration */
  public static final WizardMode VIEW = new WizardMode();
  
  /** The wizard should (finally) edit the existing object configuration */
  public static final WizardMode EDIT = new WizardMode();
  
  /** Same as "EDIT", but without changing the existing object configuration (firstly copying this one) */
  public static final WizardMode COPY = new WizardMode();

  /**
   * No public constructor
   */
  private WizardMode() {
  }
  
  /**
   * @return the name of this mode in plain text
   */
  @Override
  public String toString() {
    // Modes are compared by identity; the private constructor limits the instances to the four
    // constants.
    if(this == NEW) {
      return "NEW";
    }
    else if(this == VIEW) {
      return "VIEW";
    }
    else if(this == EDIT) {
      return "EDIT";
    }
    else if(this == COPY) {
      return "COPY";
    }
    else {
      return "";
    }
  }
}

package com.velnonex.ibis.configuration.ui.wizard;

import java.util.List;

/**
 * This interface enables the wizard navigation (i.e. the path) to be sent to 
 * components, which can then show it and make possible to navigate inside the 
 * wizard.
 * 
 */
public interface WizardNavigationComponent {
  
  /** Constant, that indicates that a module configuration panel is created from a module template */
  public static final String IS_MODULE_TEMPLATE = "IsModuleTemplate";
  
  /**
   * Informs this component (usually UI) about a change in the wizard path
   * 
   * @param path
   *          the current list of wizard panels and their states
   */
  public void updateNavigationPath(List<WizardPathComponent> path);
}

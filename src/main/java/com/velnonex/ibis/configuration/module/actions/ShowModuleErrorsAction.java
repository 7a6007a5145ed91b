/*
 * Shows the first error of the ModuleErrors supplied by a subclass as a warning message; the
 * action is enabled only when that object is non-null and reports errors.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class ShowModuleErrorsAction extends AbstractToolsetAction {

  public ShowModuleErrorsAction() {
    super(BasePanel.getLangString("ShowModuleErrors"));
  }

  @Override
  public void perform(ActionEvent evt) throws VelnonexException {
    ModuleErrors moduleErrors = getModuleErrors();
    // Relies on canPerform having ensured a non-null object with errors; only index 0 is shown and
    // any later errors are ignored.
    ModuleErrors.ModuleError moduleError = moduleErrors.getErrors().get(0);
    //show the first error as a warning
    IBISMessage.getInstance().showWarning(moduleError.getLocalizedErrorMessage());
  }


  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      // A null result counts as having no errors; getModuleErrors is called twice here, so both
      // calls must describe the same errors.
      return getModuleErrors() != null && !getModuleErrors().noErrors();
    }
    return false;
  }

  protected abstract ModuleErrors getModuleErrors();

}

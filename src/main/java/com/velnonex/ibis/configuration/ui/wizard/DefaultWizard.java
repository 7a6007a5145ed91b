package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Dimension;
import java.awt.Frame;

public class DefaultWizard extends Wizard {

	private final IBISPropertyHandler propertyHandler;

	public DefaultWizard(WizardMode mode){
		super(mode);
		this.propertyHandler = new IBISPropertyHandler();
	}

  public IBISPropertyHandler getModel() {
    return this.propertyHandler;
  }

  /**
   * setFirst must run before showing so the first panel is displayed. The dialog is modal, so
   * finished() is checked only after it closes, and exactly one of finishWizard or cancelWizard
   * runs.
   */
  public void showWizard() {
    setFirst();
    setPreferredSize(getWizardSize());
    if (getDialogBounds() != null) {
      showAsDialog(getWizardTitle(), getDialogBounds());
    }
    else {
      showAsDialog(getWizardTitle());
    }
    if (finished()) finishWizard();
    else cancelWizard();
  }

  public void showWizard(Frame parentComponent) {
    setFirst();
    setPreferredSize(getWizardSize());
    if (getDialogBounds() != null) {
      showAsDialog(getWizardTitle(), getDialogBounds(), parentComponent);
    } else {
      showAsDialog(getWizardTitle(), parentComponent);
    }
    if (finished()) finishWizard();
    else cancelWizard();
  }

  /**
   * Same sequence as showWizard, but hosted in a WizardFrame instead of a dialog.
   */
  public void showWizardAsFrame(String titleString, boolean isModal){
    setFirst();
    setPreferredSize(getWizardSize());
    if (getDialogBounds() != null) {
      showAsFrame(titleString, getDialogBounds(), isModal);
    }
    else {
      showAsFrame(titleString, true);
    }
    if (finished())
      finishWizard();
    else
      cancelWizard();
  }

  protected void cancelWizard() {
    // template method - overwrite in child classes to handle cancelling
  }

  protected void finishWizard() {
    // template method - overwrite in child classes to handle finishing
  }

  protected DialogBounds getDialogBounds() {
    // template method - overwrite in child classes to provide dialog bounds
    return null;
  }

  /**
   * By default this returns the current preferred size, so the later setPreferredSize call changes
   * nothing.
   */
  protected Dimension getWizardSize() {
    // template method - overwrite in child classes to customize wizard size
    return getPreferredSize();
  }

  protected String getWizardTitle() {
    // template method - overwrite in child classes to define wizard title
    return "";
  }
}

/*
 * Shows a wizard page that asks twice for the default password given to imported LDAP users.
 * validatePanel requires both fields to be filled and to match. savePanel then stores the first
 * field's text in the wizard model under the default password key.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import javax.swing.JLabel;

public class LDAPUserImportDefaultPasswordWizardPanel extends DefaultWizardBasePanel
{

  public static final String PROPERTY_KEY_DEFAULT_USER_PASSWORD = "default_user_password";

  public static final int PASSWORD_FIELD_LENGTH = 30;
  private IBISJPasswordField passwordField;
  private IBISJPasswordField passwordField2;

  @Override
  public String getDescription()
  {
    return getLangString("LDAPDefaultPasswordDesc");
  }

  @Override
  public String getTitle()
  {
    return getLangString("LDAPDefaultPasswordTitle");
  }

  @Override
  protected void initializePanel()
  {
    passwordField = IBISComponentFactory.createPasswordField(PASSWORD_FIELD_LENGTH).withName("Password");
    passwordField.setMandatory(true);
    passwordField.setDefaultHint();

    passwordField2 = IBISComponentFactory.createPasswordField(PASSWORD_FIELD_LENGTH).withName("RepeatPassword");
    passwordField2.setMandatory(true);
    passwordField2.setDefaultHint();

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAPDefaultPasswordGroup"));
    panel.addAsRow(new JLabel(getLangString("LDAPDefaultPassword")), passwordField);
    panel.addAsRow(new JLabel(getLangString("LDAPDefaultPassword2")), passwordField2);
    addCentered(panel);

  }

  /**
   * The fields start empty each time the page is prepared, since nothing is loaded into them here.
   */
  @Override
  protected void prepareComponents()
  {
    //nothing to do here

  }

  @Override
  public void savePanel()
  {
    // Only the first field is stored; validatePanel has already required the second to match it.
    getModel().setProperty(PROPERTY_KEY_DEFAULT_USER_PASSWORD, new String(passwordField.getPassword()));
  }

  @Override
  protected void setNextPanel()
  {
     getSequenceManager().setNext("DefaultPasswordPanel", "ChooseUserPanel");
  }


  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // A missing second password is reported only when the first one is set, so at most one missing
    // error is added.
    if(passwordNotSet(passwordField))
    {
      errors.addError(getLangString("LDAPDefaultPasswordMissingPassword"), passwordField);
    }
    else if(passwordNotSet(passwordField2))
    {
       errors.addError(getLangString("LDAPDefaultPasswordMissingPassword"), passwordField2);
    }

    // This check runs on its own, so an empty first field with "abc" in the second gets both a
    // missing error and a mismatch error.
    if(passwordsDoNotEqual())
    {
      errors.addError(getLangString("LDAPDefaultPasswordNotEqual"), passwordField2);
    }
    return errors;
  }

  private boolean passwordsDoNotEqual()
  {
    String pw = new String(passwordField.getPassword());
    String pw2 = new String(passwordField2.getPassword());
    return !pw.equals(pw2);
  }

  private boolean passwordNotSet(IBISJPasswordField passwordField)
  {
    // Only an empty field counts as missing; a password of spaces counts as set.
    return passwordField.getPassword().length==0;
  }

}

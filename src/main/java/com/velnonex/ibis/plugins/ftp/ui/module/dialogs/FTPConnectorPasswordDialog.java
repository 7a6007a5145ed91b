/*
 * Asks for the FTP connector password in a dialog with a single labelled field. The constructor
 * builds and positions the dialog. Callers then read the typed characters with getPassword.
 * Validation accepts every input, including an empty field.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class FTPConnectorPasswordDialog extends AbstractDialog {

  private static final int PASSWORD_FIELD_COLUMNS = 20;

  /**
   * Assigned only in createInputPane, so getPassword and getFirstFocusComponent depend on that
   * method having run first.
   */
  private IBISJPasswordField passwordField;

  public FTPConnectorPasswordDialog(final Component parent) {
    super(parent);
    buildDialog();
    setLocationRelativeToOwner();
    pack();
    pack();
  }

  @Override
  protected String getDialogTitle() {
    return FTPConnectorClient.getLangString("FtpConnectorPasswordDialogTitle");
  }

  @Override
  protected String getDialogDescription() {
    return FTPConnectorClient.getLangString("FtpConnectorPasswordDialogInfo");
  }

  /**
   * Returns the characters as a char array rather than a String, straight from the field.
   */
  public char[] getPassword() {
    return this.passwordField.getPassword();
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return this.passwordField;
  }

  @Override
  protected boolean validateDialog() {
    // Performs no check, so an empty password is also accepted.
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    DialogPanel panel = new DialogPanel();
    panel.setBorder(INPUT_PANE_BORDER);

    // The label and the password field are added below as one row of a DialogPanel.
    JLabel passwordLabel = new JLabel(FTPConnectorClient.getLangString("FTPConnectorDialogPassword"));
    this.passwordField = IBISComponentFactory.createPasswordField(PASSWORD_FIELD_COLUMNS)
                                                                  .withName("Password");
    this.passwordField.setDefaultHint();

    panel.addAsRow(passwordLabel, this.passwordField);
    return panel;
  }

  @Override
  public String getComponentName() {
    // Matches the name "Password" given to the field in createInputPane.
    return "Password";
  }
}

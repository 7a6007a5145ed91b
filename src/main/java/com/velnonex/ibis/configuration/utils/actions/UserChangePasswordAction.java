/*
 * Lets the logged-in user change their own password in a dialog. If the dialog is confirmed, a
 * copy of the current connection data gets the new password and is used to request a client
 * instance. Cancelling changes nothing. Any exception from applying the password is logged and
 * shown as an error.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.user.dialogs.ChangeUserPasswordDialog;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.Icon;

public class UserChangePasswordAction extends AbstractToolsetAction {

  private final static IBISTracer TRACER = IBISTracer.getTracer(UserChangePasswordAction.class);
  
  private final transient ResourceManager bundle = ResourceManager.getInstance(UserChangePasswordAction.class, "actions");

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf084'), 16, 16);
  
  /**
   * The reference to the parent window.
   */
  private final Component parent;

  public UserChangePasswordAction(Component parent) {
    super("", ICON);
    // The name is set after super because getLangString needs the instance bundle, which is only
    // initialized after the super constructor returns.
    setName(getLangString("UserChangePasswordAction.Menu") + "...");
    this.parent = parent;
  }

  @Override
  protected String getLangString(String keyString) {
    return bundle.getString(keyString);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The name is captured before the dialog opens so it can be compared with the current user
    // once the dialog has closed.
    String userName = CurrentUser.getName();
    Optional<String> maybeNewPassword = askForNewPassword(userName);
    if (maybeNewPassword.isEmpty()) {
      return;
    }
    try {
      // The new password is applied only if the current user is still the one whose name was
      // passed to the dialog.
      if ( userName.equals( CurrentUser.getName() ) ) {
        // The password is set on the object returned by copy(), not on the connection data held by
        // CurrentUser.
        ConnectionData connectionData = CurrentUser.getConnectionData().copy();
        connectionData.setPassword(maybeNewPassword.get());
        IBISClient.getInstance(connectionData, CurrentUser.getTargetURL(), false, false);
      }
    } catch (Exception e1) {
      TRACER.error("Password change failed.", e1);
      IBISMessage.getInstance().showError(parent, e1);
    }
  }
  
  /**
   * Returns empty when the dialog reports cancellation, otherwise the first new-password field.
   * The result is read as soon as setVisible returns. The root flag is handed to the dialog
   * together with the user name.
   */
  private Optional<String> askForNewPassword(String userName) {
    final ChangeUserPasswordDialog dialog = new ChangeUserPasswordDialog(parent,
      userName, CurrentUser.isUserRoot());
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
    if (dialog.isCanceled()) {
      return Optional.empty();
    }
    return Optional.of(dialog.getNewPassword1());
    
  }
}

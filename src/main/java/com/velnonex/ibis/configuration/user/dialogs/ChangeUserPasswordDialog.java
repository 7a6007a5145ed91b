package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * change user password dialog
 * 
 */
public class ChangeUserPasswordDialog extends AbstractDialog {

	/**
	 * the name of the user whose pwd gets changed
	 */
	private final String userName;

	/**
	 * flag to know if root changes the pwd of another user
	 */
	private final boolean isRootUser;

	/**
	 * the dialog title
	 */
	private final String dialogTitle;

	/**
	 * the dialog description
	 */
	private final String dialogDescription;

	/**
	 * The client interface to use for method invocation.<br>
	 * This can be <code>null</code>: If that is the case the dialog will
	 * call the {@link IBISClient#getInstance()} method.
	 */
	private final transient I_IBISClientInterface client;

	private IBISJPasswordField oldPassword;
	private IBISJPasswordField newPassword1;
	private IBISJPasswordField newPassword2;

	/**
	 * ctor for user
	 * 
	 * @param owner
	 * @param userName
	 *            the name of the user to change the password for
	 */
	public ChangeUserPasswordDialog(Component owner, I_IBISClientInterface client, String userName, String dialogTitle, String dialogDescription) {
		// This constructor is for a user changing a password, so isRootUser is always false. A
		// null client falls back to IBISClient.getInstance().
		super(owner);
		this.client = client;
		this.userName = userName;
		this.isRootUser = false;
		this.dialogTitle = dialogTitle;
		this.dialogDescription = dialogDescription;
		buildDialog();
	}

	/**
	 * ctor for root
	 * 
	 * @param owner
	 * @param userName
	 *            the name of the user to change the password for
	 */
	public ChangeUserPasswordDialog(Component owner, String userName, boolean isRootUser) {
		// The client is always null here. When isRootUser is false, the title is the "change own
		// password" text. The description is always empty.
		super(owner);
		this.client = null; // will use the default client
		this.userName = userName;
		this.isRootUser = isRootUser;
		this.dialogTitle = createDialogTitle(isRootUser);
		this.dialogDescription = "";
		buildDialog();
	}

	private String createDialogTitle(final boolean isRootUser) {
		if (isRootUser) {
			// Appends the user name and a closing single quote to the "ChangePWDof" text.
			return getLangString("ChangePWDof") + this.userName + "'";
		}
		else {
			return getLangString("ChangePWDown");
		}
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return this.dialogTitle;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return this.dialogDescription;
	}

	/**
	 * method getOldPassword
	 * 
	 * @return String
	 */
	public String getOldPassword() {
		// Values are trimmed, so leading and trailing spaces never reach the server. A field
		// holding only spaces counts as empty in validateDialog.
		return new String(this.oldPassword.getPassword()).trim();
	}

	/**
	 * method getNewPassword1
	 * 
	 * @return String
	 */
	public String getNewPassword1() {
		return new String(this.newPassword1.getPassword()).trim();
	}

	/**
	 * method getNewPassword2
	 * 
	 * @return String
	 */
	public String getNewPassword2() {
		return new String(this.newPassword2.getPassword()).trim();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// In root mode the old-password row is not shown, so focus starts at the new password.
		if (this.isRootUser) {
			return this.newPassword1;
		}
		else {
			return this.oldPassword;
		}
	}

	/**
	 * Checks the entered passwords and tries to change the password.
	 * 
	 * @return true if the password was changed
	 */
	@Override
	protected boolean validateDialog() {

		String oldPwd = getOldPassword();
		String newPwd1 = getNewPassword1();
		String newPwd2 = getNewPassword2();

		// The old password is required only when not in root mode. Checks follow field order, and
		// focus moves to the first empty field.
		if (!this.isRootUser && "".equals(oldPwd)) {
			IBISMessage.getInstance().showWarning(this, getLangString("NotAllFilled"), getLangString("ChangePwdFailed"));
			requestFocus(oldPassword);
			return false;
		}
		else if ("".equals(newPwd1)) {
			IBISMessage.getInstance().showWarning(this, getLangString("NotAllFilled"), getLangString("ChangePwdFailed"));
			requestFocus(newPassword1);
			return false;
		}
		else if ("".equals(newPwd2)) {
			IBISMessage.getInstance().showWarning(this, getLangString("NotAllFilled"), getLangString("ChangePwdFailed"));
			requestFocus(newPassword2);
			return false;
		}
		else if (!newPwd1.equals(newPwd2)) {
			IBISMessage.getInstance().showWarning(this, getLangString("NewPwdsNotTheSame"), getLangString("ChangePwdFailed"));
			newPassword2.selectAll();
			requestFocus(newPassword2);
			return false;
		}
		// pwds ok => try to set
		try {
			this.changePassword(oldPwd, newPwd1, newPwd2);
		}
		catch (VelnonexException e) {
			IBISMessage.getInstance().showError(this, e);
			// A message containing "UserPasswordExtendedInvalid" points back to the new password.
			// Any other error puts focus on the old-password field.
			if (e.getMessage().contains("UserPasswordExtendedInvalid")) {
				newPassword1.selectAll();
				requestFocus(newPassword1);
			}
			else {
				oldPassword.selectAll();
				requestFocus(oldPassword);
			}
			return false;
		}

		// PWD changed successfully
		IBISMessage.getInstance().showSuccess(this, getLangString("ChangePwdSuccess"), getLangString(""));

		return true;
	}

	private void changePassword(final String oldPwd, final String newPwd1, final String newPwd2) throws VelnonexException {
		I_IBISClientInterface clientToUse = getClientInterface();
		if (this.isRootUser) {
			// Root mode passes the literal "root" as the acting user and ignores oldPwd. newPwd2
			// equals newPwd1 after validation.
			clientToUse.setNewPasswordForOtherUser("root", this.userName, newPwd2);
		}
		else {
			clientToUse.setNewPassword(this.userName, oldPwd, newPwd1, newPwd2);
		}
	}

	/**
	 * Return the client interface to use.
	 * 
	 * @return the user defined client interface or the default one from the
	 *         factory.
	 */
	private I_IBISClientInterface getClientInterface() {
		I_IBISClientInterface clientToUse;
		// The fallback is looked up again on every call, not cached.
		if (this.client == null) {
			clientToUse = IBISClient.getInstance();
		}
		else {
			clientToUse = this.client;
		}
		return clientToUse;
	}

	/**
	 * method createInputPane
	 * 
	 * @return JComponent
	 */
	@Override
	protected JComponent createInputPane() {

		// Width is given in columns.
		int textFieldWidth = 25;
		this.oldPassword = IBISComponentFactory.createPasswordField(textFieldWidth, getLangString("OldPwd")).withName("OldPassword");
		// The old-password field is built and marked mandatory even in root mode, where it is
		// never added to the panel.
		this.oldPassword.setMandatory(true);
		this.oldPassword.setDefaultHint();
		this.newPassword1 = IBISComponentFactory.createPasswordField(textFieldWidth, getLangString("NewPwd")).withName("NewPassword");
		this.newPassword1.setMandatory(true);
		this.newPassword1.setDefaultHint();
		this.newPassword2 = IBISComponentFactory.createPasswordField(textFieldWidth, getLangString("RetryNewPwd"))
		        .withName("NewPasswordRepeat");
		this.newPassword2.setMandatory(true);
		this.newPassword2.setDefaultHint();

		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		if (!this.isRootUser) {
			panel.addAsRow("OldPwd", this.oldPassword);
		}
		panel.addAsRow("NewPwd", this.newPassword1);
		panel.addAsRow("RetryNewPwd", this.newPassword2);

		return panel;
	}

	@Override
	public String getComponentName() {
		return "ChangeUserPassword";
	}
}

package com.velnonex.ibis.configuration.ui.dialog.security;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * General dialog used to retrieve the password from the user.
 */
public class SimplePasswordDialog extends AbstractDialog {

	protected IBISJPasswordField password;
	/**
	 * False through the one-argument constructor; validateDialog then rejects zero-length input.
	 */
	private boolean emptyPasswordsValid;
	
	public SimplePasswordDialog(final Component parent) {
		this(parent, false);
	}
	
	public SimplePasswordDialog(final Component parent, final boolean emptyPasswordsValid) {
		super(parent);
		this.emptyPasswordsValid = emptyPasswordsValid;
		buildDialog();
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("ssl.dialog.password.title"); //$NON-NLS-1$
	}
	
	@Override
	protected String getDialogDescription() {
		return getLangString("ssl.dialog.password.desc");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return password;
	}
	
	@Override
	protected JComponent createInputPane() {
		// The cast relies on withName returning the IBISJPasswordField created by the factory.
		password = IBISComponentFactory.createPasswordField().withName("Password"); //$NON-NLS-1$
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		panel.addAsRow("ssl.dialog.password.label", password);
		return panel;
	}
	
	/**
	 * This returns the password the user typed in to the dialog. An empty array can be returned when the input is empty.
	 * @return the input
	 */
	public char[] getPassword() {
		// Not cancel-aware: returns whatever was typed even if the dialog was canceled.
		return password.getPassword();
	}
	
	@Override
	protected boolean validateDialog() {
		// Only a zero-length password is rejected; whitespace counts as a password.
		if (!emptyPasswordsValid && password.getPassword().length == 0) {
			return showError(password, "ssl.dialog.password.missing");
		}
		return true;
	}
	
}

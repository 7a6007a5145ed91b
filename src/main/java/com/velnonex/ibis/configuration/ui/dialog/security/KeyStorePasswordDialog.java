package com.velnonex.ibis.configuration.ui.dialog.security;

import java.awt.Component;

import org.bouncycastle.openssl.PasswordFinder;

/**
 * This dialog is used to request the password for a private key.
 */
public class KeyStorePasswordDialog extends SimplePasswordDialog implements PasswordFinder {

	/**
	 * Displays the dialog, prompts the user to enter the private key password and returns the typed in
	 * password. 
	 * @param parent the parent component of the dialog
	 * @return the password, null if the dialog was canceled
	 */
	public static char[] showPasswordDialog(Component parent) {
		// Every call to getPassword opens the dialog again, so the dialog is built and positioned
		// here but only shown by getPassword.
		KeyStorePasswordDialog dialog = new KeyStorePasswordDialog(parent);
		// the dialog is packed twice to get the correct size
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		return dialog.getPassword();
	}
	
	private KeyStorePasswordDialog(Component parent) {
		super(parent);
	}
	
	// ===========================================
	//
	// Layout stuff, i.e. dialog title, flags and such
	//
	// ===========================================
	@Override protected String getDialogTitle() {
		return getLangString("KeyManagerSelectPrivateKeyPasswordDialogTitle");
	}

	@Override protected String getDialogDescription() {
		return getLangString("KeyManagerSelectPrivateKeyPasswordDialogDescr");
	}	
	
	@Override
	public char[] getPassword() {
		// Showing happens here, so each getPassword call, including one made through
		// PasswordFinder, shows the dialog anew.
		setVisible(true);
		// A canceled dialog yields null instead of the typed characters.
		if (isCanceled()) return null;
		return super.getPassword();
	}
	
	@Override public String getComponentName() {
		return "KeystorePassword";
	}

}

package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.swing.JComponent;

/**
 * Base for the SSL authentication subpanels. It covers file choosing, key store loading through a
 * strategy, validity date display and a password prompt. Subclasses fill, validate and save their
 * form through the abstract methods.
 */
public abstract class AbstractSSLAuthenticationPanel extends IBISJPanel {

	/**
	 * Constant to use for an empty password
	 */
	protected static final char[] NO_PASSWORD = new char[0];

	/**
	 * The tracer of this class.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractSSLAuthenticationPanel.class);

	/**
	 * Base method to choose an authentication file
	 *
	 * @param title title of the file chooser dialog
	 * @return the selected file or null if the user canceled the dialog
	 */
	public File chooseAuthenticationFile(String title) {
		IBISFileChooser fc = createFileChooser(title);
		// Any result other than approve, including cancel, yields null.
		int option = fc.showOpenDialog(this);
		if (option == IBISFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}

	/**
	 * Methode for creating the {@link IBISFileChooser}
	 *
	 * @param title title of the file chooser dialog. Can be empty
	 * @return the {@link IBISFileChooser} instance
	 */
	public IBISFileChooser createFileChooser(String title) {
		return new IBISFileChooser(title);
	}

	/**
	 * Methode for loading a key store file so it can be used for authentication
	 *
	 * @param keyStoreFile    file to load, can be {@code null}
	 * @param loaderStrategy  the strategy to use for loading the key store file
	 * @return the loaded key store or null if the file is not valid
	 */
	public KeyStore loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy loaderStrategy) {
		// A missing file or a directory returns null without showing any message. Only an existing
		// regular file reaches the loader.
		if (keyStoreFile != null && keyStoreFile.isFile() && keyStoreFile.exists()) {
			try {
				KeyStore resultStore = loadKeyStoreFileAndThrowIfEmpty(keyStoreFile, loaderStrategy);
				// A null store from the strategy counts as invalid data, while an empty store
				// arrives as EmptyKeyStoreException. Each case shows its own error message.
				if (resultStore == null) {
					IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
					return null;
				}
				return resultStore;
			} catch (EmptyKeyStoreException e) {
				IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
			}
		}
		return null;
	}

	/**
	 * Methode for loading a key store file so it can be used for authentication
	 *
	 * @param keyStoreFile    file to load, can be {@code null}
	 * @param loaderStrategy  the strategy to use for loading the key store file
	 * @return the loaded key store or null if the file is not valid
	 * @throws EmptyKeyStoreException if the keystore is empty or not valid
	 */
	public KeyStore loadKeyStoreFileAndThrowIfEmpty(File keyStoreFile, KeyStoreLoaderStrategy loaderStrategy) throws EmptyKeyStoreException {
		// Same file check as loadKeyStoreFile, so this method can be called directly and the
		// strategy is never asked to read a missing file.
		if (keyStoreFile != null && keyStoreFile.isFile() && keyStoreFile.exists()) {
			return loaderStrategy.loadKeyStoreFromFile(keyStoreFile);
		}
		return null;
	}

	/**
	 * Methode for decorating a {@link SSLAuthenticationDecoratorLabel}. The
	 * label will be modified (e.g. set Icon, tooltip and text). The text will
	 * contain the valid until date. The icon and tooltip will be creates
	 * depending on the state of the validity date.
	 *
	 * @param keyStore key store to check the validity on
	 * @param label 	 label to be modified
	 */
	public void decorateKeyStoreValidityDate(KeyStore keyStore, SSLAuthenticationDecoratorLabel label) {
		// A null store leaves the label unchanged. A null date from getKeyStoreDate is still
		// passed to the label.
		if (keyStore != null) {
			KeyStoreDate validityDate = getKeyStoreDate(keyStore);
			label.decorateKeyStoreValidityDate(validityDate);
		}
	}

	/**
	 * Methode for getting the {@link KeyStoreDate}
	 *
	 * @param keyStore the key store
	 * @return the date of the key store or {@code null} if an error occurred
	 */
	public KeyStoreDate getKeyStoreDate(KeyStore keyStore) {
		// Failures are logged and shown to the user, and null is returned instead of throwing.
		try {
			SSLKeyStoreValidator keyStoreValidator = SSLKeyStoreValidatorFactory.getValidator(keyStore);
			return keyStoreValidator.getValidityDate();
		} catch (KeyStoreException | VelnonexException e) {
			TRACER.warn("getKeyStoreDate()", e);
			IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
		}
		return null;
	}


	// abstract methods ###############

	/**
	 * Prepares the panel with the data it needs to build up the form with the
	 * existing data
	 * @param connectionData Data to be used on the filling of the form
	 */
	public abstract void prepareAuthenticationPanel(ConnectionData connectionData);

	/**
	 * Methode for validation oft the panel
	 *
	 * @return if everything is valid
	 */
	public abstract boolean isValidPanel();

	/**
	 * Methode for saving all entered informations to the connection data
	 *
	 * @param connectionData connection data to save them to
	 */
	public abstract void savePanelToConnectionData(SSLConnectionData connectionData);

	protected char[] getPasswordFromUser() {
		// The short form allows an empty password.
		return getPasswordFromUser(true);
	}

	protected char[] getPasswordFromUser(boolean isNoPasswordAllowed) {
		SimplePasswordDialog passDialog = new SimplePasswordDialog(this, isNoPasswordAllowed) {

			@Override
			public String getComponentName() {
				return "KeyStorePassword";
			}

		};
		passDialog.pack();
		passDialog.pack();
		passDialog.setLocationRelativeToOwner();
		passDialog.setVisible(true);
		if (passDialog.isCanceled()) {
			// Cancel returns the shared empty array, so callers cannot tell it apart from an
			// entered empty password.
			return NO_PASSWORD; // user cancelled dialog -> no password
		}
		return passDialog.getPassword();
	}

	/**
	 * By default there is no focus target; subclasses may override this to name the field that
	 * gets initial focus.
	 */
	public JComponent getFirstFocusComponent() {
		return null;
	}

}

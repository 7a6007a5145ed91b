package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.panels.security.CertificateLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.velnonex.ibis.configuration.utils.certificate.SelectCertificateDialog;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.ssl.readers.EmptyCertificateException;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A helper class for reading/prompting for values which are needed to create a {@link CredentialRow}
 */
public class CredentialUIHelper {
	/**
	 * Convert a {@link X509Certificate} to a Base64 encoded PEM String
	 *
	 * @param cert The certificate to convert
	 * @return A Base64 encoded PEM String of the passed certificate
	 * @throws CertificateEncodingException If an encoding error occurs.
	 */
	public String convertCertificateToPemString(X509Certificate cert) throws CertificateEncodingException {
		StringBuilder pem = new StringBuilder();

		pem.append("-----BEGIN CERTIFICATE-----\n");

		// The MIME encoder wraps at 64 characters with "\n" between lines but none after the last,
		// so the newline before the footer is added by hand. A 1,000-byte DER certificate becomes
		// 1,336 characters: 20 lines of 64 and one of 56.
		String base64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded());
		pem.append(base64).append("\n");
		pem.append("-----END CERTIFICATE-----");

		// The complete PEM text, header and footer included, is Base64-encoded once more with the
		// basic encoder, which adds no line breaks. Callers get a single line and must decode it
		// once to get the PEM back.
		return Base64.getEncoder().encodeToString(pem.toString().getBytes());
	}

	/**
	 * Load a {@link X509Certificate} from the file system using the given strategy.
	 *
	 * @param certificateFile The certificate file
	 * @param strategy The strategy used to load the certificate
	 * @return An optional of the loaded certificate
	 * @throws EmptyCertificateException If the certificate value is empty
	 */
	public Optional<X509Certificate> loadCertificateFileAndThrowIfEmpty(File certificateFile, CertificateLoaderStrategy strategy) throws EmptyCertificateException {
		// A null result from the strategy becomes an empty Optional. EmptyCertificateException can
		// only come from the strategy, since nothing else here throws it.
		X509Certificate x509Certificate = strategy.loadCertificateFromFile(certificateFile);
		return Optional.ofNullable(x509Certificate);
	}

	/**
	 * Get the entered password from a user.
	 * The function waits until the dialog is closed.
	 * If the user canceled, an empty array is returned
	 *
	 * @param dialog The dialog to ask for the password
	 * @return The entered password
	 */
	public char[] getPasswordFromUser(SimplePasswordDialog dialog) {
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// isCanceled and the password are read only after setVisible(true) returns. This relies on
		// the dialog blocking until it is closed.
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return new char[0];
		}
		return dialog.getPassword();
	}

	/**
	 * Get the credentials for the encrypted private key
	 * The function waits until a password was entered
	 * If the user canceled, a null is returned
	 *
	 * @param dialog The dialog to ask for the password
	 * @return A {@link KeyPairAlias} containing the alias name and the alias password
	 */
	public KeyPairAlias getKeyPairAliasFromUser(SMIMEAskForAliasPasswordDialog dialog) {
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			// Cancelling yields null, not an empty KeyPairAlias, so callers must check for null.
			return null;
		}
		return new KeyPairAlias(dialog.getAlias(), new String(dialog.getPassword()));
	}

	/**
	 * Lets the user select a certificate from a keystore.
	 *
	 * @param dialog The dialog to select the certificate
	 * @return The selected certificate, or null if the user canceled
	 */
	public X509Certificate getSelectedCertificateFromKeyStore(SelectCertificateDialog dialog) {
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return null;
		}
		return dialog.getSelectedCert();
	}

	/**
	 * Check if a file is a keystore,
	 * all contained aliases are certificates
	 * and the entries can be read without a password.
	 *
	 * @param keystoreFile The file to check
	 * @return true if all entries are certificates readable without a password
	 */
	public boolean hasAccessibleCertificatesWithNullPassword(File keystoreFile) {
		try {
			// The store is loaded with a null password. A missing or unreadable file, or a null
			// store, becomes EmptyKeyStoreException, which is caught below and turns into false.
			KeyStore keyStore = loadKeyStoreFileAndThrowIfEmpty(keystoreFile, new KeyStoreFileLoaderStrategy(null)).orElseThrow(() -> new EmptyKeyStoreException("KeyStore is empty or invalid"));

			//get all entries
			ArrayList<String> aliases = Collections.list(keyStore.aliases());
			// An alias whose certificate is missing, is not X.509, or cannot be read maps to null
			// and is filtered out. The size comparison then fails. A store without aliases also
			// gives false.
			List<X509Certificate> certificates = aliases.stream().map((alias) -> {
				try {
					Certificate cert = keyStore.getCertificate(alias);
					if (!(cert instanceof X509Certificate x509)) {
						return null;
					}
					return x509;
				} catch (KeyStoreException e) {
					return null;
				}
			}).filter(Objects::nonNull).toList();
			//check if all entries have been converted into an X509Certificate -> == their type was certificate
			return !certificates.isEmpty() && aliases.size() == certificates.size();
		} catch (KeyStoreException | EmptyKeyStoreException ignored) {
			return false;
		}
	}

	/**
	 * Check if all entries of the keystore file are key pairs with a certificate chain
	 * and can be read without a password.
	 *
	 * @param keystoreFile The file to check
	 * @return true if all entries are key pairs with a certificate chain readable without a password
	 */
	public boolean hasAccessibleCertificateChainWithNullPassword(File keystoreFile) {
		try {
			KeyStore keyStore = loadKeyStoreFileAndThrowIfEmpty(keystoreFile, new KeyStoreFileLoaderStrategy(null)).orElseThrow(() -> new EmptyKeyStoreException("KeyStore is empty or invalid"));

			//get all entries
			ArrayList<String> aliases = Collections.list(keyStore.aliases());
			// If the loaded store has no aliases, the loop never runs and the result is true.
			for (String alias : aliases) {
				// Check if the alias exists
				if (!keyStore.containsAlias(alias)) {
					return false;
				}
				// Check if the entry is a key entry
				if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
					return false;
				}
				// Check if the entry contains a valid certificate chain
				Certificate[] certChain = keyStore.getCertificateChain(alias);
				// The first element of the chain must be present. A null or empty chain rejects
				// the whole store.
				if (certChain == null || certChain.length == 0 || certChain[0] == null) {
					return false;
				}
			}
			return true;
		} catch (KeyStoreException | EmptyKeyStoreException ignored) {
			return false;
		}
	}

	/**
	 * Load a {@link KeyStore} from a file using the given strategy.
	 *
	 * @param keyStoreFile The keystore file
	 * @param strategy The strategy used to load the keystore
	 * @return The loaded {@link KeyStore}, or an empty optional if the file is not accessible
	 * @throws EmptyKeyStoreException If the {@link KeyStore} is empty
	 */
	public Optional<KeyStore> loadKeyStoreFileAndThrowIfEmpty(File keyStoreFile, KeyStoreLoaderStrategy strategy) throws EmptyKeyStoreException {
		// A null path, or a path that is not a regular file, returns empty without calling the
		// strategy.
		if (isAccessibleFile(keyStoreFile)) {
			KeyStore store = strategy.loadKeyStoreFromFile(keyStoreFile);
			return Optional.ofNullable(store);
		}
		return Optional.empty();
	}

	private boolean isAccessibleFile(File file) {
		return file != null && file.isFile() && file.exists();
	}
}

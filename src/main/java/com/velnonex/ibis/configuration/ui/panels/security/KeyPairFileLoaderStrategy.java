package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.KeyStoreImporter;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

/**
 * KeyStoreLoaderStrategy implementation to load a key store file containing a
 * key pair: A private key and a corresponding certificate. If the
 * keystore_password is provided, it will be used to decrypt the keystore file.
 */
public class KeyPairFileLoaderStrategy implements KeyStoreLoaderStrategy {

	/**
	 * The password to decrypt the keystore file.
	 */
	private final char[] password;

	/**
	 * The alias to identify the key pair in the keystore.
	 */
	private final String alias;

	/**
	 * The password to decrypt the private key of the entry.
	 */
	private final char[] aliasPassword;

	/**
	 * Constructor.
	 * 
	 * @param password      the password to decrypt the keystore file
	 * @param alias         the alias to identify the key pair in the keystore
	 * @param entryPassword the password to decrypt the private key of the entry
	 */
	public KeyPairFileLoaderStrategy(char[] password, String alias, char[] entryPassword) {
		// The arrays are kept by reference, so clearing them later also changes what this strategy
		// uses.
		this.password = password;
		this.alias = alias;
		this.aliasPassword = entryPassword;
	}

	@Override
	public KeyStore loadKeyStoreFromFile(File file) throws EmptyKeyStoreException {
		KeyStoreImporter keyStoreImporter = new KeyStoreImporter();
		// The store password opens the file; aliasPassword is used only for the private key below.
		KeyStore keyStore = keyStoreImporter.importKeyStoreFromFile(file, password);

		// A null store becomes EmptyKeyStoreException, whereas KeyStoreFileLoaderStrategy returns
		// null.
		if (keyStore == null) {
			throw new EmptyKeyStoreException("The key store file is empty or could not be read.");
		}
		validateKeyStoreForKeyPair(keyStore, this.alias, this.aliasPassword);
		return keyStore;
	}

	/**
	 * Validates whether the provided key store contains a private key entry. Throws
	 * an {@link EmptyKeyStoreException} if the key store does not contain any
	 * entries or if there is an error accessing the key store.
	 *
	 * @param keyStore the KeyStore to validate
	 * @param alias    the alias of the key pair to validate
	 * @throws EmptyKeyStoreException if the key store is empty or does not contain a
	 *                                private key entry
	 */
	private void validateKeyStoreForKeyPair(KeyStore keyStore, String alias, char[] aliasPassword)
			throws EmptyKeyStoreException {
		try {
			// Checks run from general to specific, so the message names the first condition that
			// fails.
			if (keyStore.size() == 0) {
				throw new EmptyKeyStoreException("The key store file is empty.");
			}
			if (!keyStore.containsAlias(alias)) {
				throw new EmptyKeyStoreException("Alias not found in keystore.");
			}
			if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
				throw new EmptyKeyStoreException("Alias does not contain a private key entry.");
			}

			// A wrong key password can throw UnrecoverableKeyException, which the catch below
			// handles.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, aliasPassword);
			if (privateKey == null) {
				throw new EmptyKeyStoreException("Private key is null or password is incorrect.");
			}

			Certificate[] chain = keyStore.getCertificateChain(alias);
			// Only the leaf certificate at index 0 must be present; the rest of the chain is not
			// checked.
			if (chain == null || chain.length == 0 || chain[0] == null) {
				throw new EmptyKeyStoreException("Certificate chain is missing or invalid.");
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			// Library exceptions are reported as EmptyKeyStoreException with only their message
			// kept, not the cause.
			throw new EmptyKeyStoreException("Error checking key store entries: " + e.getMessage());
		}
	}
}

package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.KeyStoreImporter;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;

/**
 * Implementation of the {@link KeyStoreLoaderStrategy} to load a key
 * store file from a file path.
 */
public class KeyStoreFileLoaderStrategy implements KeyStoreLoaderStrategy {

	private final char[] password;

	/**
	 * Constructor.
	 * 
	 * @param password the password to decrypt the keystore file
	 */
	public KeyStoreFileLoaderStrategy(char[] password) {
		this.password = password;
	}

	@Override
	public KeyStore loadKeyStoreFromFile(File keyStoreFile) throws EmptyKeyStoreException {
		KeyStoreImporter keyStoreImporter = new KeyStoreImporter();
		// No content check here: whatever the importer returns, null included, is passed on, and
		// loadKeyStoreFile treats null as invalid data.
		return keyStoreImporter.importKeyStoreFromFile(keyStoreFile, this.password);
	}

}

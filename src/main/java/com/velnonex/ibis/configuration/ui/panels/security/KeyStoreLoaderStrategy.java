package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.security.KeyStore;

/**
 * Interface for loading a key store file from a file path.
 */
public interface KeyStoreLoaderStrategy {

	/**
	 * Loads a key store from a file.
	 * 
	 * @param keyStoreFile the file containing the key store
	 * @return the loaded KeyStore
	 */
	KeyStore loadKeyStoreFromFile(File keyStoreFile) throws EmptyKeyStoreException;

}

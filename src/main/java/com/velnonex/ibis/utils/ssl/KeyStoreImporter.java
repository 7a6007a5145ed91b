/*
 * Loads a key store from a file by trying each reader in turn, JKS first and then PEM, and returns
 * the first store a reader builds. Null means no reader produced a store.
 */
package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.KeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.jks.JKSKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.pem.PEMKeyStoreReader;

import java.io.File;
import java.security.KeyStore;

public class KeyStoreImporter {

    /**
     * Shared by all instances; the array order is the order in which formats are attempted.
     */
    private static final KeyStoreReader[] READERS = {
            new JKSKeyStoreReader(),
            new PEMKeyStoreReader()
    };

    public KeyStore importKeyStoreFromFile(File keyStoreFile, final char[] password) throws EmptyKeyStoreException {
        // A null file is rejected up front, and the same password is handed to every reader.
        if(keyStoreFile == null) {
            throw new IllegalArgumentException("Key store file is null!");
        }

        for (KeyStoreReader reader : READERS) {
            KeyStore keyStore = reader.buildKeyStore(keyStoreFile, password);
            if(keyStore != null) {
                return keyStore;
            }
        }
        return null;
    }
}

/*
 * Contract for turning a store file and its password into a KeyStore, implemented by the JKS and
 * PEM readers.
 */
package com.velnonex.ibis.utils.ssl.readers;

import java.io.File;
import java.security.KeyStore;

public interface KeyStoreReader {

    KeyStore buildKeyStore(File keyStoreFile, char[] password) throws EmptyKeyStoreException;

}

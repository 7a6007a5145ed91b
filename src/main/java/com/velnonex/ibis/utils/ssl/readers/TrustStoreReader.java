/*
 * Contract for turning a file into a trust store; the password overload defaults to ignoring the
 * password and calling the one-argument form.
 */
package com.velnonex.ibis.utils.ssl.readers;

import java.io.File;
import java.security.KeyStore;

public interface TrustStoreReader {

    KeyStore buildTrustStore(File trustStoreFile) throws EmptyKeyStoreException;

    default KeyStore buildTrustStore(File trustStoreFile, char[] password) throws EmptyKeyStoreException {
        return buildTrustStore(trustStoreFile);
    }

}

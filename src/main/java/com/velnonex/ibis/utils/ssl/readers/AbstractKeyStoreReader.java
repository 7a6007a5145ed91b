/*
 * Shared helpers that the file-format readers extend: they create java.security.KeyStore
 * instances, either loaded from a stream or left empty for filling in memory, and check whether a
 * store holds any entry. The buildJKSKeyStore overloads all funnel into buildKeyStore and fill
 * missing arguments with null.
 */
package com.velnonex.ibis.utils.ssl.readers;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class AbstractKeyStoreReader {

    public static final String KEY_STORE_TYPE_JKS = "jks";

    /**
     * Returns the very store it was given when that store has at least one alias, so callers can
     * return the result directly after loading; an empty store ends in EmptyKeyStoreException
     * instead.
     */
    protected KeyStore throwExceptionIfKeyStoreIsEmpty(final KeyStore keyStore) throws KeyStoreException, EmptyKeyStoreException {
        if (isNotEmpty(keyStore)) {
            return keyStore;
        } else {
            throw new EmptyKeyStoreException();
        }
    }

    protected boolean isNotEmpty(final KeyStore keyStore) throws KeyStoreException {
        // True as soon as one alias exists; the store must already be loaded, which every builder
        // here does before returning it.
        return keyStore.aliases().hasMoreElements();
    }

    protected KeyStore buildJKSKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // With a null stream, KeyStore.load initialises a new empty store, which the DER and PEM
        // readers then fill in memory.
        return buildJKSKeyStore(null);
    }

    protected KeyStore buildJKSKeyStore(final InputStream inputStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // A null password still loads the stream but skips the integrity check of the store data.
        return buildJKSKeyStore(inputStream, null);
    }

    protected KeyStore buildJKSKeyStore(final InputStream inputStream, final char[] password) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        return buildKeyStore(inputStream, password, KEY_STORE_TYPE_JKS);
    }

    protected KeyStore buildKeyStore(final InputStream inputStream, final char[] password, final String keyStoreType) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {
        final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load must run before any other KeyStore call, because getInstance alone yields an
        // uninitialised store.
        keyStore.load(inputStream, password);
        return keyStore;
    }

}

/*
 * Loads an existing JKS file from disk into a KeyStore. Both trust-store entry points end in
 * loading the file and passing the result to throwExceptionIfKeyStoreIsEmpty; the one-argument
 * form loads without a password, and the password form delegates to buildKeyStore. A missing file,
 * a wrong password or unparseable content arrives as one of the caught exceptions, is logged as a
 * warning and turns into null.
 */
package com.velnonex.ibis.utils.ssl.readers.jks;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.readers.AbstractKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.KeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.TrustStoreReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Reading JKS store content.
 */
public class JKSKeyStoreReader extends AbstractKeyStoreReader implements KeyStoreReader, TrustStoreReader {

    private static final IBISTracer TRACER = IBISTracer.getTracer(JKSKeyStoreReader.class);

    @Override
    public KeyStore buildTrustStore(final File keyStoreFile) throws EmptyKeyStoreException {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Try to determine JKS.");
        }
        // The stream is closed by try-with-resources on every path, including when the empty check
        // throws.
        try (FileInputStream inputStream = new FileInputStream(keyStoreFile)) {
            // With no password the store is read without verifying its integrity, so a trust store
            // opens without knowing its password.
            final KeyStore keyStore = buildJKSKeyStore(inputStream);
            return throwExceptionIfKeyStoreIsEmpty(keyStore);
        } catch (final CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            TRACER.warn("buildTrustStore()", e);
        }
        return null;
    }

    @Override
    public KeyStore buildTrustStore(final File trustStoreFile, final char[] password) throws EmptyKeyStoreException {
        // Routing through buildKeyStore makes the password both unlock and verify the file, unlike
        // the one-argument form.
        return buildKeyStore(trustStoreFile, password);
    }

    @Override
    public KeyStore buildKeyStore(final File keyStoreFile, final char[] password) throws EmptyKeyStoreException {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Try to determine JKS.");
        }
        try (FileInputStream inputStream = new FileInputStream(keyStoreFile)) {
            final KeyStore keyStore = buildJKSKeyStore(inputStream, password);
            return throwExceptionIfKeyStoreIsEmpty(keyStore);
        } catch (final CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            TRACER.warn("buildKeyStore()", e);
        }
        return null;
    }

}

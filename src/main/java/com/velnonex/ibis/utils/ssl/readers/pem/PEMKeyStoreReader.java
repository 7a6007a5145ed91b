/*
 * Builds a key store from a PEM file by creating an empty JKS store in memory and letting a
 * PEMFillKeyStoreStrategy parse the file into it. The public entry points only pick the strategy:
 * certificates alone for a password-less trust store, and the key-with-chain strategy for key
 * stores and for trust stores given a password. Every path ends in the strategy-taking
 * buildKeyStore, which returns null both for an empty result and for any caught failure, logging
 * the failure.
 */
package com.velnonex.ibis.utils.ssl.readers.pem;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.readers.AbstractKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.KeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.TrustStoreReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bouncycastle.openssl.PEMParser;

/**
 * The PEMKeyStoreReader can extract the private key AND/OR any certificates from a PEM file and puts them into a KeyStore.
 */
public class PEMKeyStoreReader extends AbstractKeyStoreReader implements TrustStoreReader, KeyStoreReader {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PEMKeyStoreReader.class);

    @Override
    public KeyStore buildTrustStore(final File trustStoreFile) throws EmptyKeyStoreException {
        // Certificates only. Each certificate gets its own alias, so all of them are kept.
        final PEMFillCertificatesStrategy strategy = new PEMFillCertificatesStrategy();
        return buildKeyStore(trustStoreFile, strategy);
    }

    @Override
    public KeyStore buildTrustStore(final File trustStoreFile, final char[] password) throws EmptyKeyStoreException {
        // With a password, a trust store is built like a key store, so only a private key with its
        // chain ends up in it, and a certificate-only PEM then gives null.
        return buildKeyStore(trustStoreFile, password);
    }

    @Override
    public KeyStore buildKeyStore(final File keyStoreFile, final char[] password) throws EmptyKeyStoreException {
        // A PEM without a private key leaves the store empty under this strategy, which makes the
        // method return null.
        final PEMFillKeyStoreStrategy strategy = new PEMFillCertificateWithPasswordStrategy(password);
        return buildKeyStore(keyStoreFile, strategy);
    }

    public KeyStore buildKeyStore(final File keyStoreFile, final PEMFillKeyStoreStrategy strategy) throws EmptyKeyStoreException {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Try to determine PEM.");
        }
        // Closing the parser at the end of the block also closes the wrapped FileReader.
        try (PEMParser pemParser = new PEMParser(new FileReader(keyStoreFile))) {
            // The store starts empty and lives in memory; the file itself is never loaded as a
            // KeyStore.
            final KeyStore keyStore = buildJKSKeyStore();
            strategy.fillKeyStoreWithCertificates(pemParser, keyStore);
            // Emptiness is checked here instead of through throwExceptionIfKeyStoreIsEmpty, so an
            // empty fill returns null rather than raising EmptyKeyStoreException.
            if (isNotEmpty(keyStore)) {
                return keyStore;
            }
        } catch (final CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            TRACER.warn("buildKeyStore()", e);
        }
        return null;
    }

}

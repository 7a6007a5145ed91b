/*
 * Loads a PKCS12 key store either from a file or from an encoded string, and passes the loaded
 * store through the inherited throwExceptionIfKeyStoreIsEmpty before returning it. The file
 * variant logs load and I/O failures and returns null. The string variant lets those failures
 * reach the caller.
 */
package com.velnonex.ibis.utils.ssl.readers.pkcs;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.readers.AbstractKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.KeyStoreReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;

/**
 * PKCS 12 key file reader.
 */
public class PKCS12KeyStoreReader extends AbstractKeyStoreReader implements KeyStoreReader {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PKCS12KeyStoreReader.class);
    public static final String KEY_STORE_TYPE_PKCS12 = "PKCS12";

    /** {@inheritDoc} */
    @Override
    public KeyStore buildKeyStore(File keyStoreFile, char[] password) throws EmptyKeyStoreException {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Try PKCS12");
        }
        // The try-with-resources closes the file stream whether loading succeeds or throws.
        try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
            final KeyStore keystore = buildKeyStore(fis, password, KEY_STORE_TYPE_PKCS12);
            return throwExceptionIfKeyStoreIsEmpty(keystore);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            // The failure is only logged at warn level, and control falls through to return null,
            // so callers must test for null instead of catching.
            TRACER.warn("buildKeyStore()", e);
        }
        return null;
    }

    public KeyStore buildKeyStore(final String keyStoreContent, char[] password) throws EmptyKeyStoreException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Unlike the file variant, this logs without first checking that info level is enabled.
        TRACER.info("Try PKCS12");

        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // The string is decoded by Encoder before loading, and requireNonNull turns a null decode
        // result into a NullPointerException before load is reached.
        keystore.load(new ByteArrayInputStream(Objects.requireNonNull(Encoder.decode(keyStoreContent))), password);

        return throwExceptionIfKeyStoreIsEmpty(keystore);
    }
}

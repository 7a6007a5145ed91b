/*
 * Builds a trust store from a single certificate file. An empty in-memory JKS store is created,
 * the certificate read by X509CertificateReader is stored under one alias, and the store is
 * returned only if that entry exists. A missing certificate or any caught failure yields null
 * rather than an exception, and the password overload from TrustStoreReader is not overridden, so
 * a password is ignored.
 */
package com.velnonex.ibis.utils.ssl.readers.der;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.certificates.X509CertificateReader;
import com.velnonex.ibis.utils.ssl.readers.AbstractKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.TrustStoreReader;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class DERTrustStoreReader extends AbstractKeyStoreReader implements TrustStoreReader {

    private static final IBISTracer TRACER = IBISTracer.getTracer(DERTrustStoreReader.class);

    public static final String CERTIFICATE_ALIAS = "0";

    @Override
    public KeyStore buildTrustStore(final File trustStoreFile) throws EmptyKeyStoreException {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("Try to determine DER certificate.");
        }

        try {
            final KeyStore keyStore = buildJKSKeyStore();
            setCertificateOnKeyStore(keyStore, trustStoreFile);
            // If the reader produced no certificate the store is still empty here, so the method
            // falls through to return null.
            if (isNotEmpty(keyStore)) {
                return keyStore;
            }
        } catch (final CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            TRACER.warn("buildTrustStore()", e);
        }
        return null;
    }

    /**
     * A null certificate is skipped without error; a second call on the same store would overwrite
     * the entry under the same alias.
     */
    private void setCertificateOnKeyStore(final KeyStore keyStore, final File certificateFile) throws KeyStoreException {
        final X509CertificateReader certificateReader = new X509CertificateReader();
        final Certificate certificate = certificateReader.readCertificate(certificateFile);
        if (certificate != null) {
            keyStore.setCertificateEntry(getCertificateAlias(), certificate);
        }
    }

    /**
     * Public, overridable accessor for the alias used by setCertificateOnKeyStore; it returns "0".
     */
    public String getCertificateAlias() {
        return CERTIFICATE_ALIAS;
    }

}

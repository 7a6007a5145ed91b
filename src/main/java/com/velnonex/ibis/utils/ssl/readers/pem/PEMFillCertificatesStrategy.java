/*
 * Copies every X.509 certificate in a PEM stream into the key store as a trusted certificate
 * entry, ignoring keys and all other objects, so no password is needed. Aliases start at "0" and
 * take a numeric suffix when the alias is already taken.
 */
package com.velnonex.ibis.utils.ssl.readers.pem;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;

public class PEMFillCertificatesStrategy implements PEMFillKeyStoreStrategy {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PEMFillCertificatesStrategy.class);

    public static final String CERTIFICATE_ALIAS = "0";

    @Override
    public void fillKeyStoreWithCertificates(final PEMParser pemParser, final KeyStore keyStore) throws IOException, KeyStoreException,
            CertificateException {
        Object object;
        while ((object = pemParser.readObject()) != null) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("fillKeyStoreWithCertificates(): found=" + object.getClass().getCanonicalName());
            }
            if (object instanceof X509CertificateHolder) {
                final X509Certificate certificate = IBISKeyUtils.convertCertificateFromHolder((X509CertificateHolder) object);
                // Each certificate goes under its own alias, so all of them remain.
                setCertificateOnKeyStore(keyStore, certificate);
            }
        }
    }

    private void setCertificateOnKeyStore(final KeyStore keyStore, final Certificate certificate) throws KeyStoreException {
        // A null store is skipped, so the certificate is dropped without error.
        if (keyStore != null) {
            String alias = getCertificateAlias();
            // Counting restarts at 1 on each call and probes until a free alias is found. Three
            // certificates written into an empty store get "0", "0-1" and "0-2", and a store that
            // already holds "0" pushes the first new certificate to "0-1".
            for (int i = 1; keyStore.containsAlias(alias); i++) {
                alias = getCertificateAlias() + "-" + i;
            }
            keyStore.setCertificateEntry(alias, certificate);
        }
    }

    private String getCertificateAlias() {
        return CERTIFICATE_ALIAS;
    }

}

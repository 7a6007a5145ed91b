/*
 * Variant of the password strategy that stores the private key when one is found and otherwise
 * falls back to storing the collected certificates as trusted entries. This way a certificate-only
 * PEM still yields a non-empty store.
 */
package com.velnonex.ibis.utils.ssl.readers.pem;

import com.velnonex.ibis.utils.IBISTracer;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Creates a Key Store with private key (<b>only last!</b>) or certificates.
 */
public class PEMFillPrivateKeyOrCertificatesWithPasswordStrategy extends PEMFillCertificateWithPasswordStrategy {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PEMFillPrivateKeyOrCertificatesWithPasswordStrategy.class);

    public PEMFillPrivateKeyOrCertificatesWithPasswordStrategy(final char[] password) {
        super(password);
    }

    @Override
    protected void writeKeyPairAndCertificates(final KeyStore keyStore, final List<Certificate> certificates, final PrivateKey privateKey,
            final char[] password) throws KeyStoreException {
        if (privateKey != null) {
            // The parent reads the alias through the overridden getAliasForPrivateKey, so the key
            // is stored under "private key", and the certificates go only into its chain, not into
            // separate entries.
            super.writeKeyPairAndCertificates(keyStore, certificates, privateKey, password);
        } else if (certificates.size() > 0) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("writeKeyPairAndCertificates(): found certificates");
            }
            for (int i = 0; i < certificates.size(); i++) {
                // Indices follow file order; for example, two certificates become "certificate 0"
                // and "certificate 1".
                keyStore.setCertificateEntry(getAliasForCertificateIndex(i), certificates.get(i));
            }
        } else {
            // With neither a key nor a certificate the store is left untouched.
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("writeKeyPairAndCertificates(): key store contains no private keys");
            }
        }
    }

    @Override
    protected String getAliasForPrivateKey() {
        return "private key";
    }

    private String getAliasForCertificateIndex(final int index) {
        return "certificate " + index;
    }

}

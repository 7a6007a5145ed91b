/*
 * Finds the earliest expiry among the X509 certificates stored under all aliases of a key store,
 * so the result marks when the first certificate stops being valid.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.utils.IBISTracer;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public class KeyStoreValidator implements SSLKeyStoreValidator {

    private static final IBISTracer TRACER = IBISTracer.getTracer(KeyStoreValidator.class);
    private final KeyStore keyStore;

    public KeyStoreValidator(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public KeyStoreDate getValidityDate() throws KeyStoreException {

        if (TRACER.isInfoEnabled()) {
            TRACER.info("Build validity date");
        }

        Date date = null;
        Certificate certificate;
        // An alias with no certificate gives null, which fails the instanceof test below and is
        // skipped, as are certificates of other types.
        for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements(); ) {
            String alias = enumeration.nextElement();
            certificate = keyStore.getCertificate(alias);

            if (TRACER.isDebugEnabled()) {
                TRACER.debug("getValidityDate(): alias=" + alias + ", certificate=" + certificate);
            }

            if (certificate instanceof X509Certificate) {
                Date expiryDate = ((X509Certificate) certificate).getNotAfter();

                // Keeps the minimum: expiry times 200, then 100, then 150 leave 100.
                if (date == null || expiryDate.before(date)) {
                    date = expiryDate;
                }
            }
        }

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getValidityDate(): valid until=" + date);
        }

        // Null when no X509 certificate was found, including for an empty store.
        return (date != null) ? new KeyStoreDate(date) : null;
    }
}

/*
 * Reports a single certificate's not-after time as its validity date; unlike the other validators
 * it never returns null, and a null certificate fails with NullPointerException.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class X509CertificateValidator implements SSLKeyStoreValidator {
    final private X509Certificate keyStore;

    public X509CertificateValidator(X509Certificate keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public KeyStoreDate getValidityDate() throws KeyStoreException {
        return new KeyStoreDate(keyStore.getNotAfter());
    }
}

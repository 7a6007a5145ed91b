/*
 * Reports the not-after time of the certificate held by an X509 property, or null when the
 * property holds none.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.security.KeyStoreException;

public class X509PropertyValidator implements SSLKeyStoreValidator {
    final private X509Property keyStore;

    public X509PropertyValidator(X509Property keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public KeyStoreDate getValidityDate() throws KeyStoreException {
        // getCertificate is called twice, and the expiry is read from the second call's result.
        if (this.keyStore.getCertificate() != null) {
            return new KeyStoreDate(this.keyStore.getCertificate().getNotAfter());
        }
        return null;
    }
}

/*
 * Reports a key store property's minimum validity as a date, and null when the property holds no
 * loaded store.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;

import java.security.KeyStoreException;
import java.util.Date;

public class KeyStorePropertyValidator implements SSLKeyStoreValidator {
    final private KeyStoreProperty keyStore;

    public KeyStorePropertyValidator(KeyStoreProperty keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public KeyStoreDate getValidityDate() throws KeyStoreException {
        if (this.keyStore.getKeyStore() != null) {
            // getMinValidity is passed to Date(long), so it is read as milliseconds since the
            // epoch.
            return new KeyStoreDate(new Date(this.keyStore.getMinValidity()));
        }
        return null;
    }
}

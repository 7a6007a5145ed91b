/*
 * Chooses a validator from the runtime type of the given object, testing KeyStore,
 * X509Certificate, X509Property and then KeyStoreProperty, with the first match winning. The class
 * has no instances of its own; callers use the static method.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public final class SSLKeyStoreValidatorFactory {

    public static SSLKeyStoreValidator getValidator(Object keyStore) throws VelnonexException {

        if (keyStore instanceof KeyStore) {
            return new KeyStoreValidator((KeyStore) keyStore);
        }

        if (keyStore instanceof X509Certificate) {
            return new X509CertificateValidator((X509Certificate) keyStore);
        }

        if (keyStore instanceof X509Property) {
            return new X509PropertyValidator((X509Property) keyStore);
        }

        if (keyStore instanceof KeyStoreProperty) {
            return new KeyStorePropertyValidator((KeyStoreProperty) keyStore);
        }

        // A null argument matches no check and fails here with a NullPointerException instead of
        // VelnonexException.
        throw new VelnonexException("Unsupported key store type " + keyStore.getClass().getCanonicalName() + " !");
    }
}

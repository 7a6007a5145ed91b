/*
 * Reports when a key store or certificate stops being valid; implementations may return null.
 */
package com.velnonex.ibis.utils.ssl.validators;

import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;

import java.security.KeyStoreException;

public interface SSLKeyStoreValidator {
    public KeyStoreDate getValidityDate() throws KeyStoreException;
}

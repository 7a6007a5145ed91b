/*
 * CipherDecipherService returns the first constant for null or empty input when ciphering. When
 * deciphering, it treats either constant as an empty password and returns "" without running a
 * cipher.
 */
package com.velnonex.ibis.utils.cipherdecipher;

/**
 * Fixed cipher texts that stand for an empty password, with and without the "AES-" prefix.
 */
public enum CipherDecipherConstants {
    EMPTY_STRING_CIPHER("bJwmx/Z1hjs="),
    EMPTY_STRING_CIPHER_WITH_AES_PREFIX("AES-u294z7q1L+92svPahX+UWg==");

    private final String keyValue;

    CipherDecipherConstants(final String keyValue) {
        this.keyValue = keyValue;
    }

    public String getValue() {
        return keyValue;
    }
}

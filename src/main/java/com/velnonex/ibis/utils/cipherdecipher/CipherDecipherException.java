/*
 * Unchecked wrapper, keeping the cause, for every checked cryptography failure the service
 * catches.
 */
package com.velnonex.ibis.utils.cipherdecipher;

class CipherDecipherException extends java.lang.RuntimeException {

    CipherDecipherException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

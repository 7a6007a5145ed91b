/*
 * An exception for a certificate that is empty or invalid; the no-argument constructor supplies
 * that message, and the other constructors pass a custom message and optional cause to
 * VelnonexException.
 */
package com.velnonex.ibis.utils.ssl.readers;

import com.velnonex.ibis.utils.VelnonexException;

public class EmptyCertificateException extends VelnonexException {

    public EmptyCertificateException(final String message) {
        super(message);
    }

    public EmptyCertificateException(final String message, final Throwable e) {
        super(message, e);
    }

    public EmptyCertificateException() {
        super("The certificate is empty or invalid.");
    }

}

/*
 * Subtype of VelnonexException whose constructors pass a message or error key with parameters,
 * plus an optional cause, straight to the superclass.
 */
package com.velnonex.ibis.utils;

public class IBISException extends VelnonexException {

    public IBISException() {
        // The cast makes the null message pick the single-String superclass constructor.
        super((String)null);
    }

    public IBISException(String message){
        super(message);
    }

    public IBISException(String message, Exception nested) {
        super(message, nested);
    }

    public IBISException(String errorKey, String... params) {
        super(errorKey, params);
    }

    public IBISException(String errorKey, Throwable nested, String... params) {
        super(errorKey, nested, params);
    }
}

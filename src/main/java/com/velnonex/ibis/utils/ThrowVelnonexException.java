/*
 * Exception that carries an error key besides its message; the message goes to the superclass and
 * the key is stored in the inherited errorKey field.
 */
package com.velnonex.ibis.utils;

/**
 * this class is used to throw an error as messages, instead of an Exception.
 */
public class ThrowVelnonexException extends VelnonexException {

    /**
     * Create a new ThrowVelnonexException with an error key and a text.
     * 
     * @param errorkey the error key
     * @param msg the message
     */
    public ThrowVelnonexException(String errorkey, String msg) {
        super(msg);
        this.errorKey = errorkey;
    }

}

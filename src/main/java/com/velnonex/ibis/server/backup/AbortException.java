/*
 * A checked exception that carries only a message string.
 */
package com.velnonex.ibis.server.backup;

public class AbortException extends Exception {

    public AbortException(String message) {
        super(message);
    }

}

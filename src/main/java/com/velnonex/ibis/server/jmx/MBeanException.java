/*
 * Checked exception for bean wrapping and registration failures, carrying a message and a cause.
 */
package com.velnonex.ibis.server.jmx;

public class MBeanException extends Throwable {

    public MBeanException(String message, Throwable cause) {
        super(message, cause);
    }
}

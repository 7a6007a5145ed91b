/*
 * Unchecked exception that a builder's validate() throws when settings are missing or
 * inconsistent.
 */
package com.velnonex.ibis.server.cache.configuration;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String msg) {
        super(msg);
    }
}

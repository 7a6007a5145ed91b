package com.velnonex.ibis.server.cache.configuration;

/**
 * Type comment: Both implementations call validate() from build(), so build() fails with the same
 * ConfigurationException.
 */
public interface ConfigurationBuilder<T> {

    /**
     * Validates the current state of the Builder. If configuration values are not correct or incomplete,
     * {@link ConfigurationException} is thrown.
     */
    void validate();

    /**
     * builds the configuration with the previously set flags.
     *
     * @return the final configuration
     */
    T build();

}

/*
 * Holds the configuration keys shared by every external-system implementation.
 * SystemUtils.getSystemConfigElem compares keys exactly, so a respelled key no longer finds
 * entries saved under the old one.
 */
package com.velnonex.ibis.external.systems;

/**
 * constants for all types of configured external system (interactors), that need to access their properties from the configuration
 *
 */
public abstract class SystemConfigurationConstants {

    public static final String ACCESS_USER = "accessUser";
    public static final String ACCESS_PASSWORD = "accessPassword";
    public static final String ACCESS_ENDPOINT = "accessEndpoint";
    /**
     * These three keys cover cache availability, activation and timeout.
     */
    public static final String ENTITY_CACHE_AVAIL = "ecAvail";
    public static final String ENTITY_CACHE_ACTIVE = "ecActive";
    public static final String ENTITY_CACHE_TIMEOUT = "ecTimeout";

}

/*
 * Declares what every external-system adapter exposes: a major and minor version, an injected
 * ExternalSystemUtils, and entity-cache availability, activation, timeout in minutes and reset.
 */
package com.velnonex.ibis.external.systems;

/**
 * generic interface to identify external systems and to provide information about its caching characteristics
 *
 */
public interface ExternalSystem {

    public int getMajorVersion();

    public int getMinorVersion();

    public void setExternalSystemUtils(ExternalSystemUtils instance);

    public boolean hasEntityCaching();

    public boolean isCachingPortalEntitiesEnabled();

    public void setEntityCachingTimeout(int minutes);

    public int getEntityCachingTimeout();

    public void resetEntityCache();

}

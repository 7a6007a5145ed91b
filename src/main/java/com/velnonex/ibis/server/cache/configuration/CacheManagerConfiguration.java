/*
 * Immutable settings for the cache manager. Instances are created by
 * CacheManagerConfigurationBuilder.build(), which first validates that nodeName, clusterName,
 * dataSourceLocation and fileCacheStoreDirectory are set and that the memory limit and the timeout
 * are positive. When the manager is not offline, build() also fills a missing bind address from
 * the first host address it finds.
 */
package com.velnonex.ibis.server.cache.configuration;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.utils.IBISVersion;

import java.io.File;

public class CacheManagerConfiguration {

    private final CacheManagerMode operationMode;
    /**
     * This can be null when networking is disabled or when no host address could be determined.
     */
    private final String bindAddress;
    private final NodeName nodeName;
    private final String clusterName;
    private final String clusterPassword;
    private final String zoneName;
    /**
     * location of the data source
     */
    private final String dataSourceLocation;
    /**
     * indicates if networking is disabled
     */
    private final boolean offline;

    private final RuntimeDataBackupStore runtimeDataBackupStore;

    /**
     * Receives the builder's maxMemRuntimeDataStorage, a byte count that validate() guarantees to
     * be greater than 0.
     */
    private final long maxMemBLOBStorage;

    private final File fileCacheStoreDirectory;

    /**
     * Given in milliseconds. The builder's default is two minutes, which is 120000.
     */
    private final long operationTimeout;

    private final boolean indexEnabled;


    CacheManagerConfiguration(CacheManagerMode operationMode, String bindAddress, NodeName nodeName, String clusterName, String clusterPassword,
                                   String zoneName, String dataSourceLocation, boolean offline, RuntimeDataBackupStore runtimeDataBackupStore,
                                   long maxMemBLOBStorage, File fileCacheStoreDirectory, long operationTimeout, boolean indexEnabled) {

        this.operationMode = operationMode;
        this.bindAddress = bindAddress;
        this.nodeName = nodeName;
        this.clusterName = clusterName;
        this.clusterPassword = clusterPassword;
        this.zoneName = zoneName;
        this.dataSourceLocation = dataSourceLocation;
        this.offline = offline;
        this.runtimeDataBackupStore = runtimeDataBackupStore;
        this.maxMemBLOBStorage = maxMemBLOBStorage;
        this.fileCacheStoreDirectory = fileCacheStoreDirectory;
        this.operationTimeout = operationTimeout;
        this.indexEnabled = indexEnabled;
    }


    public CacheManagerMode getCacheManagerMode() {
        return operationMode;
    }

    public String getDataSourceLocation() {
        return dataSourceLocation;
    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Appends a hyphen and the current version string. For example, cluster name "PROD" becomes
     * "PROD-" followed by that version.
     */
    public String getClusterNameWithISVersion(){
        return clusterName + "-" + IBISVersion.getActualVersion().getVersionString(false);
    }
    public NodeName getNodeName() {
        return nodeName;
    }

    /**
     * Reports offline either when networking was disabled or when the mode is not CLUSTER. For
     * example, SINGLE mode with networking enabled still returns true.
     */
    public boolean isOffline() {
        return offline || !operationMode.isClustered();
    }

    public String getClusterPassword() {
        return clusterPassword;
    }

    public String getZoneName() {
        return zoneName;
    }

    public RuntimeDataBackupStore getRuntimeDataBackupStore() {
        return runtimeDataBackupStore;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public long getBLOBCachesMaxMemSize(){
        return maxMemBLOBStorage;
    }

    public File getFileCacheStoreDir() {
        return fileCacheStoreDirectory;
    }

    public long getOperationTimeout() {
        return operationTimeout;
    }

    public boolean isIndexEnabled() {
        return indexEnabled;
    }

}

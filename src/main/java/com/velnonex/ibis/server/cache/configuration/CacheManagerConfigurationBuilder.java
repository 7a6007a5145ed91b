package com.velnonex.ibis.server.cache.configuration;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * The CacheManagerConfigurationBuilder is used to assemble a {@link CacheManagerConfiguration}
 * step by step.
 */
public class CacheManagerConfigurationBuilder implements ConfigurationBuilder<CacheManagerConfiguration> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CacheManagerConfigurationBuilder.class);

    private CacheManagerMode operationMode;
    private String bindAddress;
    private NodeName nodeName;
    private String clusterName;
    private String clusterPassword;
    private String zoneName;
    /**
     * location of the data source
     */
    private String dataSourceLocation = "/ibis/jdbc/IBISDB";
    /**
     * indicates if networking is disabled
     */
    private boolean offline;

    private RuntimeDataBackupStore runtimeDataBackupStore;

    /**
     * Starts at 0, so validate() fails unless a positive value is set.
     */
    private long maxMemRuntimeDataStorage;

    private File fileCacheStoreDirectory;

    /**
     * The default is 2 minutes, which is 120000 ms.
     */
    private long operationTimeout = TimeUnit.MINUTES.toMillis(2);

    private boolean indexEnabled;

    /**
     * sets the operation mode of the cache manager
     *
     * @param operationMode The {@link CacheManagerMode} the cluster will be set up with
     * @return this builder
     */
    public CacheManagerConfigurationBuilder operationMode(CacheManagerMode operationMode) {
        this.operationMode = operationMode;
        return this;
    }

    /**
     * sets the address to bind the cluster sockets to
     *
     * @param bindAddress the address to bind to
     * @return this builder
     */
    public CacheManagerConfigurationBuilder bindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
        return this;
    }

    /**
     * sets the name of this node
     *
     * @param nodeName Name of this instance
     * @return this builder
     */
    public CacheManagerConfigurationBuilder nodeName(NodeName nodeName) {
        this.nodeName = nodeName;
        return this;
    }

    /**
     * sets the cluster name for all nodes.
     *
     * @param clusterName Name of the cluster all nodes are part of.
     * @return this builder
     */
    public CacheManagerConfigurationBuilder clusterName(String clusterName) {
        // Null and unset values are rejected right away. validate() still catches a cluster name
        // that was never set.
        if (clusterName == null) {
            throw new NullPointerException("clusterName");
        }
        if (StringUtil.isNotSet(clusterName)) {
            throw new IllegalArgumentException("clusterName must not be empty.");
        }
        this.clusterName = clusterName;
        return this;
    }

    /**
     * sets the cluster password for all nodes.
     *
     * @param clusterPassword Password of the cluster all nodes are part of.
     * @return this builder
     */
    public CacheManagerConfigurationBuilder clusterPassword(String clusterPassword) {

        this.clusterPassword = clusterPassword;

        return this;
    }


    /**
     * sets the zone name for this node.
     *
     * @param zoneName the name of the zone of this instance
     * @return this builder
     */
    public CacheManagerConfigurationBuilder zoneName(String zoneName) {
        this.zoneName = zoneName;
        return this;
    }

    /**
     * Disables network communication; the cache manager runs offline.
     *
     * @return this builder
     */
    public CacheManagerConfigurationBuilder disableNetworking() {
        Tracer.debugf(" setting cache manager to offline ...");
        this.offline = true;
        return this;
    }

    /**
     * Sets the data source location (JNDI)
     *
     * @param dataSourceLocation the data source location
     *
     * @return this builder
     */
    public CacheManagerConfigurationBuilder dataSourceLocation(String dataSourceLocation) {
        this.dataSourceLocation = dataSourceLocation;
        return this;
    }

    /**
     * Sets the backup store for runtime data
     *
     * @param runtimeDataBackupStore the used store
     * @return this builder
     */
    public CacheManagerConfigurationBuilder runtimeDataBackupStore(RuntimeDataBackupStore runtimeDataBackupStore) {
        this.runtimeDataBackupStore = runtimeDataBackupStore;
        return this;

    }

    /**
     * Set the maximum in-memory storage threshold in bytes for runtime blob data.
     *
     * @param maxMemRuntimeDataStorage maximum threshold in bytes
     *
     * @return this builder
     */
    public CacheManagerConfigurationBuilder maxMemRuntimeDataStorage(long maxMemRuntimeDataStorage) {
        this.maxMemRuntimeDataStorage = maxMemRuntimeDataStorage;
        return this;
    }

    /**
     * A directory path for purpose of the file cache store.
     *
     * @param fileCacheStoreDirectory the directory
     * @return this builder
     */
    public CacheManagerConfigurationBuilder fileCacheStoreDirectory(File fileCacheStoreDirectory) {
        this.fileCacheStoreDirectory = fileCacheStoreDirectory;
        return this;
    }

    /**
     * The operation timeout till an exception terminates a failed operation
     * @param operationTimeoutMillis the timeout in milliseconds
     * @return this builder
     */
    public CacheManagerConfigurationBuilder operationTimeout(long operationTimeoutMillis) {
        this.operationTimeout = operationTimeoutMillis;
        return this;
    }

    /**
     * Enables the indexing for specific values in caches.
     *
     * @param indexEnabled true to enable indexing
     * @return this builder
     */
    public CacheManagerConfigurationBuilder isIndexEnabled(boolean indexEnabled) {
        this.indexEnabled = indexEnabled;
        return this;
    }

    /**
     * operationMode, bindAddress, password, zone and backup store are not checked here.
     */
    @Override
    public void validate() {
        if (nodeName == null) {
            throw new ConfigurationException("nodeName must be set");
        }
        if (clusterName == null) {
            throw new ConfigurationException("clusterName must be set.");
        }
        if (dataSourceLocation == null) {
            throw new ConfigurationException("dataSourceLocation must be set.");
        }
        if (this.fileCacheStoreDirectory == null) {
            throw new ConfigurationException("fileCacheStoreDirectory must be set.");
        }
        if (this.maxMemRuntimeDataStorage <= 0) {
            throw new ConfigurationException("maxMemRuntimeDataStorage must be larger than 0.");
        }
        if (this.operationTimeout <= 0) {
            throw new ConfigurationException("operationTimeout must be larger than 0.");
        }

    }

    @Override
    public CacheManagerConfiguration build() {
        validate();

        Tracer.debugf(" when building offline status : "+offline);
        // Only the offline flag decides this. A SINGLE mode without disableNetworking() still
        // resolves a bind address.
        if (!offline) {
            if (StringUtil.isNotSet(bindAddress)) {
                Tracer.warn("Cluster bind address not configured.");
                // Also printed to stdout, so the warning shows even when tracing is off.
                System.out.println("Warning: Cluster bind address not configured.");
                InetAddress[] adds = IBISUtilsHandler.getHostAddresses();
                // The first host address is taken. With no addresses, bindAddress keeps its unset
                // value.
                if (adds.length > 0) {
                    bindAddress = adds[0].getHostAddress();
                }
            }
            // Only logged. The configuration is built even without a bind address.
            if (bindAddress == null) {
                Tracer.error("Cluster bind address not determinable.");
            } else {
                Tracer.warn("Cluster bind address " + bindAddress);
            }
        }
        return new CacheManagerConfiguration(operationMode, bindAddress, nodeName, clusterName, clusterPassword, zoneName, dataSourceLocation, offline, runtimeDataBackupStore,
                maxMemRuntimeDataStorage, fileCacheStoreDirectory, operationTimeout, indexEnabled);

    }
}

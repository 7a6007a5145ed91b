/*
 * Holds one node's settings in an IBISPropertyHandler and reads them through typed getters, keyed
 * by static property descriptors that also carry the defaults. Construction fills in a cluster
 * name and a node name when they are blank and makes sure the local maintenance mode key exists.
 * It then pushes the task data cache mode and the in-memory version limits into the static
 * CacheConfigurations. Only after that does it register a listener that turns maintenance mode
 * changes into cluster events. getCacheManageConfiguration gathers the cluster, node and database
 * values into a cache manager builder, and save writes the settings, without the cluster name, to
 * a file set beforehand.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheInMemoryLimitForEviction;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfigurationBuilder;
import com.velnonex.ibis.server.cache.configuration.CacheManagerMode;
import com.velnonex.ibis.server.cache.configuration.CacheMode;
import com.velnonex.ibis.server.cache.configuration.RuntimeDataBackupStore;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataStructureConfiguration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializable, but fileToSaveConfigTo is transient, so a deserialized instance has no save target
 * until setFileToSaveConfigTo is called again.
 */
public class NodeConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final IBISTracer TRACER = IBISTracer.getTracer(NodeConfiguration.class);

  /**
   * Fixed JNDI names; getCacheManageConfiguration uses the IBISDB one, while the configurable
   * DataSourceLocation properties below default to java:/comp/env names instead.
   */
  public static final String JNDI_DATASOURCE_LOCATION_IBIS_DB = "/ibis/jdbc/IBISDB";
  public static final String JNDI_DATASOURCE_LOCATION_REPOSITORY_DB = "/ibis/jdbc/IBISJCRDB";
  public static final String JNDI_DATASOURCE_LOCATION_LOGS_DB = "/ibis/jdbc/IBISLOGSDB";

  /**
   * Keys inside the MaxEntriesInMemoryLimit map; applyInMemoryVersionDataLimit reads both limits
   * by these names and quotes them in its warnings.
   */
  public static final String WORKFLOW_DATA_VERSION = "Workflow_Data_Version";
  public static final String MODULE_DATA_VERSION = "Module_Data_Version";
  //No max entries in memory limit for eviction
  public static final String NO_EVICTION = "-1";

  /**
   * Only these two modes exist, and getOperationMode maps the stored string onto them by exact
   * constant name.
   */
  public enum NodeOperationMode {
    CLUSTER,
    SINGLE,
  };

  public static final StringProperty OPERATION_MODE =
          new StringProperty("OperationMode", NodeOperationMode.SINGLE.name());
  public static final StringProperty DATASOURCE_LOCATION =
          new StringProperty("DataSourceLocation",
          "java:/comp/env/jdbc/IBISDB");
  public static final StringProperty REPOSITORY_DATASOURCE_LOCATION =
          new StringProperty("RepositoryDataSourceLocation",
          "java:/comp/env/jdbc/IBISJCRDB");
  
  public static final StringProperty LOGSDB_DATASOURCE_LOCATION =
          new StringProperty("LogsDBDataSourceLocation",
          "java:/comp/env/jdbc/IBISLOGSDB");

  /**
   * Added to the database socket timeout to give the cache operation timeout; with the
   * three-minute default that is 180000 + 10000 = 190000 ms.
   */
  private static final long OPERATION_TIMEOUT_OFFSET = TimeUnit.SECONDS.toMillis(10);

  /**
   * Kept as its own field because it is both an entry of the DB map and the key
   * getDatabaseSocketTimeout uses to look the value up inside that map.
   */
  private static final LongProperty SOCKET_TIMEOUT_IN_MILLISECS =
          new LongProperty("socketTimeoutInMillisecs", TimeUnit.MINUTES.toMillis(3));

  //IBISDB as map property
  private static final MapProperty DB = new MapProperty(
          "Database",
          new StringProperty("driverClass", "org.h2.Driver"),
          new StringProperty("jdbcUrl", "jdbc:h2:${ibis.root.directory}/ibis_data/database/ibis"),
          new StringProperty("user", "sa"),
          new PasswordProperty("password", ""),
          new IntegerProperty("minPoolSize", 5),
          new IntegerProperty("maxPoolSize", 30),
          SOCKET_TIMEOUT_IN_MILLISECS,
          new LongProperty("checkoutTimeoutInMillisecs", TimeUnit.MINUTES.toMillis(2))
  );

  /**
   * Read by getRuntimeDataBackupStore, which passes FILE as the fallback; it is not part of
   * getDefaultConfiguration.
   */
  private static final StringProperty RUNTIME_DATA_BACKUP_STORE =
          new StringProperty("RuntimeDataBackupStore", RuntimeDataBackupStore.FILE.name());

  /**
   * Only its Mode entry is read, by applyDataStructureConfiguration, where REPL_SYNC is both the
   * default here and the fallback passed there.
   */
  private static final MapProperty CLUSTER_CACHE_TASKDATA_CONFIG =
          new MapProperty("ClusterCacheTaskDataModesConfig",
                  new StringProperty("Mode", CacheMode.REPL_SYNC.name()));

  public static final StringProperty CLUSTER_BIND_ADDRESS =
          new StringProperty("ClusterBindAddress", "localhost");
  public static final StringProperty CLUSTER_NAME =
          new StringProperty("ClusterName", "", "AdminClusterName");
  private static final StringProperty CLUSTER_PASSWORD = new StringProperty("ClusterPassword", "");
  public static final StringProperty ZONE_NAME =
          new StringProperty("ZoneName", "", "AdminZoneName", "AdminZoneNameDesc");
  public static final StringProperty NODE_NAME =
          new StringProperty("NodeName", "", "AdminNodeName");
  /**
   * Share of the JVM's maximum heap, in percent, that getRuntimeDataCachesMaxMemSize grants the
   * runtime data caches.
   */
  private static final IntegerProperty RUNTIME_DATA_CACHE_XMX_PERCENTAGE =
          new IntegerProperty("RuntimeDataCacheXMXPercentage", "25");

  //By default, no indexes will be enabled
  private static final BooleanProperty IS_INDEX_ENABLED =
          new BooleanProperty("indexEnabled", Boolean.FALSE);

  /**
   * Both limits default to -1, the NO_EVICTION value, and applyInMemoryVersionDataLimit also turns
   * any value below 1 into -1.
   */
  private static final MapProperty MAX_ENTRY_IN_MEMORY_LIMIT_FOR_EVICTION =
          new MapProperty("MaxEntriesInMemoryLimit",
                  new IntegerProperty(WORKFLOW_DATA_VERSION, "-1"),
                  new IntegerProperty(MODULE_DATA_VERSION, "-1"));

  public static final BooleanProperty CONTAINER_SHUTDOWN_ON_NODE_FAILURE = new BooleanProperty(
          "ContainerShutdownOnNodeFailure", Boolean.TRUE);

  public static final BooleanProperty LOCAL_MAINTENANCE_MODE = new BooleanProperty(
          "LocalMaintenanceMode", Boolean.FALSE);

  public static final BooleanProperty JMX_REGISTER_PUBLIC_IBIS_MBEANS =
          new BooleanProperty("RegisterMBeans", Boolean.TRUE);
  public static final BooleanProperty JMX_REGISTER_INTERNAL_IBIS_MBEANS =
          new BooleanProperty("RegisterInternalMBeans", Boolean.FALSE);

  public static final BooleanProperty CLUSTER_DEBUG = new BooleanProperty("ClusterDebug",
          Boolean.FALSE);

  public static final StringProperty IDENTITY_PROVIDER =
          new StringProperty("IdentityProvider", "");

  public static final StringProperty IDENTITY_PROVIDER_CONFIGURATION =
          new StringProperty("IdentityProviderConfiguration", "");

  public static final IntegerProperty ITERATION_COUNT =
          new IntegerProperty("iterationCount", 20000);

  public static final StringProperty INITIAL_ROOT_PASSWORD = new StringProperty
          ("initialRootUserPassword");

  public static final BooleanProperty IS_CLUSTER_MANAGER_ACTIVE =
          new BooleanProperty("ActivateClusterManager", Boolean.FALSE);

  /**
   * The live settings every getter reads; the constructor writes generated values into it, and
   * listeners are attached to it.
   */
  private final IBISPropertyHandler properties;
  private transient File fileToSaveConfigTo;
  /**
   * True only when the maintenance mode key was present before the constructor ran, so callers can
   * tell a configured value from the default the constructor inserts.
   */
  private boolean localMaintenanceModePropertySetOnStartup = false;

  public NodeConfiguration(IBISPropertyHandler properties) {
    this.properties = properties;

    // A blank cluster name is replaced with the value from Misc.guid(), stored through a copy of
    // the CLUSTER_NAME descriptor.
    if (StringUtil.isNotSet(properties.get(CLUSTER_NAME).getStringValue())) {
      IBISProperty p = CLUSTER_NAME.copy();
      p.setValue(Misc.guid());
      properties.setProperty(p);
    }

    // A blank node name becomes the result of getHostNameOrDefault with "localhost" as its
    // default, cut to at most 36 characters; a 40-character host name keeps only its first 36.
    if (StringUtil.isNotSet(properties.get(NODE_NAME).getStringValue())) {
      IBISProperty nodeNameCopy = NODE_NAME.copy();
      nodeNameCopy.setValue(StringUtils.substring(IBISUtilsHandler.getHostNameOrDefault
              ("localhost"), 0, 36));
      properties.setProperty(nodeNameCopy);
    }

    if (properties.containsProperty(NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName())) {
      // remember whether the property was already present before node startup
      localMaintenanceModePropertySetOnStartup = true;
    } else {
      //ensure property exists to enable change listener below
      properties.setProperty(LOCAL_MAINTENANCE_MODE.copy());
    }

    // These two calls overwrite the static settings in CacheConfigurations, so each new
    // NodeConfiguration replaces the values set by the one before it.
    applyDataStructureConfiguration();
    applyInMemoryVersionDataLimit();

    // Registered last, and only for the maintenance mode key, once that key is known to exist.
    addNodeConfigurationChangeListener(
            LOCAL_MAINTENANCE_MODE.getName(),
            new LocalMaintenanceModeConfigurationChangeListener());
  }

  public IBISPropertyHandler getProperties() {
    return properties;
  }

  public void setFileToSaveConfigTo(File file) {
    fileToSaveConfigTo = file;
  }

  public void save() {
    // Without a file set, this does nothing.
    if (fileToSaveConfigTo != null) {
      // The cluster name is removed from the handler built here rather than from properties, so
      // the saved file leaves out CLUSTER_NAME.
      IBISPropertyHandler tempPropertyHandler = new IBISPropertyHandler(properties).copy();
      if (tempPropertyHandler.containsProperty(NodeConfiguration.CLUSTER_NAME.getName())) {
        tempPropertyHandler.removeProperty(NodeConfiguration.CLUSTER_NAME.getName());
      }
      tempPropertyHandler.save(fileToSaveConfigTo);
    }
  }

  /**
   * Builds a new handler from copies of twelve defaults: the three data source locations, the
   * database map, debug, heap share, shutdown, public JMX, maintenance mode, both identity
   * provider settings and indexing. Operation mode and the cluster identity keys are not included.
   */
  public static IBISPropertyHandler getDefaultConfiguration() {
    IBISPropertyHandler mp = new IBISPropertyHandler();
    mp.setProperty(DATASOURCE_LOCATION.copy());
    mp.setProperty(REPOSITORY_DATASOURCE_LOCATION.copy());
    mp.setProperty(LOGSDB_DATASOURCE_LOCATION.copy());
    mp.setProperty(DB.copy());
    mp.setProperty(CLUSTER_DEBUG.copy());
    mp.setProperty(RUNTIME_DATA_CACHE_XMX_PERCENTAGE.copy());
    mp.setProperty(CONTAINER_SHUTDOWN_ON_NODE_FAILURE.copy());
    mp.setProperty(JMX_REGISTER_PUBLIC_IBIS_MBEANS.copy());
    mp.setProperty(LOCAL_MAINTENANCE_MODE.copy());
    mp.setProperty(IDENTITY_PROVIDER.copy());
    mp.setProperty(IDENTITY_PROVIDER_CONFIGURATION.copy());
    mp.setProperty(IS_INDEX_ENABLED.copy());

    return mp;
  }

  public static MapProperty getDefaultDatabaseConfiguration() {
    return DB.copy();
  }

  /**
   * Reads socketTimeoutInMillisecs from the configured DB map, which gives 180000 with the default
   * three minutes.
   */
  long getDatabaseSocketTimeout() {
    return getDatabaseConfiguration().get(SOCKET_TIMEOUT_IN_MILLISECS).longValue();
  }

  /**
   * It collects the cache manager configuration parameters from the cluster settings information
   * and returns a builder configuration for the cluster cache manager creation
   *
   * @return the configuration settings for the cluster cache
   */
  public CacheManagerConfigurationBuilder getCacheManageConfiguration() {
    // The mode name is passed to CacheManagerMode.valueOf, so that enum needs constants with the
    // same names as NodeOperationMode.
    if (getOperationMode() == NodeOperationMode.SINGLE
            || getOperationMode() == NodeOperationMode.CLUSTER) {
      // The file-based cache store lives in a cachestore folder below the IBIS data directory.
      File fileCacheStoreDirectory = new File(IBISController.getIBISDataDirectory(), "cachestore");

      // The data source is the fixed JNDI_DATASOURCE_LOCATION_IBIS_DB name, not
      // DATASOURCE_LOCATION, and the operation timeout is the socket timeout plus ten seconds.
      return new CacheManagerConfigurationBuilder()
              .operationMode(CacheManagerMode.valueOf(getOperationMode().name()))
              .dataSourceLocation(JNDI_DATASOURCE_LOCATION_IBIS_DB)
              .clusterName(getClusterName())
              .clusterPassword(getClusterPassword())
              .nodeName(NodeName.nodeName(getNodeName()))
              .zoneName(getZoneName())
              .bindAddress(getClusterBindAddress())
              .runtimeDataBackupStore(getRuntimeDataBackupStore(properties.toMapProperty()))
              .maxMemRuntimeDataStorage(getRuntimeDataCachesMaxMemSize())
              .fileCacheStoreDirectory(fileCacheStoreDirectory)
              .operationTimeout(
                      getDatabaseSocketTimeout() + OPERATION_TIMEOUT_OFFSET)
              .isIndexEnabled(isIndexEnabled());
    } else {
      throw new IllegalStateException("Operation mode is not usable for cache.");
    }
  }


  /**
   * Starts from the defaults of a new CacheDataStructureConfiguration and takes the task data mode
   * from the Mode entry when the map is present, passing REPL_SYNC as the fallback. The chosen
   * mode is then published to CacheConfigurations, and the object is returned.
   */
  public CacheDataStructureConfiguration applyDataStructureConfiguration() {
    CacheDataStructureConfiguration ccd = new CacheDataStructureConfiguration();
    MapProperty taskDataModesConfig = (MapProperty) properties.get(CLUSTER_CACHE_TASKDATA_CONFIG);
    if (taskDataModesConfig != null) {
      ccd.setTaskDataMode(taskDataModesConfig.get("Mode")
              .enumValue(CacheMode.class, CacheMode.REPL_SYNC));
    }
    CacheConfigurations.setTaskDataConfiguration(ccd.getTaskDataMode());

    return ccd;
  }

  /**
   * Enum.valueOf needs an exact constant name, so a stored value such as "cluster" in lower case
   * throws IllegalArgumentException.
   */
  public NodeOperationMode getOperationMode() {
    return NodeOperationMode
            .valueOf(properties.get(OPERATION_MODE).getStringValue());
  }

  public String getNodeName() {
    return properties.get(NODE_NAME).getStringValue();
  }

  public String getZoneName() {
    return properties.get(ZONE_NAME).getStringValue();
  }

  /**
   * It reads from the configuration the maximum defined amount of workflow versions/module
   * data versions implementing in memory data that can be kept in the cache at the same time
   * before some eviction could start taking place If not defined, it will consider it is unlimited
   *
   * @return defined limit for workflow/module versions held in memory
   */
  public CacheInMemoryLimitForEviction applyInMemoryVersionDataLimit() {

    // A value of zero or below means no limit and is stored as -1; for example 0 becomes -1 with a
    // warning, while 500 is kept and logged at info level.
    MapProperty maxEntries = (MapProperty) properties.get(MAX_ENTRY_IN_MEMORY_LIMIT_FOR_EVICTION);
    int wfVersionInMemoryLimit = maxEntries.get(WORKFLOW_DATA_VERSION).integerValue();
    int modVersionInMemoryLimit = maxEntries.get(MODULE_DATA_VERSION).integerValue();

    if (wfVersionInMemoryLimit > 0) {
      TRACER.info("Set max. amount of workflow version entries in memory to  = "
              + wfVersionInMemoryLimit);
    } else {
      wfVersionInMemoryLimit = -1;
      TRACER.warn("Set max. amount of workflow version entries in memory to unlimited. ATTENTION:"
              + " this could lead to out of memory problems! Update configuration key "
              + "[MaxEntriesInMemoryLimit : {" + WORKFLOW_DATA_VERSION + "}] in ibis.xml to "
              + "avoid this.");
    }

    if (modVersionInMemoryLimit > 0) {
      TRACER.info("Set max. amount of module version entries in memory to "
              + modVersionInMemoryLimit);
    } else {
      modVersionInMemoryLimit = -1;
      TRACER.warn("Set max. amount of module version entries in memory to unlimited. ATTENTION:"
              + " this could lead to out of memory problems! Update configuration key "
              + "[MaxEntriesInMemoryLimit : {" + MODULE_DATA_VERSION + "}] in ibis.xml to avoid "
              + "this.");
    }
    // The same object is published to CacheConfigurations and returned to the caller.
    CacheInMemoryLimitForEviction cacheLimit = new CacheInMemoryLimitForEviction();
    cacheLimit.setWorkflowDataVersionLimit(wfVersionInMemoryLimit);
    cacheLimit.setModuleDataVersionLimit(modVersionInMemoryLimit);
    CacheConfigurations.setCacheInMemoryVersionLimit(cacheLimit);
    return cacheLimit;
  }

  public String getClusterName() {
    return properties.get(CLUSTER_NAME).getStringValue();
  }

  public String getClusterPassword() {
    return properties.get(CLUSTER_PASSWORD).getStringValue();
  }

  public String getDataSourceLocation() {
    return properties.get(DATASOURCE_LOCATION).getStringValue();
  }

  public String getRepositoryDataSourceLocation() {
    return properties.get(REPOSITORY_DATASOURCE_LOCATION).getStringValue();
  }
  
  public String getLogsDBDataSourceLocation() {
    return properties.get(LOGSDB_DATASOURCE_LOCATION).getStringValue();
  }

  public MapProperty getDatabaseConfiguration() {
    return (MapProperty) properties.get(DB);
  }

  public String getClusterBindAddress() {
    return properties.get(CLUSTER_BIND_ADDRESS).getStringValue();
  }

  /**
   * Looks the key up in the map passed in, not in the properties field, with FILE given as the
   * fallback.
   */
  RuntimeDataBackupStore getRuntimeDataBackupStore(MapProperty properties) {
    return properties.get(RUNTIME_DATA_BACKUP_STORE)
            .enumValue(RuntimeDataBackupStore.class, RuntimeDataBackupStore.FILE);
  }

  /**
   * Multiplies before dividing so that integer division loses as little as possible; a 4 GiB
   * maximum heap at 25 percent gives 1 GiB.
   */
  private long getRuntimeDataCachesMaxMemSize() {
    return (Runtime.getRuntime().maxMemory()
            * properties.get(RUNTIME_DATA_CACHE_XMX_PERCENTAGE).longValue()) / 100L;
  }

  public boolean isContainerShutdownOnNodeFailure() {
    return properties.get(CONTAINER_SHUTDOWN_ON_NODE_FAILURE).booleanValue();
  }

  public boolean isLocalMaintenanceMode() {
    return properties.get(LOCAL_MAINTENANCE_MODE).booleanValue();
  }

  public boolean isLocalMaintenanceModePropertySetOnStartup() {
    return localMaintenanceModePropertySetOnStartup;
  }

  /**
   * Changes the value on the stored property object itself.
   */
  public void setLocalMaintenanceMode(boolean bValue) {
    properties.get(LOCAL_MAINTENANCE_MODE).setValue(bValue);
  }

  public boolean isRegisterIbisMBeans() {
    return properties.get(JMX_REGISTER_PUBLIC_IBIS_MBEANS).booleanValue();
  }

  public boolean isRegisterIbisInternalMBeans() {
    return properties.get(JMX_REGISTER_INTERNAL_IBIS_MBEANS).booleanValue();
  }

  public boolean isClusterDebug() {
    return properties.get(CLUSTER_DEBUG).booleanValue();
  }

  /**
   * Listeners added here hear about changes to every property, while the overload below limits
   * them to one property name.
   */
  public void addNodeConfigurationChangeListener(NodeConfigurationChangeListener listener) {
    properties.addPropertyChangeListener(listener);
  }

  public void removeNodeConfigurationChangeListener(NodeConfigurationChangeListener listener) {
    properties.removePropertyChangeListener(listener);
  }

  public void addNodeConfigurationChangeListener(String propertyName,
          NodeConfigurationChangeListener listener) {
    properties.addPropertyChangeListener(propertyName, listener);
  }

  public String getInitialPassword() {
    return properties.get(INITIAL_ROOT_PASSWORD).getStringValue();
  }

  /**
   * Returns the number as text, which is "20000" by default.
   */
  public String getIterationCount() {
    return properties.get(ITERATION_COUNT).getStringValue();
  }

  public boolean getClusterManagerActivationStatus() {
    return properties.get(IS_CLUSTER_MANAGER_ACTIVE).booleanValue();
  }

  public boolean isIndexEnabled() {
    return properties.get(IS_INDEX_ENABLED).booleanValue();
  }

  @Override
  public String toString() {
    return "NodeConfiguration [nodeName='" + getNodeName() + "']";
  }

  /**
   * Turns changes of the maintenance mode key into cluster events: true fires the activated event
   * and false fires the deactivated one.
   */
  private static class LocalMaintenanceModeConfigurationChangeListener
          implements NodeConfigurationChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // The name is checked again so the listener also behaves correctly if it is registered for
      // all properties.
      if (NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName().equals(evt.getPropertyName())) {
        boolean localNodeMaintenanceMode;
        //handle both BooleanProperty and plain Boolean values
        if (evt.getNewValue() instanceof BooleanProperty) {
          localNodeMaintenanceMode = ((BooleanProperty) evt.getNewValue()).booleanValue();
        } else {
          localNodeMaintenanceMode = (Boolean) evt.getNewValue();
        }
        if (localNodeMaintenanceMode) {
          ServerComponentRegistry.getInstance().getISClusterEventManager().
                  fireLocalMaintenanceModeActivated();
        } else {
          ServerComponentRegistry.getInstance().getISClusterEventManager().
                  fireLocalMaintenanceModeDeactivated();
        }
      }
    }
  }
}

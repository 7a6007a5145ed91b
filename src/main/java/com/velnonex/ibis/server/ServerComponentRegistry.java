/*
 * Acts as a single process-wide registry that holds the IBIS server components and hands them out
 * to callers. Some components are passed in through setters during startup. Others are built
 * lazily on their first get, and several of those read the data facade, the logging service or the
 * IBIS root directory at that moment. That makes the call order matter: setDataFacade must come
 * before the first get of the task generator, profile engine, event manager, plugin engine or
 * BSI-AS4 plugin object. The destroy and stop methods shut down running components and drop their
 * references, and destroyAll runs them in a fixed sequence.
 */
package com.velnonex.ibis.server;

import com.helger.web.scope.mgr.WebScopeManager;
import com.velnonex.ibis.plugins.bsias4.I_IBIS_Security_PluginInterface;
import com.velnonex.ibis.plugins.hsm.cache.HsmCertificateCache;
import com.velnonex.ibis.plugins.hsm.cache.HsmKeyStoreCache;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.IGUASUConnectionManager;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.cluster.ClusterServiceFactory;
import com.velnonex.ibis.server.cluster.event.ISClusterEventManager;
import com.velnonex.ibis.server.connectionController.IBISConnectionController;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.database.DatabaseErrorHandleService;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleInformer;
import com.velnonex.ibis.server.log.IBISPortalQueueLogsDAO;
import com.velnonex.ibis.server.metadata.MetadataServiceFactory;
import com.velnonex.ibis.server.observation.ObservationEngine;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.utils.CustomLogging;
import com.velnonex.ibis.server.utils.MaintenanceModeManager;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.IBISKeyManager;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;
import com.velnonex.ibis.watchdog.WatchDogController;

import java.io.File;
import java.util.Optional;

import org.apache.wss4j.dom.engine.WSSConfig;

/**
 * responsible to hold references to several IBIS components
 */

public class ServerComponentRegistry {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerComponentRegistry.class);

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares this one object and all of its fields.
	 */
	private static final ServerComponentRegistry instance = new ServerComponentRegistry();

	private IBISPortalQueueLogsDAO portalLogsDAO;

	private WatchDogController watchDogController;

	private IBISTaskGenerator taskGenerator;

	private IBISPluginEngine pluginEngine;

	private IBISProfileEngine profileEngine;

	private IBISEventManager eventManager;

	private IBISScheduler systemScheduler;

	private ObservationEngine observationEngine;

	private DataFacade dataFacade;

	private IBISRuntime runtime;

	private IBISClassPathManager classPathManager;

	private IBISConnectionController connectionController;

	private IBISCore ibisCore;

	private IBISFileManager fileManager;

	private IBISLogging logging;

	private IBISListenerEngine listenerEngine;

	private IBISWorkflowEngine workflowEngine;

	private IBISTaggingEngine taggingEngine;

	private IBISPluginExecutorManager pluginExecutorManager;

	private RepositoryHandler repositoryHandler;

	private IBISMultiScheduler multiScheduler;

	private MetadataServiceFactory metadataServiceFactory;

	private ClusterServiceFactory clusterServiceFactory;

	private IBISKeyManager keyManager;

	/**
	 * Final, so it exists from construction onward and is never replaced or dropped, not even by
	 * destroyAll.
	 */
	private final CustomLogging customLogging = new CustomLogging();

	private IBISCronJobEngine cronJobEngine;

	private MaintenanceModeManager maintenanceModeManager;

	private DatabaseErrorHandleService databaseErrorHandleService;

	private ModelChangeFacade modelChangeFacade;

	private ISClusterEventManager iSClusterEventManager;

	private ActiveNodeCoordinatorProvider activeNodeCoordinatorProvider;

	/**
	 * An empty Optional means the object has not been created yet, or that creation failed or the
	 * object was dropped; the get methods below fill the holder on demand.
	 */
	private Optional<I_IBIS_Security_PluginInterface> bsiPluginObjectHolder = Optional.empty();

	private Optional<HsmKeyStoreCache> hsmKeyStoreCacheHolder = Optional.empty();

	private Optional<HsmCertificateCache> hsmCertificateCacheHolder = Optional.empty();

	/**
	 * Final like customLogging, so it outlives destroyAll and stays the same instance for the
	 * whole life of the registry.
	 */
	private final IBISServerLifeCycleInformer ibisServerLifeCycleInformer = new IBISServerLifeCycleInformer();
	/**
	 * The websocket connection manager for connecting to an IGUASU instance.
	 */
	private IGUASUConnectionManager iguasuConnectionManager;

	/**
	 * Private singleton constructor
	 */
	private ServerComponentRegistry() {
		// nothing to do
	}

	/**
	 * Returns the singleton instance
	 * 
	 * @return ServerComponentRegistry
	 */
	public static ServerComponentRegistry getInstance() {
		return instance;
	}

	public IBISPortalQueueLogsDAO getPortalLogsDAO() {

		return portalLogsDAO;
	}

	public void setPortalLogsDAO(IBISPortalQueueLogsDAO portalLogsDAO) {

		this.portalLogsDAO = portalLogsDAO;
	}

	public DatabaseErrorHandleService getDatabaseErrorHandleService() {

		return databaseErrorHandleService;
	}

	public void setDatabaseErrorHandleService(DatabaseErrorHandleService databaseErrorHandleService) {

		this.databaseErrorHandleService = databaseErrorHandleService;
	}

	public MaintenanceModeManager getMaintenanceModeManager() {

		return maintenanceModeManager;
	}

	public void setMaintenanceModeManager(MaintenanceModeManager maintenanceModeManager) {

		this.maintenanceModeManager = maintenanceModeManager;
	}

	public IBISServerLifeCycleInformer getIBISServerLifeCycleInformer() {
		return ibisServerLifeCycleInformer;
	}

	public CustomLogging getCustomLogging() {
		return customLogging;
	}

	public IBISCronJobEngine getCronJobEngine() {
		return cronJobEngine;
	}

	public void setCronJobEngine(IBISCronJobEngine cronJobEngine) {
		this.cronJobEngine = cronJobEngine;
	}

	public IBISLogging getLogging() {
		return logging;
	}

	public void setLogging(IBISLogging logging) {
		this.logging = logging;
	}

	/**
	 * @param myObservationEngine
	 *            the ObservationEngine to set
	 */
	public void setObservationEngine(ObservationEngine myObservationEngine) {
		this.observationEngine = myObservationEngine;
	}

	/**
	 * @return the IBISListenerEngine
	 */
	public IBISListenerEngine getListenerEngine() {
		return listenerEngine;
	}

	/**
	 * @param myListenerEngine
	 *            the IBISListenerEngine to set
	 */
	public void setListenerEngine(IBISListenerEngine myListenerEngine) {
		this.listenerEngine = myListenerEngine;
	}

	/**
	 * @return the WorkflowEngine
	 */
	public IBISWorkflowEngine getWorkflowEngine() {
		return workflowEngine;
	}

	/**
	 * @param myWorkflowEngine
	 *            the WorkflowEngine to set
	 */
	public void setWorkflowEngine(IBISWorkflowEngine myWorkflowEngine) {
		this.workflowEngine = myWorkflowEngine;
	}

	/**
	 * @return the TaggingEngine
	 */
	public IBISTaggingEngine getTaggingEngine() {
		return taggingEngine;
	}

	/**
	 * @param taggingEngine
	 *            the TaggingEngine to set
	 */
	public void setTaggingEngine(IBISTaggingEngine taggingEngine) {
		this.taggingEngine = taggingEngine;
	}

	/**
	 * @return the PluginExecutorManager
	 */
	public IBISPluginExecutorManager getPluginExecutorManager() {
		return pluginExecutorManager;
	}

	/**
	 * sets the PluginExecutorManager
	 * 
	 * @param myPluginExecutorManager
	 */
	public void setPluginExecutorManager(IBISPluginExecutorManager myPluginExecutorManager) {
		this.pluginExecutorManager = myPluginExecutorManager;
	}

	/**
	 * @return the RepositoryHandler
	 */
	public RepositoryHandler getRepositoryHandler() {
		return repositoryHandler;
	}

	/**
	 * @param myRepositoryHandler
	 *            the RepositoryHandler to set
	 */
	public void setRepositoryHandler(RepositoryHandler myRepositoryHandler) {
		this.repositoryHandler = myRepositoryHandler;
	}

	/**
	 * @return the IBISMultiScheduler
	 */
	public IBISMultiScheduler getMultiScheduler() {
		return multiScheduler;
	}

	/**
	 * @param ibisMultiScheduler
	 */
	public void setMultiScheduler(IBISMultiScheduler ibisMultiScheduler) {
		this.multiScheduler = ibisMultiScheduler;
	}

	/**
	 * @return the metadataServiceFactory
	 */
	public MetadataServiceFactory getMetadataServiceFactory() {
		return metadataServiceFactory;
	}

	/**
	 * @param metadataServiceFactory
	 *            the metadataServiceFactory to set
	 */
	public void setMetadataServiceFactory(MetadataServiceFactory metadataServiceFactory) {
		this.metadataServiceFactory = metadataServiceFactory;
	}

	/**
	 *
	 * @return the ClusterServiceFactory
	 */
	public ClusterServiceFactory getClusterServiceFactory() {
		return clusterServiceFactory;
	}

	/**
	 * @param clusterServiceFactory
	 *            the clusterServiceFactory to set
	 */
	public void setClusterServiceFactory(ClusterServiceFactory clusterServiceFactory) {
		this.clusterServiceFactory = clusterServiceFactory;
	}

	/**
	 * Return true if the key manager is set.
	 * 
	 * @return true if the key manager exists, else false
	 */
	public boolean keyManagerExists() {
		// Lets callers test for a key manager without handling a null from getKeyManager.
		return (this.keyManager != null);
	}

	/**
	 * Returns the key manager
	 * 
	 */
	public IBISKeyManager getKeyManager() {
		return keyManager;
	}

	/**
	 * Setter for the key manager
	 * 
	 */
	public void setKeyManager(IBISKeyManager keyManager) {
		this.keyManager = keyManager;
	}

	/**
	 * sets the Runtime
	 */
	public void setRuntime(IBISRuntime ibisRuntime) {
		runtime = ibisRuntime;
	}

	/**
	 * returns the Runtime
	 */
	public IBISRuntime getRuntime() {
		return runtime;
	}

	/**
	 * sets the data facade
	 * 
	 * @param factory
	 */
	public synchronized void setDataFacade(DataFacade factory) {
		// factory == null resets the data facade
		if ((factory != null) && (dataFacade != null)) {
			// A non-null facade is refused while another one is set, but null always passes and
			// clears the field. For example, set(A) succeeds, set(B) throws, set(null) succeeds,
			// and then set(B) succeeds.
			throw new UnsupportedOperationException("DataFacade already set");
		} else {
			dataFacade = factory;
		}
	}

	/**
	 * returns the data facade
	 * 
	 * @return the data facade
	 */
	public DataFacade getDataFacade() {
		return dataFacade;
	}

	/**
	 * returns The Task Generator
	 * 
	 */
	public IBISTaskGenerator getTaskGenerator() {
		if (taskGenerator == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getTaskGenerator ---> initialize the TaskGenerator");
			}
			// Built on the first call from the IBIS root directory and the facade's task access.
			// If no data facade is set yet, getDataFacade returns null and this line throws a
			// NullPointerException.
			taskGenerator = new IBISTaskGenerator(IBISController.getIBISRootDirectory(), getDataFacade().getTaskAccess());
		}
		return taskGenerator;
	}

	public IBISProfileEngine getProfileEngine() {
		if (profileEngine == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getProfileEngine ---> initialize the ProfileEngine");
			}
			// Built lazily from the configuration data facade, so it needs a data facade to be set
			// first. After destroyProfileEngine, the next call builds a new engine.
			profileEngine = new IBISProfileEngine(getDataFacade().getConfigurationDataFacade());
		}
		return profileEngine;
	}

	/**
	 * @return IBISEventManager
	 */
	public IBISEventManager getEventManager() {
		if (eventManager == null) {
			// Built lazily from the event data facade on the first call; it also needs
			// setDataFacade to have run before it.
			eventManager = new IBISEventManager(getDataFacade().getEventDataFacade());
		}
		return eventManager;
	}

	public ISClusterEventManager getISClusterEventManager() {
		return iSClusterEventManager;
	}

	/**
	 *
	 * @param iSClusterEventManager
	 */
	public void setISClusterEventManager(ISClusterEventManager iSClusterEventManager) {
		this.iSClusterEventManager = iSClusterEventManager;
	}

	/**
	 *
	 * @return ActiveNodeCoordinatorProvider
	 */
	public ActiveNodeCoordinatorProvider getActiveNodeCoordinatorProvider() {
		return activeNodeCoordinatorProvider;
	}

	/**
	 *
	 * @param activeNodeCoordinatorProvider
	 */
	public void setActiveNodeCoordinatorProvider(ActiveNodeCoordinatorProvider activeNodeCoordinatorProvider) {
		this.activeNodeCoordinatorProvider = activeNodeCoordinatorProvider;
	}

	/**
	 * @return the observationEngine
	 */
	public ObservationEngine getObservationEngine() {
		return observationEngine;
	}

	/**
	 * returns the PluginEngine
	 * 
	 */
	public IBISPluginEngine getPluginEngine() {

		if (pluginEngine == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getPluginEngine ---> initialize the PluginEngine");
			}
			// Built lazily from the configuration data facade unless setPluginEngine supplied an
			// engine earlier. After destroyPluginEngine, the next call builds a new one.
			pluginEngine = new IBISPluginEngine(getDataFacade().getConfigurationDataFacade());
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getPluginEngine --->  PluginEngine initialized");
			}
		}
		return pluginEngine;
	}

	/**
	 * returns the WatchDogController
	 * 
	 */
	public WatchDogController getWatchDogController() {
		Tracer.debug("getWatchDogController:");
		if (watchDogController == null) {
			Tracer.debug("getWatchDogController: myWatchDogController == null, create new one");
			// Built from the watchdog properties in the server configuration. After stopWatchDog
			// clears the field, the next call builds a new controller.
			watchDogController = new WatchDogController(ServerConfiguration.getWatchDogProperties());
		}
		return watchDogController;
	}

	/**
	 * @return the IBISConnectionController
	 */
	public IBISConnectionController getConnectionController() {
		if (connectionController == null) {
			// The logging value held at the first call is passed to the controller. A later
			// setLogging or destroyLogging does not change what an existing controller received.
			connectionController = new IBISConnectionController(logging);
		}
		return connectionController;
	}

	/**
	 * Returns the IGUASU connection manager if it exists or creates a new one.
	 *
	 * @return instance of {@link IGUASUConnectionManager}
	 */
	public IGUASUConnectionManager getIguasuConnectionManager() {
		if (iguasuConnectionManager == null) {
			// Created without arguments on the first call. stopIGUASUConnectionManager keeps this
			// reference, so later calls return the same stopped instance.
			iguasuConnectionManager = new IGUASUConnectionManager();
		}
		return iguasuConnectionManager;
	}

	/**
	 * @return the ClassPathManager
	 */
	public IBISClassPathManager getClassPathManager() {
		if (classPathManager == null) {
			// Both paths are relative and use the platform separator, for example lib/ext and
			// lib/system on Unix or lib\ext and lib\system on Windows; they are resolved against
			// the IBIS root directory.
			classPathManager = new IBISClassPathManager("lib" + File.separator + "ext", "lib" + File.separator + "system",
					IBISController.getIBISRootDirectory());
		}
		return classPathManager;
	}

	public void destroyPluginEngine() {
		// Only drops the reference without stopping anything; the next getPluginEngine builds a
		// fresh engine.
		pluginEngine = null;
	}

	public void destroyProfileEngine() {
		profileEngine = null;
	}

	public void destroyObservationEngine() {
		if (observationEngine != null) {
			// The engine is shut down before the reference is dropped, and the null check makes
			// repeated calls do nothing. There is no lazy getter, so getObservationEngine returns
			// null until setObservationEngine runs again.
			observationEngine.shutDown();
			observationEngine = null;
		}
	}

	public void stopWatchDog() {
		if (watchDogController != null) {
			watchDogController.stopWatchDog();
			// Stops the watchdog and clears the field, so a later getWatchDogController starts a
			// new controller instead of returning the stopped one.
			watchDogController = null;
		}
	}

	/**
	 * Stops the IGUASU connection manager.
	 */
	public void stopIGUASUConnectionManager() {
		if (iguasuConnectionManager != null) {
			// Unlike the destroy methods, this leaves the field set, so no new manager is created
			// later.
			iguasuConnectionManager.stop();
		}
	}

	/**
	 * @return the IBISCore
	 */
	public IBISCore getIBISCore() {
		return ibisCore;
	}

	/**
	 * @param ibisCoreParam
	 *            the IBISCore to set
	 */
	public void setIBISCore(IBISCore ibisCoreParam) {
		this.ibisCore = ibisCoreParam;
	}

	/**
	 * @param fileManager
	 *            the fileManager to set
	 */
	public void setFileManager(IBISFileManager fileManager) {
		this.fileManager = fileManager;
	}

	/**
	 * @return the fileManager
	 */
	public IBISFileManager getFileManager() {
		return fileManager;
	}

	public void destroyCronJobEngine() {
		if (cronJobEngine != null) {
			// The cron jobs are stopped before the reference is dropped, and a second call finds
			// null and does nothing.
			cronJobEngine.stopCronJob();
			cronJobEngine = null;
		}
	}

	/**
	 * Stops and releases the {@link IBISLogging}.
	 */
	public void destroyLogging() {
		if (logging != null) {
			logging.stopLogger();
			logging = null;
			// Logged at warn level so the message still appears when debug output is off.
			Tracer.warn("stopLogger: IBISLogging stopped");
		}
	}

	public void destroyPluginExecutionManager() {
		if (pluginExecutorManager != null) {
			// The executor threads are stopped first, and the field is then cleared.
			// getPluginExecutorManager returns null until a new manager is set.
			pluginExecutorManager.stopThreads();
			pluginExecutorManager = null;
		}
	}

	public void destroyWorkflowEngine() {
		// Only clears the field; there is no lazy creation for the workflow engine, so its getter
		// returns null until setWorkflowEngine is called again.
		workflowEngine = null;
	}

	public void destroyTaggingEngine() {
		taggingEngine = null;
	}

	public void destroyListenerEngine() {
		if (listenerEngine != null) {
			// The listener engine is stopped before its reference is dropped, and the null check
			// makes repeated calls harmless.
			listenerEngine.stopIBISListenerEngine();
			listenerEngine = null;
		}
	}

	/**
	 * Shuts down and clears only the components listed here. The watchdog, IGUASU manager, data
	 * facade, runtime, schedulers, key manager, connection controller and the other setter-held
	 * references keep their values.
	 */
	public void destroyAll() {
		// Careful with the order
		destroyCronJobEngine();
		destroyListenerEngine();
		destroyObservationEngine();
		destroyPluginEngine();
		destroyPluginExecutionManager();
		destroyProfileEngine();
		destroyTaggingEngine();
		destroyWorkflowEngine();
		// logging destroy as last
		destroyLogging();

		// drop the HSM caches
		destroyHsmKeyStoreCache();
		// After the holders are emptied, the next HSM cache get builds and initializes new caches.
		destroyHsmCertificateCache();
	}

	/**
	 * Returns the system scheduler instance
	 * 
	 * @return IBISScheduler
	 */
	public IBISScheduler getSystemScheduler() {
		return systemScheduler;
	}

	/**
	 * Sets the system scheduler
	 * 
	 * @param systemScheduler
	 *            the system scheduler of IBIS
	 */
	public void setSystemScheduler(IBISScheduler systemScheduler) {
		this.systemScheduler = systemScheduler;
	}

	public ModelChangeFacade getModelChangeFacade() {
		return modelChangeFacade;
	}

	public void setModelChangeFacade(ModelChangeFacade modelChangeFacade) {
		this.modelChangeFacade = modelChangeFacade;
	}

	/**
	 * sets the Plugin Engine
	 * 
	 * @param pluginEngine
	 */
	public void setPluginEngine(IBISPluginEngine pluginEngine) {
		this.pluginEngine = pluginEngine;
	}

	public Optional<I_IBIS_Security_PluginInterface> getBSIAS4PluginObject() {

		//First check if it already exists
		Tracer.debug("Trying to create the BSI-AS4 plugin object");
		// Once a plugin object has been stored, it is returned on every later call without loading
		// the class again.
		if (bsiPluginObjectHolder.isPresent()) {
			return bsiPluginObjectHolder;
		}

		//If it didn't exist, then try creating it from the BSI plugin class
		String pluginClass = this.getPluginEngine().getJavaServerClass("BSI-AS4 Connector");
		// getPluginEngine may build the plugin engine here, so a data facade must already be set.
		// If no server class name is found for the connector, the method returns the empty holder,
		// and each later call repeats the lookup.
		if (StringUtil.isSet(pluginClass)) {
			try {
				// Loads and initializes the class through the main class loader of the class path
				// manager, so plugin classes under lib/ext or lib/system can be resolved.
				Class<?> pClass = Class.forName(pluginClass, true,
						ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader());
				I_IBIS_Security_PluginInterface bsiPluginObject;
				bsiPluginObject = ((I_IBIS_Security_PluginInterface) pClass.getDeclaredConstructor().newInstance());
				// The CRL cache is configured and the web scope and WSS4J are set up before the
				// object is stored, so the holder only receives an object whose steps did not
				// throw.
				bsiPluginObject.configureCache(I_IBIS_Security_PluginInterface.CacheType.CRL);
				initializePhase4WebscopeManager();
				initializeWss4jConfiguration();
				bsiPluginObjectHolder = Optional.of(bsiPluginObject);
				Tracer.debug("Created the BSI-AS4 plugin object");
			} catch (Exception ex) {
				// Any failure in loading, constructing or configuring is logged and leaves the
				// holder empty. The caller gets an empty Optional, and the next call tries again.
				Tracer.warn("Error in creating the BSIPlugin class object.", ex);
			}
		}
		return bsiPluginObjectHolder;
	}

	/**
	 * Initialise the web scope manager
	 *
	 */
	private void initializePhase4WebscopeManager() {
		try {
			// Any global scope that is already present is ended first, so that a new global scope
			// is begun with the servlet context of the IBIS controller.
			if (WebScopeManager.isGlobalScopePresent()) {
				WebScopeManager.onGlobalEnd();
			}
			WebScopeManager.onGlobalBegin(IBISController.getInstance().getServletContext());
		} catch (Exception e) {
			// Logged and swallowed, so getBSIAS4PluginObject still stores the plugin object.
			Tracer.error("Error in initializing web scope manager", e);
		}
	}

	/**
	 * Initialize WSS4J configuration
	 *
	 */
	private void initializeWss4jConfiguration() {
		try {
			WSSConfig.init();
		} catch (Exception e) {
			// As with the web scope, the error is only logged, and plugin creation goes on.
			Tracer.error("Error in initializing wss4j", e);
		}
	}

	public Optional<HsmKeyStoreCache> getHsmKeyStoreCacheObject() {

		//First check if it already exists
		Tracer.debug("Trying to create the HSM Keystore Cache");
		// Once present, the same cache is returned until destroyAll empties the holder or the
		// setter replaces it.
		if (hsmKeyStoreCacheHolder.isPresent()) {
			return hsmKeyStoreCacheHolder;
		}

		// Create the HsmKeyStoreCache and initialize the cache
		HsmKeyStoreCache hsmKeyStoreCache;
		hsmKeyStoreCache = new HsmKeyStoreCache();
		// If initializeCache throws, the exception reaches the caller and the holder stays empty,
		// so the next call tries again.
		hsmKeyStoreCache.initializeCache();

		//Set the Keystore Cache object
		hsmKeyStoreCacheHolder = Optional.of(hsmKeyStoreCache);

		return hsmKeyStoreCacheHolder;
	}

	public void setHsmKeyStoreCacheObject(HsmKeyStoreCache hsmKeyStoreCache) {
		// Optional.of throws a NullPointerException for null, so this setter cannot be used to
		// clear the cache.
		hsmKeyStoreCacheHolder = Optional.of(hsmKeyStoreCache);
	}

	private void destroyHsmKeyStoreCache() {
		// Private and reached only through destroyAll; the next get builds a new, freshly
		// initialized cache.
		hsmKeyStoreCacheHolder = Optional.empty();
	}

	public Optional<HsmCertificateCache> getHsmCertificateCacheObject() {

		//First check if it already exists
		Tracer.debug("Trying to create the HSM Certificate Cache");
		// As with the keystore cache, an existing certificate cache is returned until destroyAll
		// or the setter changes the holder.
		if (hsmCertificateCacheHolder.isPresent()) {
			return hsmCertificateCacheHolder;
		}

		// Create the HsmCertificateCache and initialize the cache
		HsmCertificateCache hsmCertificateCache;
		hsmCertificateCache = new HsmCertificateCache();
		// An exception from initializeCache propagates to the caller before the holder is set, so
		// a later call retries.
		hsmCertificateCache.initializeCache();

		//Set the Certificate Cache object
		hsmCertificateCacheHolder = Optional.of(hsmCertificateCache);

		return hsmCertificateCacheHolder;
	}

	public void setHsmCertificateCacheObject(HsmCertificateCache hsmCertificateCache) {
		// Passing null throws from Optional.of; dropping the cache is left to destroyAll.
		hsmCertificateCacheHolder = Optional.of(hsmCertificateCache);
	}

	private void destroyHsmCertificateCache() {
		// Called only from destroyAll, after which getHsmCertificateCacheObject builds a new
		// cache.
		hsmCertificateCacheHolder = Optional.empty();
	}
}

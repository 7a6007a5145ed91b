/*
 * Builds the server's data-access facades on top of a distributed cache. The constructor starts
 * the cache manager and only the server-configuration, node-alias and node-ready caches, and puts
 * a startup configuration facade in place. initialize() must run next: it starts every cache and
 * builds all facades, replacing the startup configuration facade, and they all share the one cache
 * manager. The getters hand out these shared instances, clear() empties them, and destroy() stops
 * the cache manager. deleteData picks between wiping all user data and deleting a single user's
 * data.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.ispn.ISPNCacheManager;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.ConnectionDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.datafacade.EventDataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStoreFacade;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStores;
import com.velnonex.ibis.server.datafacade.binarystore.JobDataBinaryStoreFacade;
import com.velnonex.ibis.server.datafacade.binarystore.cache.CacheBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeProvider;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManagerImpl;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.TaskAccessPOJO;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

/**
 * IBIS facade implementation using a distributed cache
 */
public class CacheDataFacade implements DataFacade, CacheBasedDataFacade {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CacheDataFacade.class);

	/**
	 * Single cache manager created in the constructor; every facade built in initialize() is
	 * constructed over it.
	 */
	private final CacheManager cm;
	/**
	 * Kept so initialize() can pass it to the execution binary stores and the configuration facade
	 * after construction.
	 */
	private final IBISDataSource dataSource;


	/**
	 * Like the other facade fields below, except configurationFacade, this stays null until
	 * initialize() runs.
	 */
	private ExecutionDataFacade executionFacade;
	/**
	 * Holds the startup facade from the constructor, then the full ConfigurationDataCacheFacade
	 * after initialize().
	 */
	private ConfigurationDataCacheFacade configurationFacade;
	private UserDataFacade userDataFacade;
	private UserTagsFacade userTagsFacade;
	private ModelDataFacade modelFacade;
	private JobDataFacade jobFacade;
	private TaskAccessPOJO taskAccessPOJO;
	private EDIDataFacade ediDataFacade;
	private MonitoringQueriesFacade monitoringQueriesFacade;
	private EventDataFacade eventDataFacade;
	private MultipartTransferManager multipartTransferManager;
	private MonitoringDataCacheFacade monitoringCacheFacade;
	private ConnectionDataFacade connectionDataFacade;
	private BlockedProcessIdsDataFacade blockedProcessIdsDataFacade;

	/**
	 * Creates Cache DataFacade
	 * 
	 * @param nodeConfiguration
	 *            node configuration
	 * @param dataSource
	 *            the data source
	 */
	public CacheDataFacade(NodeConfiguration nodeConfiguration,
			IBISDataSource dataSource) {
		this.dataSource = dataSource;
		// configure the cache
		CacheManagerConfiguration cmc = nodeConfiguration
				.getCacheManageConfiguration().build();
		// create cache manager (not started yet)
		this.cm = new ISPNCacheManager(cmc, new File(
				IBISController.getIBISConfDirectory(), "jgroups.xml"));
		// Individual caches are started only after the manager itself has been started.
		this.cm.start();
		// start configuration cache
		this.cm.startCache(CacheConfigurations.SERVER_CONFIGURATION);
		// Only these few caches are started here; the rest wait for initialize(), which may block
		// on other nodes.
		this.cm.startCache(CacheConfigurations.NODE_ALIAS);
		this.cm.startCache(CacheConfigurations.NODE_READY);
		// create startup configuration facade
		this.configurationFacade = new StartupConfigurationDataCacheFacade(
				this.cm);
		// Registers this node under the name assigned by the cache manager, so the alias is known
		// before initialize() runs.
		this.configurationFacade.setNodeAlias(this.cm.getNodeName().getName());
	}

	@Override
	public void destroy() {
		Tracer.debug("destroy");
		// Stopping the manager stops the caches that every facade reads and writes.
		if (this.cm != null) {
			this.cm.stop();
		}
	}

	@Override
	public void clear() {
		// Calls clear() on each facade field, so initialize() must have run first or these fields
		// are still null.
		this.executionFacade.clear();
		this.configurationFacade.clear();
		this.userDataFacade.clear();
		this.userTagsFacade.clear();
		this.modelFacade.clear();
		this.jobFacade.clear();
		this.taskAccessPOJO.clear();
		this.ediDataFacade.clear();
		this.monitoringQueriesFacade.clear();
		this.eventDataFacade.clear();
		this.multipartTransferManager.clear();
		this.monitoringCacheFacade.clear();
		this.blockedProcessIdsDataFacade.clear();
	}

	@Override
	public CacheManager getCacheManager() {
		return this.cm;
	}

	/**
	 * After startup here all the initialization steps are executed, which may
	 * fail waiting for dependent server nodes.
	 * 
	 * @throws IOException
	 *             in case of errors while reading configuration
	 * @throws VelnonexException
	 *             in case of errors in internal structure
	 */
	@Override
	public void initialize() throws IOException, VelnonexException {
		// start all caches
		this.cm.startCaches(CacheConfigurations.ALL_CONFIGS.values());
		// Built over the already started caches; it is passed to the execution binary stores.
		BackupNodeProvider backupNodeProvider = new BackupNodeProvider(this.getCacheManager());
		// initialize execution data (includes spooler)
		ExecutionDataBinaryStores executionDataBinaryStores = new ExecutionDataBinaryStores(
				this.cm, backupNodeProvider);
		// Binary stores need the data source before the execution facade wraps them.
		executionDataBinaryStores.init(this.dataSource);
		// Replaces nothing from construction; execution data becomes available only from this
		// point.
		this.executionFacade = new ExecutionDataBinaryStoreFacade(this.cm,
				executionDataBinaryStores);
		// initialize rest of facades
		this.configurationFacade = new ConfigurationDataCacheFacade(this.cm,
				this.dataSource);
		// Job data reuses a store owned by the same executionDataBinaryStores rather than creating
		// its own.
		this.jobFacade = new JobDataBinaryStoreFacade(this.cm,
				executionDataBinaryStores
						.getOtherExecutionDataPersistentBinaryStore());
		this.userDataFacade = new UserDataCacheFacade(this.cm);
		this.userTagsFacade = new UserTagsCacheFacade(this.cm);
		this.modelFacade = new ModelDataCacheFacade(this.cm);
		this.taskAccessPOJO = new TaskAccessPOJO(this.cm);
		this.monitoringQueriesFacade = new MonitoringQueriesCacheFacade(this.cm);
		this.eventDataFacade = new EventDataCacheFacade(this.cm);
		this.ediDataFacade = new EDIDataCacheFacade(cm);
		this.blockedProcessIdsDataFacade = new BlockedProcessIdsDataCacheFacade(cm);
		// multipart form manager
		BinaryStore multipartTransferBinaryStore = new CacheBinaryStore(
				this.cm.getCache(CacheConfigurations.MULTIPART_BLOB),
				this.cm.getCache(CacheConfigurations.MULTIPART_BLOB_DATA));
		// The multipart store is started before it is handed to the transfer manager.
		multipartTransferBinaryStore.start();
		// Wraps the started store built from the MULTIPART_BLOB and MULTIPART_BLOB_DATA caches.
		this.multipartTransferManager = new MultipartTransferManagerImpl(
				multipartTransferBinaryStore);
		// monitoring
		this.monitoringCacheFacade = new MonitoringDataCacheFacade(this.cm);
		// connection data facade
		this.connectionDataFacade = new ConnectionDataCacheFacade(this.cm);
		// synchronize library directory with cache
		this.configurationFacade.synchronizeExternalLibDirectory();
	}

	@Override
	public ExecutionDataFacade getExecutionDataFacade() {
		return this.executionFacade;
	}

	@Override
	public ConfigurationDataFacade getConfigurationDataFacade() {
		return this.configurationFacade;
	}

	@Override
	public ModelDataFacade getModelDataFacade() {
		return this.modelFacade;
	}

	@Override
	public JobDataFacade getJobDataFacade() {
		return this.jobFacade;
	}

	@Override
	public UserDataFacade getUserDataFacade() {
		return this.userDataFacade;
	}

	@Override
	public UserTagsFacade getUserTagsFacade() {
		return this.userTagsFacade;
	}

	@Override
	public TaskAccess getTaskAccess() {
		return this.taskAccessPOJO;
	}

	@Override
	public EDIDataFacade getEDIDataFacade() {
		return this.ediDataFacade;
	}

	@Override
	public MonitoringQueriesFacade getMonitoringQueriesFacade() {
		return this.monitoringQueriesFacade;
	}

	@Override
	public MonitoringDataFacade getMonitoringFacade() {
		return this.monitoringCacheFacade;
	}

	@Override
	public EventDataFacade getEventDataFacade() {
		return this.eventDataFacade;
	}

	@Override
	public ConnectionDataFacade getConnectionDataFacade() {
		return connectionDataFacade;
	}

	/**
	 * Like the other getters, this returns the shared instance, which is null before initialize().
	 */
	@Override
	public MultipartTransferManager getMultipartTransferManager() {
		return this.multipartTransferManager;
	}

	@Override
	public BlockedProcessIdsDataFacade getBlockedProcessIdsDataFacade() {
		return this.blockedProcessIdsDataFacade;
	}

	@Override
	public void deleteData(IBISUserEntity userEntity, IBISLogsDAO logsDAO)
			throws VelnonexException {
		DeleteUserData deleteUserDataCommand;
		// Case-sensitive match: only the exact name "admin" triggers the full wipe; "Admin" goes
		// to the per-user path.
		if (userEntity.getUserName().equals("admin")) {
			deleteUserDataCommand = new ClearEntireUserDataCommand(this,
					logsDAO);
		} else {
			deleteUserDataCommand = new DeleteUserDataCommand(this, userEntity,
					logsDAO);
		}
		// Both commands receive this facade and reach the data through its getters, so
		// initialize() must have completed.
		deleteUserDataCommand.execute();
	}
}

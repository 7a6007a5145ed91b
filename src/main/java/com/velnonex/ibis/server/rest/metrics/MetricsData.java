package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.LogsDBDataSource;
import com.velnonex.ibis.server.management.SystemInformationFactory;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.utils.IBISPersistentPool;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 
 * This class will be used to fill metrics data from respective sources and
 * business logic.
 * 
 *
 */
class MetricsData {

	private static final IBISTracer TRACER = IBISTracer.getTracer(MetricsData.class);

	private static final String PROCESSING = "PROCESSING";
	private static final String SUSPENDED = "SUSPENDED";
	private static final String QUEUED = "QUEUED";
	private static final String RETRY = "RETRY";

	private static final String THREAD_POOL = "Catalina:type=ThreadPool";
	private static final String CURRENT_THREAD_COUNT = "currentThreadCount";
	private static final String CURRENT_THREAD_BUSY_COUNT = "currentThreadsBusy";
	private static final String MAX_THREADS = "maxThreads";
	private static final String HTTP_NIO = ",name=\"http-nio-";

	/**
	 * Both maps are keyed by owner name, then by status name. They live as long as this instance
	 * and are cleared at the start of every collection pass.
	 */
	private Map<String, Map<String, Integer>> userStatusCount = new HashMap<>();
	private Map<String, Map<String, Integer>> groupStatusCount = new HashMap<>();
	/**
	 * Selects the Tomcat NIO connector whose thread pool is read. It stays 0 until setMetricsPort
	 * is called.
	 */
	private int metricsPort;

	/**
	 * Constructor
	 */
	public MetricsData() {
	}

	/**
	 * Create a data container filled with data.
	 * 
	 * @return data container
	 * @throws NamingException
	 */
	public MetricsDataPOJO createDataContainer() throws VelnonexException, NamingException {
		MetricsDataPOJO metricsDataPojo = new MetricsDataPOJO();

		fetchAndPopulateData(metricsDataPojo);

		return metricsDataPojo;
	}

	/**
	 * Fetch data from their respective source and populate it in the
	 * metricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 * @throws NamingException
	 */
	private void fetchAndPopulateData(MetricsDataPOJO metricsDataPojo) throws VelnonexException, NamingException {

		IBISController ibisController = IBISController.getInstance();

		updateServerName(metricsDataPojo);

		updateServerId(metricsDataPojo);

		getLogsDBDataSourcePool(metricsDataPojo);
		
		getIBISDBDataSourcePool(metricsDataPojo);

		// Maintenance mode is reported as 1 or 0, not as a boolean.
		metricsDataPojo.setMaintenanceMode(ibisController.isMaintenanceMode() ?  1 : 0);

		IBISLogging ibisLogging = ibisController.getLoggerInstance();

		metricsDataPojo.setBlockingQueueEntries(ibisLogging.getBlockingQueueLogsSize());

		updateMaxBlockingQueueSize(metricsDataPojo, ibisLogging);

		// get used and free memory
		double freeMemory = Math.ceil(Runtime.getRuntime().freeMemory() / (double) (1024 * 1024));
		// Free memory is rounded up to whole MiB first, and used memory is then derived from that
		// rounded value. Example: total 512.4 MiB and free 100.2 MiB give free 101 and used
		// ceil(411.4) = 412.
		metricsDataPojo.setUsedMemoryInMByte(Math.ceil(Runtime.getRuntime().totalMemory() / (double) (1024 * 1024) - freeMemory));

		// get free memory
		metricsDataPojo.setFreeMemoryInMByte(freeMemory);

		// get max memory
		metricsDataPojo.setMaxMemoryInMByte(Math.ceil(Runtime.getRuntime().maxMemory() / (double) (1024 * 1024)));

		// get licensed threads
		updateLicensedThreads(metricsDataPojo);

		// get thread in use
		metricsDataPojo.setThreadsInUse(SystemInformationFactory.getSystemInformation().getProcessingWorkflowThreadCount());

		// get max threads (this is the maximum preconfigured threads for IBIS
		// (not Tomcat or other stuff)
		updateMaxThreadSize(metricsDataPojo);

		// get privileged threads in use
		metricsDataPojo
				.setPrivilegedThreadsInUse(SystemInformationFactory.getSystemInformation().getPrevilevedProcessingWorkflowThreadCount());

		// get max privileged threads (this is the maximum preconfigured
		// privileged threads for IBIS
		updateMaxPrivilegedThreads(metricsDataPojo);

		// Runs after getLogsDBDataSourcePool. On success it replaces the TomcatThreadPool filled
		// from the logs DB pool, and on failure that earlier value stays.
		getTomcatThreadPool(metricsDataPojo);

		// Clearing is required because the maps are fields. Without it, counts from the previous
		// call would be added again.
		userStatusCount.clear();
		groupStatusCount.clear();

		// get user/group wise processing transactions
		for (TransactionData data : IBISSchedulerThread.getAllTransactionData()) {
			processAndSuspendCount(PROCESSING, data.getWorkflowName());
		}

		// get user/group wise suspended transactions
		ExecutionDataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
		for (TransactionData data : dataFacade.getAllSuspendTransactionDataList()) {
			processAndSuspendCount(SUSPENDED, data.getWorkflowName());
		}

		// get user/group wise queued transactions
		IBISPersistentPool pool = IBISController.getInstance().getSchedulerInstance().getPool();
		List<ProcessingData> queuedList = pool.getPoolCopyOnlyQueued(false);
		boolean isUser;
		for (ProcessingData data : queuedList) {
			// Queued entries are attributed by the ProcessingData email, not by workflow owner.
			// Any value that is not a user is counted in the group map.
			isUser = IBISUserEngine.getInstance().isUser(data.getEmail());
			if (isUser) {
				updateStatusCount(QUEUED, userStatusCount, data.getEmail());
			} else {
				updateStatusCount(QUEUED, groupStatusCount, data.getEmail());
			}
		}

		Set<RetryTaskCache> retryTaskCache = IBISCore.getAACJobDataFacade().getRetries();
		// A null retry set from the facade is treated as no retries.
		Optional.ofNullable(retryTaskCache).ifPresent(entries->{
			entries.forEach(entry->processAndSuspendCount(RETRY, entry.getWorkflowName()));
		});

		// get statuses from DB for users and groups
		updateDBData();

		// The user merge comes first because the group merge reuses the same DB map it returns.
		Map<String, Map<String, Integer>> userMap = updateUserStatusFromDb(metricsDataPojo);

		updateGroupStatusFromDb(metricsDataPojo, userMap);

		// Owners merged from the DB may carry only some statuses. These calls add any missing
		// status with 0 so every owner reports all four.
		metricsDataPojo.setUsers(updateStatusCountWithZero(metricsDataPojo.getUsers()));
		metricsDataPojo.setGroups(updateStatusCountWithZero(metricsDataPojo.getGroups()));

		// get (date of) license expiration
		updateLicenseExpirationDate(metricsDataPojo);

		// get days until license expiration
		updateDaysUntilLicenseExpiry(metricsDataPojo);
	}

	/**
	 * Set DataSource pool from DBLog component.
	 * 
	 * @param metricsDataPojo
	 * @throws VelnonexException
	 */
	private void getLogsDBDataSourcePool(MetricsDataPOJO metricsDataPojo) throws VelnonexException, NamingException {
		IBISGenericLogsDAO ibisGenericLogsDAO = (IBISGenericLogsDAO) ServerComponentRegistry.getInstance().getLogging().logsDAO;
		DataSource dataSource = ibisGenericLogsDAO.configureDataSource();
		LogsDBDataSource logsDBDataSource = (LogsDBDataSource) dataSource;
		// Both casts assume the Tomcat JDBC pool. If the internal pool is null, no logs DB pool
		// metrics or fallback thread pool values are set.
		org.apache.tomcat.jdbc.pool.DataSource logsDBDataPool = (org.apache.tomcat.jdbc.pool.DataSource) logsDBDataSource.getInternalDataSource();

		if (logsDBDataPool != null) {
			LogsDBDataSourcePool logsDBDataSourcePool = new LogsDBDataSourcePool();

			logsDBDataSourcePool.setRemoveAbandonedCount(logsDBDataPool.getRemoveAbandonedCount());
			logsDBDataSourcePool.setActive(logsDBDataPool.getActive());
			logsDBDataSourcePool.setIdle(logsDBDataPool.getIdle());
			logsDBDataSourcePool.setSize(logsDBDataPool.getSize());
			logsDBDataSourcePool.setMaxActive(logsDBDataPool.getMaxActive());
			logsDBDataSourcePool.setWaitCount(logsDBDataPool.getWaitCount());

			metricsDataPojo.setLogsDBDataSourcePool(logsDBDataSourcePool);

			getIbisThreadPool(metricsDataPojo, logsDBDataPool);
		}
	}

	/**
	 * Get threadpool details used only by IBIS.
	 * 
	 * @param metricsDataPojo
	 * @param logsDBDataPool
	 */
	private void getIbisThreadPool(MetricsDataPOJO metricsDataPojo, org.apache.tomcat.jdbc.pool.DataSource logsDBDataPool) {

		TomcatThreadPool ibisThreadPool = new TomcatThreadPool();

		// These numbers come from the logs DB connection pool (size, active, maxActive) and are
		// stored in the thread pool fields.
		ibisThreadPool.setCurrentThreadCount(logsDBDataPool.getPool().getJmxPool().getSize());
		ibisThreadPool.setCurrentThreadsBusy(logsDBDataPool.getPool().getJmxPool().getActive());
		ibisThreadPool.setMaxThread(logsDBDataPool.getPool().getJmxPool().getMaxActive());

		metricsDataPojo.setTomcatThreadPool(ibisThreadPool);
	}

	/**
	 * Get data from Tomcat threadpool.
	 * 
	 * @param metricsDataPojo
	 */
	private void getTomcatThreadPool(MetricsDataPOJO metricsDataPojo) {

		TomcatThreadPool ibisThreadPool = new TomcatThreadPool();

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		try {
			// Example: with metricsPort 8080, the name is
			// Catalina:type=ThreadPool,name="http-nio-8080".
			Object currentThreadCount = mbs.getAttribute(ObjectName.getInstance(THREAD_POOL + HTTP_NIO + metricsPort + "\""),
					CURRENT_THREAD_COUNT);
			Object currentThreadsBusy = mbs.getAttribute(ObjectName.getInstance(THREAD_POOL + HTTP_NIO + metricsPort + "\""),
					CURRENT_THREAD_BUSY_COUNT);
			Object maxThreads = mbs.getAttribute(ObjectName.getInstance(THREAD_POOL + HTTP_NIO + metricsPort + "\""), MAX_THREADS);

			// Attributes are parsed through their string form. A non-numeric value throws
			// NumberFormatException, which is not among the caught types.
			ibisThreadPool.setCurrentThreadCount(Integer.parseInt(String.valueOf(currentThreadCount)));
			ibisThreadPool.setCurrentThreadsBusy(Integer.parseInt(String.valueOf(currentThreadsBusy)));
			ibisThreadPool.setMaxThread(Integer.parseInt(String.valueOf(maxThreads)));

			metricsDataPojo.setTomcatThreadPool(ibisThreadPool);
		} catch (InstanceNotFoundException | ReflectionException | MalformedObjectNameException | MBeanException | AttributeNotFoundException e) {
			// A missing MBean, for example when no NIO connector listens on metricsPort, is only
			// traced at debug level.
			TRACER.debug("Unable to retrieve Tomcat thread pool.", e);
		}

	}

	/**
	 * Set DataSource pool from IBISDB component.
	 * 
	 * @param metricsDataPojo
	 */
	private void getIBISDBDataSourcePool(MetricsDataPOJO metricsDataPojo) {
		// If the runtime's internal pool is null, the IBIS DB pool metrics are left unset.
		org.apache.tomcat.jdbc.pool.DataSource ibisDBDataPool = (org.apache.tomcat.jdbc.pool.DataSource) ServerComponentRegistry.getInstance()
				.getRuntime().getDataSource().getInternalDataSource();

		if (ibisDBDataPool != null) {
			IBISDBDataSourcePool ibisDBDataSourcePool = new IBISDBDataSourcePool();

			ibisDBDataSourcePool.setRemoveAbandonedCount(ibisDBDataPool.getRemoveAbandonedCount());
			ibisDBDataSourcePool.setActive(ibisDBDataPool.getActive());
			ibisDBDataSourcePool.setIdle(ibisDBDataPool.getIdle());
			ibisDBDataSourcePool.setSize(ibisDBDataPool.getSize());
			ibisDBDataSourcePool.setMaxActive(ibisDBDataPool.getMaxActive());
			ibisDBDataSourcePool.setWaitCount(ibisDBDataPool.getWaitCount());

			metricsDataPojo.setIbisDBDataSourcePool(ibisDBDataSourcePool);
		}
	}

	/**
	 * Update status count with zero for users/groups which has no entries in
	 * status count.
	 * 
	 * @param userMap
	 * @return Map with updated user status
	 */
	private Map<String, Map<String, Integer>> updateStatusCountWithZero(Map<String, Map<String, Integer>> userMap) {
		// Changes the inner maps in place and returns the same map it received.
		for (Map<String, Integer> user : userMap.values()) {
			if (!user.containsKey(PROCESSING)) {
				user.put(PROCESSING, 0);
			}
			if (!user.containsKey(SUSPENDED)) {
				user.put(SUSPENDED, 0);
			}
			if (!user.containsKey(QUEUED)) {
				user.put(QUEUED, 0);
			}
			if (!user.containsKey(RETRY)) {
				user.put(RETRY, 0);
			}
		}
		return userMap;
	}

	/**
	 * Populate groupStatusCount from the userStatus Map fetched from DB if user
	 * is group and metricsDataPojo will be populated with groupStatusCount.
	 * 
	 * @param metricsDataPojo
	 * @param userMap
	 */
	private void updateGroupStatusFromDb(MetricsDataPOJO metricsDataPojo, Map<String, Map<String, Integer>> userMap) {
		if (groupStatusCount == null) {
			groupStatusCount = new HashMap<>();
			groupStatusCount.putAll(userMap);
		} else {
			for (Map.Entry<String, Map<String, Integer>> entry : userMap.entrySet()) {
				String groupName = entry.getKey();
				// Only DB names that are user groups are merged. Other names are ignored here.
				if (IBISUserEngine.getInstance().isUserGroup(groupName)) {
					updateCountPojo(groupStatusCount, groupName, userMap);
				}
			}
		}
		metricsDataPojo.setGroups(groupStatusCount);
	}

	/**
	 * Populate userStatusCount from the userStatus Map fetched from DB if user
	 * is user and metricsDataPojo will be populated with userStatusCount.
	 * 
	 * @param metricsDataPojo
	 * @return userMap
	 */
	private Map<String, Map<String, Integer>> updateUserStatusFromDb(MetricsDataPOJO metricsDataPojo) {
		Map<String, Map<String, Integer>> userMap = IBISGenericLogsDAO.getUserMap();
		if (userStatusCount == null) {
			userStatusCount = new HashMap<>();
			userStatusCount.putAll(userMap);
		} else {
			for (Map.Entry<String, Map<String, Integer>> entry : userMap.entrySet()) {
				String username = entry.getKey();
				// Only DB names that are users are merged. Groups are handled in
				// updateGroupStatusFromDb.
				if (IBISUserEngine.getInstance().isUser(username)) {
					updateCountPojo(userStatusCount, username, userMap);
				}
			}
		}
		metricsDataPojo.setUsers(userStatusCount);
		return userMap;
	}

	/**
	 * Load and update statuses of users and groups from DB.
	 * 
	 * @throws VelnonexException
	 */
	private void updateDBData() throws VelnonexException {
		Connection connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
		try {
			loadUserData(connection);
		} finally {
			// The connection is closed even when loading throws.
			IBISJDBC.closeQuietly(connection);
		}
	}

	/**
	 * Load statuses of users and groups from DB and populate to userMap.
	 * 
	 * @param connection
	 */
	private void loadUserData(Connection connection) {
		MetricsLogDataUtil logDataUtil = new MetricsLogDataUtil();
		// Locking on the class serializes DB loads across all MetricsData instances, not just this
		// one.
		synchronized (MetricsData.class) {
			logDataUtil.loadUserMap(connection);
		}
	}

	/**
	 * Update maximum privileged threads of MetricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 */
	private void updateMaxPrivilegedThreads(MetricsDataPOJO metricsDataPojo) {
		// A positive value already set is kept. Only zero or negative values are replaced from
		// configuration.
		if (metricsDataPojo.getMaxPrivilegedThreads() <= 0) {
			metricsDataPojo.setMaxPrivilegedThreads(ServerConfiguration.getNumberOfPrivilegedSchedulerThreads());
		}
	}

	/**
	 * Update maximum threads of MetricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 */
	private void updateMaxThreadSize(MetricsDataPOJO metricsDataPojo) {
		// As with privileged threads, only a value of zero or below is replaced with the
		// configured scheduler thread count.
		if (metricsDataPojo.getMaxThreadSize() <= 0) {
			metricsDataPojo.setMaxThreadSize(ServerConfiguration.getSchedulerThreadsCount());
		}
	}

	/**
	 * Update licensed threads of MetricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 * @throws VelnonexException
	 */
	private void updateLicensedThreads(MetricsDataPOJO metricsDataPojo) throws VelnonexException {
		// The license reader is consulted only when no positive value is set.
		if (metricsDataPojo.getLicensedThreads() <= 0) {
			metricsDataPojo.setLicensedThreads(IBISController.getLicenseReader().getThreadCount());
		}
	}

	/**
	 * Update maximum blocking queue size of MetricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 * @param ibisLogging
	 */
	private void updateMaxBlockingQueueSize(MetricsDataPOJO metricsDataPojo, IBISLogging ibisLogging) {
		// The DAO's queue maximum is used only when no positive value is set.
		if (metricsDataPojo.getMaxBlockingQueueSize() <= 0) {
			metricsDataPojo.setMaxBlockingQueueSize(ibisLogging.logsDAO.getQueueLogMaxSize());
		}
	}

	/**
	 * Update server Id of metricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 */
	private void updateServerId(MetricsDataPOJO metricsDataPojo) {
		// An existing server ID is kept. The configured one is used only when none is set.
		if (StringUtil.isNotSet(metricsDataPojo.getServerId())) {
			metricsDataPojo.setServerId(ServerConfiguration.getServerID());
		}
	}

	/**
	 * Update server name of metricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 */
	private void updateServerName(MetricsDataPOJO metricsDataPojo) {
		if (StringUtil.isNotSet(metricsDataPojo.getServerName())) {
			metricsDataPojo.setServerName(ServerConfiguration.getServerName());
		}
	}

	/**
	 * Fill statistics data in user and group status count for processing and
	 * suspended transactions.
	 * 
	 * @param status
	 * @param workflowName
	 */
	private void processAndSuspendCount(String status, String workflowName) {
		// Counts go to the workflow's owner, and an owner that is not a user is counted as a
		// group.
		String workflowUser = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName).getUser();
		boolean isUser = IBISUserEngine.getInstance().isUser(workflowUser);

		if (isUser) {
			updateStatusCount(status, userStatusCount, workflowUser);
		} else {
			updateStatusCount(status, groupStatusCount, workflowUser);
		}
	}

	/**
	 * Fill statistics data in user and group status count. Populate Map with
	 * initial values with '0' for PROCESSING,SUSPENDED,QUEUED and for RETRY
	 * 
	 * @param status
	 * @param userStatusCount
	 * @param workflowUser
	 */
	private void updateStatusCount(String status, Map<String, Map<String, Integer>> userStatusCount, String workflowUser) {
		// A new owner starts with all four statuses at 0, so the loop below always finds the key
		// to increment.
		if (!userStatusCount.containsKey(workflowUser)) {
			Map<String, Integer> countMap = new HashMap<>();
			countMap.put(PROCESSING, 0);
			countMap.put(SUSPENDED, 0);
			countMap.put(QUEUED, 0);
			countMap.put(RETRY, 0);
			userStatusCount.put(workflowUser, countMap);
		}
		Map<String, Integer> userStatus = userStatusCount.get(workflowUser);
		// Only the entry equal to status is incremented, for example PROCESSING=2 becomes 3.
		// Putting an existing key does not change the HashMap's structure, so iterating while
		// updating is allowed.
		userStatus.forEach((k, v) -> {
			if (k.equals(status)) {
				userStatus.put(k, v += 1);
			}
		});
	}

	/**
	 * Update counts for userStatus and groupStatus from DB.
	 * 
	 * @param userOrGroupCountMap
	 * @param userName
	 * @param cacheMap
	 */
	private void updateCountPojo(Map<String, Map<String, Integer>> userOrGroupCountMap, String userName,
			Map<String, Map<String, Integer>> cacheMap) {
		// DB status names are upper-cased to match the constants, for example processing becomes
		// PROCESSING. Collectors.toMap throws IllegalStateException if two names differ only in
		// case.
		if (userOrGroupCountMap.get(userName) == null) {
			Map<String, Integer> srcCount = cacheMap.get(userName);
			userOrGroupCountMap.put(userName, srcCount.keySet().stream().collect(Collectors.toMap(String::toUpperCase, srcCount::get)));
		} else {
			Map<String, Integer> srcCount = cacheMap.get(userName);
			Map<String, Integer> destCount = userOrGroupCountMap.get(userName);
			// A DB value replaces the in-memory count for the same status. Statuses missing from
			// the DB keep their counted values.
			for (Map.Entry<String, Integer> statusEntry : srcCount.entrySet()) {
				destCount.put(statusEntry.getKey().toUpperCase(), statusEntry.getValue());
			}
		}

	}

	/**
	 * Update license expiration date of metricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 * @throws VelnonexException
	 */
	private void updateLicenseExpirationDate(MetricsDataPOJO metricsDataPojo) throws VelnonexException {
		// String.valueOf turns a null expiration date into the text "null".
		metricsDataPojo.setLicenseExpirationDate(String.valueOf(IBISController.getLicenseReader().getExpirationDate()));
	}

	/**
	 * Update days until license expiry of metricsDataPojo.
	 * 
	 * @param metricsDataPojo
	 * @throws VelnonexException
	 */
	private void updateDaysUntilLicenseExpiry(MetricsDataPOJO metricsDataPojo) throws VelnonexException {
		metricsDataPojo.setDaysUntilLicenseExpiry(IBISController.getLicenseReader().daysUntilLicenseExpires());
	}
	
	/**
	 * Set metric port value.
	 * 
	 * @param metricsPort
	 */
	public void setMetricsPort(int metricsPort) {
		this.metricsPort = metricsPort;
	}
}

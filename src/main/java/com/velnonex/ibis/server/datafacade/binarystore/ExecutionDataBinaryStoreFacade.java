package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.SuspendWaitTransactionDataKey;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyFilter;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.RuntimeDataBackupStore;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.RestartTransaction;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeProvider;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.LocalWithRemoteBackupBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.ExecutionDataBinaryStoreUtil;
import com.velnonex.ibis.server.datafacade.binarystore.execution.LocalWFCVariablesStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.MainWFExecutionDataStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.OtherWFExecutionDataStore;
import com.velnonex.ibis.server.datafacade.binarystore.execution.VariablesBinaryStoreWrapper;
import com.velnonex.ibis.server.datafacade.binarystore.execution.WaitStreamsStore;
import com.velnonex.ibis.server.datafacade.binarystore.jdbc.JDBCBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.server.datafacade.cache.AbstractDataCacheFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheFacadeUtil;
import com.velnonex.ibis.server.datafacade.cache.removal.BinaryStoreLimiter;
import com.velnonex.ibis.server.datafacade.cache.removal.RemoveLocalLRMStrategy;
import com.velnonex.ibis.utils.CloseableIterator;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * The cm field and the binaryStores and caches lists used below are not declared in this class, so
 * they come from AbstractDataCacheFacade; the constructor fills those lists, and every
 * ExecutionDataFacade method here forwards to one of the fields.
 */
public class ExecutionDataBinaryStoreFacade extends AbstractDataCacheFacade implements ExecutionDataFacade {

	protected static final IBISTracer Tracer = IBISTracer.getTracer(ExecutionDataBinaryStoreFacade.class);
	/**
	 * Besides supplying all stores at construction, this object is also asked at call time for the
	 * backup node provider, the local base directory, the cache size figures, the asynchronous
	 * other-data store used for restart, and for removing a node's backups.
	 */
	private final ExecutionDataBinaryStores executionDataBinaryStores;

	/**
	 * Serves every WFExecution stream and WFExecution variables method, so both kinds of entry are
	 * addressed by the same key space in this one store.
	 */
	private final MainWFExecutionDataStore mainWfExecutionDataStore;
	//store for transaction data and wait transaction data
	private final BinaryStore transactionDataStore;
	//the store for other data (e.g. error, retry, queued, suspend and callback data)
	private final JDBCBinaryStore otherExecutionDataPersistentStore;
	/**
	 * Holds the same object as otherExecutionDataPersistentStore; suspended transaction records
	 * are written under the raw key string rather than a root-stripped path.
	 */
	private final BinaryStore suspendedTransactionDataStore;
	/**
	 * Also the shared persistent store, used for suspend message streams; suspend variables go
	 * through the wrapper below instead.
	 */
	private final BinaryStore suspendDataPersistedStore;
	private final VariablesBinaryStoreWrapper suspendDataPersistedStoreVariablesWrapper;
	private final LocalWFCVariablesStore localWFCVariablesStore;
	/**
	 * Unlike the other execution stores, this one contributes caches rather than binary stores to
	 * the inherited lists, and it also tracks the FIFO key names used for multiplexer matching.
	 */
	protected final WaitStreamsStore waitStreamsStore;
	/**
	 * Built with the name "waitVariables"; its entries are moved to the persisted store for a
	 * thread during cleanupDataAfterWorkflowExecution.
	 */
	private final OtherWFExecutionDataStore waitVariablesData;
	private final BinaryStore errorDataPersistedStore;
	private final VariablesBinaryStoreWrapper errorDataPersistedStoreVariablesWrapper;
	private final BinaryStore retryDataPersistedStore;
	private final VariablesBinaryStoreWrapper retryDataPersistedStoreVariablesWrapper;
	private final BinaryStore asyncQueueInputBinaryStore;
	/**
	 * Holds the variables of queued entries; its keys carry the ".wfsp" suffix added by
	 * createQueuedVariableKey, while the queued streams in asyncQueueInputBinaryStore use the
	 * plain key.
	 */
	private final VariablesBinaryStoreWrapper asyncQueueWfspBinaryStore;
	private final BinaryStore inOutMessagesStore;
	/**
	 * Values are IBISProperty objects keyed by the workflow instance key;
	 * getCorrelationSetInstances casts them back to MapProperty, so only MapProperty values should
	 * be put here.
	 */
	private final Cache <IBISProperty> correlationCache;
	/**
	 * Stores AS2 message properties as their XML text rather than as objects, so each read parses
	 * the string into a fresh IBISPropertyHandler.
	 */
	private final Cache <String> as2Cache;
	private final BinaryStore callbackDataStore;
	private final VariablesBinaryStoreWrapper callbackDataStoreVariablesWrapper;
	/**
	 * Each value is a comma-joined list of breakpoint file names under a key built by
	 * UnitTestKey.toString.
	 */
	private final Cache <String> unitTestKeysCache;

	/**
	 * The order of construction matters only in that each store must exist before it is wrapped or
	 * registered; the asynchronous main store is decorated once here, and the shared persistent
	 * store is reused for five kinds of data, each with its own wrapper where variables are
	 * stored.
	 */
	public ExecutionDataBinaryStoreFacade(CacheManager cm, ExecutionDataBinaryStores executionDataBinaryStores) {
		super(cm);
		this.executionDataBinaryStores = executionDataBinaryStores;
		Tracer.debug("-----CACHE----- ExecutionDataBinaryStoreFacade: constructor");

		mainWfExecutionDataStore = new MainWFExecutionDataStore(executionDataBinaryStores);
		// Helper stores such as MainWFExecutionDataStore expose their own list of underlying
		// stores, and those are what get registered, not the helper object itself.
		binaryStores.addAll(mainWfExecutionDataStore.getBinaryStores());

		// The decorated store returned by withFlags is what transaction reads, writes and removals
		// use; the restart code calls getUndecoratedBinaryStore on it to find out which backing
		// type is in use.
		transactionDataStore = executionDataBinaryStores.getAsynchronousMainExecutionDataStore()
				.withFlags(BinaryStore.Flag.SKIP_REMOTE_REMOVE_BEFORE_WRITE);
		binaryStores.add(transactionDataStore);

		localWFCVariablesStore = new LocalWFCVariablesStore(cm, executionDataBinaryStores);
		binaryStores.addAll(localWFCVariablesStore.getBinaryStores());

		waitStreamsStore = new WaitStreamsStore(cm, executionDataBinaryStores);
		// Wait streams register caches, which is why this helper is added to caches and not
		// binaryStores.
		caches.addAll(waitStreamsStore.getCaches());

		waitVariablesData = new OtherWFExecutionDataStore("waitVariables", cm, executionDataBinaryStores);
		binaryStores.addAll(waitVariablesData.getBinaryStores());

		otherExecutionDataPersistentStore = executionDataBinaryStores.getOtherExecutionDataPersistentBinaryStore();
		binaryStores.add(otherExecutionDataPersistentStore);

		// From here on, error, retry, asynchronous queue, suspend and callback data all point to
		// otherExecutionDataPersistentStore, and each new VariablesBinaryStoreWrapper wraps that
		// same store, so their entries differ only by the keys the callers and the suffix helpers
		// produce.
		errorDataPersistedStore = otherExecutionDataPersistentStore;
		errorDataPersistedStoreVariablesWrapper = new VariablesBinaryStoreWrapper(otherExecutionDataPersistentStore);
		binaryStores.add(errorDataPersistedStoreVariablesWrapper.getBinaryStore());

		retryDataPersistedStore = otherExecutionDataPersistentStore;
		retryDataPersistedStoreVariablesWrapper = new VariablesBinaryStoreWrapper(otherExecutionDataPersistentStore);
		binaryStores.add(retryDataPersistedStoreVariablesWrapper.getBinaryStore());

		asyncQueueInputBinaryStore = otherExecutionDataPersistentStore;
		asyncQueueWfspBinaryStore = new VariablesBinaryStoreWrapper(otherExecutionDataPersistentStore);
		binaryStores.add(asyncQueueWfspBinaryStore.getBinaryStore());

		suspendedTransactionDataStore = otherExecutionDataPersistentStore;
		suspendDataPersistedStore = otherExecutionDataPersistentStore;
		suspendDataPersistedStoreVariablesWrapper = new VariablesBinaryStoreWrapper(otherExecutionDataPersistentStore);
		binaryStores.add(suspendDataPersistedStoreVariablesWrapper.getBinaryStore());

		inOutMessagesStore = executionDataBinaryStores.getInOutMessagesStore();
		binaryStores.add(inOutMessagesStore);

		// getCacheAndAddToCachesList both looks up the cache for the given configuration and
		// registers it in the inherited caches list, so these caches are handled together with the
		// others.
		correlationCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_CORRELATIONS);
		as2Cache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_AS2);

		callbackDataStore = otherExecutionDataPersistentStore;
		binaryStores.add(callbackDataStore);
		callbackDataStoreVariablesWrapper = new VariablesBinaryStoreWrapper(callbackDataStore);
		binaryStores.add(callbackDataStoreVariablesWrapper.getBinaryStore());

		// The unit-test key cache is looked up last and, like the AS2 and correlation caches, is
		// registered through the same helper.
		unitTestKeysCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_UNITTESTS_KEYS);
	}

	@Override
	public BackupNodeProvider getBackupNodeProvider() {
		return executionDataBinaryStores.getBackupNodeProvider();
	}

	/**
	 * Local read of a main execution stream; compare getWFExecutionRemoteInputStream, which asks
	 * the store for a lookup that may reach other nodes, and the test/watch mode variant that
	 * reads the test-watch copy.
	 */
	@Override
	public InputStream getWFExecutionInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionInputStream(key=%s)", key);
		return mainWfExecutionDataStore.getInputStream(key);
	}

	@Override
	public void removeWFExecutionInputStream(String key) {
		Tracer.debugf("-----CACHE----- removeWFExecutionInputStream(key=%s)", key);
		// Removes whatever the main store holds under this key; removeWFExecutionVariables makes
		// the same call, so the two methods act on the same entry when given the same key.
		mainWfExecutionDataStore.remove(key);
	}

	@Override
	public InputStream getWFExecutionRemoteInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionRemoteInputStream(key=%s)", key);
		return mainWfExecutionDataStore.getInputStreamWithRemoteLookup(key);
	}

	@Override
	public InputStream getWFExecutionTestWatchModeInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionTestWatchModeInputStream(key=%s)", key);
		return mainWfExecutionDataStore.getInputStreamForTestWatchMode(key);
	}


	/**
	 * Size and last-modified are both answered by the main store for the given key; the test/watch
	 * mode size below asks for the test-watch copy instead.
	 */
	@Override
	public long getWFExecutionStreamSize(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionStreamSize(key=%s)", key);
		return mainWfExecutionDataStore.getSize(key);
	}

	@Override
	public long getWFExecutionStreamLastModified(String key) {
		Tracer.debugf("-----CACHE----- getWFExecutionStreamLastModified(key=%s)", key);
		return mainWfExecutionDataStore.getLastModified(key);
	}

	@Override
	public long getWFExecutionTestWatchModeStreamSize(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionTestWatchModeStreamSize(key=%s)", key);
		return mainWfExecutionDataStore.getSizeForTestWatchMode(key);
	}

	/**
	 * The thread name and the synchronous flag go to the main store with the key; the same thread
	 * name is what cleanupDataAfterWorkflowExecution later passes to the stores.
	 */
	@Override
	public OutputStream getWFExecutionOutputStream(String key, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWFExecutionOutputStream(key=" + key + ", wfThreadName=" + wfThreadName + ", isSynchronousExecMode=" + isSynchronousExecMode + ")");
		}
		return mainWfExecutionDataStore.getOutputStream(key, wfThreadName, isSynchronousExecMode);
	}

	/**
	 * Writes into the synchronous data store used at workflow start; an entry written here is
	 * removed with removeWFExecutionStreamForWorkflowStart, which also targets the synchronous
	 * store.
	 */
	@Override
	public OutputStream getWFExecutionOutputStreamForWorkflowStart(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionOutputStreamForWorkflowStart(key=%s)", key);
		return mainWfExecutionDataStore.getOutputStreamFromSyncDataStore(key);
	}

	/**
	 * For a key that is already present; the main store decides where the existing entry lives.
	 */
	@Override
	public OutputStream getWFExecutionOutputStreamForExistingKey(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionOutputStreamForExistingKey(key=%s)", key);
		return mainWfExecutionDataStore.getOutputStreamForExistingKey(key);
	}

	/**
	 * The debug message is logged only when the stream is missing, which keeps the trace short for
	 * the common case of a hit.
	 */
	@Override
	public boolean existsWFExecutionStream(String key) {
		boolean exists = mainWfExecutionDataStore.exists(key);
		if (Tracer.isDebugEnabled() && !exists) {
			Tracer.debug("-----CACHE----- existsWFExecutionStream(key=" + key + ") is false");
		}
		return exists;
	}

	/**
	 * Same check as existsWFExecutionStream, but uses the main store's lookup with remote search.
	 */
	@Override
	public boolean existsWFExecutionRemoteStream(String key) {
		boolean exists = mainWfExecutionDataStore.existsWithRemoteLookup(key);
		if (Tracer.isDebugEnabled() && !exists) {
			Tracer.debug("-----CACHE----- existsWFExecutionRemoteStream(key=" + key + ") is false");
		}
		return exists;
	}

	@Override
	public void removeWFExecutionStreamForWorkflowStart(String key) {
		Tracer.debugf("-----CACHE----- removeWFExecutionStreamForWorkflowStart(key=%s)", key);
		mainWfExecutionDataStore.removeFromSyncDataStore(key);
	}

	/**
	 * Variables are written into the main store under the given key, next to the execution
	 * streams, and the synchronous flag is passed on to it.
	 */
	@Override
	public void setWFExecutionVariables(String key, IBISPropertyHandler variables, boolean isSynchronousExecMode) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setWFExecutionVariables(key=" + key + ",isSynchronousExecMode=" + isSynchronousExecMode + ")");
		}
		mainWfExecutionDataStore.putVariables(key, variables, isSynchronousExecMode);
	}

	@Override
	public IBISPropertyHandler getWFExecutionVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionVariables(key=%s)", key);
		return mainWfExecutionDataStore.getVariables(key);
	}

	@Override
	public void removeWFExecutionVariables(String key) {
		Tracer.debugf("-----CACHE----- removeWFExecutionVariables(key=%s)", key);
		mainWfExecutionDataStore.remove(key);
	}

	/**
	 * Remote and test/watch mode reads call the matching variables methods of the main store,
	 * mirroring the stream read methods above.
	 */
	@Override
	public IBISPropertyHandler getWFExecutionRemoteVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionRemoteVariables(key=%s)", key);
		return mainWfExecutionDataStore.getVariablesWithRemoteLookup(key);
	}

	@Override
	public IBISPropertyHandler getWFExecutionTestWatchModeVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWFExecutionTestWatchModeVariables(key=%s)", key);
		return mainWfExecutionDataStore.getVariablesForTestWatchMode(key);
	}

	/**
	 * Checks the same main store key as existsWFExecutionStream, so it reports true for any entry
	 * present under this key.
	 */
	@Override
	public boolean existsWFExecutionVariables(String key) {
		return mainWfExecutionDataStore.exists(key);
	}

	@Override
	public boolean existsWFExecutionRemoteVariables(String key) {
		return mainWfExecutionDataStore.existsWithRemoteLookup(key);
	}

	/**
	 * The directory pruned is <local base dir>/testwatch/<prefix path>; with a prefix that maps to
	 * "wf/abc" the work directory is <base>/testwatch/wf/abc, and IBISLogging.removeOldFiles is
	 * told how many files to leave there.
	 */
	@Override
	public void removeObsoleteWatchOrTestModeData(String prefixOfKeys, int leftOverNumOfFiles) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- removeObsoleteWatchOrTestModeData: prefixOfKeys = " + prefixOfKeys + ", leftOverSize = " + leftOverNumOfFiles);
		}
		File testWatchModeDir = new File(executionDataBinaryStores.getLocalBinaryStoresBaseDir(), "testwatch");

		// The prefix is stripped of the IBIS root in the same way as the store keys, so the path
		// lines up with the layout under the local base directory.
		BinaryPath prefixBinaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(prefixOfKeys);
		String workDir = new File(testWatchModeDir, prefixBinaryPath.getStringPath()).getAbsolutePath();

		IBISLogging.removeOldFiles(workDir, leftOverNumOfFiles);
	}

	/**
	 * Cleanup for one workflow thread runs in a fixed order: the main execution data is cleaned
	 * first, then wait streams, wait variables and local WFC variables for that thread are moved
	 * to their persisted stores.
	 */
	@Override
	public void cleanupDataAfterWorkflowExecution(String wfThreadName, boolean testWatchModeUsed) {
		// The start time is taken only with debug enabled, so with debug off the elapsed time is
		// never computed or logged.
		long time = 0;
		if (Tracer.isDebugEnabled()) {
			time = System.currentTimeMillis();
			Tracer.debug("cleanupDataAfterWorkflowExecution: wfThreadName '" + wfThreadName + "', testWatchModeUsed " + testWatchModeUsed);
		}
		mainWfExecutionDataStore.cleanupDataAfterWorkflowExecution(wfThreadName, testWatchModeUsed);
		waitStreamsStore.moveEntriesToPersistedStore(wfThreadName);
		waitVariablesData.moveEntriesToPersistedStore(wfThreadName);
		localWFCVariablesStore.moveEntriesToPersistedStore(wfThreadName);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("cleanupDataAfterWorkflowExecution:done, time = " + (System.currentTimeMillis() - time));
		}
	}

	/**
	 * Returns null when runtime data is backed up in the database, since no backup node applies in
	 * that case; otherwise the backup node provider picks the node.
	 */
	@Override
	public NodeName getBinaryStoreBackupNode() {
		Tracer.debug("getBinaryStoreBackupNode:");
		NodeName backupNode = null;
		if (cm.getConfiguration().getRuntimeDataBackupStore() != RuntimeDataBackupStore.DB) {
			backupNode = executionDataBinaryStores.getBackupNodeProvider().getBackupNode();
		}
		return backupNode;
	}

	/**
	 * Both size methods only read figures from ExecutionDataBinaryStores and log them; the limit
	 * and the current combined size come from the same object, so they can be compared.
	 */
	@Override
	public long getMaxBinaryStoreCacheSize() {
		long maxSize = executionDataBinaryStores.getMaxCombinedSizeOfCaches();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getMaxBinaryStoreCacheSize: maxSize = " + maxSize);
		}
		return maxSize;
	}

	@Override
	public long getCombinedBinaryStoreCacheSize() {
		long combinedSizeOfCaches = executionDataBinaryStores.getCombinedSizeOfCaches();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getCombinedBinaryStoreCacheSize: combinedSizeOfCaches = " + combinedSizeOfCaches);
		}
		return combinedSizeOfCaches;
	}

	/**
	 * Picks the restart source by the type of the undecorated transaction store: the database
	 * (node null), every node that has a backup on this node, or the local store (node null). Any
	 * other type yields an empty list. The branches are checked in this order, which decides the
	 * case if a store matches more than one type.
	 */
	@Override
	public Collection<RestartTransaction> getTransactionsForRestart() {
		Tracer.debug("getTransactionsForRestart:");
		BinaryStore undecoratedBinaryStore = transactionDataStore.getUndecoratedBinaryStore();
		Collection<RestartTransaction> restartTransactions;
		// For the database store, getTransactionsFromBackup returns results only on the
		// coordinator node, so on other nodes this result is empty.
		if (undecoratedBinaryStore instanceof JDBCBinaryStore) {
			restartTransactions = getTransactionsFromBackup(null);
		}else if (undecoratedBinaryStore instanceof LocalWithRemoteBackupBinaryStore) {
			// for this binary store, find out the nodes where backups are present and get transactions for these nodes
			restartTransactions = new ArrayList<RestartTransaction>();
			// Every node whose backup lives on this node is searched; with backups of two nodes,
			// the two result collections are appended into one list.
			Set<NodeName> nodeNames = ((LocalWithRemoteBackupBinaryStore)undecoratedBinaryStore).getBackupBinaryStoresOnLocalNode().getAllBackupedNodes();
			Tracer.debugf("getTransactionsForRestart: nodeNames = %s", nodeNames);
			for (NodeName nodeName : nodeNames) {
				restartTransactions.addAll(getTransactionsFromBackup(nodeName));
			}
		} else if(undecoratedBinaryStore instanceof LocalBinaryStore){
			//Non-cluster modes
			restartTransactions = new ArrayList<RestartTransaction>();
			// Copied into a new ArrayList, so callers always get a list they can add to in this
			// branch.
			restartTransactions.addAll(getTransactionsFromBackup(null));
		} else {
			Tracer.debugf("getTransactionsForRestart: not implemented; undecoratedBinaryStore = %s", undecoratedBinaryStore);
			// Collections.emptyList is immutable, so callers must not add to the result in this
			// case.
			restartTransactions = Collections.emptyList();
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getTransactionsForRestart: restartTransactions.size = " + restartTransactions.size());
		}
		return restartTransactions;
	}

	/**
	 * Looks two levels deep for directories that have a "tmp" child: parent/a/tmp yields a, while
	 * for parent/b with no tmp it checks b's subdirectories, so parent/b/c/tmp yields c.
	 * Directories deeper than that are not examined.
	 */
	List<File> getUserOrGroupDirectories(File parentDirectory) {
		List<File> userOrGroupDirectories = new ArrayList<File>();

		//we like to find directories that have subdirectory tmp
		File[] directories = parentDirectory.listFiles(new DirectoryFileFilter());
		// listFiles returns null when the parent is not a directory or cannot be read, which gives
		// an empty result here.
		if (directories != null) {
			for (File directory : directories) {
				if (containsTmpDirectory(directory)) {
					userOrGroupDirectories.add(directory);
				} else {
					// childDirectories may be null, which getDirectoriesContainingTmpDirectory
					// handles by returning an empty list.
					File[] childDirectories = directory.listFiles(new DirectoryFileFilter());
					List<File> directoriesContainingTmpDirectory = getDirectoriesContainingTmpDirectory(childDirectories);
					userOrGroupDirectories.addAll(directoriesContainingTmpDirectory);
				}
			}
		}
		return userOrGroupDirectories;
	}

	/**
	 * Returns an immutable empty list for a null array, so the caller only uses the result with
	 * addAll.
	 */
	private List<File> getDirectoriesContainingTmpDirectory(File[] directories) {
		if (directories != null) {
			List<File> tmpDirectories = new ArrayList<File>();
			for (File directory : directories) {
				if (containsTmpDirectory(directory)) {
					tmpDirectories.add(directory);
				}
			}
			return tmpDirectories;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Checks if the file is a directory that contains a subdirectory tmp
	 *
	 * @param directory file to be checked
	 * @return true if the file is a directory and contains a subdirectory tmp, false otherwise
	 */
	private boolean containsTmpDirectory(File directory) {
		// listFiles returns null for a non-directory, which the null check turns into false.
		File[] tmpDirectories = directory.listFiles(new TmpDirectoryFileFilter());
		return tmpDirectories != null && tmpDirectories.length > 0;
	}

	/**
	 * Collects restartable transactions for one node (null means this store's own data) by
	 * dispatching on the undecorated main store type; for the backup and local cases the
	 * other-data store is cast to the same type, so both stores must be of matching types.
	 */
	@Override
	public Collection<RestartTransaction> getTransactionsFromBackup(NodeName nodeName) {
		Tracer.debugf("getTransactionsFromBackup: nodeName = %s", nodeName);
		// Stays the immutable empty list when no branch finds anything, including the database
		// case on a non-coordinator node.
		Collection<RestartTransaction> restartTransactions = Collections.emptyList();
		BinaryStore undecoratedMainBinaryStore = transactionDataStore.getUndecoratedBinaryStore();
		BinaryStore undecoratedOtherBinaryStore = executionDataBinaryStores.getAsynchronousOtherExecutionDataStore().getUndecoratedBinaryStore();
		if (undecoratedMainBinaryStore instanceof JDBCBinaryStore) {
			// In database mode only the coordinator scans the database, so that one node handles
			// backed-up transactions.
			if (getCacheManager().isCoordinator()) {
				Tracer.debug("getTransactionsFromBackup: JDBCBinaryStore: I'm coordinator! (about to check for transactions from DB)");
				restartTransactions = getTransactionsFromBackupInDB(undecoratedMainBinaryStore, undecoratedOtherBinaryStore, nodeName);
			} else {
				Tracer.debug("getTransactionsFromBackup: JDBCBinaryStore: I'm not coordinator! (another node is responsible to check for backuped transactions)");
			}
		} else if (undecoratedMainBinaryStore instanceof LocalWithRemoteBackupBinaryStore) {
			Tracer.debug("getTransactionsFromBackup: about to check for transactions from filesystem");
			// Both the main and the other-data store are looked up in the per-node backup set, so
			// a transaction and its related data come from the same node's backup.
			LocalBinaryStore mainBackupBinaryStore = getBackupBinaryStoreForNode(undecoratedMainBinaryStore, nodeName);
			LocalBinaryStore otherBackupBinaryStore = getBackupBinaryStoreForNode(undecoratedOtherBinaryStore, nodeName);
			restartTransactions = getTransactionsFromBackupInBackupBinaryStore(mainBackupBinaryStore, otherBackupBinaryStore);
		} else if(undecoratedMainBinaryStore instanceof LocalBinaryStore){
			//for non-cluster mode, we have to check local store
			Tracer.debug("getTransactionsFromBackup: about to check for transactions from filesystem (non-cluster mode)");
			// In non-cluster mode the stores themselves are scanned, since no separate backup
			// exists.
			LocalBinaryStore mainBackupBinaryStore = (LocalBinaryStore)undecoratedMainBinaryStore;
			LocalBinaryStore otherBackupBinaryStore = (LocalBinaryStore)undecoratedOtherBinaryStore;
			restartTransactions = getTransactionsFromBackupInBackupBinaryStore(mainBackupBinaryStore, otherBackupBinaryStore);
		} else {
			Tracer.debug("getTransactionsFromBackup: no checks for transactions performed.");
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getTransactionsFromBackup: restartTransactions.size = " + restartTransactions.size());
		}
		return restartTransactions;
	}

	/**
	 * Casts without checking; it is only called from the branch that has already confirmed the
	 * main store is a LocalWithRemoteBackupBinaryStore.
	 */
	private LocalBinaryStore getBackupBinaryStoreForNode(BinaryStore binaryStore, NodeName nodeName) {
		return ((LocalWithRemoteBackupBinaryStore)binaryStore).getBackupBinaryStoresOnLocalNode().getBackupBinaryStore(nodeName);
	}

	/**
	 * The database is searched with a path pattern, while file-based stores are searched by suffix
	 * in getTransactionsFromBackupInBackupBinaryStore; both feed the same collection step.
	 */
	private Collection<RestartTransaction> getTransactionsFromBackupInDB(BinaryStore mainBackupBinaryStore,
			BinaryStore otherBackupBinaryStore, NodeName nodeName) {
		String pattern = getSearchPatternForISTransactionXmlPaths(nodeName);
		Tracer.debugf("getTransactionsFromBackupInDB: pattern for is_transaction.xml binary paths: %s", pattern);
		Collection<BinaryPath> transactionXmlBinaryPaths = mainBackupBinaryStore.getBinaryPathsByPathPatternMatch(pattern);
		return collectTransactionsFromBackup(mainBackupBinaryStore, otherBackupBinaryStore, transactionXmlBinaryPaths);
	}

	/**
	 * With no node the pattern is "*is_transaction.xml"; for a node whose thread prefix is
	 * "NodeA_", it becomes "*nodea_*is_transaction.xml", restricting matches to paths that contain
	 * the lowercased prefix.
	 */
	private String getSearchPatternForISTransactionXmlPaths(NodeName nodeName) {
		String prefix = "";
		if (nodeName != null) {
			prefix = "*" + NamedThreadFactory.getPrefixForNode(nodeName).toLowerCase();
		}
		return prefix + "*is_transaction.xml";
	}

	private Collection<RestartTransaction> getTransactionsFromBackupInBackupBinaryStore(LocalBinaryStore mainBackupBinaryStore,
			LocalBinaryStore otherBackupBinaryStore ) {
		Tracer.debug("getTransactionsFromBackupInBackupBinaryStore: ");
		// The suffix is run through the same root stripping as the store keys so it matches the
		// stored path form.
		Collection<BinaryPath> transactionXmlBinaryPaths = mainBackupBinaryStore.getBinaryPathsBySuffix(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot("is_transaction.xml"));
		return collectTransactionsFromBackup(mainBackupBinaryStore, otherBackupBinaryStore, transactionXmlBinaryPaths);
	}

	/**
	 * For each transaction record found, builds a RestartTransaction from the parsed
	 * TransactionData, its path, the optional wait-transaction document and the three stores. A
	 * failing record is logged and skipped, so one bad entry does not stop the rest.
	 */
	private Collection<RestartTransaction> collectTransactionsFromBackup(BinaryStore mainBackupBinaryStore, BinaryStore otherBackupBinaryStore, Collection<BinaryPath> transactionXmlBinaryPaths) {
		Tracer.debugf("collectTransactionsFromBackup: mainBackupBinaryStore=%s, otherBackupBinaryStore=%s", mainBackupBinaryStore, otherBackupBinaryStore);
		Collection<RestartTransaction> restartTransactions = new ArrayList<RestartTransaction>();
		for (BinaryPath transactionXmlBinaryPath : transactionXmlBinaryPaths) {
			try {
				Tracer.debugf("collectTransactionsFromBackup: transactionXmlBinaryPath = %s", transactionXmlBinaryPath);
				TransactionData transactionData = new TransactionData(mainBackupBinaryStore.getInputStream(transactionXmlBinaryPath));
				Document waitTransactionXmlDocument = null;
				// The wait-transaction path is derived from the transaction path: for example
				// "x/is_transaction.xml" becomes "x/is_wait_transaction.xml" (StringUtils.replace
				// replaces every occurrence).
				BinaryPath waitTransactionXmlBinaryPath = BinaryPath.binaryPath(
						StringUtils.replace(transactionXmlBinaryPath.toString(), "is_transaction.xml", "is_wait_transaction.xml"));
				Optional<InputStream> inputStreamOptional = mainBackupBinaryStore.getInputStreamIfEntryExists(waitTransactionXmlBinaryPath);
				// A missing wait file is normal and leaves the document null; a wait file that
				// cannot be parsed is logged and also leaves it null, so the transaction is still
				// restarted without wait data.
				if (inputStreamOptional.isPresent()) {
					try {
						waitTransactionXmlDocument = XmlUtil.getDocument(inputStreamOptional.get());
					} catch (VelnonexException e) {
						Tracer.error("collectTransactionsFromBackup: error parsing is_wait_transaction.xml; path=" + waitTransactionXmlBinaryPath.getStringPath(), e);
					}
				}
				// The persistent other-data store is passed in addition to the two backup stores,
				// so the restart can reach data kept in the shared persistent store.
				RestartTransaction restartTransaction = new RestartTransaction(transactionData, transactionXmlBinaryPath, waitTransactionXmlDocument,
						mainBackupBinaryStore, otherBackupBinaryStore, executionDataBinaryStores.getOtherExecutionDataPersistentBinaryStore());
				restartTransactions.add(restartTransaction);
			} catch (IOException ex) {
				Tracer.error("collectTransactionsFromBackup: error handling transactionXml " + transactionXmlBinaryPath.getStringPath(), ex);
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("collectTransactionsFromBackup: restartTransactions.size = " + restartTransactions.size());
		}
		return restartTransactions;
	}

	/**
	 * Transaction data is read from the decorated transaction store; reading a missing key is left
	 * to that store's getInputStream.
	 */
	@Override
	public TransactionData getTransactionData(String key) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getTransactionData: key = " + key);
		}
		return new TransactionData(transactionDataStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key)));
	}

	@Override
	public void setTransactionData(String key, TransactionData transactionData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setTransactionData: key = " + key);
		}
		// Node name and key are stamped on the record before writing, so a record found later in a
		// backup carries the node and key it was written under.
		transactionData.setCurrentNodeName();
		transactionData.setKey(key);
		transactionData.writeTo(transactionDataStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key)));
	}

	@Override
	public void removeTransactionData(String key) {
		Tracer.debugf("-----CACHE----- removeTransactionData(key=%s)", key);
		transactionDataStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Copies each persisted entry into the main execution store under targetPrefixPath plus its
	 * file name, then removes the source. The removal happens only after the copy succeeds; on an
	 * IOException the entry is logged and left in place, and the loop goes on with the next key.
	 */
	@Override
	public void movePersistedOtherExecDataFilesToWFExecStore(Collection<String> keys,
			String targetPrefixPath, String wfThreadName, boolean isSynchronousExecMode) {
		BinaryStore otherExecutionDataPersistentBinaryStore = executionDataBinaryStores.getOtherExecutionDataPersistentBinaryStore();
		for (BinaryPath binaryPath : ExecutionDataBinaryStoreUtil.getBinaryPathsWithoutIBISRoot(keys)) {
			try {
				String fileNameFromPath = getFileNameFromPath(binaryPath.getStringPath());
				Tracer.debugf("moveOtherPersistedFilesToWFExecStore; moving file %s", fileNameFromPath);
				// Only the last path segment is kept: "dir/sub/file.xml" moved with prefix "t" is
				// written as "t/file.xml" (with "/" as separator).
				String targetFile = targetPrefixPath + File.separator + fileNameFromPath;
				InputStream tmpIS= otherExecutionDataPersistentBinaryStore.getInputStream(binaryPath);
				OutputStream tmpOS = getWFExecutionOutputStream(targetFile, wfThreadName, isSynchronousExecMode);
				IBISPluginStreamUtils.readStream(tmpIS, tmpOS, true);
				otherExecutionDataPersistentBinaryStore.remove(binaryPath);
			} catch (IOException e) {
				Tracer.error("moveOtherPersistedFilesToWFExecStore: error moving entry " + binaryPath, e);
			}
		}
	}

	/**
	 * Returns the text after the last platform separator: "a/b/c.xml" gives "c.xml" where "/" is
	 * the separator, a path without a separator is returned unchanged, null returns null, and a
	 * path ending in a separator gives "".
	 */
	static String getFileNameFromPath(String filePath) {
		int index = filePath != null ? filePath.lastIndexOf(File.separator) : -1;
		if (index == -1) {
			return filePath;
		} else {
			return filePath.substring(index + File.separator.length(), filePath.length());
		}
	}

	/**
	 * The nodeName and key attributes are added to the caller's document root before writing, so
	 * the caller's Document is changed by this call; the write goes to the same transaction store
	 * as setTransactionData.
	 */
	@Override
	public void setTransactionWaitData(String key, Document waitTransactionsDocument) throws IOException {
		Tracer.debugf("-----CACHE----- setTransactionWaitData(key=%s)", key);
		waitTransactionsDocument.getRootElement().addAttribute("nodeName", getCacheManager().getNodeName().getName()).addAttribute("key", key);
		OutputStream out = transactionDataStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
		long writeTime = System.currentTimeMillis();
		IBISFileHandler.writeXMLToOutputStream(waitTransactionsDocument, out, false);
		// Only the XML write is timed, and the duration is handed to the remote-operation logging
		// helper.
		RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - writeTime,
				"setTransactionWaitData with key ", key);
	}

	/**
	 * Returns null rather than throwing when no entry exists, using the store's optional read.
	 */
	@Override
	public TransactionData getSuspendTransactionData(SuspendTransactionDataKey key) throws IOException {
		Tracer.debugf("-----CACHE----- getSuspendTransactionData(key=%s)", key);
		BinaryPath path = getBinaryPathForSuspendTransactionDataKey(key);
		Optional<InputStream> inputStreamOptional = suspendedTransactionDataStore.getInputStreamIfEntryExists(path);
		if (!inputStreamOptional.isPresent()) {
			return null;
		}else {
			return new TransactionData(inputStreamOptional.get());
		}
	}

	@Override
	public void removeSuspendTransactionData(SuspendTransactionDataKey key) {
		Tracer.debugf("-----CACHE----- removeSuspendTransactionData(key=%s)", key);
		suspendedTransactionDataStore.remove(getBinaryPathForSuspendTransactionDataKey(key));
	}

	@Override
	public void setSuspendTransactionData(SuspendTransactionDataKey key, TransactionData transactionData) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setSuspendTransactionData: key = " + key + ", transactionData = " + transactionData);
		}
		transactionData.setCurrentNodeName();
		transactionData.setKey(key.getKeyString());
		transactionData.writeTo(suspendedTransactionDataStore.getOutputStream(getBinaryPathForSuspendTransactionDataKey(key)));
	}

	/**
	 * Unlike most keys here, suspend transaction keys are used as the path without stripping the
	 * IBIS root, and the process-id prefix and pattern searches below depend on that form.
	 */
	private BinaryPath getBinaryPathForSuspendTransactionDataKey(SuspendTransactionDataKey key) {
		return BinaryPath.binaryPath(key.getKeyString());
	}

	/**
	 * Finds entries whose path starts with "<processId>|", so process "42" matches "42|..." but
	 * not "420|...". Only keys that parse as SuspendWaitTransactionDataKey are returned; other
	 * matching entries are read and then dropped, and read errors are logged per entry.
	 */
	@Override
	public Map<SuspendWaitTransactionDataKey, TransactionData> getSuspendWaitTransactionDataForProcessId(String processId) {
		Tracer.debugf("-----CACHE----- getSuspendWaitTransactionDataForProcessId: processId = %s", processId);
		BinaryPath prefixPath = BinaryPath.binaryPath(processId + "|");
		Collection<BinaryPath> paths = suspendedTransactionDataStore.getBinaryPathsByPrefix(prefixPath);
		Tracer.debugf("getSuspendWaitTransactionDataForProcessId: found paths.size = %s", paths.size());
		Map<SuspendWaitTransactionDataKey, TransactionData> transactionDataMap = new HashMap<SuspendWaitTransactionDataKey, TransactionData>(paths.size());
		for (BinaryPath path : paths) {
			InputStream inputStream = null;
			try {
				inputStream = suspendedTransactionDataStore.getInputStream(path);
				TransactionData data = new TransactionData(inputStream);
				// The key is rebuilt from the stored path, and the result may be a plain suspend
				// key or a wait key; only the wait kind is put in the map.
				SuspendTransactionDataKey key = SuspendWaitTransactionDataKey.createSuspendTxOrWaitTxDataKey(path.getStringPath());
				if (key instanceof SuspendWaitTransactionDataKey) {
					Tracer.debugf("getSuspendWaitTransactionDataForProcessId: adding data for key=%s", key);
					transactionDataMap.put((SuspendWaitTransactionDataKey) key, data);
				}
			} catch (IOException e) {
				Tracer.error("getSuspendWaitTransactionDataForProcessId: error adding entry for key=" + path.getStringPath(), e);
			} finally {
				// Each stream is closed quietly in finally, including when parsing fails.
				IOUtils.closeQuietly(inputStream);
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getSuspendWaitTransactionDataForProcessId: found " + transactionDataMap.size() + " suspended tx");
		}
		return transactionDataMap;
	}

	/**
	 * Lists candidates with the pattern "*|" and then keeps only paths that
	 * SuspendTransactionDataKey recognizes, so unrelated entries in the shared store are logged
	 * and skipped.
	 */
	@Override
	public List<TransactionData> getAllSuspendTransactionDataList() {
		Tracer.debug("-----CACHE----- getAllSuspendTransactionDataList");
		String pattern = "*|";
		Collection<BinaryPath> paths = suspendedTransactionDataStore.getBinaryPathsByPathPatternMatch(pattern);
		List<TransactionData> transactionDataList = new ArrayList<TransactionData>(paths.size());
		for (BinaryPath path : paths) {
			if (!SuspendTransactionDataKey.isSuspendTransactionDataKeyString(path.getStringPath())) {
				Tracer.debugf("getAllSuspendTransactionDataList: not a SuspendTransactionDataKey: %s", path);
			} else {
				InputStream inputStream = null;
				try {
					inputStream = suspendedTransactionDataStore.getInputStream(path);
					transactionDataList.add(new TransactionData(inputStream));
				} catch (IOException e) {
					Tracer.error("getAllSuspendTransactionDataList: error loading transaction data for key=" + path.getStringPath(), e);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getAllSuspendTransactionDataList(): found " + transactionDataList.size() + " suspended tx");
		}
		return transactionDataList;
	}

	/**
	 * Suspend message streams and suspend variables live in the same persistent store; streams use
	 * the plain store, and variables go through their wrapper, which takes the key string as is.
	 */
	@Override
	public InputStream getSuspendTransactionDataInputStream(SuspendMessageKey key) throws IOException {
		Tracer.debugf("-----CACHE----- getSuspendTransactionDataInputStream(key=%s)", key);
		BinaryPath bp = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getKeyString());
		return suspendDataPersistedStore.getInputStream(bp);
	}

	@Override
	public OutputStream getSuspendTransactionDataOutputStream(SuspendMessageKey key) throws IOException {
		Tracer.debugf("-----CACHE----- getSuspendTransactionDataOutputStream(key=%s)", key);
		BinaryPath bp = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getKeyString());
		return suspendDataPersistedStore.getOutputStream(bp);
	}

	@Override
	public IBISPropertyHandler getSuspendTransactionVariables(SuspendVariablesKey key) throws IOException {
		Tracer.debugf("-----CACHE----- getSuspendTransactionVariables(key=%s)", key);
		return suspendDataPersistedStoreVariablesWrapper.get(key.getKeyString());
	}

	@Override
	public void setSuspendTransactionVariables(SuspendVariablesKey key, IBISPropertyHandler variables) throws IOException {
		Tracer.debugf("-----CACHE----- setSuspendTransactionVariables(key=%s)", key);
		suspendDataPersistedStoreVariablesWrapper.put(key.getKeyString(), variables);
	}

	/**
	 * The existence check strips the IBIS root before asking the wrapper's store, while the get
	 * and put calls pass the raw key string to the wrapper.
	 */
	@Override
	public boolean existsSuspendTransactionVariables(SuspendVariablesKey key) {
		Tracer.debugf("-----CACHE----- existsSuspendTransactionVariables(key=%s)", key);
		BinaryPath bp = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getKeyString());
		return suspendDataPersistedStoreVariablesWrapper.getBinaryStore().contains(bp);
	}

	@Override
	public boolean existsSuspendTransactionDataInputStream(SuspendMessageKey key) {
		Tracer.debugf("-----CACHE----- existsSuspendTransactionDataInputStream(key=%s)", key);
		BinaryPath bp = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getKeyString());
		return suspendDataPersistedStore.contains(bp);
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether the removal succeeded.
	 */
	@Override
	public void removeSuspendTransactionVariables(SuspendVariablesKey key) {
		Tracer.debugf("-----CACHE----- removeSuspendTransactionVariables(key=%s)", key);
		try {
			suspendDataPersistedStoreVariablesWrapper.remove(key.getKeyString());
		} catch (IOException e) {
			Tracer.error("removeTransactionSuspendVariables", e);
		}
	}

	@Override
	public void removeSuspendTransactionDataInputStream(SuspendMessageKey key) {
		Tracer.debugf("-----CACHE----- removeSuspendTransactionDataInputStream(key=%s)", key);
		BinaryPath bp = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getKeyString());
		suspendDataPersistedStore.remove(bp);
	}

	/**
	 * Returns the persisted local WFC variables of the given user, looked up by user name.
	 */
	@Override
	public Map<String, IBISPropertyHandler> getLocalWFCVariables(IBISUserEntity user) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getLocalWFCVariables()");
		}
		return localWFCVariablesStore.getValuesMapFromPersistedStoreForUser(user.getUserName());
	}

	@Override
	public IBISPropertyHandler getLocalWFCVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getLocalWFCVariables(key=%s)", key);
		return localWFCVariablesStore.get(key);
	}

	@Override
	public List<String> getLocalWFCVariablesKeysForProcessID(String processID) {
		return localWFCVariablesStore.getKeysForEntriesWithProcessID(processID);
	}

	@Override
	public Set<String> getAllLocalWFCVariablesKeys() {
		return localWFCVariablesStore.getAllKeys();
	}

	/**
	 * The thread name and synchronous flag are passed through so the entry can later be moved to
	 * the persisted store for that thread during cleanup.
	 */
	@Override
	public void setLocalWFCVariables(String key, IBISPropertyHandler variables, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setLocalWFCVariables(key=" + key + ", wfThreadName=" + wfThreadName + ", isSynchronousExecMode=" + isSynchronousExecMode + ")");
		}
		localWFCVariablesStore.put(key, variables, wfThreadName, isSynchronousExecMode);
	}

	/**
	 * The process-id directory name is passed along with the key and thread name; the store uses
	 * it to locate the entry.
	 */
	@Override
	public void removeLocalWFCVariables(String key, String wfThreadName, String pidDirName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- removeLocalWFCVariables(key=" + key + ", wfThreadName=" + wfThreadName + ")");
		}
		localWFCVariablesStore.remove(key, wfThreadName, pidDirName);
	}

	@Override
	public boolean existsLocalWFCVariables(String key) {
		return localWFCVariablesStore.existsKey(key);
	}

	@Override
	public void clearAllLocalWFCVariables() {
		localWFCVariablesStore.clear();
	}

	/**
	 * Reads go through the wait streams store, which decides between its caches and its persisted
	 * store.
	 */
	@Override
	public InputStream getWaitInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWaitInputStream(key=%s)", key);
		return waitStreamsStore.getInputStream(key);
	}

	@Override
	public Collection<BinaryPath> getPersistedWaitPaths(String prefix) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getPersistedWaitPaths(prefix=" + prefix + ")");
		}
		return waitStreamsStore.getPersistedWaitPaths(prefix);
	}

	@Override
	public OutputStream getWaitOutputStream(String key, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWaitOutputStream(key=" + key + ", isSynchronousExecMode=" + isSynchronousExecMode + ")");
		}
		return waitStreamsStore.getOutputStream(key, wfThreadName, isSynchronousExecMode);
	}

	@Override
	public boolean existsWaitStream(String key) {
		Tracer.debug("-----CACHE----- existsWaitStream: before check");
		boolean returnValue = waitStreamsStore.existsKey(key);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- existsWaitStream: after check, returnValue=" + returnValue);
		}
		return returnValue;
	}

	@Override
	public long getWaitStreamSize(String key) throws IOException {
		return waitStreamsStore.getSize(key);
	}

	/**
	 * Returns the wait stream file names for one multiplexer, with the workflow data giving the
	 * store the context it needs.
	 */
	@Override
	public Set<String> getWaitStreamKeysForMultiplexerId(String multiplexerId, WorkflowData workflowData) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWaitStreamKeysForMultiplexerId(multiplexerId=" + multiplexerId + ")");
		}
		return waitStreamsStore.getFileNamesForMultiplexerId(multiplexerId, workflowData);
	}

	/**
	 * The persisted and non-persisted variants search different cache sets with the same wildcard
	 * key pattern; callers needing both must call both.
	 */
	@Override
	public List<String> getWaitStreamKeysPersistedByKeyMatch(String keyMatchWithWildcards) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWaitStreamKeysPersistedByKeyMatch(keyMatchWithWildcards=" + keyMatchWithWildcards + ")");
		}
		return waitStreamsStore.getKeysFromPersistedCacheByKeyMatch(keyMatchWithWildcards);
	}

	@Override
	public List<String> getWaitStreamKeysNonPersistedByKeyMatch(String keyMatchWithWildcards) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWaitStreamKeysNonPersistedByKeyMatch(keyMatchWithWildcards=" + keyMatchWithWildcards + ")");
		}
		return waitStreamsStore.getKeysFromNonPersistedCachesByKeyMatch(keyMatchWithWildcards);
	}

	@Override
	public void removeWaitStream(String key, String wfThreadName) {
		Tracer.debugf("-----CACHE----- removeWaitStream(key=%s)", key);
		waitStreamsStore.remove(key, wfThreadName);
	}

	@Override
	public IBISPropertyHandler getWaitVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getWaitVariables(key=%s)", key);
		return waitVariablesData.get(key);
	}

	/**
	 * Returns an empty Optional rather than throwing when no wait variables exist under the key.
	 */
	@Override
	public Optional<IBISPropertyHandler> getWaitVariablesIfEntryExists(String key) {
		Tracer.debugf("-----CACHE----- getWaitVariablesIfEntryExists(key=%s)", key);
		return waitVariablesData.getIfEntryExists(key);
	}

	@Override
	public void setWaitVariables(String key, IBISPropertyHandler waitVariables, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setWaitVariables(key=" + key + ", isSynchronousExecMode=" + isSynchronousExecMode + ", wfThreadName=" + wfThreadName + ")");
		}
		waitVariablesData.put(key, waitVariables, wfThreadName, isSynchronousExecMode);
	}

	/**
	 * Adds the given properties to the existing entry instead of replacing the whole variable set.
	 */
	@Override
	public void updateWaitVariables(String key, List<IBISProperty> propertiesToBeAdded) throws IOException {
		Tracer.debugf("-----CACHE----- updateWaitVariables(key=%s)", key);
		waitVariablesData.updateEntry(key, propertiesToBeAdded);
	}

	@Override
	public boolean existsWaitVariables(String key) {
		Tracer.debug("-----CACHE----- existsWaitVariables: before check");
		boolean returnValue = waitVariablesData.existsKey(key);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- existsWaitVariables: after check, returnValue=" + returnValue);
		}
		return returnValue;
	}

	@Override
	public void removeWaitVariables(String key, String wfThreadName) {
		Tracer.debugf("-----CACHE----- removeWaitVariables(key=%s)", key);
		waitVariablesData.remove(key, wfThreadName);
	}

	/**
	 * The FIFO methods keep a mapping from a workflow-and-mux-file key to a matching value;
	 * getWaitStreamKeyNamesForFifo looks up keys by value, and
	 * getValueMatchingForWaitStreamKeyNameForFifo looks up the value by key.
	 */
	@Override
	public void addWaitStreamKeyNameForFifo(String wfNameWithMuxFileName, String valueMatching) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- addWaitStreamKeyNameForFifo(wfNameWithMuxFileName=" + wfNameWithMuxFileName + ", valueMatching=" + valueMatching + ")");
		}
		waitStreamsStore.addKeyForFifo(wfNameWithMuxFileName, valueMatching);
	}

	@Override
	public void removeWaitStreamKeyNameForFifo(String key) {
		Tracer.debugf("-----CACHE----- removeWaitStreamKeyNameForFifo(key=%s)", key);
		waitStreamsStore.removeKeyForFifo(key);
	}

	/**
	 * Stale-data removal is forwarded to the JDBC persistent store with the given time;
	 * VelnonexException from it is passed to the caller.
	 */
	@Override
	public void removeStaleData(long time) throws VelnonexException {
		otherExecutionDataPersistentStore.removeStaleDataIBISRTPersistTable(time);
	}

	@Override
	public List<String> getWaitStreamKeyNamesForFifo(String valueMatching) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getWaitStreamKeyNamesForFifo(valueMatching=" + valueMatching + ")");
		}
		return waitStreamsStore.getKeysForFifo(valueMatching);
	}

	@Override
	public String getValueMatchingForWaitStreamKeyNameForFifo(String key) {
		Tracer.debugf("-----CACHE----- getValueMatchingForWaitStreamKeyNameForFifo(key=%s)", key);
		return waitStreamsStore.getMuxFifoMatchingValue(key);
	}

	/**
	 * Error streams and error variables both sit in the shared persistent store, both addressed by
	 * the root-stripped key.
	 */
	@Override
	public InputStream getErrorInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getErrorInputStream(key=%s)", key);
		return errorDataPersistedStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public OutputStream getErrorOutputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getErrorOutputStream(key=%s)", key);
		return errorDataPersistedStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public boolean existsErrorStream(String key) {
		return errorDataPersistedStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public long getErrorStreamSize(String key) throws IOException {
		return errorDataPersistedStore.length(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public void removeErrorStream(String key) {
		Tracer.debugf("-----CACHE----- removeErrorStream(key=%s)", key);
		errorDataPersistedStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Unlike the WS callback reads, failures here are thrown to the caller as IOException.
	 */
	@Override
	public IBISPropertyHandler getErrorVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getErrorVariables(key=%s)", key);
		return errorDataPersistedStoreVariablesWrapper.getNotNull(key);
	}

	@Override
	public void setErrorVariables(String key, IBISPropertyHandler errorVariables) throws IOException {
		Tracer.debugf("-----CACHE----- setErrorVariables(key=%s)", key);
		//copy errorVariables to prevent changes in cached variables
		errorDataPersistedStoreVariablesWrapper.put(key, errorVariables.copy());
	}

	/**
	 * Checks the wrapper's underlying store directly with the root-stripped key, bypassing the
	 * wrapper's own read.
	 */
	@Override
	public boolean existsErrorVariables(String key) {
		return errorDataPersistedStoreVariablesWrapper.getBinaryStore().contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public void removeErrorVariables(String key) {
		Tracer.debugf("-----CACHE----- removeErrorVariables(key=%s)", key);
		errorDataPersistedStoreVariablesWrapper.getBinaryStore().remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Retry streams use the plain key, while retry variables use the key with "-wfsp" appended by
	 * createRetryVariableKey.
	 */
	@Override
	public InputStream getRetryInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getRetryInputStream(key=%s)", key);
		return retryDataPersistedStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public OutputStream getRetryOutputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getRetryOutputStream(key=%s)", key);
		return retryDataPersistedStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public boolean existsRetryStream(String key) {
		return retryDataPersistedStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public long getRetryStreamSize(String key) throws IOException {
		return retryDataPersistedStore.length(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public void removeRetryStream(String key) {
		Tracer.debugf("-----CACHE----- removeRetryStream(key=%s)", key);
		retryDataPersistedStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Every retry variables method passes the key through createRetryVariableKey first, so get,
	 * set, exists and remove all address the same suffixed entry.
	 */
	@Override
	public IBISPropertyHandler getRetryVariables(String key) throws IOException {
		String variableKey = createRetryVariableKey(key);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getRetryVariables(key=" + variableKey + ")");
		}
		return retryDataPersistedStoreVariablesWrapper.getNotNull(variableKey);
	}

	@Override
	public void setRetryVariables(String key, IBISPropertyHandler retryVariables) throws IOException {
		String variableKey = createRetryVariableKey(key);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setRetryVariables(key=" + variableKey + ")");
		}
		//copy retryVariables to prevent changes in cached variables
		retryDataPersistedStoreVariablesWrapper.put(variableKey, retryVariables.copy());
	}

	@Override
	public boolean existsRetryVariables(String key) {
		String variableKey = createRetryVariableKey(key);
		return retryDataPersistedStoreVariablesWrapper.getBinaryStore().contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(variableKey));
	}

	@Override
	public void removeRetryVariables(String key) {
		String variableKey = createRetryVariableKey(key);
		if (Tracer.isDebugEnabled()) {
			// The trace text names removeErrorVariables, but this removes the retry variables
			// entry for the suffixed key.
			Tracer.debug("-----CACHE----- removeErrorVariables(key=" + variableKey + ")");
		}
		retryDataPersistedStoreVariablesWrapper.getBinaryStore().remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(variableKey));
	}

	/**
	 * Appends "-wfsp": "job7" becomes "job7-wfsp"; queued variables use ".wfsp" instead, so the
	 * two never share a key.
	 */
	private String createRetryVariableKey(String originalKey) {
		return originalKey + "-wfsp";
	}

	/**
	 * Queued streams use the plain key in the shared persistent store; their variables are
	 * addressed with the ".wfsp" suffix.
	 */
	@Override
	public InputStream getQueuedInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getQueuedInputStream(key=%s)", key);
		return asyncQueueInputBinaryStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public OutputStream getQueuedOutputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getQueuedOutputStream(key=%s)", key);
		return asyncQueueInputBinaryStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public boolean existsQueuedStream(String key) {
		return asyncQueueInputBinaryStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public long getQueuedStreamSize(String key) throws IOException {
		return asyncQueueInputBinaryStore.length(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public void removeQueuedStream(String key) {
		Tracer.debugf("-----CACHE----- removeQueuedStream(key=%s)", key);
		asyncQueueInputBinaryStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public IBISPropertyHandler getQueuedVariables(String key) throws IOException {
		String variableKey = createQueuedVariableKey(key);
		if(Tracer.isDebugEnabled()){
			Tracer.debug("-----CACHE----- getQueuedVariables(key=" + variableKey + ")");
		}
		return asyncQueueWfspBinaryStore.getNotNull(variableKey);
	}

	/**
	 * The parameter name says retry, but these are the queued variables; a copy is stored, as for
	 * error and retry variables.
	 */
	@Override
	public void setQueuedVariables(String key, IBISPropertyHandler retryVariables) throws IOException {
		String variableKey = createQueuedVariableKey(key);
		if(Tracer.isDebugEnabled()){
			Tracer.debug("-----CACHE----- setQueuedVariables(key=" + variableKey + ")");
		}
		asyncQueueWfspBinaryStore.put(variableKey, retryVariables.copy());
	}

	@Override
	public boolean existsQueuedVariables(String key) {
		String variableKey = createQueuedVariableKey(key);
		return asyncQueueWfspBinaryStore.getBinaryStore().contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(variableKey));
	}

	@Override
	public void removeQueuedVariables(String key) {
		String variableKey = createQueuedVariableKey(key);
		if (Tracer.isDebugEnabled()) {
			// The trace text names removeErrorVariables, but this removes the queued variables
			// entry.
			Tracer.debug("-----CACHE----- removeErrorVariables(key=" + variableKey + ")");
		}
		asyncQueueWfspBinaryStore.getBinaryStore().remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(variableKey));
	}

	/**
	 * Appends ".wfsp": "job7" becomes "job7.wfsp", the same suffix getUnitTestWFExecutionVariables
	 * adds for unit-test variables.
	 */
	private String createQueuedVariableKey(String originalKey) {
		return originalKey + ".wfsp";
	}

	@Override
	public Set<String> getAllInOutMessageKeys() {
		// Paths are turned back into key strings and put in a new HashSet, which the caller may
		// change without touching the store.
		return new HashSet<String>(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(inOutMessagesStore.getBinaryPaths()));
	}

	@Override
	public void clearAllInOutMessages() {
		inOutMessagesStore.clear();
	}

	@Override
	public boolean existsInOutMessage(String key) {
		return inOutMessagesStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public InputStream getInOutMessageStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getInOutMessage(key=%s)", key);
		return inOutMessagesStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public long getInOutMessageSize(String key) throws IOException {
		return inOutMessagesStore.length(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Copies the caller's stream into the in/out message store. Both the input and output stream
	 * are closed in finally, even when the copy fails, so the caller must not reuse data after
	 * this call.
	 */
	@Override
	public void addInOutMessage(String key, InputStream data) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- addInOutMessage(key=" + key + ")");
		}
		OutputStream os = null;
		try {
			os = inOutMessagesStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
			long writtenSize = IBISPluginStreamUtils.readStream(data, os);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("----CACHE----- Added i/o logging message with key=" + key + ", size=" + writtenSize);
			}
		} finally {
			IBISPluginStreamUtils.close(data);
			IBISPluginStreamUtils.close(os);
		}
	}

	/**
	 * Tries ".1", ".2" and so on until no in/out message exists under the key: if "msg.1" and
	 * "msg.2" exist, it returns "msg.3". Only existence is checked; nothing is written here.
	 */
	@Override
	public String appendUnusedCounterValueToInOutMessageKey(String keyWithoutDotCounter) {
		String key;
		int version = 1;
		do {
			key = keyWithoutDotCounter + "." + Integer.toString(version++);
		} while (inOutMessagesStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key)));
		return key;
	}

	@Override
	public void removeInOutMessage(String key) {
		inOutMessagesStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * A new limiter with the local LRM removal strategy is built on each call and trims the in/out
	 * message store to maxEntries.
	 */
	@Override
	public void limitInOutMessages(int maxEntries) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- limitInOutMessages(maxEntries=" + maxEntries + ")");
		}
		BinaryStoreLimiter binaryStoreLimiter = new BinaryStoreLimiter(inOutMessagesStore, new RemoveLocalLRMStrategy());
		binaryStoreLimiter.limitEntries(maxEntries);
	}

	//---------------------------------- AS2 Message Properties -------------------------------------------------------------
	/** <b>Only use this method in internal AS2 receiver feature code!</b> <p>
	* Returns the {@link IBISPropertyHandler} for the messageID if there's any, <code>null</code> otherwise
	*
	* @param messageID the ID of the AS2 message
	* @return {@link IBISPropertyHandler} instance for the given messageID
	*/
	@Override
	public IBISPropertyHandler getAS2MessageProperties(String messageID) {
		// A null cache value means no properties are stored, and null is returned instead of an
		// empty handler.
		String properties = as2Cache.get(CacheKey.cacheKey(messageID));
		if (properties == null) {
			return null;
		}
		return new IBISPropertyHandler(new StringReader(properties));
	}

	/** <b>Only use this method in internal AS2 receiver feature code!</b> <p>
	* Returns all messageIDs that have entries in the AS2 cache.
	*
	* @return collection containing all messageIDs that have entries in the AS2 cache
	*/
	@Override
	public Collection<String> getAS2MessageIDs() {
		return CacheFacadeUtil.getCacheKeyNames(as2Cache);
	}

	/**  <b>Only use this method in internal AS2 receiver feature code!</b> <p>
	* Set the properties for the corresponding messageID in the cache
	*
	* @param messageID the ID of the AS2 message
	* @param properties the {@link IBISPropertyHandler} instance that will be saved as value for the ID
	*/
	@Override
	public void setAS2MessageProperties(String messageID, IBISPropertyHandler properties) {
		// The properties are stored as their XML text, so later changes to the handler do not
		// reach the cache.
		as2Cache.put(CacheKey.cacheKey(messageID), properties.getDocument().asXML());
	}

	/**  <b>Only use this method in internal AS2 receiver feature code!</b> <p>
	* Removes the Properties for the messageID from the cache. If not present this won't be an error but a simple operation.
	*
	* @param messageID the instance ID of the message for which to remove the properties
	* @return <code>true</code> if it removed a value
	*/
	@Override
	public boolean removeAS2MessageProperties(String messageID) {
		// true only when the cache held a value for the ID.
		String properties = as2Cache.remove(CacheKey.cacheKey(messageID));
		return properties != null;
	}

	//---------------------------------- Correlation Sets -------------------------------------------------------------

	@Override
	public MapProperty getCorrelationSetInstances(String workflowInstanceKey) {
		// The cast assumes every value in this cache is a MapProperty, which
		// setCorrelationSetInstances, the only writer here, puts in.
		return (MapProperty) correlationCache.get(CacheKey.cacheKey(workflowInstanceKey));
	}

	@Override
	public Set<String> getCorrelationWorkflowInstanceKeys() {
		return CacheFacadeUtil.getCacheKeyNames(correlationCache);
	}

	@Override
	public Collection<String> getCorrelationWorkflowInstanceKeys(CacheKeyFilter filter) {
		List<String> resultList = new ArrayList<>();
		// The iterator is closed by try-with-resources even if reading a key fails; only keys
		// accepted by the filter are returned, by name.
		try (CloseableIterator<CacheKey> iterator = correlationCache.keysIterable(filter).iterator()) {
			while (iterator.hasNext()) {
				resultList.add( iterator.next().getName() );
			}
		}
		return resultList;
	}

	@Override
	public void setCorrelationSetInstances(MapProperty correlationSetInstances) {
		Tracer.debugf("-----CACHE----- setCorrelationSetInstances(correlationSetInstances=%s)", correlationSetInstances);
		// The cache key is taken from the MapProperty's own name, so getCorrelationSetInstances
		// must be called with that same name.
		correlationCache.put(CacheKey.cacheKey(correlationSetInstances.getName()), correlationSetInstances);
	}

	@Override
	public String removeCorrelationSetInstances(String workflowInstanceKey) {
		Tracer.debugf("-----CACHE----- removeCorrelationSetInstances(workflowInstanceKey=%s)", workflowInstanceKey);
		// Returns the removed entry's string value, or null when nothing was stored under the key.
		IBISProperty correlation = correlationCache.remove(CacheKey.cacheKey(workflowInstanceKey));
		if (correlation == null) {
			return null;
		} else {
			return correlation.getStringValue();
		}
	}

	//---------------------------------- WS callbacks -------------------------------------------------------------

	BinaryStore getCallbackDataStore() {
		return callbackDataStore;
	}

	@Override
	public OutputStream getOutputStreamForWSCallbackRequest(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getOutputStreamForWSCallbackRequest(key=%s)", key);
		return callbackDataStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * Returns the path strings of callback store entries that pass the given filter, in the order
	 * the store yields them.
	 */
	@Override
	public Collection<String> getWSCallbackRelatedDataPaths(BinaryPathFilter callbackFilter) {
		List<String> resultPaths = new ArrayList<>();
		for(BinaryPath binaryPath : callbackDataStore.getBinaryPaths(callbackFilter)){
			resultPaths.add(binaryPath.getStringPath());
		}
		return resultPaths;
	}

	/**
	 * WS callback variables and variables saved before a callback go through the same wrapper
	 * under the caller's key, so the key alone keeps the two kinds apart.
	 */
	@Override
	public void setWSCallbackVariables(String key, IBISPropertyHandler variables)
			throws IOException {
		Tracer.debugf("-----CACHE----- setWSCallbackVariables(key=%s)", key);
		callbackDataStoreVariablesWrapper.put(key, variables);
	}

	@Override
	public boolean existsWSCallbackRequest(String key) {
		Tracer.debugf("-----CACHE----- existsWSCallbackRequest(key=%s)", key);
		return callbackDataStore.contains(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public InputStream getWSCallbackRequestInputStream(String key)
			throws IOException {
		Tracer.debugf("-----CACHE----- getWSCallbackRequestInputStream(key=%s)", key);
		return callbackDataStore.getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	@Override
	public void removeWSCallbackRequest(String key) {
		Tracer.debugf("-----CACHE----- removeWSCallbackRequest(key=%s)", key);
		callbackDataStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key));
	}

	/**
	 * The callback variables reads and removals log an IOException and return null, so callers get
	 * null both for a missing entry and for a failed read.
	 */
	@Override
	public IBISPropertyHandler removeWSCallbackVariables(String key) {
		Tracer.debugf("-----CACHE----- removeWSCallbackVariables(key=%s)", key);
		try {
			return callbackDataStoreVariablesWrapper.remove(key);
		} catch (IOException e) {
			Tracer.error("removeWSCallbackVariables", e);
			return null;
		}
	}

	@Override
	public IBISPropertyHandler getWSCallbackVariables(String key) {
		Tracer.debugf("-----CACHE----- getWSCallbackVariables(key=%s)", key);
		try {
			return callbackDataStoreVariablesWrapper.get(key);
		} catch (IOException e) {
			Tracer.error("getWSCallbackVariables", e);
			return null;
		}
	}

	@Override
	public void setVariablesBeforeWSCallback(String key, IBISPropertyHandler variables) throws IOException {
		Tracer.debugf("-----CACHE----- setVariablesBeforeWSCallback(key=%s)", key);
		callbackDataStoreVariablesWrapper.put(key, variables);
	}

	@Override
	public IBISPropertyHandler removeVariablesBeforeWSCallback(String key) {
		Tracer.debugf("-----CACHE----- removeVariablesBeforeWSCallback(key=%s)", key);
		try {
			return callbackDataStoreVariablesWrapper.remove(key);
		} catch (IOException e) {
			Tracer.error("removeVariablesBeforeWSCallback", e);
			return null;
		}
	}

	@Override
	public IBISPropertyHandler getVariablesBeforeWSCallback(String key) {
		Tracer.debugf("-----CACHE----- getVariablesBeforeWSCallback(key=%s)", key);
		try {
			return callbackDataStoreVariablesWrapper.get(key);
		} catch (IOException e) {
			Tracer.error("getVariablesBeforeWSCallback", e);
			return null;
		}
	}

	/**
	 * Finds callback entries whose path contains "<sep><processId>@", then deletes only those
	 * under workflowDir. For workflowDir "wf1", the trailing separator in the check keeps
	 * "wf10/..." from matching, even though both share the prefix "wf1".
	 */
	@Override
	public void deleteCallbackRelatedData(String workflowDir, String workflowProcessID) {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("-----CACHE----- deleteCallbackRelatedData(workflowDir=" + workflowDir + ", workflowProcessID=" + workflowProcessID + ")");
		}
		//find data paths related to workflowProcessID and delete those below workflowDir
		String pattern = "*" + File.separatorChar + workflowProcessID + "@*";

		for (BinaryPath key : callbackDataStore.getBinaryPathsByPathPatternMatch(pattern)) {
			//we have to check paths that are related to other workflow directories with the same suffix as the given workflowDir
			if (key.getStringPath().startsWith(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(workflowDir).getStringPath() + File.separator) ) {
				callbackDataStore.remove(key);
			}
		}
	}

	/**
	 * Unit-test keys are stored as one comma-joined string per UnitTestKey; this splits it back
	 * into names, and Arrays.asList gives a fixed-size list. With no entry, an immutable empty
	 * list is returned.
	 */
	@Override
	public List<String> getUnitTestKeys(String processID, String fromModuleID, String toModuleID, String unitTestResultDir) {
		UnitTestKey unitTestKey = new UnitTestKey(processID, fromModuleID, toModuleID);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getUnitTestKeys(" + unitTestKey + ")");
		}
		CacheKey cacheKey = CacheKey.cacheKey(unitTestKey.toString());
		if (unitTestKeysCache.containsKey(cacheKey)) {
			String keyList = unitTestKeysCache.get(cacheKey);
			String[] keys = keyList.split(",");
			return Arrays.asList(keys);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Appends the breakpoint file name to any existing list: setting "a" then "b" stores "a,b". A
	 * name containing a comma would be split into two on read.
	 */
	@Override
	public void setUnitTestKey(String processID, String fromModuleID, String toModuleID, String breakPointFileName, String unitTestResultDir)
			throws IOException {
		UnitTestKey key = new UnitTestKey(processID, fromModuleID, toModuleID);
		Tracer.debugf("-----CACHE----- setUnitTestKey(key=%s)", key);
		CacheKey cacheKey = CacheKey.cacheKey(key.toString());
		String data = breakPointFileName;
		if (unitTestKeysCache.containsKey(cacheKey)) {
			data = unitTestKeysCache.get(cacheKey) + "," + data;
		}
		unitTestKeysCache.put(cacheKey, data);
	}

	@Override
	public InputStream getUnitTestWFExecutionInputStream(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getUnitTestWFExecutionInputStream(key=%s)", key);
		// Unit-test stream reads go to the test/watch mode copy in the main store.
		return getWFExecutionTestWatchModeInputStream(key);
	}

	@Override
	public IBISPropertyHandler getUnitTestWFExecutionVariables(String key) throws IOException {
		Tracer.debugf("-----CACHE----- getUnitTestWFExecutionVariables(key=%s)", key);
		// The ".wfsp" suffix is added here, so callers pass the plain key: "x" reads test/watch
		// variables under "x.wfsp".
		return getWFExecutionTestWatchModeVariables(key+ ".wfsp");
	}

	/**
	 * Clears every entry in the unit-test key cache.
	 */
	@Override
	public void deleteUnitTestData(String unitTestResultDir) {
		unitTestKeysCache.clear();
	}

	@Override
	public void updateUserNameInWaitStreamStore(String oldUserDirectory, String newUserName) throws IOException {
		// The old directory is stripped of the IBIS root before the wait stream store renames the
		// entries for the new user name.
		waitStreamsStore.updateUserNameInPersistedBinaryStore(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(oldUserDirectory), newUserName);
	}

	@Override
	public void updateWorkflowNameInWaitStreamStore(String oldWorkflowDirectory, String newWorkflowName) throws IOException {
		// The new workflow name is lowercased before the wait store updates its paths, so stored
		// workflow directory names are lowercase.
		waitStreamsStore.updateWorkflowNameInWaitStreamStore(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(oldWorkflowDirectory), newWorkflowName.toLowerCase());
	}

	@Override
	public void removeBackupsOfNode(NodeName dataSourceNodeName) {
		executionDataBinaryStores.removeBackupsOfNode(dataSourceNodeName);
	}

	/**
	 * Builds the unit-test cache key from process, module and next-module ids; a null moduleId or
	 * nextModuleId throws NullPointerException, because equals is called on it.
	 */
	private static class UnitTestKey {
		private String workflowProcessId = "";
		private String moduleId = "";
		private String nextModuleId = "";

		public String getNextModuleId() {
			return nextModuleId;
		}

		public String getWorkflowProcessId() {
			return workflowProcessId;
		}

		public String getModuleId() {
			return moduleId;
		}

		private void setModuleId(String moduleId) {
			// A module id of "-1" is stored as "0", so "-1" and "0" produce the same key.
			if (moduleId.equals("-1")) {
				this.moduleId = "0";
			} else {
				this.moduleId = moduleId;
			}
		}

		private void setNextModuleId(String nextModuleId) {
			if (nextModuleId.equals("-1")) {
				this.nextModuleId = "0";
			} else {
				this.nextModuleId = nextModuleId;
			}
		}

		private void setWorkflowProcessId(String workflowProcessId) {
			this.workflowProcessId = workflowProcessId;
		}

		public UnitTestKey(String workflowProcessId, String moduleId, String nextModuleId) {
			setWorkflowProcessId(workflowProcessId);
			setModuleId(moduleId);
			setNextModuleId(nextModuleId);
		}

		@Override
		public String toString() {
			// For process "p7", module "-1" and next module "3", this gives "0.p7.3", with the
			// module id first.
			return getModuleId() + "." + getWorkflowProcessId() + "." + getNextModuleId();
		}
	}

	/**
	 * Filter for <b>directories</b>
	 */
	private static class DirectoryFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	/**
	 * Accepts only directories named exactly "tmp"; the comparison is case-sensitive, so "TMP"
	 * does not match.
	 */
	private static class TmpDirectoryFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().equals("tmp");
		}
	}
}

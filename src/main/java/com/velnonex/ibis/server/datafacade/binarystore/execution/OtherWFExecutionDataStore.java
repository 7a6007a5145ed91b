/*
 * Keeps execution data of other workflows in three binary stores: a synchronous local store, an
 * asynchronous local store with remote or DB backup, and a persisted store. The WFThread name and
 * execution-mode flag recorded for each key decide which store a read, write, update or remove
 * uses. put and the public getOutputStream wrap the target stream so that closing it records the
 * key in keysPerWThreadMap. When a WFThread is done, moveEntriesToPersistedStore copies its
 * recorded entries to the persisted store, drops the records and deletes the local copies that are
 * not being read. Keys without a record fall back to the persisted store or to all three stores.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStores;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Store for execution data of other workflows.
 *
 * All entries of a specific WFThread are tracked in a map so that they can be moved to the
 * persisted store afterwards.
 */
public class OtherWFExecutionDataStore {

	private static final IBISTracer Tracer = IBISTracer.getTracer(OtherWFExecutionDataStore.class);
	
	protected final String name;
	private final CacheManager cacheManager;
	private final ExecutionDataBinaryStores executionDataBinaryStores;
	/**
	 * Holds the three stores picked in the constructor and is exposed through getBinaryStores.
	 */
	protected final Set<BinaryStore> binaryStores;

	/** store used for synchronous execution */
	protected final BinaryStore localBinaryStore;
	/** store used for asynchronous execution */
	protected final BinaryStore localWithRemoteOrDBBackupStore;
	/** persisted store */
	protected final BinaryStore persistedBinaryStore;
	
	/**
	 * Number of extra attempts after the first read in getInputStreamIfEntryExistsWithRetry. With
	 * 3, a missing key costs 4 reads and 4 sleeps of 100 ms, about 400 ms, because the sleep also
	 * follows the last failed attempt.
	 */
	private final int RETRIES_FILE_READ = 3;
	
	/** 
	 * Keys per WFThread, each with the flag whether it was written in synchronous execution mode
	 */
	protected final CacheKeysPerWThread<Boolean> keysPerWThreadMap = new CacheKeysPerWThread<>();

	public OtherWFExecutionDataStore(String name, CacheManager cm, ExecutionDataBinaryStores executionDataBinaryStores) {
		this.name = name;
		this.cacheManager = cm;
		this.executionDataBinaryStores = executionDataBinaryStores;
		
		this.binaryStores = new HashSet<>();
		localBinaryStore = executionDataBinaryStores.getSynchronousOtherExecutionDataStore();
		binaryStores.add(localBinaryStore);
		// This instance carries SKIP_REMOTE_REMOVE_BEFORE_WRITE and serves writes and removes;
		// reads add SKIP_REMOTE_LOOKUP on top in getBinaryStoreForReadFromLocal.
		localWithRemoteOrDBBackupStore = executionDataBinaryStores.getAsynchronousOtherExecutionDataStore().withFlags(BinaryStore.Flag.SKIP_REMOTE_REMOVE_BEFORE_WRITE);
		binaryStores.add(localWithRemoteOrDBBackupStore);
		persistedBinaryStore = executionDataBinaryStores.getOtherExecutionDataPersistentBinaryStore();
		binaryStores.add(persistedBinaryStore);
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}
	
	public Set<BinaryStore> getBinaryStores() {
		return binaryStores;
	}

	public IBISPropertyHandler get(String key) throws IOException {
		// Goes through getInputStream, so the retries and the vartmp fallback apply, and a missing
		// entry ends in FileNotFoundException.
		return ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIOEx(getInputStream(key), key);
	}
	
	public Optional<IBISPropertyHandler> getIfEntryExists(String key) {
		Optional<InputStream> inputStreamOptional = getInputStreamIfEntryExists(key);
		if (!inputStreamOptional.isPresent()) {
			return Optional.empty();
		}
		
		// Unlike get, this does a single lookup without retries or the vartmp fallback.
		return Optional.of(ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIllegalArgumentEx(inputStreamOptional.get(), key));
	}

	public void updateEntry(String key, List<IBISProperty> propertiesToBeAdded) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateEntry: key = " + key);
		}
		BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		// Writes into the store the key was originally written to while its WFThread record
		// exists; otherwise the persisted store is used.
		BinaryStore binaryStore = getBinaryStoreForUpdateFromKeysPerWThreadMap(key);
		ExecutionDataBinaryStoreUtil.updatePropertiesEntry(binaryStore, binaryPath, propertiesToBeAdded);
	}

	
	public final void put(String key, IBISPropertyHandler value, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		// Uses the wrapping getOutputStream, so the key is recorded for the WFThread only once the
		// stream reports it was closed.
		value.writeAsXml(getOutputStream(key, wfThreadName, isSynchronousExecMode));
	}
	
	void doAfterPut(String key, String wfThreadName, boolean isSynchronousExecMode) {
		// With no WFThread name the data went straight to the persisted store, so no record is
		// kept and moveEntriesToPersistedStore never handles this key.
		if (wfThreadName != null) {
			keysPerWThreadMap.addCacheKey(key, isSynchronousExecMode, wfThreadName);
			
		} else {
			Tracer.debug("doAfterPut: given wfThreadName is null");
		}
	}
	
	public OutputStream getOutputStream(String key, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
		OutputStream outputStream = getOutputStream(key, isSynchronousExecMode, wfThreadName);
		
		// The record is added only on close, after the data is written; until then, reads of the
		// key find no record and search all stores.
		WrappedOutputStreamWithStreamClosedMethod wrappedOutputStream = new WrappedOutputStreamWithStreamClosedMethod(outputStream) {
			
			@Override
			public void streamClosed() {
				doAfterPut(key, wfThreadName, isSynchronousExecMode);
			}
		};
		
		return wrappedOutputStream;
	}

	protected OutputStream getOutputStream(String key, boolean isSynchronousExecMode, String wfThreadName) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getOutputStream: key = " + key + ", isSynchronousExecMode = " + isSynchronousExecMode);
		}
		BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		return getBinaryStoreForWrite(isSynchronousExecMode, wfThreadName).getOutputStream(binaryPath);
	}
	
	protected BinaryStore getBinaryStoreForWrite(boolean isSynchronousExecMode, String wfThreadName) {
		// Example: wfThreadName "t1" with the synchronous flag gives localBinaryStore, and with
		// the asynchronous flag gives localWithRemoteOrDBBackupStore; a null name always gives the
		// persisted store.
		if (wfThreadName == null) {
			return persistedBinaryStore;
		}
		return isSynchronousExecMode ? localBinaryStore : localWithRemoteOrDBBackupStore;
	}
	
	protected BinaryStore getBinaryStoreForReadFromLocal(boolean isSynchronousExecMode) {
		// Asynchronous reads skip the remote lookup, so only the local copy is consulted. The move
		// to the persisted store also uses this store as its source and deletion target.
		return isSynchronousExecMode ? localBinaryStore : localWithRemoteOrDBBackupStore.withFlags(BinaryStore.Flag.SKIP_REMOTE_LOOKUP);
	}

	private BinaryStore getBinaryStoreForUpdateFromKeysPerWThreadMap(String key) {
		Pair<String, Boolean> wfThreadNameWithIsSyncExecMode = keysPerWThreadMap.getAssociatedDataAndWThreadNameForKey(key);
		// No record means the key was written without a WFThread, was already moved, or was
		// removed, so the persisted store is used.
		if (wfThreadNameWithIsSyncExecMode == null) {
			return persistedBinaryStore;
		}
		return getBinaryStoreForWrite(wfThreadNameWithIsSyncExecMode.getRight(), wfThreadNameWithIsSyncExecMode.getLeft());
	}
	
	public InputStream getInputStream(String key) throws IOException {
		Optional<InputStream> inputStreamOptional = getInputStreamIfEntryExistsWithRetry(key);

		if (!inputStreamOptional.isPresent()) {
			// Fallback for vartmp keys: the segment between "/../ibis_root" and the separator plus
			// "vartmp" is cut out, and the lookup is retried. Example with "/" as separator:
			// "/x/../ibis_root/grp1/vartmp/f" yields "/grp1", so the key becomes
			// "/x/../ibis_root/vartmp/f". replace removes every occurrence of that segment.
			if (key.contains(File.separator + "vartmp" + File.separator)) {

				String userOrUsergroup = StringUtils.substringBetween(key, "/../ibis_root", File.separator + "vartmp");
				key = key.replace(userOrUsergroup, "");

				inputStreamOptional = getInputStreamIfEntryExistsWithRetry(key);
				if (inputStreamOptional.isPresent()) {
					Tracer.debug("Wait module is found in sub workflow for which the vartmp file location is changed");
				}
			}
		}

		if (!inputStreamOptional.isPresent()) {
			Tracer.debug("Failed to read a file after" + RETRIES_FILE_READ + " retries");
			// The message uses the key after any vartmp rewrite.
			throw new FileNotFoundException(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key).getStringPath());
		}

		return inputStreamOptional.get();
	}


	private Optional<InputStream> getInputStreamIfEntryExistsWithRetry(String key) {

		int retryIndex = 0;
		Optional<InputStream> inputStreamOptional;
		do {

			inputStreamOptional = getInputStreamIfEntryExists(key);
			if (!inputStreamOptional.isPresent()) {
				LocalBinaryStore.sleepThread(100);
				Tracer.debug("Retry getInputStreamIfEntryExists; RetryNumber: " + (retryIndex + 1));
			}

		} while ((!inputStreamOptional.isPresent()) && (++retryIndex <= RETRIES_FILE_READ));

		return inputStreamOptional;
	}
	
	private Optional<InputStream> getInputStreamIfEntryExists(String key) {
		BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		
		Pair<String, Boolean> wfThreadNameWithIsSyncExecMode = keysPerWThreadMap.getAssociatedDataAndWThreadNameForKey(key);
		
		if (wfThreadNameWithIsSyncExecMode == null) {
			// Without a record, all three stores are handed to the lookup in the order persisted,
			// asynchronous, synchronous.
			return ExecutionDataBinaryStoreUtil.getInputStreamIfEntryExists(binaryPath, persistedBinaryStore, localWithRemoteOrDBBackupStore, localBinaryStore);
		}
		Boolean isSynchronousExecMode = wfThreadNameWithIsSyncExecMode.getRight();
		BinaryStore binaryStore = getBinaryStoreForReadFromLocal(isSynchronousExecMode);
		
		// With a record, the local store of the recorded mode comes first and the persisted store
		// second, so an entry that was already copied is still found.
		return ExecutionDataBinaryStoreUtil.getInputStreamIfEntryExists(binaryPath, binaryStore, persistedBinaryStore);
	}

	public Collection<BinaryPath> getPersistedWaitPaths(String prefix) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getPersistedWaitPaths: prefix = " + prefix);
		}
		// Only the persisted store is searched; entries still held in the local stores are not
		// returned.
		return persistedBinaryStore.getBinaryPathsByPrefix(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(prefix));
	}

	public void clear() {
		localWithRemoteOrDBBackupStore.clear();
		localBinaryStore.clear();
		persistedBinaryStore.clear();
		keysPerWThreadMap.clear();
	}
	
	/**
	 * Removes the entry for the given key; if no WFThread is associated with the key,
	 * the entry is removed from all stores
	 */
	public void remove(String key, String wfThreadName) {	
		// When the caller gives no name, the WFThread recorded for the key is used instead.
		String wfThreadNameToUse = wfThreadName;
		if (wfThreadNameToUse == null) {
			wfThreadNameToUse = keysPerWThreadMap.getWThreadNameForKey(key);
			if (Tracer.isDebugEnabled() && (wfThreadNameToUse != null)) {
				Tracer.debug("remove: wfThreadName not set; got name " + wfThreadNameToUse + " from keysPerWThreadMap");
			}
		}

		BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		
		if (wfThreadNameToUse != null) {
			// Returns the recorded mode flag, or null if the key is not recorded under that
			// WFThread name.
			Boolean isSynchronousExecMode = keysPerWThreadMap.removeCacheKey(key, wfThreadNameToUse);
			
			if (isSynchronousExecMode != null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("remove on " + name + ": removing key " + key + " associated with WFThreadName " + wfThreadNameToUse);
				}
				// Only the local store the entry was written to is touched; a recorded entry has
				// not been moved yet, because the move drops records before deleting.
				if (isSynchronousExecMode) {
					localBinaryStore.remove(binaryPath);
				} else {
					localWithRemoteOrDBBackupStore.remove(binaryPath);
				}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("remove on " + name + ": key not in Map associated with WFThreadName '" + wfThreadNameToUse + "' - removing entry from all stores; key: " + key);
				}
				localBinaryStore.remove(binaryPath);
				localWithRemoteOrDBBackupStore.remove(binaryPath);
				persistedBinaryStore.remove(binaryPath);
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("remove on " + name + ": wfThreadName not set - removing entry from all stores; key: " + key);
			}
			localBinaryStore.remove(binaryPath);
			localWithRemoteOrDBBackupStore.remove(binaryPath);
			persistedBinaryStore.remove(binaryPath);
		}
	}

	public boolean existsKey(String key) {
		BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		
		// Checks the synchronous store, then the asynchronous one with its constructor flags, then
		// the persisted store. Records and retries are not used.
		if (localBinaryStore.contains(binaryPath)) {
			return true;
		}
		
		if (localWithRemoteOrDBBackupStore.contains(binaryPath)) {
			return true;
		}
		
		return persistedBinaryStore.contains(binaryPath);
	}
	
	
	public void moveEntriesToPersistedStore(String wfThreadName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("moveEntriesToPersistedStore on " + name + ": wfThreadName=" + wfThreadName);
		}
		
		Map<String, Boolean> cacheKeys = keysPerWThreadMap.getCacheKeys(wfThreadName);
		if (cacheKeys.isEmpty()) {
			// nothing to do
			Tracer.debugf("moveEntriesToPersistedStore on %s: no entries stored for wfThreadName %s", name, wfThreadName);
			return;
		}
		
		Map<BinaryPath, BinaryStore> entriesToDelete = new HashMap<>(cacheKeys.size());
		
		for (Map.Entry<String, Boolean> entry : cacheKeys.entrySet()) {
			Boolean isSynchronousExecMode = entry.getValue();
			BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(entry.getKey());
			final BinaryStore sourceBinaryStore = getBinaryStoreForReadFromLocal(isSynchronousExecMode);
			// Passing false only changes the log message; the source copies are deleted by the
			// second loop below.
			boolean copySuccessful = copyEntryToPersistedStore(binaryPath, sourceBinaryStore, false);
			if (copySuccessful) {
				entriesToDelete.put(binaryPath, sourceBinaryStore);
			}
		}
		
		// clear the map first, then delete the copied entries from their source binaryStore
		keysPerWThreadMap.clearCacheKeys(wfThreadName);
		
		// Entries whose copy failed are not queued here. Their records are still cleared, so they
		// remain only in their local store and are later found only through the all-stores lookup.
		for (Map.Entry<BinaryPath, BinaryStore> entryToDelete : entriesToDelete.entrySet()) {
			BinaryPath binaryPath = entryToDelete.getKey();
			BinaryStore binaryStore = entryToDelete.getValue();
			// Entries that are currently being read are left in their source store by this call.
			if (executionDataBinaryStores.isOtherExecDataBinaryPathCurrentlyBeingRead(binaryPath)) {
				Tracer.debugf("moveEntriesToPersistedStore: entry is currently being read, skipping deletion for now: %s", binaryPath.getStringPath());
				continue;
			}
			binaryStore.remove(binaryPath);
		}
	}
	
	private boolean copyEntryToPersistedStore(BinaryPath binaryPath, final BinaryStore sourceBinaryStore, boolean deleteSourceEntryAfterwards) {
		// For asynchronous entries the source carries SKIP_REMOTE_LOOKUP, so only the local copy
		// is copied.
		Optional<InputStream> inputStreamOptional = sourceBinaryStore.getInputStreamIfEntryExists(binaryPath);
		if (!inputStreamOptional.isPresent()) {
			Tracer.debug("copyEntryToPersistedStore: entry " + binaryPath + " not in local store; doing nothing");
			return false;
		}
		boolean copySuccessful = false;
		try {
			IBISPluginStreamUtils.readStream(inputStreamOptional.get(), persistedBinaryStore.getOutputStream(binaryPath), true);
			copySuccessful = true;
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("copyEntryToPersistedStore: added to persisted storage: key '" + binaryPath.getStringPath() + "'" +
						(deleteSourceEntryAfterwards ? "; entry will be deleted in source binaryStore" : ""));
			}
		} catch (IOException e) {
			// On failure copySuccessful stays false, and the caller keeps the source entry.
			Tracer.error("error writing entry " + binaryPath.getStringPath() + " to persisted storage");
		}
		
		// If the source entry vanished during the copy, the persisted copy is removed again. true
		// is still returned, so the caller also queues a remove on the source.
		if (copySuccessful && !sourceBinaryStore.contains(binaryPath)) {
			// the entry was deleted concurrently (while the copy was done); make sure that the entry is not in persisted storage
			Tracer.debugf("copyEntryToPersistedStore: entry '%s' must be have been removed concurrently, making sure it is not in persisted storage", binaryPath);
			persistedBinaryStore.remove(binaryPath);
		}
		
		return copySuccessful;
	}
}

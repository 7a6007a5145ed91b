package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStores;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Store named "localWFCVariables"; its entries lie in directories called vartmp.
 */
public class LocalWFCVariablesStore extends OtherWFExecutionDataStore {

	private final static IBISTracer Tracer = IBISTracer.getTracer(LocalWFCVariablesStore.class);
	
	/**
	 * creates a new store named 'localWFCVariables'
	 */
	public LocalWFCVariablesStore(final CacheManager cm, final ExecutionDataBinaryStores executionDataBinaryStores) {
		super("localWFCVariables", cm, executionDataBinaryStores);
	}
	
	/**
	 * get the propertyHandler entries for the 'localWFCVariables' from the persisted store for the given user (entries of admin lie at the root)
	 * 
	 * @throws IOException 
	 */
	public Map<String, IBISPropertyHandler> getValuesMapFromPersistedStoreForUser(final String userName) throws IOException {
		final Map<String, IBISPropertyHandler> result = new HashMap<>();

		// admin gives prefix "vartmp/"; user "u1" gives "u1/vartmp/".
		final String pathPrefix = (userName.equals("admin") ? "" : (userName + "/")) + "vartmp/";
		final Collection<BinaryPath> binaryPathsByPrefix = persistedBinaryStore.getBinaryPathsByPrefix(BinaryPath.binaryPath(pathPrefix));
		for(BinaryPath binaryPath : binaryPathsByPrefix) {
			final IBISPropertyHandler propertyHandler = ExecutionDataBinaryStoreUtil.getPropertyHandlerOrNullFromByteArrayValue(binaryPath, persistedBinaryStore);
			// Entries that vanish between listing and reading are skipped.
			if(propertyHandler != null) {
				result.put(binaryPath.getStringPath(), propertyHandler);
			}
		}
		return result;
	}

	/**
	 * get the keys for the 'workflow context variable' entries with the given processID from all the stores
	 */
	public List<String> getKeysForEntriesWithProcessID(String processID) {
		List<String> keys = new ArrayList<String>();

		//match everything before 'vartmp' and everything within the processID directory
		final String pathMatch = "*vartmp/" + processID + "/*";

		// Keys are collected from all three stores into a list, so a key present in several stores
		// appears more than once.
		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(persistedBinaryStore.getBinaryPathsByPathPatternMatch(pathMatch)));
		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(localWithRemoteOrDBBackupStore.getBinaryPathsByPathPatternMatch(pathMatch)));
		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(localBinaryStore.getBinaryPathsByPathPatternMatch(pathMatch)));
		
		removeFalseVarTmpKeys(keys.iterator());
		return keys;
	}
	
	/**
	 * the pattern <code>*vartmp/*</code> also matches paths whose directory only ends with 'vartmp', so keys that are not var tmp keys are removed
	 */
	private static void removeFalseVarTmpKeys(final Iterator<String> keyIterator) {
		while(keyIterator.hasNext()) {
			final String key = keyIterator.next();
			if(!isVarTmpKey(key)) {
				keyIterator.remove();
			}
		}
	}

	public static boolean isVarTmpKey(final String key) {
		return key.contains("/vartmp/") //within a directory called vartmp
				|| key.startsWith("vartmp/"); //within a top-level directory called vartmp
	}
	
	/**
	 * return the set of all keys for 'vartmp' in the binary stores
	 */
	public Set<String> getAllKeys() {
		// A Set, so a key found in several stores is returned once, unlike
		// getKeysForEntriesWithProcessID.
		final Set<String> keys = new HashSet<String>();
		final String pathMatch = "*vartmp/*";

		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(persistedBinaryStore.getBinaryPathsByPathPatternMatch("*vartmp/*")));
		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(localWithRemoteOrDBBackupStore.getBinaryPathsByPathPatternMatch("*vartmp/*")));
		keys.addAll(ExecutionDataBinaryStoreUtil.getBinaryPathStrings(localBinaryStore.getBinaryPathsByPathPatternMatch("*vartmp/*")));

		removeFalseVarTmpKeys(keys.iterator());
		return keys;
	}

	public void remove(final String key, final String wfThreadName, final String pidDirName) {
		String wfThreadNameToUse = wfThreadName;
		// Without a name the thread is looked up by key; the lookup may still give null.
		if(wfThreadNameToUse == null) {
			//look up the WFThread name for the key
			wfThreadNameToUse = keysPerWThreadMap.getWThreadNameForKey(key);
			if(Tracer.isDebugEnabled() && wfThreadNameToUse != null) {
				Tracer.debug("remove: wfThreadName not set; got name " + wfThreadNameToUse + " from keysPerWThreadMap");
			}
		}

		final BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
		// The process directory is removed only if empty, so other entries of the same process
		// stay.
		final BinaryPath pidDirBinaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(pidDirName);
		if(wfThreadNameToUse != null) {
			// The associated data is the execution mode. true means the entry lives in
			// localBinaryStore, false means localWithRemoteOrDBBackupStore.
			Boolean isSynchronousExecMode = keysPerWThreadMap.removeCacheKey(key, wfThreadNameToUse);
			if(isSynchronousExecMode != null) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("remove on " + name + ": removing key " + key + " associated with WFThreadName " + wfThreadNameToUse);
				}
				if(isSynchronousExecMode) {
					localBinaryStore.remove(binaryPath);
					//also try to remove pidDirectory in case it's empty
					localBinaryStore.removeDirectoryIfEmpty(pidDirBinaryPath);
				} else {
					localWithRemoteOrDBBackupStore.remove(binaryPath);
					//also try to remove pidDirectory in case it's empty
					localWithRemoteOrDBBackupStore.removeDirectoryIfEmpty(pidDirBinaryPath);
				}
			} else {
				// Key not registered for that thread, so it is removed from all three stores.
				Tracer.debug("remove on " + name + ": key " + key + " not found in Map associated with WFThreadName " + wfThreadNameToUse);
				localBinaryStore.remove(binaryPath);
				//also try to remove pidDirectory in case it's empty
				localBinaryStore.removeDirectoryIfEmpty(pidDirBinaryPath);

				localWithRemoteOrDBBackupStore.remove(binaryPath);
				//also try to remove pidDirectory in case it's empty
				localWithRemoteOrDBBackupStore.removeDirectoryIfEmpty(pidDirBinaryPath);
				
				persistedBinaryStore.remove(binaryPath);
			}
		} else {
			//WFThread unknown - remove the key from all stores
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("remove on " + name + ": wfThreadName not set - removing key " + key + " from all stores");
			}

			// Unknown thread, so the key is removed from every store it might be in.
			localBinaryStore.remove(binaryPath);
			//also try to remove pidDirectory in case it's empty
			localBinaryStore.removeDirectoryIfEmpty(pidDirBinaryPath);

			localWithRemoteOrDBBackupStore.remove(binaryPath);
			//also try to remove pidDirectory in case it's empty
			localWithRemoteOrDBBackupStore.removeDirectoryIfEmpty(pidDirBinaryPath);

			persistedBinaryStore.remove(binaryPath);
		}
	}

}

/*
 * Tracks wait-stream data for a workflow execution, reading it from the three binary stores it
 * inherits and keeping a two-way FIFO index in two caches. Size lookups and pattern searches go to
 * the stores, trying the local one first, then the local-with-backup one, then the persisted one.
 * The FIFO methods keep one cache mapping a workflow-and-mux key to its matching value and the
 * other mapping each matching value to the list of keys that share it. addKeyForFifo and
 * removeKeyForFifo update both caches together so that each mapping stays the reverse of the
 * other.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.CacheMissException;
import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStores;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WaitStreamsStore extends OtherWFExecutionDataStore {

  protected static final IBISTracer Tracer = IBISTracer.getTracer(WaitStreamsStore.class);

  private final Cache<String> muxFifoWorkflowInput;
  private final Cache<StringListProperty> muxFifoValueMatching;

  /**
   * Filled from the constructor through getCacheAndAddToCachesList. This initializer runs after
   * super() and before the constructor body, so the list exists when the two caches are added.
   */
  private final List<Cache<?>> caches = new ArrayList<>(3);

  public WaitStreamsStore(CacheManager cm, ExecutionDataBinaryStores executionDataBinaryStores) {
    super("waitStreams", cm, executionDataBinaryStores);
    this.muxFifoWorkflowInput = getCacheAndAddToCachesList(cm, CacheConfigurations.EXECUTION_MUX_FIFO_WORKFLOW_INPUT);
    this.muxFifoValueMatching = getCacheAndAddToCachesList(cm, CacheConfigurations.EXECUTION_MUX_FIFO_VALUE_MATCHING);
  }

  /**
   * A length of -1 means the path is absent from that store, so the next store is tried. If no
   * store has it, the persisted store's -1 is returned as is.
   */
  public long getSize(String key) throws CacheMissException {
    BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key);
    long length = localBinaryStore.length(binaryPath);
    if (length != -1) {
      return length;
    }
    length = localWithRemoteOrDBBackupStore.length(binaryPath);
    if (length != -1) {
      return length;
    }
    length = persistedBinaryStore.length(binaryPath);
    return length;
  }

  /**
   * Matches every path under the workflow's work directory that starts with the multiplexer id and
   * "###". The set removes names found in more than one store.
   */
  public Set<String> getFileNamesForMultiplexerId(String multiplexerId, WorkflowData workflowData) {
    Set<String> fileNamesToReturn = new HashSet<>();
    BinaryPath prefix = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(workflowData.getWorkflowDirectory() + "/work/" + multiplexerId + "###");
    addFileNamesFromBinaryPathList(fileNamesToReturn, localBinaryStore.getBinaryPathsByPrefix(prefix), "localBinaryStore");
    addFileNamesFromBinaryPathList(fileNamesToReturn, localWithRemoteOrDBBackupStore.getBinaryPathsByPrefix(prefix), "localWithRemoteOrDBBackupStore");
    addFileNamesFromBinaryPathList(fileNamesToReturn, persistedBinaryStore.getBinaryPathsByPrefix(prefix), "persistedBinaryStore");
    return fileNamesToReturn;
  }

  /**
   * Keeps only the part after the last '/'. For example, "wf/work/mux1###a.bin" adds
   * "mux1###a.bin". Paths with no '/' are skipped.
   */
  private void addFileNamesFromBinaryPathList(Collection<String> fileNamesToAddTo, Collection<BinaryPath> binaryPaths, String binaryStoreNameForLog) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addFileNamesFromBinaryPathList: adding " + binaryPaths.size() + " file names from " + binaryStoreNameForLog);
    }
    for (BinaryPath binaryPath : binaryPaths) {
      String binaryPathString = binaryPath.getStringPath();
      int index = binaryPathString.lastIndexOf("/");
      if (index != -1) {
        fileNamesToAddTo.add(binaryPathString.substring(index + 1, binaryPathString.length()));
      }
    }
  }

  public List<String> getKeysFromPersistedCacheByKeyMatch(String keyMatchWithWildcards) {
    return BinaryPath.getStringPaths(persistedBinaryStore.getBinaryPathsByPathPatternMatch(keyMatchWithWildcards));
  }

  /**
   * Only the local and local-with-backup stores are searched. The persisted store is covered by
   * getKeysFromPersistedCacheByKeyMatch.
   */
  public List<String> getKeysFromNonPersistedCachesByKeyMatch(String keyMatchWithWildcards) {
    List<BinaryPath> paths = new ArrayList<>();
    paths.addAll(localBinaryStore.getBinaryPathsByPathPatternMatch(keyMatchWithWildcards));
    paths.addAll(localWithRemoteOrDBBackupStore.getBinaryPathsByPathPatternMatch(keyMatchWithWildcards));
    return BinaryPath.getStringPaths(paths);
  }

  /**
   * First writes the forward entry, then reads the list stored under matchingValue and writes it
   * back with the new key added. A key already in that list is not added twice, and in that case
   * the list is not written back.
   */
  public void addKeyForFifo(String wfNameWithMuxFileName, String matchingValue) {
    muxFifoWorkflowInput.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(wfNameWithMuxFileName), matchingValue);
    StringListProperty stringList = muxFifoValueMatching.get(CacheKey.cacheKey(matchingValue));
    if (stringList == null) {
      stringList = new StringListProperty();
    }
    if (!stringList.contains(wfNameWithMuxFileName)) {
      stringList.add(wfNameWithMuxFileName);
      muxFifoValueMatching.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(matchingValue), stringList);
    }
  }

  /**
   * Uses the forward entry to find which list holds the key. Without it the key cannot be found in
   * the reverse cache, so the call only logs.
   */
  public void removeKeyForFifo(String wfNameWithMuxFileName) {
    String valueMatching = muxFifoWorkflowInput.get(CacheKey.cacheKey(wfNameWithMuxFileName));
    if (valueMatching != null) {
      muxFifoWorkflowInput.remove(CacheKey.cacheKey(wfNameWithMuxFileName));
      StringListProperty stringList = muxFifoValueMatching.get(CacheKey.cacheKey(valueMatching));
      if (stringList != null && stringList.contains(wfNameWithMuxFileName)) {
        stringList.remove(wfNameWithMuxFileName);
        // When the last key leaves a list, the whole entry is removed so that no empty list stays
        // under a matching value.
        if (!stringList.isEmpty()) {
          muxFifoValueMatching.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(valueMatching), stringList);
        } else {
          muxFifoValueMatching.remove(CacheKey.cacheKey(valueMatching));
        }
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("-----CACHE----- removeWaitStreamKeyNameForFifo: key not found in cache ...");
      }
    }
  }

  /**
   * Returns the text after the first "###" of each stored key. For example, "wfA###mux1.dat" gives
   * "mux1.dat". Keys without "###" are logged and left out.
   */
  public List<String> getKeysForFifo(String valueMatching) {
    List<String> fileNamesToReturn = new ArrayList<>();
    StringListProperty stringList = muxFifoValueMatching.get(CacheKey.cacheKey(valueMatching));
    if (stringList != null) {
      for (String wfNameWithMuxFileName : stringList) {
        int index = wfNameWithMuxFileName.indexOf("###");
        if (index != -1) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getWaitStreamFileNamesForFifo: found wfNameWithMuxFileName=" + wfNameWithMuxFileName);
          }
          fileNamesToReturn.add(wfNameWithMuxFileName.substring(index + 3, wfNameWithMuxFileName.length()));
        } else {
          Tracer.warn("-----CACHE----- getWaitStreamFileNamesForFifo: ### not found in wfNameWithMuxFileName ...");
        }
      }
    }
    return fileNamesToReturn;
  }

  public String getMuxFifoMatchingValue(String key) {
    return muxFifoWorkflowInput.get(CacheKey.cacheKey(key));
  }

  /**
   * Adds every cache it opens to the list that getCaches returns.
   */
  protected final <V> Cache<V> getCacheAndAddToCachesList(CacheManager cacheManager, CacheConfiguration<V> cacheConfig) {
    Cache<V> cache = cacheManager.getCache(cacheConfig);
    caches.add(cache);
    return cache;
  }

  /**
   * Delegates to the persisted store, which renames the last path segment to the new user name.
   */
  public void updateUserNameInPersistedBinaryStore(BinaryPath oldUserBinaryPath, String newUserName) throws IOException {
    persistedBinaryStore.renameLastPathSegmentInBinaryPaths(oldUserBinaryPath, newUserName);
  }

  public void updateWorkflowNameInWaitStreamStore(BinaryPath oldUserBinaryPath, String newWorkflowName) throws IOException {
    persistedBinaryStore.renameLastPathSegmentInBinaryPaths(oldUserBinaryPath, newWorkflowName);
  }

  /**
   * Returns the internal list itself rather than a copy.
   */
  public Collection<Cache<?>> getCaches() {
    return caches;
  }
}

/*
 * A static registry that maps a store ID and a cache manager to a provider handing out binary
 * stores for remote reads and writes. registerBinaryStoreProvider creates a per-ID holder the
 * first time an ID is seen and files the provider under the cache manager. The two lookup methods
 * resolve the same pair of keys and hand back the provider's read or write store. A pair must
 * therefore be registered before any remote read or write uses it, or the lookup throws.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.server.utils.SimpleValueObject;

import java.util.HashMap;
import java.util.Map;

public class BinaryStoresForRemoteAccess {

  /**
   * Two-level map: store ID first, then cache manager, so one ID can carry a different provider
   * for each cache manager.
   */
  private static final Map<StoreID, BinaryStoreProviderPerCacheManagerHolder> providersPerID = new HashMap<>(1);

  public static BinaryStore getBinaryStoreForRemoteRead(StoreID storeID, CacheManager cacheManager) {
    RemoteAccessBinaryStoreProvider remoteAccessBinaryStoreProvider = getRemoteAccessBinaryStoreProvider(storeID, cacheManager);
    return remoteAccessBinaryStoreProvider.getBinaryStoreForRemoteRead();
  }

  public static LocalBinaryStore getBinaryStoreForRemoteWrite(StoreID storeID, CacheManager cacheManager, NodeName requestOrigin) {
    RemoteAccessBinaryStoreProvider remoteAccessBinaryStoreProvider = getRemoteAccessBinaryStoreProvider(storeID, cacheManager);
    return remoteAccessBinaryStoreProvider.getBinaryStoreForRemoteWrite(requestOrigin);
  }

  /**
   * The exception message says which level failed: an unknown store ID, or a known ID with no
   * entry for this cache manager's node.
   */
  private static RemoteAccessBinaryStoreProvider getRemoteAccessBinaryStoreProvider(StoreID storeID, CacheManager cacheManager) {
    BinaryStoreProviderPerCacheManagerHolder holder = providersPerID.get(storeID);
    if (holder == null) {
      throw new IllegalArgumentException("No binary store provider registered for store id " + storeID);
    }
    RemoteAccessBinaryStoreProvider provider = holder.get(cacheManager);
    if (provider == null) {
      throw new IllegalArgumentException("No binary store registered for store id " + storeID + " and given CacheManager (" + cacheManager.getNodeName() + ")");
    }
    return provider;
  }

  /**
   * Registering the same ID and cache manager again replaces the earlier provider, because the
   * holder uses a plain map put.
   */
  public static void registerBinaryStoreProvider(StoreID storeID, CacheManager cacheManager, RemoteAccessBinaryStoreProvider binaryStoreProvider) {
    BinaryStoreProviderPerCacheManagerHolder holder = providersPerID.get(storeID);
    if (holder == null) {
      holder = new BinaryStoreProviderPerCacheManagerHolder();
      providersPerID.put(storeID, holder);
    }
    holder.addProvider(cacheManager, binaryStoreProvider);
  }


  /**
   * Lookups depend on how CacheManager defines equals and hashCode, since it is the map key.
   */
  private static class BinaryStoreProviderPerCacheManagerHolder {
    final Map<CacheManager, RemoteAccessBinaryStoreProvider> providerMap = new HashMap<>(1);

    public void addProvider(CacheManager cm, RemoteAccessBinaryStoreProvider provider) {
      providerMap.put(cm, provider);
    }

    public RemoteAccessBinaryStoreProvider get(CacheManager cm) {
      return providerMap.get(cm);
    }
  }

  /**
   * Supplies the stores a node exposes to other nodes: one for reads, and a local one for writes
   * that depends on the requesting node.
   */
  public static interface RemoteAccessBinaryStoreProvider {

    BinaryStore getBinaryStoreForRemoteRead();

    LocalBinaryStore getBinaryStoreForRemoteWrite(NodeName requestOrigin);

  }

  /**
   * A null name is rejected with NullPointerException after the superclass has been constructed.
   */
  public static class StoreID extends SimpleValueObject<String> {
    public StoreID(String name) {
      super(name);
      if (name == null) {
        throw new NullPointerException("name");
      }
    }

    public String getName() {
      return getValue();
    }

    @Override public String toString() {
      return "StoreID{" + getName() + "}";
    }
  }
}

package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.lifecyle.Lifecycle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <em>Important: all cache managers in a cluster must be configured with the
 * same set of caches. Otherwise a cache's primary owner can be on a node without
 * that cache.</em>.
 */
public interface CacheManager extends Lifecycle {

  /**
   * Used to assign the default zone name to all cache nodes.
   */
  public static final String DEFAULT_ZONE = "(DEFAULT_ZONE)";

  /**
   * Returns the cache for the given configuration.
   */
  public <T> Cache<T> getCache(CacheConfiguration<T> config);

  /**
   * Dynamically starts a new cache with the given configuration or an existing cache with the given name and change
   * the configuration to the given one.
   *
   * @param config
   */
  public <T> void startCache(CacheConfiguration<T> config);

  /**
   * Dynamically starts a set of caches.
   * @param configs
   */
  public void startCaches(Collection<CacheConfiguration<?>> configs);

  /**
   * Returns the cache with the given name and given type.
   *
   * @param name
   */
  public <T> Cache<T> getCache(String name);

  /**
   * T is chosen by the caller and is not checked at runtime. If the caches hold different value
   * types, a wrong T only fails with a ClassCastException when a value is used, not here.
   */
  public <T> Collection<Cache<T>> getCaches();

  /**
   * Adds a listener to the CacheManager.
   * @param listener
   */
  public void addListener(CacheManagerListener listener);

  /**
   * Removes a listener from the CacheManager.
   * @param listener
   */
  public void removeListener(CacheManagerListener listener);

  /**
   * This removes all listeners in one call. MembershipListener extends CacheManagerListener, so
   * membership listeners are registered and removed through these same listener methods.
   */
  public void removeAllListeners();

  /**
   * Returns the configuration of the CacheManager.
   * @return
   */
  public CacheManagerConfiguration getConfiguration();

  /**
   * Returns whether or not this CacheManager hosts the coordinator of the node set.
   * @return
   */
  public boolean isCoordinator();

  /**
   * Returns true if the CacheManager is not connected to the
   * cache network.
   * @return
   */
  public boolean isOffline();

  /**
   * Returns the Node that acts as coordinator in the
   * current cache network.
   * @return
   */
  public NodeName getCoordinator();

  /**
   * Returns the logical name of the node running this CacheManager.
   */
  public NodeName getNodeName();

  /**
   * Determines the zoneName of this cache node
   *
   * @return the zoneName of this cache node
   */
  public String getZoneName();

  /**
   * Determines the zoneName of a cache node given by its nodeName
   *
   * @param nodeName the node in question; must not be null
   * @return the zoneName of the given cache node
   */
  public String getZoneNameForNode(NodeName nodeName);

  /**
   * This is the local node's address as a plain string. The map from
   * getClusterMembersInternalNodeAddressesMap is documented to include the local node, so its
   * entry for getNodeName() is expected to equal this value.
   */
  public String getInternalNodeAddress();

  /**
   * This looks up a single node. To get the addresses of every member at once, use
   * getClusterMembersInternalNodeAddressesMap.
   */
  public String getInternalNodeAddressForNode(NodeName nodeName);

  /**
   * Returns a map with nodeNames and the associated InternalNodeAddresses
   * of all cache nodes in the cluster (this shall include the local node)
   *
   * @return a map with nodeNames and their internal addresses
   */
  public Map<NodeName, String> getClusterMembersInternalNodeAddressesMap();

  /**
   * Returns the node name of all members in the node set.
   *
   * @return a unsorted list of members, the returned list must not be modified
   */
  public List<NodeName> getClusterMembers();

  /**
   * Zones are identified only by their name string. DEFAULT_ZONE is a zone name like any other, so
   * it is a valid argument here.
   */
  public List<NodeName> getNodesBelongingToDifferentZone(String zoneName);

  /**
   * The result is a Set, so a zone shared by several members appears only once.
   */
  public Set<String> getZonesOfMembersExceptGivenNode(NodeName nodeName);


  /**
   * Determines whether the distributed executor service is running on the current node and on the
   * given node. This implies that both the local node and a remote node must be cache members.
   *
   * <em>Note: A distributed executor service being started does not imply that it was started through this
   * cache manager on a different node.</em>.
   *
   * @param nodeName
   * @return true if the distributed executor service is running on both the current and the given node.
   */
  public boolean isExecutorServiceRunningOnSelfAndGivenNode(NodeName nodeName);

  /**
   * Returns the current number of node in the cluster.
   * @return
   */
  public int getClusterSize();

  /**
   * Starts the Executor Service.
   */
  public void startExecutorService();

  /**
   * Stops the ExecutorService.
   */
  public void stopExecutorService();

  /**
   * Returns true if the ExecutorService is running.
   * @return
   */
  public boolean isExecutorServiceRunning();

  /**
   * Returns the DistributedExecutorService. Please note that the executor service can only
   * be retrieved if {@link #startExecutorService()} was called before.
   * @return
   */
  public DistributedExecutorService getExecutorService();

  /**
   * Returns a DistributedExecutorService providing advanced methods. The underlying executor
   * service MUST have been started by calling {@link #startExecutorService()}
   * before.
   * @return
   */
  public DistributedExecutorService getAdvancedExecutorService();

  /**
   * Returns the LockService.
   */
  public LockService getLockService();

  /**
   * Starts periodic Garbage collection.
   */
  public void startGarbageCollection();

  /**
   * Stops garbage collection.
   */
  public void stopGarbageCollection();

  /**
   * waits for the local node to be synced with the other (not involved) nodes in the cluster.
   * this needs to be called after a members left or joined event happened to ensure
   * it is safe to continue working and reading data from the involved caches.
   * At this point in time it is assumed that the node management has done the redundancy decisions that
   * need to be performed by the newly joined or removed member.
   *
   * This method ensures that this node is aware of all keys that have been moved. After that it is safe
   * to change the cluster state (e.g. joinCluster property) and continue with the business logic.
   *
   *
   * @param caches the caches that shall be synced (there must not be a joined/left member in one of them)
   */
  public void waitForStateTransferAfterMemberLeft(Cache<?>... caches);

  /**
   * waits for the local node to be synced with a joining node.
   * this needs to be called after a members left or joined event happened to ensure
   * it is safe to continue working and reading data from the involved caches.
   * At this point in time it is assumed that the node management has done the redundancy decisions that
   * need to be performed by the newly joined or removed member.
   *
   * The given caches are ensured to be in a consistent state. After that it is safe
   * to change the cluster state (e.g. joinCluster property) and continue with the business logic.
   *
   * <em>Please note: The state transfer will not be completed on the joining node at once, but after a specific
   * period of time. If attempting to, e.g., query aggregated information from a cache, one has to account
   * for waiting until the state transfer to this node has been completed (which happens immediately after
   * the memberJoined-Event is fired).</em>
   *
   * @param caches the caches that shall be synced (there must not be a joined/left member in one of them)
   */
  public void waitForStateTransferAfterMemberJoined(Cache<?>... caches);


}

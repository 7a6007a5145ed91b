/*
 * Runs a clustered cache layer on top of an Infinispan DefaultCacheManager. A synchronously
 * replicated INTERCONNECT cache maps each node name to its JGroups address, so names, addresses
 * and zones can be translated in both directions. start() builds the Infinispan manager, starts
 * the interconnect cache and its executor service, registers this node's name, picks a lock
 * service and attaches listeners. A member-left event fires only after two separate signals, a
 * manager view change and an interconnect topology change, have both reported the same address.
 * Caches are shared through one synchronized name-to-cache map that start, stop and every lookup
 * use, and most cluster queries rely on cm, which only start() creates.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.IBISRuntime;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.AbstractCacheManager;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheChangeEvent;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheListener;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.CacheValueAttribute;
import com.velnonex.ibis.server.cache.LockService;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheConfigurationBuilder;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheMode;
import com.velnonex.ibis.server.cache.configuration.ConfigurationException;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.ispn.distexec.ISPNDistributedExecutorService;
import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.server.lifecyle.LifecycleSupport;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.infinispan.configuration.global.GlobalConfiguration;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.TopologyChanged;
import org.infinispan.notifications.cachelistener.event.TopologyChangedEvent;
import org.infinispan.notifications.cachemanagerlistener.annotation.CacheStopped;
import org.infinispan.notifications.cachemanagerlistener.annotation.Merged;
import org.infinispan.notifications.cachemanagerlistener.annotation.ViewChanged;
import org.infinispan.notifications.cachemanagerlistener.event.CacheStoppedEvent;
import org.infinispan.notifications.cachemanagerlistener.event.MergeEvent;
import org.infinispan.notifications.cachemanagerlistener.event.ViewChangedEvent;
import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.TopologyAwareAddress;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;

/**
 * AbstractCacheManager's stop() runs inside this class's stop(), after the member-left listener is
 * detached and before the executor service and caches are stopped.
 */
public class ISPNCacheManager extends AbstractCacheManager
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(ISPNCacheManager.class);

	/**
	 * Attribute put on a node's interconnect entry once that node has left. Registration treats an
	 * entry carrying it as free to reuse, and entryModified uses it to suppress member-joined
	 * events.
	 */
	protected static final CacheValueAttribute LEFT_CACHE_VALUE_ATTRIBUTE = new CacheValueAttribute("left", "true");

	/**
	 * Maximum time to wait for members to be changed both in cache RPCManager and transport list.
	 */
	private static final int TIMEOUT_FOR_CACHE_VIEW_EQUALITY_CHECK = 5000;

	private final LifecycleSupport lifecycleSupport;

	/**
	 * Used by startCache to turn each neutral CacheConfiguration into an Infinispan configuration
	 * built against the global configuration of cm.
	 */
	private final ISPNCacheConfigurationAdapter cacheConfigAdapter;
	private final CacheManagerConfiguration cmc;
	private final File jgroupsConfig;
	/**
	 * Synchronous replication gives every node the full name-to-address map. Eventing is enabled
	 * so the entry listener added in start() receives change events.
	 */
	private final CacheConfiguration<JGroupsAddress> interConnectCacheConfiguration;
	/**
	 * Distributed cache that backs the default executor service. It is started only by
	 * startExecutorService, not by start().
	 */
	private final CacheConfiguration<String> distExecutorServiceCacheConfiguration;
	/**
	 * Keyed by cache name. Entries are added only in startCache and never removed here, so a
	 * stopped cache stays registered and a later startCache restarts the same instance.
	 */
	private final Map<String, Cache<?>> caches = Collections.synchronizedMap(new HashMap<String, Cache<?>>());

	/**
	 * The two independent signals that can report a departed member. A pending entry records
	 * whichever arrived first until the other one arrives.
	 */
	public enum MemberLeftTrigger
	{
		CACHE_TOPOLOGY_CHANGE, CACHEMANAGER_VIEW_CHANGE;

	}

	/**
	 * Contains all nodes which left the cluster, but for which the event creation can not be triggered yet (because the interconnect cache RPCManager hasn't
	 * been updated yet).
	 */
	private final ConcurrentHashMap<JGroupsAddress, MemberLeftTrigger> memberLeftNodesForEventCreation = new ConcurrentHashMap<JGroupsAddress, MemberLeftTrigger>();

	/**
	 * The Infinispan manager, created in start(). It stays null before start(), and the address,
	 * member and coordinator queries need it.
	 */
	protected IBISCacheManager cm;

	/**
	 * Kept in a field so stop() can detach exactly this instance before caches start shutting
	 * down.
	 */
	private MemberLeftCacheManagerListener memberLeftCacheManagerListener;

	/**
	 * Set by startExecutorService and cleared by stopExecutorService. isExecutorServiceRunning
	 * reports only whether this field is non-null.
	 */
	private ISPNDistributedExecutorService defaultDistributedExecutorService;

	/**
	 * Executor running on the interconnect cache. getExecutorService falls back to it when the
	 * default service has not been started.
	 */
	private ISPNDistributedExecutorService interConnectCacheDistributedExecutorService;

	private LockService lockService;

	/**
	 * Only stores the configuration and builds the two internal cache configurations. No
	 * Infinispan manager exists and no cluster is joined until start().
	 */
	public ISPNCacheManager(CacheManagerConfiguration cmc, File jgroupsConfig)
	{
		super();
		this.lifecycleSupport = new LifecycleSupport(this);
		this.cmc = cmc;
		this.jgroupsConfig = jgroupsConfig;

		Tracer.debug("The jgroups config file is :" + jgroupsConfig);
		this.cacheConfigAdapter = new ISPNCacheConfigurationAdapter(cmc);
		this.interConnectCacheConfiguration = new CacheConfigurationBuilder<JGroupsAddress>().cacheName("INTERCONNECT")
				.valueClass(JGroupsAddress.class).cacheMode(CacheMode.REPL_SYNC).enableEventing().build();
		this.distExecutorServiceCacheConfiguration = new CacheConfigurationBuilder<String>().cacheName("DIST_EXEC_SVC")
				.valueClass(String.class).cacheMode(CacheMode.DIST_SYNC).build();
	}

	@Override
	public LifecycleStatus getStatus()
	{
		return lifecycleSupport.getStatus();
	}

	@Override
	public void start()
	{
		Tracer.debug("Starting cache manager...");

		lifecycleSupport.beginStartup();

		GlobalConfiguration globalConfiguration = new ISPNGlobalConfigurationAdapter(cmc).adapt();

		// False is passed so the Infinispan manager is built unstarted; it is started explicitly
		// on the next line.
		cm = new IBISCacheManager(this, globalConfiguration, false);
		cm.start();

		// The interconnect cache must be running before its executor service, the name
		// registration and the clustered lock service, because all three obtain it through
		// getCache.
		startCache(interConnectCacheConfiguration);

		interConnectCacheDistributedExecutorService = new ISPNDistributedExecutorService<JGroupsAddress>("InterConnectCache",
				(ISPNCache<JGroupsAddress>) getCache(interConnectCacheConfiguration));
		interConnectCacheDistributedExecutorService.start();

		// DefaultCacheManager reports a null address when it has no transport, so a node without
		// one never writes an interconnect entry.
		if (cm.getAddress() != null)
		{
			registerOurNodeNameInInterConnectCacheForStartup();
		}
		initLockService();

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("CacheManager started ISZoneID:" + cm.getCacheManagerConfiguration().transport().siteId() + " ISServerID:" + cm.getClusterName()
					+ " Address: " + cm.getAddress());
		}

		// Listeners are attached only after this node's own entry has been written, and
		// entryCreated ignores locally originated entries in any case.
		memberLeftCacheManagerListener = new MemberLeftCacheManagerListener();
		cm.addListener(memberLeftCacheManagerListener);

		// The topology listener goes on the underlying Infinispan cache because TopologyChanged is
		// an Infinispan cache notification. The entry listener uses the wrapper's own listener
		// API.
		getInterConnectCache().getISPNCache().addListener(new InterConnectCacheTopologyChangedCacheListener());

		getInterConnectCache().addListener(new InterConnectCacheNodeEntryAddedCacheListener());

		lifecycleSupport.finishStartup();

	}

	/**
	 * An offline configuration gets a single-node lock service. Otherwise the lock service is
	 * built on the interconnect cache, which must already be started.
	 */
	private void initLockService()
	{
		if (cmc.isOffline())
		{
			lockService = new SingleModeLockServiceImpl();
		} else
		{
			lockService = new ISPNLockServiceImpl(getInterConnectCache());
		}
	}

	/**
	 * Claims this node's name in the interconnect cache. Start fails with IllegalArgumentException
	 * if another address holds the name and that entry is not marked as left.
	 */
	private void registerOurNodeNameInInterConnectCacheForStartup()
	{
		Cache<JGroupsAddress> interConnectCache = getInterConnectCache();

		Tracer.debug("Add myself as member " + cmc.getNodeName());

		CacheKey nodeNameKey = CacheKey.cacheKey(cmc.getNodeName().getName());

		/*
		 * Attention: replace value only when key does not exist or existing key indicates that it has been left - because we don't need to replace anything
		 * otherwise.
		 */

		JGroupsAddress res = interConnectCache.get(nodeNameKey);

		// Example: node "A" was at address X, left, and the coordinator marked its entry. When A
		// restarts at address Y, X is not equal to Y but the left attribute is present, so the
		// entry is overwritten. Without the mark, start aborts. An entry with this node's own
		// address, or no entry, is simply written.
		if (res != null && !cm.getAddress().equals(res))
		{
			if (interConnectCache.getAttributes(nodeNameKey).containsKey(LEFT_CACHE_VALUE_ATTRIBUTE.getName()))
			{
				// the node is marked as left, so writing it is fine
			} else
			{
				Tracer.error("Cannot start cache manager: node name '" + cmc.getNodeName() + "' already in use; all members: "
						+ StringUtil.implode(", ", interConnectCache.keySet()));
				throw new IllegalArgumentException("Node name already in use: " + cmc.getNodeName().getName());
			}
		}

		interConnectCache.put(nodeNameKey, (JGroupsAddress) cm.getAddress());
	}

	/**
	 * Synchronized, so concurrent stop calls are serialized. A call that finds the status already
	 * stopping or terminated returns without doing anything.
	 */
	@Override
	public synchronized void stop()
	{
		Tracer.debug("Stop cache manager...");
		if (lifecycleSupport.getStatus().isTerminated())
		{
			Tracer.debug("Cache is already stopped");
			return;
		}
		if (lifecycleSupport.getStatus().isStopping())
		{
			Tracer.debug("Stopping already in progress");
			return;
		}

		lifecycleSupport.beginStop();

		// Detaching first means view changes caused by this shutdown no longer reach
		// performMemberLeftHandling or spawn member-left threads.
		if (cm != null)
		{
			cm.removeListener(memberLeftCacheManagerListener);
		}

		super.stop();

		// The status check lets stop() run even when start() failed before the interconnect
		// executor was created or started.
		if (interConnectCacheDistributedExecutorService != null && interConnectCacheDistributedExecutorService.getStatus().stopAllowed())
		{
			interConnectCacheDistributedExecutorService.stop();
		}

		for (Iterator<Cache<?>> cacheIterator = this.caches.values().iterator(); cacheIterator.hasNext();)
		{
			Cache<?> cache = cacheIterator.next();
			// The executor-service cache may already have been stopped by stopExecutorService, so
			// it is skipped when not running. Every other registered cache is stopped
			// unconditionally.
			if (cache.getCacheConfiguration().getName().equals(this.distExecutorServiceCacheConfiguration.getName()) && !cache.getStatus().isRunning())
			{
				// skip cache because its already stopped
				continue;
			}
			cache.stop();
		}

		if (cm != null)
		{
			// If the Infinispan manager's status forbids stopping, only a warning is logged. The
			// lifecycle still finishes as stopped.
			if (cm.getStatus().stopAllowed())
			{
				cm.stop();
			} else
			{
				Tracer.warn("Internal cache manager cannot be stopped because of state " + cm.getStatus().name());
			}
		}

		lifecycleSupport.finishStop();
		Tracer.debug("Stop finished.");
	}

	@Override
	protected IBISScheduler getScheduler()
	{
		return ServerComponentRegistry.getInstance().getSystemScheduler();
	}

	/**
	 * Subclasses may access the underlaying Infinispan-CacheManager via this method
	 */
	public DefaultCacheManager getISPNCacheManager()
	{
		return cm;
	}

	/**
	 * Returns the applied configuration
	 */
	@Override
	public CacheManagerConfiguration getConfiguration()
	{
		return cmc;
	}

	/**
	 * Returns the cache with the name given by the specified configuration.
	 * 
	 * @param cacheConfiguration
	 */
	@Override
	public <T> Cache<T> getCache(CacheConfiguration<T> cacheConfiguration)
	{
		// Looks up by name only; no other setting of the given configuration is compared with the
		// registered cache.
		return getCache(cacheConfiguration.getName());
	}

	protected ISPNCache<JGroupsAddress> getInterConnectCache()
	{
		return (ISPNCache<JGroupsAddress>) getCache(interConnectCacheConfiguration);
	}

	/**
	 * Returns the cache with the specified name, if there is such a cache at this node. Since caches can be cluster-wide or local to the node, the
	 * non-existence of a cache must not mean, that the cache doesn't exist in the cluster. If {@code cacheName} is {@code null}, null will be returned.
	 */
	@Override
	public <T> Cache<T> getCache(String cacheName)
	{
		// Returns null for an unknown name. The cast to Cache<T> is unchecked, so a wrong T only
		// surfaces when values are read.
		return (Cache<T>) this.caches.get(cacheName);
	}

	@Override
	public Collection<Cache<?>> getCaches()
	{
		// Returns the synchronized map's live values view rather than a copy.
		return caches.values();
	}

	@Override
	public NodeName getNodeName()
	{
		return getConfiguration().getNodeName();
	}

	/**
	 * {@inheritDoc}
	 * Note that even if this method is invoked when not in cluster mode, the returned zone name is consistent.
	 */
	@Override
	public String getZoneName()
	{
		// Offline nodes return the fixed default zone without touching cm. Online, the zone is the
		// site id of this node's address.
		if (cmc.isOffline())
		{
			return "(DEFAULT_ZONE)";
		}
		Address address = cm.getAddress();
		return getZoneNameForAddress(address);
	}

	@Override
	public String getZoneNameForNode(NodeName nodeName)
	{
		// Returns null when the node name has no known address, i.e. when it is neither this node
		// nor a key in a running interconnect cache.
		JGroupsAddress nodeAddress = getNodeAddress(nodeName);
		Tracer.info("getZoneNameForNode:  nodeAddress : " + nodeAddress);
		if (nodeAddress == null)
		{
			Tracer.debug("getZoneNameForNode: address not found for node '" + nodeName + "'; returning null");
			return null;
		}

		return getZoneNameForAddress(nodeAddress);
	}

	/**
	 * Only topology-aware addresses carry a site id. Any other address maps to the same default
	 * zone that offline mode uses.
	 */
	private String getZoneNameForAddress(Address address)
	{
		if (!(address instanceof TopologyAwareAddress))
		{
			Tracer.info("getZoneName: address is no TopologyAwareAddress - returning default zone");
			Tracer.debug("getZoneName: address is no TopologyAwareAddress - returning default zone");
			return "(DEFAULT_ZONE)";
		}
		String siteId = ((TopologyAwareAddress) address).getSiteId();
		Tracer.info("getZoneNameForAddress:  siteId : " + siteId);

		return siteId;
	}

	@Override
	public String getInternalNodeAddress()
	{
		// Offline there is no transport address, so the empty string stands in for this node's
		// address.
		if (cmc.isOffline())
		{
			return "";
		}
		return cm.getAddress().toString();
	}

	@Override
	public String getInternalNodeAddressForNode(NodeName nodeName)
	{
		JGroupsAddress nodeAddress = getNodeAddress(nodeName);
		if (nodeAddress == null)
		{
			Tracer.debug("getInternalNodeAddressForNode: address not found for node '" + nodeName + "'; returning null");
			return null;
		}
		return nodeAddress.toString();
	}

	@Override
	public Map<NodeName, String> getClusterMembersInternalNodeAddressesMap()
	{
		// Offline yields a single entry for this node. Online, members whose name cannot be
		// resolved are left out with a warning, so the map can be smaller than getClusterSize.
		if (cmc.isOffline())
		{
			return Collections.singletonMap(getNodeName(), "");
		}
		Map<NodeName, String> addressesMap = new HashMap<NodeName, String>();
		List<Address> memberAddresses = getMemberAddresses();
		for (Address address : memberAddresses)
		{
			NodeName nodeNameForAddress = getNodeName((JGroupsAddress) address);
			if (nodeNameForAddress != null)
			{
				addressesMap.put(nodeNameForAddress, address.toString());
			} else
			{
				Tracer.warn("getClusterMembersInternalNodeAddressesMap: could not determine NodeName for address " + address);
			}
		}
		return addressesMap;
	}

	@Override
	public boolean isCoordinator()
	{
		// An offline node always counts as the coordinator; cm is only consulted when online.
		return cmc.isOffline() || cm.isCoordinator();
	}

	@Override
	public boolean isOffline()
	{
		return cmc.isOffline();
	}

	@Override
	public NodeName getCoordinator()
	{
		if (cmc.isOffline())
		{
			return getNodeName();
		}
		// Can return null when the coordinator's address has no entry in the interconnect cache
		// yet.
		return getNodeName((JGroupsAddress) cm.getCoordinator());
	}

	@Override
	public List<NodeName> getClusterMembers()
	{
		if (cmc.isOffline())
		{
			return Collections.singletonList(getNodeName());
		}
		// Same resolution as getClusterMembersInternalNodeAddressesMap: an address without an
		// interconnect entry is skipped, so the list can be shorter than the member count.
		List<Address> memberAddresses = getMemberAddresses();
		List<NodeName> members = new ArrayList<NodeName>(memberAddresses.size());
		for (Address address : memberAddresses)
		{
			NodeName nodeNameForAddress = getNodeName((JGroupsAddress) address);
			if (nodeNameForAddress != null)
			{
				members.add(nodeNameForAddress);
			} else
			{
				Tracer.warn("getClusterMembers: could not determine NodeName for address " + address);
			}
		}

		return members;
	}

	@Override
	public List<NodeName> getNodesBelongingToDifferentZone(String zoneToNotReturnNodesFor)
	{
		// There is no offline branch here. getMemberAddresses returns an empty list offline, so
		// the result is then empty.
		if (zoneToNotReturnNodesFor == null)
		{
			throw new IllegalArgumentException("zoneToNotReturnNodesFor must not be null");
		}
		List<NodeName> nodesToReturn = new ArrayList<NodeName>();
		List<Address> memberAddresses = getMemberAddresses();
		for (Address memberAddress : memberAddresses)
		{
			if (!zoneToNotReturnNodesFor.equals(getZoneNameForAddress(memberAddress)))
			{
				nodesToReturn.add(getNodeName((JGroupsAddress) memberAddress));
			}
		}
		return nodesToReturn;
	}

	/**
	 * Gets the current, up-to-date view of the cluster members, preferably via the RPCManager of the interconnect cache. The information about the members
	 * of the cluster obtained via the transport, in terms of {@link ISPNCacheManager.IBISCacheManager#getMembers()}, does not neccessarily match the cluster
	 * information about the members of the cluster received via the interconnect cache, so the transport is only used as a fallback.
	 * 
	 * @return the member addresses of the cluster. Returns an empty list, if the IS app is offline.
	 */
	protected List<Address> getMemberAddresses()
	{
		if (cmc.isOffline())
		{
			return Collections.emptyList();
		}
		// The interconnect cache's RPCManager view comes first. It is empty when that cache is not
		// running, so the transport list is used, provided a transport exists.
		List<Address> memberAddresses = getMemberAddressesViaCacheRPCManager(getInterConnectCache());
		// fall back to transport
		if (memberAddresses.isEmpty() && cm.getTransport() != null)
		{
			memberAddresses = cm.getMembers();
		}
		return memberAddresses;
	}

	/**
	 * Raw transport view with no cache involved. It is empty offline or when the manager has no
	 * transport.
	 */
	protected List<Address> getMemberAddressesViaTransport()
	{
		if (cmc.isOffline() || cm.getTransport() == null)
		{
			return Collections.emptyList();
		}
		return cm.getMembers();
	}

	/**
	 * A cache that is null or not RUNNING yields an empty list, as does a LOCAL cache, so callers
	 * cannot tell these cases from a real empty view.
	 */
	protected List<Address> getMemberAddressesViaCacheRPCManager(Cache<?> cache)
	{
		if (!isCacheRunning(cache))
		{
			return Collections.emptyList();
		}
		// local caches have no RPCManager members
		if (cache.getCacheConfiguration().getCacheMode() == CacheMode.LOCAL)
		{
			return Collections.emptyList();
		}

		return ((ISPNCache<?>) cache).getISPNCache().getAdvancedCache().getRpcManager().getMembers();
	}

	/**
	 * Polls every 10 ms for up to 5000 ms until each RPCManager member also appears in the
	 * transport list. Example: RPCManager [A,B,C] and transport [A,B] after C dropped fails the
	 * check, so the thread parks 10 ms and retries. On timeout it logs an error and returns
	 * normally.
	 */
	protected void waitForCacheRPCManagerMembersSync(Cache<?> cache)
	{
		if (cmc.isOffline() || cm.getTransport() == null || cache.getCacheConfiguration().getCacheMode() == CacheMode.LOCAL)
		{
			return;
		}

		long failTime = System.currentTimeMillis() + TIMEOUT_FOR_CACHE_VIEW_EQUALITY_CHECK;
		int loopRuns = 0;
		int singleLoopRunWaitDuration = 10;
		List<Address> memberAddressesViaCacheRPCManager = null;
		List<Address> memberAddressesViaTransport = null;
		while (System.currentTimeMillis() < failTime)
		{
			if (cm.getTransport() == null)
			{
				// transport has been stopped, so no members are present anymore
				return;
			}

			memberAddressesViaCacheRPCManager = getMemberAddressesViaCacheRPCManager(cache);
			memberAddressesViaTransport = getMemberAddressesViaTransport();
			if (isAllRPCManagerMembersAlsoTransportMembers(memberAddressesViaCacheRPCManager, memberAddressesViaTransport))
			{
				return;
			} else
			{

				String message = String.format(
						"waitForCacheRPCManagerMembersSync: cache RPCManager has members that are not in the member list of the Transport, waiting 10ms... (memberAddressesViaCacheRPCManager=%s, memberAddressesViaTransport=%s; already waiting for %sms)",
						memberAddressesViaCacheRPCManager, memberAddressesViaTransport, loopRuns * singleLoopRunWaitDuration);
				// The first five waits, about 50 ms in total, are logged at info level. From the
				// sixth wait on, loopRuns exceeds 4 and the message is logged as a warning.
				if ((loopRuns) > 4)
				{
					Tracer.warn(message);
				} else
				{
					Tracer.info(message);
				}
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(singleLoopRunWaitDuration));
			}

			loopRuns++;
		}

		Tracer.errorf(
				"Timeout reached while waiting for cache RPCManager to only contain members also set in the Transport; memberAddressesViaCacheRPCManager=%s, memberAddressesViaTransport=%s",
				memberAddressesViaCacheRPCManager, memberAddressesViaTransport);
		return;

	}

	/**
	 * A subset test, not an equality test. Extra transport members are accepted, and an empty
	 * RPCManager list, such as one from a stopped cache, passes at once.
	 */
	private static boolean isAllRPCManagerMembersAlsoTransportMembers(List<Address> memberAddressesViaCacheRPCManager, List<Address> memberAddressesViaTransport)
	{
		for (Address memberViaRPCManager : memberAddressesViaCacheRPCManager)
		{
			if (!memberAddressesViaTransport.contains(memberViaRPCManager))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Any status other than RUNNING, including starting or stopping, counts as not running.
	 */
	private boolean isCacheRunning(Cache<?> cache)
	{
		if (cache == null)
		{
			return false;
		}
		LifecycleStatus cacheStatus = cache.getStatus();
		if (cacheStatus != LifecycleStatus.RUNNING)
		{
			Tracer.debugf("isCacheRunning('%s'): returning false; cache is in state %s", cache.getCacheConfiguration().getName(), cacheStatus);
			return false;
		}
		return true;
	}

	@Override
	public Set<String> getZonesOfMembersExceptGivenNode(NodeName exceptNodeName)
	{
		if (cmc.isOffline())
		{
			return Collections.singleton("(DEFAULT_ZONE)");
		}
		// When the excluded node is unknown its address is null, equals never matches, and the
		// zones of all members are returned.
		JGroupsAddress exceptNodeAddress = getNodeAddress(exceptNodeName);
		List<Address> memberAddresses = getMemberAddresses();
		Set<String> zones = new HashSet<String>(memberAddresses.size());
		for (Address memberAddress : memberAddresses)
		{
			if (!memberAddress.equals(exceptNodeAddress))
			{
				zones.add(getZoneNameForAddress(memberAddress));
			}
		}
		return zones;
	}

	/**
	 * True only if the executor cache runs here and the given node's address is among that cache's
	 * RPCManager members, which means that node has started the cache too.
	 */
	@Override
	public boolean isExecutorServiceRunningOnSelfAndGivenNode(NodeName clusterMemberNodeName)
	{
		// the cache may not exist yet, isCacheRunning handles null
		Cache<String> distExecSvcCache = getCache(this.distExecutorServiceCacheConfiguration);

		if (!isCacheRunning(distExecSvcCache))
		{
			Tracer.debugf("isExecutorServiceStartedOnSelfAndGivenNode(%s): executorService not started, returning false", clusterMemberNodeName);
			return false;
		}

		List<Address> addressesOfReadyMembers = getMemberAddressesViaCacheRPCManager(distExecSvcCache);

		if (addressesOfReadyMembers.isEmpty())
		{
			return false;
		}

		JGroupsAddress clusterMemberAddress = getNodeAddress(clusterMemberNodeName);
		return clusterMemberAddress != null && addressesOfReadyMembers.contains(clusterMemberAddress);
	}

	@Override
	public int getClusterSize()
	{
		boolean cmcOffline = cmc.isOffline();
		Tracer.debug("cmcOffline :" + cmcOffline);
		if (cmcOffline)
		{
			return 1;
		}

		// Uses the same RPCManager-then-transport member list as getClusterMembers, but counts
		// addresses without resolving names.
		return getMemberAddresses().size();

	}

	/**
	 * Stops at the first ConfigurationException. Caches started earlier in the loop stay started,
	 * and other exceptions propagate without this log line.
	 */
	@Override
	public void startCaches(Collection<CacheConfiguration<?>> cacheConfigurations)
	{
		Tracer.debug("startCaches:");
		for (CacheConfiguration<?> cacheConfig : cacheConfigurations)
		{
			try
			{
				startCache(cacheConfig);
			} catch (ConfigurationException e)
			{
				Tracer.error("Error in configuration of cache " + cacheConfig.getName(), e);
				throw e;
			}
		}
	}

	/**
	 * Starts the cache specified as an argument. If there is a cache with the same name already defined, the existing cache will be started.
	 * 
	 * @param cacheConfiguration
	 * @throws NullPointerException
	 *           if the {@link CacheConfiguration} is {@code null}
	 */
	@Override
	public <T> void startCache(CacheConfiguration<T> cacheConfiguration)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("Start cache " + cacheConfiguration);
		}

		if (cacheConfiguration == null)
		{
			throw new NullPointerException("cacheConfiguration");
		}
		// A registered cache is reused, so each name's Infinispan configuration is defined only
		// once and a stopped cache is simply started again.
		Cache<?> cache = this.caches.get(cacheConfiguration.getName());
		try
		{
			if (cache == null)
			{
				cm.defineConfiguration(cacheConfiguration.getName(),
						this.cacheConfigAdapter.adapt(cacheConfiguration, cm.getCacheManagerConfiguration()));
				cache = new ISPNCache<T>(cacheConfiguration, this);
				this.caches.put(cacheConfiguration.getName(), cache);
			}
		} catch (Exception e)
		{
			IBISTracer.setDefaultDebug();
			Tracer.error("The server failed to start due to the cache " + cacheConfiguration.getName(), e);
			Tracer.error(
					"Please use the SQL query Eg: \"SELECT id, CONVERT(blob_spalte USING utf8mb4) AS blob_utf8 FROM ISPN_TASK_DATA WHERE CONVERT(blob_spalte USING utf8mb4) IS NULL; \" for the reference, to identify which record is causing this issue.");
			IBISTracer.disableLogging();
			throw new IllegalStateException("Failed to start cache " + cacheConfiguration.getName(), e);
		}
		// Runs for both newly created and already registered caches.
		cache.start();
	}

	/**
	 * Returns the name of the node that owns the Address provided, looked up in the interconnect cache.
	 * 
	 * @param address
	 * @return the node name, or {@code null} if it cannot be determined
	 */
	public NodeName getNodeName(JGroupsAddress address)
	{
		// This node's own address resolves directly. Any other address needs a linear scan of the
		// interconnect entries, which returns the first key whose value matches. Entries marked as
		// left still hold their address and still resolve.
		if (address.equals(cm.getAddress()))
		{
			return getNodeName();
		}

		if (!isCacheRunning(getInterConnectCache()))
		{
			Tracer.debug("getNodeName: interConnectCache not running; returning null");
			return null;
		}

		// Try-with-resources closes the entry iterator even when the loop returns early.
		try (CloseableIterable<Map.Entry<CacheKey, JGroupsAddress>> entriesIterable = getInterConnectCache().entriesIterable())
		{
			for (Map.Entry<CacheKey, JGroupsAddress> entry : entriesIterable)
			{
				if (address.equals(entry.getValue()))
				{
					return NodeName.nodeName(entry.getKey().getName());
				}
			}
		}

		Tracer.debug("Unable to find node name for " + address);
		return null;
	}

	public JGroupsAddress getNodeAddress(NodeName nodeNameParam)
	{
		Tracer.info("getNodeAddress:  nodeNameParam : " + nodeNameParam);
		// This node's own name resolves to the local address. Any other name is a direct key
		// lookup, which may return the address of a node marked as left.
		if (getNodeName().equals(nodeNameParam))
		{
			return (JGroupsAddress) cm.getAddress();
		}

		if (!isCacheRunning(getInterConnectCache()))
		{
			Tracer.debug("getNodeAddress: interConnectCache not running; returning null");
			return null;
		}

		return getInterConnectCache().get(CacheKey.cacheKey(nodeNameParam.getName()));
	}

	@Override
	public synchronized void startExecutorService()
	{
		// Returns early while an existing service is not terminated. A terminated service is
		// replaced by a new one on a restarted cache.
		if (this.defaultDistributedExecutorService != null && !this.defaultDistributedExecutorService.getStatus().isTerminated())
		{
			Tracer.debug("startDefaultExecutorService: defaultDistributedExecutorService already started");
			return;
		}

		startCache(distExecutorServiceCacheConfiguration);

		this.defaultDistributedExecutorService = new ISPNDistributedExecutorService<String>("Default", (ISPNCache<String>) getCache(distExecutorServiceCacheConfiguration));

		this.defaultDistributedExecutorService.start();
	}

	@Override
	public void stopExecutorService()
	{
		// Stops the service, then its cache if it is running, and clears the field. stop() later
		// skips that cache because it is no longer running.
		if (this.defaultDistributedExecutorService != null)
		{
			this.defaultDistributedExecutorService.stop();
			Cache<String> cache = getCache(distExecutorServiceCacheConfiguration);
			if (cache.getStatus().isRunning())
			{
				cache.stop();
			}
			this.defaultDistributedExecutorService = null;
		}
	}

	@Override
	public boolean isExecutorServiceRunning()
	{
		return this.defaultDistributedExecutorService != null;
	}

	@Override
	public DistributedExecutorService getExecutorService()
	{
		// Before startExecutorService has run, work goes to the interconnect executor instead,
		// with a warning.
		if (this.defaultDistributedExecutorService == null)
		{
			Tracer.warn("getExecutorService: defaultDistributedExecutorService not initialized; using interConnectCacheDistributedExecutorService");
			return this.interConnectCacheDistributedExecutorService;
		}
		return this.defaultDistributedExecutorService;
	}

	@Override
	public DistributedExecutorService getAdvancedExecutorService()
	{
		return this.interConnectCacheDistributedExecutorService;
	}

	@Override
	public LockService getLockService()
	{
		return this.lockService;
	}

	@Override
	public void waitForStateTransferAfterMemberLeft(Cache<?>... cachesToWaitFor)
	{
		// Only distributed caches are passed on; replicated and local caches are dropped by
		// getDistributedISPNCaches.
		ISPNHelper.waitForRehashToComplete(getDistributedISPNCaches(cachesToWaitFor));
	}

	@Override
	public void waitForStateTransferAfterMemberJoined(Cache<?>... cachesToWaitFor)
	{
		ISPNHelper.waitForInitRehashToComplete(getDistributedISPNCaches(cachesToWaitFor));
	}

	/**
	 * Filters by cache mode and unwraps each distributed cache to its Infinispan cache. Any
	 * non-distributed cache is logged and skipped, so an empty array is possible.
	 */
	private static org.infinispan.Cache[] getDistributedISPNCaches(Cache<?>... cachesArray)
	{
		List<org.infinispan.Cache> ispnCaches = new ArrayList<org.infinispan.Cache>();
		for (Cache<?> cache : cachesArray)
		{
			if (cache.getCacheConfiguration().getCacheMode().isDistributed())
			{
				ispnCaches.add(((ISPNCache<?>) cache).getISPNCache());
			} else
			{
				Tracer.debug("getDistributedISPNCaches: skipped cache " + cache + ": not distributed");
			}
		}

		return ispnCaches.toArray(new org.infinispan.Cache[ispnCaches.size()]);

	}

	/**
	 * Reads the Infinispan component status of the wrapped cache. It is used to detect that the
	 * interconnect cache is shutting down and cannot serve calls.
	 */
	private static boolean isInvocationsOnCacheAllowed(Cache<?> cache)
	{
		return ((ISPNCache<?>) cache).getISPNCache().getStatus().allowInvocations();
	}

	/**
	 * An Infinispan manager that also holds the owning CacheManager, so code that only has the
	 * Infinispan manager can reach this layer.
	 */
	public static class IBISCacheManager extends DefaultCacheManager
	{
		private final CacheManager iscm;

		public IBISCacheManager(CacheManager iscm, GlobalConfiguration globalConfiguration, boolean start)
		{
			super(globalConfiguration, start);
			this.iscm = iscm;
		}

		public CacheManager getCacheManager()
		{
			return iscm;
		}

	}

	/**
	 * Registered on cm in start() and removed first in stop().
	 */
	@Listener
	public class MemberLeftCacheManagerListener
	{
		/**
		 * Outside this manager's own shutdown, any stopped cache other than the executor-service
		 * cache is treated as fatal and shuts down the whole runtime, if one is registered.
		 */
		@CacheStopped
		public void cacheStopped(CacheStoppedEvent evt)
		{
			// During shutdown, cache values may be transferred to other nodes.
			// So in this case that doesn't mean that the node is dead.
			if (lifecycleSupport.getStatus().isStopping())
			{
				return;
			}

			// a stopped executor service cache is no reason to shut down
			if (distExecutorServiceCacheConfiguration.getName().equals(evt.getCacheName()))
			{
				return;
			}

			Tracer.error("Cache stopped unexpectedly: " + evt.getCacheName());
			IBISRuntime runtime = ServerComponentRegistry.getInstance().getRuntime();
			if (runtime != null)
			{
				runtime.shutdown();
			}
		}

		/**
		 * Merges are only logged; no membership handling follows.
		 */
		@Merged
		public void merged(MergeEvent evt)
		{
			Tracer.error("merged: " + evt);
		}

		/**
		 * Feeds the manager's old and new member lists into the member-left handshake as the
		 * view-change signal.
		 */
		@ViewChanged
		public void viewChanged(ViewChangedEvent evt)
		{
			Tracer.info("viewChanged: " + evt);

			List<Address> oldMembers = evt.getOldMembers();
			List<Address> newMembers = evt.getNewMembers();

			performMemberLeftHandling(oldMembers, newMembers, MemberLeftTrigger.CACHEMANAGER_VIEW_CHANGE);

		}
	}

	@Listener
	public class InterConnectCacheTopologyChangedCacheListener
	{
		/**
		 * Pre-events are ignored. Membership is read from the consistent hashes at the start and
		 * end of the topology change.
		 */
		@TopologyChanged
		public void topologyChanged(TopologyChangedEvent evt)
		{
			if (evt.isPre())
			{
				return;
			}

			List<Address> oldMembers = evt.getConsistentHashAtStart().getMembers();
			List<Address> newMembers = evt.getConsistentHashAtEnd().getMembers();
			if (oldMembers.size() != newMembers.size())
			{
				Tracer.info("topologyChanged (with different cluster size): " + evt);
			}

			performMemberLeftHandling(oldMembers, newMembers, MemberLeftTrigger.CACHE_TOPOLOGY_CHANGE);

		}
	}

	/**
	 * Handshake example: address X disappears and the view change arrives first. putIfAbsent
	 * stores CACHEMANAGER_VIEW_CHANGE and returns null, so nothing else happens. When the topology
	 * change follows, putIfAbsent returns the other trigger, the entry is removed and one
	 * MemberLeftThread starts. A repeated identical trigger only logs a warning and leaves the
	 * entry pending.
	 */
	private void performMemberLeftHandling(List<Address> oldMembers, List<Address> newMembers, MemberLeftTrigger memberLeftTrigger)
	{
		for (Address oldMember : oldMembers)
		{
			if (!newMembers.contains(oldMember))
			{
				// This return leaves the whole method, so the rejoin cleanup below is also skipped
				// while the interconnect cache refuses invocations.
				if (!isInvocationsOnCacheAllowed(getInterConnectCache()))
				{
					Tracer.debug("InterConnect is not in operation condition, ignoring view/topology change");
					return;
				}
				// putIfAbsent is atomic, so when both listeners report X concurrently exactly one
				// inserts and the other sees the first trigger.
				MemberLeftTrigger previousMemberLeftTrigger = memberLeftNodesForEventCreation.putIfAbsent((JGroupsAddress) oldMember, memberLeftTrigger);
				if (previousMemberLeftTrigger != null)
				{
					if (previousMemberLeftTrigger != memberLeftTrigger)
					{
						memberLeftNodesForEventCreation.remove(oldMember);
						// both triggers have been fired for this member, this means event creation can happen
						// however, we need to wait inside an new thread because we're in a notification thread.
						new MemberLeftThread((JGroupsAddress) oldMember, memberLeftTrigger).start();
					} else
					{
						Tracer.warn("performMemberLeftHandling: got the same trigger twice: " + memberLeftTrigger);
					}
				}
			}
		}
		// If X rejoins before the second signal arrives, its pending entry is dropped and no
		// member-left event follows for that departure.
		for (Address newMember : newMembers)
		{
			if (!oldMembers.contains(newMember))
			{
				// a (re)joined member is no longer pending as left
				memberLeftNodesForEventCreation.remove(newMember);
			}
		}

	}

	private class MemberLeftThread extends Thread
	{
		private final JGroupsAddress addressOfLeftMember;

		private final MemberLeftTrigger lastMemberLeftTrigger;

		public MemberLeftThread(JGroupsAddress addressOfLeftMember, MemberLeftTrigger lastMemberLeftTrigger)
		{
			// The thread name combines this node's name with the departed address.
			super("IS-" + getNodeName().getName() + "-MemberLeft-" + addressOfLeftMember);
			this.addressOfLeftMember = addressOfLeftMember;
			this.lastMemberLeftTrigger = lastMemberLeftTrigger;
		}

		@Override
		public void run()
		{
			// The left node's interconnect entry still holds its address, so a reverse lookup can
			// still find its name.
			NodeName nodeNameOfLeftMember = getNodeName(addressOfLeftMember);
			if (nodeNameOfLeftMember == null)
			{
				// this is no MemberLeft-event - we couldn't determine the node name
				Tracer.warn("No MemberLeft-event fired; unable to determine node name for " + addressOfLeftMember);
				return;
			}
			Cache<JGroupsAddress> interConnectCache = getInterConnectCache();

			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("MemberLeft of " + addressOfLeftMember + " (last trigger: " + lastMemberLeftTrigger
						+ ")\nall members via RPCManager of InterConnectCache: " + getMemberAddressesViaCacheRPCManager(interConnectCache)
						+ "\nall members via Transport: " + cm.getTransport().getMembers());
			} else
			{
				Tracer.info("MemberLeft of " + addressOfLeftMember + " (last trigger: " + lastMemberLeftTrigger + ")");
			}

			// wait until the members of the interconnect cache RPCManager are also members of the transport
			if (isInvocationsOnCacheAllowed(interConnectCache))
			{
				waitForCacheRPCManagerMembersSync(interConnectCache);
			}

			// Marks the entry before firing the event. Invocations are checked again because the
			// cache may have started stopping during the wait.
			markAsLeftMemberInInterConnectCache(nodeNameOfLeftMember);

			// if the interconnect cache is in a state where it does not allow invocations, we are already shutting down.
			if (isInvocationsOnCacheAllowed(interConnectCache))
			{
				fireMemberLeft(nodeNameOfLeftMember);
			} else
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug(
							"No member left event fired: interConnect Cache does not allow invocations (status: " + interConnectCache.getStatus() + ")");
				}
			}
		}

		private void markAsLeftMemberInInterConnectCache(NodeName nodeNameOfLeftMember)
		{
			Cache<JGroupsAddress> interConnectCache = getInterConnectCache();
			try
			{
				// Only the coordinator writes the mark, so it is written once and replication
				// carries it to the other nodes.
				if (cm.isCoordinator())
				{
					// Re-puts the same address with the left attribute. On the nodes, this update
					// reaches entryModified, which sees the attribute and fires no joined event.
					interConnectCache.put(CacheKey.cacheKey(nodeNameOfLeftMember.getName()), addressOfLeftMember, LEFT_CACHE_VALUE_ATTRIBUTE);
				}
			} catch (Exception ex)
			{
				/*
				 * If the interconnect cache is stopping or terminated, log a simple statement, otherwise an error.
				 */
				if (interConnectCache.getStatus() == LifecycleStatus.TERMINATED || interConnectCache.getStatus() == LifecycleStatus.STOPPING)
				{
					Tracer.debug("MemberLeftThread.run: no cache update done - interconnect cache is stopping/terminated");
				} else
				{
					Tracer.error("Failed to mark node '" + addressOfLeftMember + "' as left inside interconnect cache", ex);
				}
			}
		}
	}

	/**
	 * Fires member joined events when node entries are added to or modified in the interconnect cache.
	 */
	private class InterConnectCacheNodeEntryAddedCacheListener implements CacheListener<JGroupsAddress>
	{
		@Override
		public void entryCreated(CacheChangeEvent<JGroupsAddress> evt)
		{
			// Only entries created by another node fire a joined event, so this node's own
			// registration does not report itself.
			if (evt.isOriginLocal())
			{
				return;
			}
			fireMemberJoined(NodeName.nodeName(evt.getKey().getName()));
		}

		/**
		 * Removals are ignored; departure is handled only through the view and topology handshake.
		 */
		@Override
		public void entryRemoved(CacheChangeEvent<JGroupsAddress> evt)
		{
		}

		@Override
		public void entryModified(CacheChangeEvent<JGroupsAddress> evt)
		{
			// Fires a joined event for any modification, local or remote, unless the entry carries
			// the left mark. An example is a rejoining node overwriting its left-marked entry.
			String leftCacheValueAttributeValue = evt.getCache().getAttributeValue(evt.getKey(), LEFT_CACHE_VALUE_ATTRIBUTE.getName());
			if (LEFT_CACHE_VALUE_ATTRIBUTE.getValue().equals(leftCacheValueAttributeValue))
			{
				// marked as left again
				return;
			}
			fireMemberJoined(NodeName.nodeName(evt.getKey().getName()));
		}
	}
}

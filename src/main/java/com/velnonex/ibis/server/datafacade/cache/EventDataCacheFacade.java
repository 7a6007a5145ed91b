/*
 * Keeps three kinds of client data in caches taken from the cache manager: per-client event
 * queues, subscribed client infos keyed by client UID, and per-workflow watch mode configurations.
 * Events are appended under a key lock to a cache that is local to each node. Reading events runs
 * CollectLocalEventDataListCallable on every node; each node removes its own queue for the client
 * and returns it, and the results are merged into one list. Watch mode configurations are stored
 * as serialized strings and rebuilt on read. Setting an empty list of configurations deletes the
 * workflow's entry.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.data.ClientSubscriptionInfo;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.EventDataList;
import com.velnonex.ibis.server.datafacade.EventDataFacade;
import com.velnonex.ibis.server.workflow.watchmode.ServerWatchModeConfiguration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EventDataCacheFacade extends AbstractDataCacheFacade implements EventDataFacade {

    protected static final IBISTracer Tracer = IBISTracer
            .getTracer(EventDataCacheFacade.class);

    /**
     * Cache with local list of events. Not replicated, must be collected from all nodes by calling
     * {@link #getEventListAndClearQueue(String)}
     * <p>
     * CacheKey = clientUID
     */
    private final Cache<EventDataList> eventListLocalCache;

    /**
     * Subscribed clients
     * <p>
     * Cache Key: clientUID
     */
    private final Cache<ClientSubscriptionInfo> clientSubscriptionInfoCache;

    /**
     * Configured workflow watch mode (client-side) infos.
     *
     *<p>
     * CacheKey = workflowName
     * <p>
     * Value = StringListProperty, each String is a serialized ServerWatchModeConfiguration
     */
    private final Cache<StringListProperty> clientWatchModeInfosCache;

    public EventDataCacheFacade(CacheManager cm) {
        super(cm);
        // The event cache must be transactional, because addEvent wraps it in a
        // LockedCacheEntryUpdater, whose constructor throws IllegalArgumentException otherwise.
        this.eventListLocalCache = getCacheAndAddToCachesList(CacheConfigurations.EVENT_LIST_LOCAL);
        this.clientSubscriptionInfoCache = getCacheAndAddToCachesList(CacheConfigurations.SUBSCRIBED_CLIENTS);
        this.clientWatchModeInfosCache = getCacheAndAddToCachesList(CacheConfigurations.CLIENT_WATCHMODE_INFOS);
    }

    @Override
    public void addEvent(final String clientUID, final EventData eventData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- addEvent(clientUID=" + clientUID + ")");
        }
        // The read-append-put runs inside one transaction with the client's key locked, so
        // concurrent addEvent calls for the same client on this node do not overwrite each other's
        // lists.
        CacheKey clientUIDCacheKey = CacheKey.cacheKey(clientUID);
        LockedCacheEntryUpdater<EventDataList> updater = new LockedCacheEntryUpdater<EventDataList>("addEvent", eventListLocalCache, clientUIDCacheKey) {

            @Override
            public EventDataList getNewValue(EventDataList oldValue) {
                // The first event for a client finds no entry, so a new list [e1] is stored; the
                // next call gets [e1] back and stores [e1, e2].
                EventDataList newEventDataList = (oldValue != null) ? oldValue : new EventDataList();
                newEventDataList.add(eventData);
                return newEventDataList;
            }
        };
        // Blocks until the lock is held. If the lock still fails after the retry limit (3 by
        // default), or the commit fails, a RuntimeException reaches the caller and the event is
        // not stored.
        updater.lockAndPerform();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- DONE with addEvent(clientUID=" + clientUID + ")");
        }
    }

    @Override
    public EventDataList getEventListAndClearQueue(final String clientUID) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getEventListAndClearQueue(clientUID=" + clientUID + ")");
        }

        // Node lists are appended in the order of the returned futures, so events are grouped by
        // node rather than ordered across nodes.
        EventDataList eventDataList = new EventDataList();
        for (CompletableFuture<EventDataList> eventDataListFuture : getEventDataListFuturesFromAllNodes(clientUID)) {
            EventDataList eventDataListFromSingleNode = null;
            try {
                // Blocks until that node answers. Any failure, interruption included, is only
                // logged; that node adds nothing, and the other nodes are still merged.
                eventDataListFromSingleNode = eventDataListFuture.get();
            } catch (Exception e) {
                Tracer.error("Error getting EventDataList from node", e);
            }
            // A null result means the node had no queue for this client, or had no event cache.
            if (eventDataListFromSingleNode != null) {
                eventDataList.addAll(eventDataListFromSingleNode);
            }
        }

        // Never null: the list is empty when no node had events or when the task could not be
        // started.
        return eventDataList;
    }

    private List<CompletableFuture<EventDataList>> getEventDataListFuturesFromAllNodes(String clientUID) {
        final List<CompletableFuture<EventDataList>> eventListOnNodes;
        try {
            // The callable is wrapped in a task, and executeEverywhere submits it to all nodes,
            // giving back one future per node.
            DistributedTaskBuilder<EventDataList> distributedTaskBuilder = eventListLocalCache
                    .getCacheManager()
                    .getExecutorService()
                    .<EventDataList>createDistributedTaskBuilder(
                            new CollectLocalEventDataListCallable(clientUID));
            eventListOnNodes = eventListLocalCache.getCacheManager().getExecutorService()
                    .executeEverywhere(distributedTaskBuilder.build());
        } catch (Exception e) {
            Tracer.error("Error invoking CollectLocalEventDataListCallable", e);
            return Collections.emptyList();
        }
        return eventListOnNodes;
    }

    @Override
    public ClientSubscriptionInfo getSubscribedClient(String clientUID) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getSubscribedClient(clientUID=" + clientUID + ")");
        }
        return clientSubscriptionInfoCache.get(CacheKey.cacheKey(clientUID));
    }

    @Override
    public void setSubscribedClient(ClientSubscriptionInfo clientInfo) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- setSubscribedClient(clientUID=" + clientInfo.getClientUID() + ")");
        }
        // The return values are skipped because the old value is not needed; a later put for the
        // same UID replaces the earlier info.
        clientSubscriptionInfoCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(clientInfo.getClientUID()), clientInfo);
    }

    @Override
    public ClientSubscriptionInfo removeSubscribedClient(String clientUID) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- removeSubscribedClient(clientUID=" + clientUID + ")");
        }
        // Returns whatever the cache's remove gives back for the key.
        return clientSubscriptionInfoCache.remove(CacheKey.cacheKey(clientUID));
    }

    @Override
    public List<ClientSubscriptionInfo> getSubscribedClients() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getSubscribedClients()");
        }
        // The result is a new ArrayList, so changing it does not change the cache's values
        // collection.
        return new ArrayList<>(clientSubscriptionInfoCache.values());
    }

    @Override
    public List<ServerWatchModeConfiguration> getClientWatchModeInfoForWorkflow(String workflowName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getClientWatchModeInfosForWorkflow(workflowName=" + workflowName + ")");
        }
        StringListProperty watchModeInfos = clientWatchModeInfosCache.get(CacheKey.cacheKey(workflowName));
        // A workflow with no stored entry yields an empty list instead of null.
        if (watchModeInfos == null) {
            return Collections.emptyList();
        }
        List<String> watchModeInfoList = watchModeInfos.getValue();
        List<ServerWatchModeConfiguration> configurations = new ArrayList<>(watchModeInfoList.size());
        // Each stored string is rebuilt with ServerWatchModeConfiguration.build, the counterpart
        // of serializeAsString used when storing, and list order is kept.
        for (String watchModeInfo : watchModeInfoList) {
            configurations.add(ServerWatchModeConfiguration.build(watchModeInfo));
        }
        return configurations;
    }

    @Override
    public void setClientWatchModeInfoForWorkflow(String workflowName, List<ServerWatchModeConfiguration> watchModeConfigurations) {
        // An empty list removes the entry instead of storing an empty property, so the workflow
        // drops out of getWatchedWorkflows. A null list throws NullPointerException here.
        if (watchModeConfigurations.isEmpty()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("-----CACHE----- setClientWatchModeInfosForWorkflow(workflowName="
                        + workflowName + "), infos list empty -> removing entry");
            }
            clientWatchModeInfosCache.remove(CacheKey.cacheKey(workflowName));
            return;
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- setClientWatchModeInfosForWorkflow(workflowName="
                    + workflowName + "), infos list size: " + watchModeConfigurations.size());
        }
        // The whole list is replaced by the new one; nothing is merged with configurations stored
        // earlier.
        StringListProperty watchModeInfosProperty = new StringListProperty("WatchModeInfos");
        watchModeInfosProperty.setValue(getWatchModeConfigurationsAsStringList(watchModeConfigurations));
        clientWatchModeInfosCache.withFlags(
                Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(workflowName), watchModeInfosProperty);
    }

    /**
     * Converts each configuration with serializeAsString, keeping the input order;
     * getClientWatchModeInfoForWorkflow reverses this.
     */
    private List<String> getWatchModeConfigurationsAsStringList(List<ServerWatchModeConfiguration> watchModeConfigurations) {
        List<String> list = new ArrayList<>(watchModeConfigurations.size());
        for (ServerWatchModeConfiguration configuration: watchModeConfigurations) {
            list.add(configuration.serializeAsString());
        }
        return list;
    }

    @Override
    public Collection<String> getWatchedWorkflows() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("-----CACHE----- getWatchedWorkflows()");
        }
        // The watched workflows are the key names of the watch mode cache; an entry is removed
        // when it is set with an empty list.
        return CacheFacadeUtil.getCacheKeyNames(clientWatchModeInfosCache);
    }

    /**
     * Transfer a List of all EventData entries for the given clientUID from the current cluster node. Returns
     * null if not found (hint: execute on all nodes)
     *
     * <b>Attention:</b> this method also clears the local event list in the cache!
     *
     */
    static class CollectLocalEventDataListCallable implements CacheCallable<EventDataList> {

        private static final long serialVersionUID = 1L;
        /**
         * Only the client UID is carried to each node; the cache is looked up there through the
         * cache manager passed to call.
         */
        private final String clientUID;

        public CollectLocalEventDataListCallable(String clientUID) {
            this.clientUID = clientUID;
        }

        @Override
        public EventDataList call(CacheManager cm) throws Exception {
            Cache<EventDataList> eventCache =
                    cm.getCache(CacheConfigurations.EVENT_LIST_LOCAL);
            // A node without the event cache contributes null, which getEventListAndClearQueue
            // skips.
            if (eventCache == null) {
                return null;
            }
            // get and remove -> clear the local list
            EventDataList eventDataList = eventCache.remove(CacheKey.cacheKey(clientUID));
            if (Tracer.isDebugEnabled()) {
                if (eventDataList != null) {
                    Tracer.debug("CollectLocalEventDataListCallable: " + Integer.toString(eventDataList.size()) + " event(s) for clientUID " + clientUID);
                }
            }
            // Null when this node held no events for the client.
            return eventDataList;
        }

    }

}

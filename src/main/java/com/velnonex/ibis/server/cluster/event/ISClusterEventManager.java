/*
 * Broadcasts cluster-wide notifications that a server is ready or that maintenance mode was
 * switched on or off, and passes them to listeners registered on each node. A fire method reads
 * the local node name from the CacheManager, wraps it in a small task and hands the task to the
 * distributed executor to run everywhere. On each node that runs it, the task looks up that node's
 * own manager through ServerComponentRegistry and calls the matching fireLocalEvents method, which
 * loops over that node's listeners, so listener lists are per node.
 */
package com.velnonex.ibis.server.cluster.event;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ISClusterEventManager {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ISClusterEventManager.class);

    /**
     * Copy-on-write list: each fire loop iterates a snapshot, so a listener added or removed
     * during delivery only takes effect from the next event and never causes
     * ConcurrentModificationException.
     */
    List<ISClusterListener> listeners = new CopyOnWriteArrayList<ISClusterListener>();
    
    private final CacheManager cacheManager;

    public ISClusterEventManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void addListener(ISClusterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ISClusterListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void fireServerReady() {
        NodeName nodeName = cacheManager.getNodeName();
        Tracer.debugf("fireServerReady: %s", nodeName);
        distributeEventOnCluster(new ServerReadyEventCallable(nodeName));
    }

    public void fireLocalMaintenanceModeActivated() {
        NodeName nodeName = cacheManager.getNodeName();
        Tracer.debugf("fireLocalMaintenanceModeActivated: %s", nodeName);
        distributeEventOnCluster(new LocalMaintenanceModeActivatedEventCallable(nodeName));
    }

    public void fireLocalMaintenanceModeDeactivated() {
        NodeName nodeName = cacheManager.getNodeName();
        Tracer.debugf("fireLocalMaintenanceModeDeactivated: %s", nodeName);
        distributeEventOnCluster(new LocalMaintenanceModeDeactivatedEventCallable(nodeName));
    }

    /**
     * Builds a distributed task from the callable and submits it through executeEverywhere;
     * nothing is read back from the other nodes here.
     */
    private void distributeEventOnCluster(CacheCallable callable) {
        DistributedExecutorService executorService = cacheManager.getExecutorService();
        DistributedTaskBuilder builder = executorService.createDistributedTaskBuilder(callable);
        executorService.executeEverywhere(builder.build());
    }

    public void fireLocalEventsForServerReady(NodeName nodeName) {
        // Each listener gets its own new event object. An exception from one listener propagates
        // out, and the remaining listeners in the snapshot are not called. A null nodeName throws
        // IllegalArgumentException only when at least one listener is registered.
        for (ISClusterListener listener : listeners) {
            listener.serverReady(new ISClusterEvent(nodeName));
        }
    }

    public void fireLocalEventsForLocalMaintenanceModeActivated(NodeName nodeName) {
        for (ISClusterListener listener : listeners) {
            listener.localMaintenanceModeActivated(new ISClusterEvent(nodeName));
        }
    }

    public void fireLocalEventsForLocalMaintenanceModeDeactivated(NodeName nodeName) {
        for (ISClusterListener listener : listeners) {
            listener.localMaintenanceModeDeactivated(new ISClusterEvent(nodeName));
        }
    }

    /**
     * Static, so the task carries only the node name and no reference to the sending manager; the
     * executing node supplies its own manager through the registry.
     */
    private static class ServerReadyEventCallable implements CacheCallable<Void> {

        private final NodeName nodeName;

        private ServerReadyEventCallable(NodeName nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            // Skips the node whose name equals the sender's, so the ready notification reaches
            // only the other nodes; the maintenance-mode tasks below have no such check and notify
            // listeners on every node that runs them.
            if (!cm.getNodeName().equals(nodeName)) {
                ServerComponentRegistry.getInstance().getISClusterEventManager().fireLocalEventsForServerReady(nodeName);
            }
            return null;
        }
    }

    private static class LocalMaintenanceModeActivatedEventCallable implements CacheCallable<Void> {
        private final NodeName nodeName;

        private LocalMaintenanceModeActivatedEventCallable(NodeName nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            ServerComponentRegistry.getInstance().getISClusterEventManager()
                    .fireLocalEventsForLocalMaintenanceModeActivated(nodeName);
            return null;
        }
    }

    private static class LocalMaintenanceModeDeactivatedEventCallable implements CacheCallable<Void> {
        private final NodeName nodeName;

        private LocalMaintenanceModeDeactivatedEventCallable(NodeName nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            ServerComponentRegistry.getInstance().getISClusterEventManager()
                    .fireLocalEventsForLocalMaintenanceModeDeactivated(nodeName);
            return null;
        }
    }
}

/*
 * Keeps one registry of multiplexer instances for each CacheManager, and inside it one
 * MultiplexerInstance for each pair of multiplexer name-and-id and workflow name, compared without
 * regard to case. A static, synchronized map hands out the manager for a cache manager and creates
 * it on first request. The no-argument getManager takes the cache manager from the server's data
 * facade. Workflows register instances with initMuxInstance, look them up with getMuxInstance, and
 * drop them with removeMuxInstance, which also clears the instance's coordinator cache entry.
 * clearAllInstances forgets every manager, so the next getManager call starts with an empty
 * instance map.
 */
package com.velnonex.ibis.plugins.mux;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiplexerInstancesManager {
    static final IBISTracer Tracer = IBISTracer.getTracer(MultiplexerInstancesManager.class);
    /**
     * A plain HashMap, used only inside the synchronized static methods getManager(CacheManager)
     * and clearAllInstances.
     */
    private static final Map<CacheManager, MultiplexerInstancesManager> INSTANCES_PER_CACHEMANAGER = new HashMap<>(1);

    /**
     * A concurrent map, because the instance methods are not synchronized and can be called from
     * several threads on the same manager.
     */
    private final ConcurrentHashMap<MultiplexerInstanceKey, MultiplexerInstance> multiplexerInstances
                                                                    = new ConcurrentHashMap<>();
    private final CacheManager cacheManager;


    public MultiplexerInstancesManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public static MultiplexerInstancesManager getManager() {
        return getManager(getDefaultCacheManager());
    }

    private static CacheManager getDefaultCacheManager() {
        // Requires the registered data facade to be a CacheBasedDataFacade; any other facade makes
        // the cast throw ClassCastException.
        return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
    }


    /**
     * Creates and caches a manager per cache manager on first use, so repeated calls with the same
     * cache manager return the same object until clearAllInstances runs.
     */
    public static synchronized MultiplexerInstancesManager getManager(CacheManager cacheManager) {
        MultiplexerInstancesManager multiplexerInstancesManager = INSTANCES_PER_CACHEMANAGER.get(cacheManager);
        if (multiplexerInstancesManager == null) {
            multiplexerInstancesManager = new MultiplexerInstancesManager(cacheManager);
            INSTANCES_PER_CACHEMANAGER.put(cacheManager, multiplexerInstancesManager);
        }
        return multiplexerInstancesManager;
    }

    public static synchronized void clearAllInstances() {
        INSTANCES_PER_CACHEMANAGER.clear();
    }


    /**
     * Never returns null: a key with no entry is logged as a warning, and a new instance is built
     * with the constructor that takes no runs-parallel setting. putIfAbsent followed by get means
     * that concurrent callers who both miss end up sharing whichever instance was inserted first.
     */
    public MultiplexerInstance getMuxInstance(String multiplexerNameAndId, String workflowName) {
        MultiplexerInstanceKey multiplexerInstanceKey = new MultiplexerInstanceKey(multiplexerNameAndId, workflowName);
        MultiplexerInstance multiplexerInstance = multiplexerInstances.get(multiplexerInstanceKey);
        if (multiplexerInstance == null) {
            Tracer.warn("no MultiplexerInstance registered for '" + multiplexerNameAndId + "' in workflow '"+workflowName+"'");
            multiplexerInstances.putIfAbsent(multiplexerInstanceKey, new MultiplexerInstance(multiplexerNameAndId, workflowName, cacheManager));
            multiplexerInstance = multiplexerInstances.get(multiplexerInstanceKey);
        }

        return multiplexerInstance;
    }

    public void initMuxInstance(String moduleNameAndId, WorkflowData wfData) {
        Tracer.debugf("initMuxInstance: moduleNameAndId=%s", moduleNameAndId);
        // The key lowercases both parts, so "Mux_1"/"Orders" and "mux_1"/"orders" address the same
        // entry.
        MultiplexerInstanceKey multiplexerInstanceKey = new MultiplexerInstanceKey(moduleNameAndId, wfData.getWorkflowName());

        MultiplexerInstance multiplexerInstance =
                new MultiplexerInstance(moduleNameAndId, wfData.getRunsParallel(), wfData.getWorkflowName(), cacheManager);

        // An existing entry is kept unchanged; the newly built instance, which carries the
        // workflow's runs-parallel flag, is stored only when nothing is registered under the key.
        MultiplexerInstance existingMuxInstance = multiplexerInstances.get(multiplexerInstanceKey);
        if (existingMuxInstance == null) {
            multiplexerInstances.put(multiplexerInstanceKey, multiplexerInstance);
        }
    }


    public void removeMuxInstance(String moduleNameAndId, WorkflowData wfData) {
        Tracer.debugf("removeMuxInstance: moduleNameAndId=%s", moduleNameAndId);
        MultiplexerInstanceKey multiplexerInstanceKey = new MultiplexerInstanceKey(moduleNameAndId, wfData.getWorkflowName());

        // Removing first means an unknown key does nothing, and the coordinator cache entry is
        // cleared only for an instance that was actually registered.
        MultiplexerInstance multiplexerInstance = multiplexerInstances.remove(multiplexerInstanceKey);
        if (multiplexerInstance != null) {
            multiplexerInstance.removeMuxCoordinatorCacheEntry();
        }
    }


    // the multiplexerNameAndId and workflowName fields are lowercase
    private static class MultiplexerInstanceKey {
        private final String multiplexerNameAndId;
        private final String workflowName;

        /**
         * Both arguments must be non-null because toLowerCase is called on them; the lowercasing
         * here is what makes equals and hashCode ignore case.
         */
        private MultiplexerInstanceKey(String multiplexerNameAndId, String workflowName) {
            this.multiplexerNameAndId = multiplexerNameAndId.toLowerCase();
            this.workflowName = workflowName.toLowerCase();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MultiplexerInstanceKey that = (MultiplexerInstanceKey) o;

            if (multiplexerNameAndId != null ? !multiplexerNameAndId.equals(that.multiplexerNameAndId) : that.multiplexerNameAndId != null)
                return false;
            if (workflowName != null ? !workflowName.equals(that.workflowName) : that.workflowName != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the two lowercased fields as 31 times the name hash plus the workflow hash,
            // which matches equals.
            int result = multiplexerNameAndId != null ? multiplexerNameAndId.hashCode() : 0;
            result = 31 * result + (workflowName != null ? workflowName.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MultiplexerInstanceKey{" +
                    "multiplexerNameAndId='" + multiplexerNameAndId + '\'' +
                    ", workflowName='" + workflowName + '\'' +
                    '}';
        }
    }
}

/*
 * Reports the local node's cluster role and configuration over JMX. Each getter looks up the cache
 * manager or its configuration through the server component registry on every call, so nothing is
 * cached. All getters but isActiveNodeCoordinator wrap failures in RuntimeException with a message
 * naming the value. The configured local node name feeds both getNodeName and the maintenance mode
 * check.
 */
package com.velnonex.ibis.server.jmx.node;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;

public class NodeInfo implements NodeInfoMBean {

    public boolean isCoordinator() {
        try {
            return getCacheManager().isCoordinator();
        } catch (Exception e) {
            throw new RuntimeException("Error determining coordinator", e);
        }
    }

    public boolean isSingleMode() {
        try {
            return getCacheManagerConfiguration().isOffline();
        } catch (Exception e) {
            throw new RuntimeException("Error determining OperationMode", e);
        }
    }

    public String getRuntimeDataBackupStore() {
        try {
            // name() yields the enum constant's declared name, for example DB.
            return getCacheManagerConfiguration().getRuntimeDataBackupStore().name();
        } catch (Exception e) {
            throw new RuntimeException("Error determining RuntimeDataBackupStore", e);
        }
    }
    
    public String getNodeName(){
        try {
            return getLocalNodeName().getName();
        } catch (Exception e) {
            throw new RuntimeException("Error determining node name", e);
        }
    }
    
    public boolean getLocalMaintenanceMode(){
        try {
            NodeName nodeName = getLocalNodeName();
            return ServerComponentRegistry.getInstance().
                    getMaintenanceModeManager().isNodeMaintenanceMode(nodeName);
        } catch (Exception e) {
            throw new RuntimeException("Error determining OperationMode", e);
        }        
    }
    
    /**
     * Unlike the other getters, exceptions here propagate unwrapped, and no cache manager is
     * needed.
     */
    public boolean isActiveNodeCoordinator(){
       return ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().isActiveNodeCoordinator();
    }
    
    private NodeName getLocalNodeName(){
        return getCacheManagerConfiguration().getNodeName();
    }
    
    private CacheManagerConfiguration getCacheManagerConfiguration() {
        return getCacheManager().getConfiguration();
    }

    private CacheManager getCacheManager() {
        // Casts to CacheDataFacade, so a registry holding another facade type makes every getter
        // except isActiveNodeCoordinator fail.
        return ((CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
    }
}

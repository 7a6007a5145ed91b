package com.velnonex.ibis.server.cluster.event;

/**
 * Callbacks for cluster events. Each event names the node where the change happened.
 */
public interface ISClusterListener {

    /**
     * @param event a cluster event
     */
    public void serverReady(ISClusterEvent event);

    /**
     * @param event a cluster event
     */
    public void localMaintenanceModeActivated(ISClusterEvent event);

    /**
     * @param event a cluster event
     */
    public void localMaintenanceModeDeactivated(ISClusterEvent event);
}

/*
 * Runnable that starts the cluster manager from the configuration file given at construction.
 * Because it is a Runnable, startup can run on its own thread.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.utils.IBISTracer;

import de.virtimo.velnonex.clustermanager.VelnonexClusterManager;
import de.virtimo.velnonex.clustermanager.exception.ClusterConfigurationException;

import java.io.File;
import java.io.IOException;

public class ClusterManagerListener implements Runnable {
    private final static IBISTracer TRACER = IBISTracer.getTracer(ClusterManagerListener.class);

    final File clusterConfig;

    public ClusterManagerListener(final File clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    @Override
    public void run() {
        try {
            VelnonexClusterManager.initializeConfigurationAndStart(clusterConfig);
        } catch (IOException | ClusterConfigurationException e) {
            TRACER.error("Unable to start cluster manager", e);
        }

    }

}

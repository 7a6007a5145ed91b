// Stand-in for the maker's cluster manager (de.virtimo.velnonex.clustermanager), which no registry serves. The cluster
// manager is a host that is not rebuilt, so this stand-in reads the configuration file and refuses to start a cluster.
package de.virtimo.velnonex.clustermanager;

import de.virtimo.velnonex.clustermanager.exception.ClusterConfigurationException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class VelnonexClusterManager {
    private VelnonexClusterManager() {
    }

    public static void initializeConfigurationAndStart(File clusterConfig) throws IOException, ClusterConfigurationException {
        if (clusterConfig == null || !clusterConfig.isFile()) throw new IOException("Cluster configuration not found: " + clusterConfig);
        Files.readAllBytes(clusterConfig.toPath());
        throw new ClusterConfigurationException("Clustering is not available: the cluster manager is a stand-in (de.virtimo.velnonex.clustermanager) that does not start a cluster");
    }
}

// Stand-in for the maker's cluster manager (de.virtimo.clustermanager), which no registry serves. The cluster manager is
// a host that is not rebuilt, so this stand-in refuses to start a cluster.
package de.virtimo.clustermanager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class ClusterManager {
    private final Path clusterConfig;
    private final Optional<Path> jGroupsConfig;

    public ClusterManager(Path clusterConfig, Optional<Path> jGroupsConfig) {
        this.clusterConfig = clusterConfig;
        this.jGroupsConfig = jGroupsConfig;
    }

    public void startCluster() {
        if (!Files.isRegularFile(clusterConfig)) throw new IllegalStateException("Cluster configuration not found: " + clusterConfig);
        jGroupsConfig.filter(p -> !Files.isRegularFile(p)).ifPresent(p -> { throw new IllegalStateException("JGroups configuration not found: " + p); });
        throw new IllegalStateException("Clustering is not available: the cluster manager is a stand-in (de.virtimo.clustermanager) that does not start a cluster");
    }
}

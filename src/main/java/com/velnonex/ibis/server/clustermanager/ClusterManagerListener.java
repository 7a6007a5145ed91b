/*
 * Runnable that starts the external cluster manager on its own thread, turning the config file and
 * the optional JGroups file into paths and calling its startCluster from run.
 */
package com.velnonex.ibis.server.clustermanager;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManagerListener implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(ClusterManagerListener.class);

    final File clusterConfig;
    final Optional<File> jgroupFile;

    public ClusterManagerListener(File clusterConfig, Optional<File> jgroupFile) {
        this.clusterConfig = clusterConfig;
        this.jgroupFile = jgroupFile;
    }

    @Override
    public void run() {
        logger.info("Starting cluster manager thread");

        Path clusterConfigPath = clusterConfig.toPath();
        Optional<Path> jGroupsConfigPath = jgroupFile.map(File::toPath);

        // Fully qualified because the external class shares this package's class name; its
        // startCluster runs on this worker thread.
        de.virtimo.clustermanager.ClusterManager clusterManager = new de.virtimo.clustermanager.ClusterManager(clusterConfigPath, jGroupsConfigPath);
        clusterManager.startCluster();
    }

}

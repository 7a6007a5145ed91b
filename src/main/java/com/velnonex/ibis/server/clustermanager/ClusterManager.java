/*
 * Decides at startup whether to launch the external cluster manager and which configuration file
 * to give it. startCluster first checks the node's activation flag and whether the license lists
 * the ClusterManager plugin. It then prefers the new-format config file, migrates the legacy file
 * when only that one exists, and otherwise just logs a warning. Launching passes the chosen file
 * and an optional jgroups.xml beside it to a ClusterManagerListener on a separate thread, so
 * startCluster does not wait for the cluster to form.
 */
package com.velnonex.ibis.server.clustermanager;

import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManager {

    private final Logger logger = LoggerFactory.getLogger(ClusterManager.class);

    private static final String VIRTIMO_CLUSTER_CONFIG = "virtimo_cluster_config.xml";

    private static final String CLUSTER_MANAGER_CONFIG = "clusterManagerConfig.xml";

    private static final String JGROUPS_FILE = "jgroups.xml";

    private final DataFacade dataFacade;
    private final NodeConfiguration nodeConfiguration;

    public ClusterManager(DataFacade dataFacade, NodeConfiguration nodeConfiguration) {
        this.dataFacade = dataFacade;
        this.nodeConfiguration = nodeConfiguration;
    }

    public void startCluster() {

        if (!nodeConfiguration.getClusterManagerActivationStatus()) {
            logger.info("Cluster Manager is Not Activated");
            return;
        }

        if (!isClusterManagerLicenseActive(dataFacade)) {
            logger.warn("Cluster Manager is Not Licensed");
            return;
        }

        logger.info("Starting Cluster Manager (IBISRuntime)");

        Path clusterManagerDirectory = Paths.get(IBISController.getIBISRootDirectory(), "conf", "clustermanager");

        try {

            Path virtimoClusterConfigPath = clusterManagerDirectory.resolve(VIRTIMO_CLUSTER_CONFIG);
            Path clusterManagerConfigPath = clusterManagerDirectory.resolve(CLUSTER_MANAGER_CONFIG);

            // When both files exist, the new-format file wins and the legacy file is ignored.
            if (Files.exists(virtimoClusterConfigPath)) {
                startClusterManager(virtimoClusterConfigPath);
            } else if (Files.exists(clusterManagerConfigPath)) {
                XmlConfigMerger xmlConfigMerger = new XmlConfigMerger();
                // Writes the migrated file into the same directory under the name checked above,
                // so the path resolved next points to the file just created.
                xmlConfigMerger.migrateConfigFile(clusterManagerDirectory, CLUSTER_MANAGER_CONFIG);

                virtimoClusterConfigPath = clusterManagerDirectory.resolve(VIRTIMO_CLUSTER_CONFIG);
                startClusterManager(virtimoClusterConfigPath);
            } else {
                logger.warn("Cluster manager configuration file is missing");
            }

        } catch (VelnonexException e) {
            // A failed migration is only logged; nothing is rethrown, so startup continues without
            // the cluster manager.
            logger.error("Unable to start Cluster (IBISRuntime)", e);
        }
    }

    /**
     * A failure to read the license is logged and treated as unlicensed.
     */
    private boolean isClusterManagerLicenseActive(DataFacade dataFacade) {

        try {
            VelnonexLicense velnonexLicense = dataFacade.getConfigurationDataFacade().getLicense();
            return velnonexLicense.isPluginAvailable("ClusterManager");
        } catch (VelnonexException e) {
            logger.error("Unable to read license information", e);
            return false;
        }
    }

    private void startClusterManager(Path configFilePath) {

        logger.info("Cluster Manager configuration file: {}", configFilePath.toFile());

        Optional<File> jGroupFile = getJgroupFile(configFilePath);

        ClusterManagerListener clusterManagerListener = new ClusterManagerListener(configFilePath.toFile(), jGroupFile);
        // The start runs on a new thread, so this call returns at once; no handle to the thread is
        // kept.
        Thread clusterThread = new Thread(clusterManagerListener);
        clusterThread.start();
    }

    private Optional<File> getJgroupFile(Path configFilePath){
        // Looks only in the config file's own directory; an empty Optional lets the listener start
        // without a JGroups file.
        Path jgroupFilePath = configFilePath.getParent().resolve(JGROUPS_FILE);

        if(Files.exists(jgroupFilePath)){
            logger.info("Found jgroups file path at: {}", jgroupFilePath);
            return Optional.of(jgroupFilePath.toFile());
        } else {
            logger.warn("jgroups.xml not found in the directory");
        }
        return Optional.empty();
    }
}

/*
 * Builds absolute paths to configuration files under an installation root.
 */
package com.velnonex.ibis.server.backup.config;

import java.io.File;

/**
 * Hides the actual configuration paths behind a generic interface.
 */
public class ConfigDirectoryStructure {

    private final File ibisRootDir;

    public ConfigDirectoryStructure(File ibisRootDir) {
        this.ibisRootDir = ibisRootDir;
    }

    public String getPathToIbisXmlFile() {
        // For example, root /opt/ibis gives /opt/ibis/conf/ibis.xml, using the platform separator.
        return ibisRootDir.getAbsolutePath() + File.separator + ConfigFileConstants.CONFIG_DIR_NAME + File.separator + ConfigFileConstants.IBIS_XML_FILE_NAME;
    }

}

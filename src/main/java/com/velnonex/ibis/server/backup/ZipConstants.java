package com.velnonex.ibis.server.backup;

/**
 * Holds fixed entry paths inside backup zip archives; every member is static.
 */
public class ZipConstants {

    /** Zip entry name of the ibis tools jar in the backup. */
    public static final String IBIS_TOOLS_JAR_ZIP_ENTRY_NAME = "conf/deploy/ibis_tools.jar";

    private ZipConstants() {
        // constant holder, not instantiated
    }
}

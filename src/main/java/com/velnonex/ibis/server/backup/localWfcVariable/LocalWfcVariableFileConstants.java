package com.velnonex.ibis.server.backup.localWfcVariable;

/**
 * Directory name for local workflow variables in a user's backup folder. Restore also uses it as a
 * key segment, so changing it changes the restored keys.
 */
public class LocalWfcVariableFileConstants {

    public static final String VARTMP_DIR_NAME = "vartmp";
    
    private LocalWfcVariableFileConstants() {
        // private default constructor to avoid instantiation
    }

}

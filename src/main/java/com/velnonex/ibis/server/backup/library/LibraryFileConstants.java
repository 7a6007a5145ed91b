/*
 * Folder names for the backup's library area: a __lib root that holds ext and system subfolders
 * for the two jar kinds.
 */
package com.velnonex.ibis.server.backup.library;

public class LibraryFileConstants {

    public static final String BACKUP_LIB_DIR_NAME = "__lib";

    public static final String EXT_DIR_NAME = "ext";

    public static final String SYSTEM_DIR_NAME = "system";
    
    private LibraryFileConstants() {
        // private default constructor to avoid instantiation
    }

}

/*
 * Holds the file-name constants used when restoring the two jar files, including the suffix added
 * to each restored copy.
 */
package com.velnonex.ibis.server.backup.ibisJar;

public class IbisJarFileConstants {
    
    protected static final String DOT_RESTORED = ".restored";

    public static final String DOT_JAR_DOT_RESTORED = ".jar" + DOT_RESTORED;

    public static final String IBIS_JAR = "ibis.jar";

    public static final String IBIS_TOOLS_JAR = "ibis_tools.jar";
    
    private IbisJarFileConstants() {
        // private default constructor to avoid instantiation
    }

}

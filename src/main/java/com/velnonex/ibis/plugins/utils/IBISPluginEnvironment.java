package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISVersion;

import java.io.File;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class IBISPluginEnvironment {
    /**
     * to prevent that the class can be instantiated
     */
    private IBISPluginEnvironment() {
        // private
    }

    /**
     * @return the server version for version check
     */
    public static IBISVersion getVersion() {
        return IBISVersion.getActualVersion();
    }

    /**
     * @return the ibis server or readable server log directory
     */
    public static File getServerLogDirectory() {
        // Before the controller exists, the log directory is "../log" relative to the working
        // directory.
        if (IBISController.isControllerCreated()) {
            return new File(IBISController.getIBISLogDirectory());
        }
        return new File(".." + File.separator + "log");
    }
}

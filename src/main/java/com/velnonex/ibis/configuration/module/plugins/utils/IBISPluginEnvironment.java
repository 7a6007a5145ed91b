/*
 * Static accessors give plugins the suite's language string, the current IBIS version and the
 * client log directory, and the private constructor means the class is never instantiated.
 */
package com.velnonex.ibis.configuration.module.plugins.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISVersion;

import java.io.File;

public final class IBISPluginEnvironment {

    private IBISPluginEnvironment() {
    }

    public static String getLanguage() {
        return IBISConfigurationSuite.myLanguageString;
    }

    public static IBISVersion getVersion() {
        return IBISVersion.getActualVersion();
    }

    public static File getClientLogDirectory() {
        // Each call builds a new File from the workspace's log directory path.
        return new File( WorkSpace.getSystemUserLogDirectory() );
    }
}

package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

public final class IBISPluginUtils {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginUtils.class);

    /**
     * Private constructor prevents the class instantiation
     */
    private IBISPluginUtils() {
        // class should not be instantiated by default
    }

    /**
     * @param pluginName the name of the plugin, which should be checked
     * @return true if license is valid, false if the server is not started
     */
    public static boolean checkIfPluginIsLicensed(String pluginName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("checkIfPluginIsLicensed(pluginName=" + pluginName + ")");
        }
        // Until the controller exists, every plugin counts as unlicensed, so an early check
        // returns false even for a licensed plugin.
        if (IBISController.isControllerCreated()) {
            return IBISController.checkIfFeatureAvailable(pluginName);
        } else {
            // server not started yet: false
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("checkIfPluginIsLicensed: iS server is not started, return false");
            }
            return false;
        }
    }
}

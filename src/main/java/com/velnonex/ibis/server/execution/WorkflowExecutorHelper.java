package com.velnonex.ibis.server.execution;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowExecutorHelper implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * returns true if {@code inputMessageStream} is a valid input message stream for the
     * File Connector
     * @param inputMessageStream input streams, the second one carrying the file name
     * @param inputModuleData data of the input module
     * @return true if valid stream (with filename), else false
     */
    public boolean isValidInputMessageStream(final InputStream[] inputMessageStream, final WorkflowModuleData inputModuleData) {
        // At least two streams are needed, and the second one, which carries the file name, must
        // be non-null.
        if (inputMessageStream == null || inputMessageStream.length <= 1 || inputMessageStream[1] == null) {
            return false;
        }
        GlobalModuleData globalModuleData = inputModuleData.getGlobalModuleData();
        // The plugin name is compared ignoring case; inputModuleData itself must be non-null.
        if (globalModuleData != null && "File Connector".equalsIgnoreCase(globalModuleData.getPluginName())) {
            // is File Connector
            return true;
        }
        return false;
    }

    public static String getUserSuspendDirectory(final String userDirectoryWF) {
        // Example: "/wf/user" gives "/wf/user/suspend" where the separator is "/".
        return userDirectoryWF + File.separator + "suspend";
    }

    public static IBISPropertyHandler getIBISPropertyHandlerIfFileExists(File propertyFile) {
        if (!propertyFile.exists()) {
            return null;
        }
        return new IBISPropertyHandler(propertyFile);
    }


    /**
     *
     * @param propertyHandler IBISPropertyHandler
     * @return Map with key namespace prefix and value namespace URI
     */
    protected static Map<String, String> getNamespaceMap(IBISPropertyHandler propertyHandler) {
        final IBISProperty property = propertyHandler
            .get("namespacesMap");
        // A missing property or one that is not a map yields a new empty HashMap.
        if (property instanceof MapProperty) {
            return ((MapProperty) property).toMap();
        } else {
            return new HashMap<>();
        }
    }

    /**
     *
     * @param callerSuppliedNamespaces Map with key namespace prefix and value namespace URI
     * @param propertyHandler IBISPropertyHandler
     * @return (new) IBISPropertyHandler, combining properties from global (caller supplied)
     * and local (workflow module of the called workflow)
     */
    static IBISPropertyHandler createCombinedPropertyHandler(Map<String, String> callerSuppliedNamespaces, IBISPropertyHandler propertyHandler) {
        // Builds a new handler from propertyHandler, and the combined namespace map is set on that
        // new handler.
        IBISPropertyHandler newIBISPropertyHandler = new IBISPropertyHandler(propertyHandler);

        final Map<String, String> moduleNamespaceMap = getNamespaceMap(newIBISPropertyHandler);
        // Caller-supplied entries override module entries that have the same prefix.
        moduleNamespaceMap.putAll(callerSuppliedNamespaces);
        newIBISPropertyHandler.setProperty(MapProperty.valueOf("namespacesMap", moduleNamespaceMap));

        return newIBISPropertyHandler;
    }

}

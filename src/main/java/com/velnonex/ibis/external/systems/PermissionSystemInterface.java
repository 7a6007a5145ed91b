/*
 * Contract for a permission system that is initialised from a SystemConfiguration, can test its
 * connection, answers permission checks and deploys role permissions, with failures reported
 * through a checked exception.
 */
package com.velnonex.ibis.external.systems;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;

import java.util.List;
import java.util.Map;

public interface PermissionSystemInterface extends ExternalSystem {

    public void initPermissionSystemAccess(SystemConfiguration sc);

    public SystemConfiguration getPermissionSystemConfiguration();

    public void testPermissionSystemConnection() throws VelnonexExternalException;

    /**
     * All four arguments are plain strings, so swapping role, resource or action still compiles;
     * callers must keep the declared order.
     */
    public boolean hasPermission(String applicationName, String role, String resource, String action)
            throws VelnonexExternalException;

    public boolean deployPermission(Map<String, List<String>> roles) throws VelnonexExternalException;

}

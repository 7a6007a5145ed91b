/*
 * Returns the connection report only to registered users whose role is System Administrator,
 * ignoring case, or whose role has the 'System Connections' use right. Everyone else gets an empty
 * string.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISUserEntity;

public class SystemConnectionsProvider {

    private final IBISWorkflowEngine wfEngine;

    private final ServerComponentRegistry registry;

    public SystemConnectionsProvider(IBISWorkflowEngine wfEngine, ServerComponentRegistry registry) {
        this.wfEngine = wfEngine;
        this.registry = registry;
    }

    public String getSystemConnectorsForUser(String user) {
        if (isNotRegisteredUser(user)) {
            return "";
        }
        IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
        if (isUserWithRight(userEntity)) {
            return getAllSystemConnections();
        }
        return "";
    }

    private String getAllSystemConnections() {
        SystemConnections systemConnections = wfEngine.getSystemConnections();
        // The current connector count is placed directly before the builder's text with no
        // separator, for example '2###A@@@m1 (u1)@@@###'.
        return systemConnections.getCurrentUsedSystemConnectors() + systemConnections.getCurrentUsedSystemConnectionIdMappingList(wfEngine);
    }

    /**
     * Administrators skip the profile-engine lookup, so their right never depends on the role's
     * configured use rights.
     */
    private boolean isUserWithRight(IBISUserEntity user) {
        if (isSystemAdministrator(user)) {
            return true;
        }
        String userRole = user.getRole();
        return registry.getProfileEngine().existsUseRight(userRole, "System Connections");
    }

    private boolean isSystemAdministrator(IBISUserEntity user) {
        return "System Administrator".equalsIgnoreCase(user.getRole());
    }

    private boolean isNotRegisteredUser(String user) {
        return !IBISUserEngine.getInstance().isUser(user);
    }
}

/*
 * Builds the two built-in IBISUserEntity records: an admin group with empty email, password and
 * roles, and a root admin user whose password comes from the node configuration's initial password
 * and is passed to the entity only in encrypted form.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

public class DefaultUsersFactory {

    public static IBISUserEntity createDefaultAdminGroup() {
        String email = "";
        String password = "";
        String role = "";
        String processRole = "";
        String parentGroup = "admin";
        String type = "group";

        return new IBISUserEntity("admin", email, password, role, processRole, parentGroup, type);
    }

    public static IBISUserEntity createDefaultRootUser() throws VelnonexException {
        String email = "root@localhost";

        // The initial password is reached through the global ServerComponentRegistry, so the
        // runtime and its node configuration must already be in place before this is called.
        String passwordFromConfig = ServerComponentRegistry.getInstance()
                                                           .getRuntime()
                                                           .getNodeConfiguration()
                                                           .getInitialPassword();
        // Root cannot be created without a configured initial password; null and empty both abort
        // with VelnonexException.
        if (passwordFromConfig == null || passwordFromConfig.isEmpty()) {
            throw new VelnonexException("INITIAL PASSWORD IS MISSING");
        }

        // Only the encrypted form reaches the entity; the plain configured value stays in this
        // local variable.
        String password = IBISUserEngine.getEncryptedPasswordString(passwordFromConfig);
        String role = "System Administrator";
        String processRole = "bpcadmin";
        String parentGroup = "admin";
        String type = "admin";

        return new IBISUserEntity("root", email, password, role, processRole, parentGroup, type);
    }
}

/*
 * Marks a system configuration as the Keycloak process user kind by reporting the fixed type
 * string ProcessUserKeyCloak.
 */
package com.velnonex.ibis.processUser.keyCloak;

import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;

/**
 * Process User System Keycloak Access Configuration
 *
 */
public class ProcessUserSystemKeyCloakAccessConfiguration extends SystemConfiguration {

    public static final String TYPE = "ProcessUserKeyCloak";

    @Override
    public String getType() {
        return TYPE;
    }

}

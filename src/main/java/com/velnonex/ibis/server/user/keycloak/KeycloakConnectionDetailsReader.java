/*
 * Supplies Keycloak connection details and throws IOException when they cannot be read.
 */
package com.velnonex.ibis.server.user.keycloak;

import java.io.IOException;

interface KeycloakConnectionDetailsReader {
    KeycloakConnectionDetails readConnectionDetails() throws IOException;
}

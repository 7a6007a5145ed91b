/*
 * Checks a user name and password against Keycloak by requesting an access token with them. Each
 * authenticate call rereads the connection details through the injected reader and builds a
 * one-off client with a single-connection pool. The client is closed once the check ends. A failed
 * token request becomes VelnonexWrongUserOrPasswordException, while an unreadable configuration
 * surfaces as IllegalStateException.
 */
package com.velnonex.ibis.server.user.keycloak;

import com.velnonex.ibis.server.user.AuthenticationIdentityProvider;
import com.velnonex.ibis.server.user.BasicCredential;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;

import java.io.IOException;

import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakAuthenticationIdentityProvider implements AuthenticationIdentityProvider {

    private final Logger logger = LoggerFactory.getLogger(KeycloakAuthenticationIdentityProvider.class);
    /**
     * A single pooled connection is enough because each client only requests one token and then
     * logs out.
     */
    private static final int DEFAULT_CONNECTION_POOL_SIZE = 1;
    private final KeycloakConnectionDetailsReader connectionDetailsReader;

    KeycloakAuthenticationIdentityProvider(KeycloakConnectionDetailsReader connectionDetailsReader) {
        this.connectionDetailsReader = connectionDetailsReader;
    }

    @Override
    public void authenticate(BasicCredential credential) throws VelnonexWrongUserOrPasswordException {
        KeycloakConnectionDetails connectionDetails = tryReadConnectionDetails();
        KeycloakBuilder keycloakBuilder = KeycloakBuilder.builder()
                .serverUrl(connectionDetails.serverUrl())
                .realm(connectionDetails.realm())
                .username(credential.username())
                .password(credential.password())
                .clientId(connectionDetails.clientId())
                .clientSecret(connectionDetails.clientSecret().secret())
                .resteasyClient(new ResteasyClientBuilderImpl().connectionPoolSize(DEFAULT_CONNECTION_POOL_SIZE).build());

        // try-with-resources closes the client whether the token request succeeds or throws.
        try (Keycloak keycloakSession = keycloakBuilder.build()) {
            try {
                // obtaining a token verifies the credentials
                keycloakSession.tokenManager().getAccessTokenString();
                // Logging out ends the session that the token request opened, so a successful
                // check leaves no session behind.
                keycloakSession.tokenManager().logout();
            } catch (Exception e) {
                // Any exception, including network or server errors, is reported as a wrong user
                // or password; the cause reaches only the debug log.
                logger.debug("Keycloak authentication failed for user: {}", credential.username(), e);
                throw new VelnonexWrongUserOrPasswordException("WrongPassword");
            }
        }

    }

    /**
     * Turns IOException into an unchecked IllegalStateException, so authenticate keeps its
     * declared exceptions and a broken configuration is not mistaken for a wrong password.
     */
    private KeycloakConnectionDetails tryReadConnectionDetails()  {
        try {
            return connectionDetailsReader.readConnectionDetails();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read keycloak connection configuration", e);
        }
    }
}

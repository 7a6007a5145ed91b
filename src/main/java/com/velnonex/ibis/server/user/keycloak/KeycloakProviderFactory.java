/*
 * Creates Keycloak-backed providers from connection details obtained through a
 * KeycloakConnectionDetailsReader. The authentication provider receives the reader itself, while
 * createKeycloakIdentityProvider reads the details at once and builds an admin client with a
 * pooled HTTP client for KeycloakIdentityProviderImpl.
 */
package com.velnonex.ibis.server.user.keycloak;

import com.velnonex.ibis.server.user.AuthenticationIdentityProvider;

import java.io.IOException;

import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;

/**
 * Factory for building Keycloak clients using the {@link Keycloak} client, or
 * the {@link AuthenticationIdentityProvider} implementation.
 */
public class KeycloakProviderFactory {

    /**
     * Upper bound of pooled HTTP connections in the RESTEasy client of each built admin client.
     */
    private static final int DEFAULT_CONNECTION_POOL_SIZE = 20;
    private final KeycloakConnectionDetailsReader keycloakConnectionDetailsReader;

    public static KeycloakProviderFactory createForDefaultConfiguration() {
        JsonKeycloakConnectionDetailsReader connectionDetailsReader = JsonKeycloakConnectionDetailsReader.createJsonConfigurationReader();
        return new KeycloakProviderFactory(connectionDetailsReader);
    }

    /**
     * Package-private so other readers can be passed in from the same package.
     */
    KeycloakProviderFactory(KeycloakConnectionDetailsReader keycloakConnectionDetailsReader) {
        this.keycloakConnectionDetailsReader = keycloakConnectionDetailsReader;
    }

    public AuthenticationIdentityProvider createAuthenticationIdentityProvider() {
        return new KeycloakAuthenticationIdentityProvider(keycloakConnectionDetailsReader);
    }

    /**
     * Uses its own JSON reader rather than the reader held by this factory, and reads the details
     * once, so later configuration changes need a new provider.
     */
    public KeycloakIdentityProviderImpl createKeycloakIdentityProvider() {
        JsonKeycloakConnectionDetailsReader connectionDetailsReader = JsonKeycloakConnectionDetailsReader.createJsonConfigurationReader();
        KeycloakConnectionDetails connectionDetails = tryReadConnectionDetails(connectionDetailsReader);
        Keycloak keycloak = buildKeycloakInstance(connectionDetails);

        return new KeycloakIdentityProviderImpl(connectionDetails, keycloak);
    }

    /**
     * Turns the checked IOException into an unchecked IllegalStateException, so unreadable
     * configuration makes provider creation fail.
     */
    private KeycloakConnectionDetails tryReadConnectionDetails(KeycloakConnectionDetailsReader connectionDetailsReader) {
        try {
            return connectionDetailsReader.readConnectionDetails();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read connection details for Keycloak.", e);
        }
    }

    /**
     * Combines the user name and password with the client id and secret for the admin client's
     * token requests.
     */
    private Keycloak buildKeycloakInstance(KeycloakConnectionDetails connectionDetails) {
        return KeycloakBuilder.builder()
                .serverUrl(connectionDetails.serverUrl())
                .realm(connectionDetails.realm())
                .username(connectionDetails.username())
                .password(connectionDetails.password())
                .clientId(connectionDetails.clientId())
                .clientSecret(connectionDetails.clientSecret().secret())
                .resteasyClient(
                        new ResteasyClientBuilderImpl()
                                .connectionPoolSize(DEFAULT_CONNECTION_POOL_SIZE)
                                .build()
                )
                .build();
    }
}

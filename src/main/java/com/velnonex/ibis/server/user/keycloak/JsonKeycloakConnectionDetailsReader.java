/*
 * Reads the Keycloak connection settings from a JSON file in the IBIS configuration directory and
 * binds them to KeycloakConnectionDetails with Jackson. The file name comes from the node
 * configuration property IDENTITY_PROVIDER_CONFIGURATION when a runtime is registered; otherwise
 * it is keycloak.json. The file is opened afresh on every call, so a changed file is seen by the
 * next read.
 */
package com.velnonex.ibis.server.user.keycloak;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.NodeConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JsonKeycloakConnectionDetailsReader implements KeycloakConnectionDetailsReader {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String DEFAULT_IDP_CONFIGURATION_FILE = "keycloak.json";

    private final ServerComponentRegistry serverComponentRegistry;


    /**
     * Builds a reader wired to the registry singleton and the shared static mapper; the public
     * constructor accepts any registry and mapper instead.
     */
    public static JsonKeycloakConnectionDetailsReader createJsonConfigurationReader() {
        ServerComponentRegistry serverComponentRegistry = ServerComponentRegistry.getInstance();
        return new JsonKeycloakConnectionDetailsReader(serverComponentRegistry, OBJECT_MAPPER);
    }

    private final ObjectMapper objectMapper;

    public JsonKeycloakConnectionDetailsReader(ServerComponentRegistry serverComponentRegistry,
                                               ObjectMapper objectMapper) {
        this.serverComponentRegistry = serverComponentRegistry;
        this.objectMapper = objectMapper;
    }

    @Override
    public KeycloakConnectionDetails readConnectionDetails() throws IOException {
        Path configurationFilePath = getIdentityProviderConfigurationPath();
        // Throws IOException if the file is missing or its JSON cannot be bound; keys the record
        // does not know are skipped through its annotation.
        return objectMapper.readValue(configurationFilePath.toFile(), KeycloakConnectionDetails.class);
    }

    private Path getIdentityProviderConfigurationPath() {
        return Paths.get(IBISController.getIBISConfDirectory(), getIdentityProviderConfigurationFileName());
    }

    /**
     * Falls back to keycloak.json both when no runtime exists and when the property is absent; for
     * example, a property value of idp.json makes the reader open idp.json in the configuration
     * directory.
     */
    private String getIdentityProviderConfigurationFileName() {
        return serverComponentRegistry.getRuntime() == null ?
                DEFAULT_IDP_CONFIGURATION_FILE :
                serverComponentRegistry.getRuntime().getNodeConfiguration().getProperties().getProperty(
                        NodeConfiguration.IDENTITY_PROVIDER_CONFIGURATION.getName(),
                        DEFAULT_IDP_CONFIGURATION_FILE);
    }

}

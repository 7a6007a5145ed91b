/*
 * Binds the Keycloak JSON configuration. auth-server-url, resource and credentials map to
 * serverUrl, clientId and clientSecret, admin-group-priority maps to a boolean, and unknown keys
 * are ignored.
 */
package com.velnonex.ibis.server.user.keycloak;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KeycloakConnectionDetails(@JsonProperty("auth-server-url") String serverUrl,
                                        String realm,
                                        @JsonProperty("resource") String clientId,
                                        @JsonProperty("credentials")Credentials clientSecret,
                                        String username,
                                        String password,
                                        @JsonProperty("admin-group-priority")boolean isAdminGroupPriority) {

}

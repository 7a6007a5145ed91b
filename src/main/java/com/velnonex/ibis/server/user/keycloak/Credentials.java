/*
 * Wraps the client secret held in the JSON "credentials" object.
 */
package com.velnonex.ibis.server.user.keycloak;

record Credentials(String secret) {
}

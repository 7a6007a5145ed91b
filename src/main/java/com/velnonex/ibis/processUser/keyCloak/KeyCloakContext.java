/*
 * Holds the Keycloak connection settings (realm, client id and credential, server URL, and a login
 * name, id and password) taken from the "ProcessUserServer" map of the server configuration.
 * getInstance builds a fresh object on each call by chaining the fluent setters. The object keeps
 * no link back to the configuration, so later configuration changes only show up in a new
 * instance.
 */
package com.velnonex.ibis.processUser.keyCloak;

import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class KeyCloakContext {

    /**
     * Fields are package-private, so classes in this package can read them directly as well as
     * through the getters.
     */
    String realm;
    String clientId;
    String clientCredential;
    String userName;
    String userId;
    String password;
    String keyCloakUrl;

    /**
     * Reads all seven values on every call and throws ClassCastException if the
     * "ProcessUserServer" property is not a MapProperty.
     */
    public static KeyCloakContext getInstance() {
        MapProperty processUserServerMap = (MapProperty) ServerConfiguration.
                getProperty("ProcessUserServer");
        String realm = processUserServerMap.get(ServerConfiguration.KeyCloakRealm).getStringValue();
        String clientId = processUserServerMap.get(ServerConfiguration.KeyCloakClientId).getStringValue();
        String clientCredential = processUserServerMap.get(ServerConfiguration.KeyCloakClientCredential).getStringValue();
        // This value becomes keyCloakUrl; callers append "auth" and realm paths to it directly, so
        // it is expected to end in a slash.
        String processUserUrl = processUserServerMap.get(ServerConfiguration.KeycloakProcessUserServerUrl).getStringValue();
        String username = processUserServerMap.get(ServerConfiguration.KeyCloakLogin).getStringValue();
        String userId = processUserServerMap.get(ServerConfiguration.KeyCloakLoginId).getStringValue();
        String password = processUserServerMap.get(ServerConfiguration.KeyCloakPassword).getStringValue();
        return new KeyCloakContext().setRealm(realm).setClientId(clientId).setClientCredential(clientCredential).setKeyCloakUrl(processUserUrl)
                .setUserName(username).setUserId(userId).setPassword(password);
    }

    public String getRealm() {
        return realm;
    }

    /**
     * Each setter returns this so getInstance can chain them; none validates its argument, so null
     * values are stored as given.
     */
    public KeyCloakContext setRealm(String realm) {
        this.realm = realm;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public KeyCloakContext setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public KeyCloakContext setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getClientCredential() {
        return clientCredential;
    }

    public KeyCloakContext setClientCredential(String clientCredential) {
        this.clientCredential = clientCredential;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public KeyCloakContext setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public KeyCloakContext setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getKeyCloakUrl() {
        return keyCloakUrl;
    }

    public KeyCloakContext setKeyCloakUrl(String keyCloakUrl) {
        this.keyCloakUrl = keyCloakUrl;
        return this;
    }

}

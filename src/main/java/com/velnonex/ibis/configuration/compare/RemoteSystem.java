/*
 * Immutable description of one remote server, set once through the constructor and read through
 * getters. All four values are strings, the port included, and none is checked.
 */
package com.velnonex.ibis.configuration.compare;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A remote server the compare wizard connects to, as kept in the user's remoteSystems.json
 * (protocol, url, port, userName).
 */
public class RemoteSystem {
    private final String protocol;
    private final String url;
    private final String port;
    private final String userName;

    public RemoteSystem(String protocol, String url, String port, String userName) {
        this.protocol = protocol;
        this.url = url;
        this.port = port;
        this.userName = userName;
    }

    public String getProtocol() { return protocol; }
    public String getUrl() { return url; }
    public String getPort() { return port; }
    public String getUserName() { return userName; }

    /** Identifies the entry in remoteSystems.json: one entry per protocol, host, port and user. */
    @JsonIgnore
    public String getKey() {
        return protocol + "://" + url + ":" + port + "|" + userName;
    }
}

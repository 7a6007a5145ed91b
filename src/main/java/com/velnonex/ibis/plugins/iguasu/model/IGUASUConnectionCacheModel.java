/*
 * Holds one IGUASU websocket connection's state as an immutable value: the future yielding its
 * session, the client behind it, keystore and truststore strings, and a version-check flag. Every
 * field is set once in the constructor and only read through getters.
 */
package com.velnonex.ibis.plugins.iguasu.model;

import java.util.concurrent.Future;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Model for IGUASU connection
 */
public class IGUASUConnectionCacheModel {

    /**
     * Callers reach the session by waiting on this future; get() blocks until it completes.
     */
    private final Future<Session> sessionFuture;

    private final WebSocketClient socketClient;

    private final String trsutstore;

    private final String keystore;

    private final boolean versionCheck;

    /**
     * The parameter order is keystore before truststore, the reverse of the field order, so
     * arguments must be passed in this order.
     */
    public IGUASUConnectionCacheModel(final Future<Session> sessionFuture, final WebSocketClient socketClient,
                                      final String keystore, final String truststore, final boolean versionCheck) {
        this.sessionFuture = sessionFuture;
        this.socketClient = socketClient;
        this.keystore = keystore;
        this.trsutstore = truststore;
        this.versionCheck = versionCheck;
    }

    public Future<Session> getSessionFuture() {
        return sessionFuture;
    }

    public WebSocketClient getSocketClient() {
        return socketClient;
    }

    public String getTruststore() {
        return trsutstore;
    }

    public String getKeystore() {
        return keystore;
    }

    public boolean getVersionCheck() {
        return versionCheck;
    }

    @Override
    public String toString() {
        // The future and client appear through their own toString, and the store values and flag
        // are labelled with option-style names.
        return "IGUASUConnectionCacheModel{" +
                "sessionFuture=" + sessionFuture +
                ", socketClient=" + socketClient +
                ", OPTION_SSL_TRUSTSTORE='" + trsutstore + '\'' +
                ", OPTION_SSL_KEYSTORE='" + keystore + '\'' +
                ", VERSION_VALIDATION_RESPONSE='" + versionCheck + '\'' +
                '}';
    }
}

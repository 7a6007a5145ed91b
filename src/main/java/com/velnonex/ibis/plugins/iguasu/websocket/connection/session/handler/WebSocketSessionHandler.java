package com.velnonex.ibis.plugins.iguasu.websocket.connection.session.handler;

import java.net.URI;

public class WebSocketSessionHandler {

    public boolean isConnectedToSession(URI uri, URI sessionURL) {
        if (sessionURL != null) {
            return sessionURL.equals(uri) || sessionURL.toString().replace(":" + sessionURL.getPort(), "")
                    .equals(uri.toString());
        }
        return true;
    }
}

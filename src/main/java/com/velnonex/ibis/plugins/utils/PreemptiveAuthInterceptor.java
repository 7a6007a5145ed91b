/*
 * HTTP request interceptor that runs before each request is sent. It reads the target auth state,
 * the credentials provider and the target host from the client context, looks up credentials for
 * that host name and port, and sets a basic scheme with them, so the credentials go out with the
 * first request.
 */
package com.velnonex.ibis.plugins.utils;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends basic authentication with the first request instead of waiting for a 401 challenge:
 * when no auth scheme is set yet and the credentials provider holds credentials for the
 * target host, a basic scheme with them is put into the target auth state.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // adapt wraps any context, so the typed accessors below read the same attributes the
        // client uses.
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        AuthState authState = clientContext.getTargetAuthState();
        CredentialsProvider credentialsProvider = clientContext.getCredentialsProvider();
        HttpHost targetHost = clientContext.getTargetHost();
        // An existing scheme is left alone, so a scheme already set in this context is not
        // replaced; a missing provider or target host skips the step.
        if (authState.getAuthScheme() == null && credentialsProvider != null && targetHost != null) {
            Credentials credentials = credentialsProvider.getCredentials(
                    new AuthScope(targetHost.getHostName(), targetHost.getPort()));
            // Without matching credentials the auth state stays unchanged and the request is sent
            // without credentials.
            if (credentials != null) {
                authState.update(new BasicScheme(), credentials);
            }
        }
    }
}

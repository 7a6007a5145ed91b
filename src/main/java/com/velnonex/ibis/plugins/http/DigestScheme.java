/*
 * Bridges the HttpClient digest scheme to HttpURLConnection by rebuilding, from the connection's
 * method and the URL, the request line that the digest needs.
 */
package com.velnonex.ibis.plugins.http;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

/**
 * HTTP digest authentication (RFC 2617) for requests sent through an {@link HttpURLConnection}.
 */
public class DigestScheme extends org.apache.http.impl.auth.DigestScheme {

    /**
     * Returns the value of the "Authorization" header for the request that the connection sends to
     * the given URL, computed from the challenge processed before.
     */
    public String authenticate(UsernamePasswordCredentials credentials, HttpURLConnection connection, URL url)
            throws AuthenticationException {
        // getFile gives the path plus the query. A URL with no path yields "", which is sent as
        // "/".
        String uri = url.getFile().isEmpty() ? "/" : url.getFile();
        BasicHttpRequest request = new BasicHttpRequest(connection.getRequestMethod(), uri);
        // Only the method and the URI are passed on, and each call gets a new, empty context.
        return authenticate(credentials, request, new BasicHttpContext()).getValue();
    }
}

package com.velnonex.ibis.authentication.openid;

import java.util.Optional;

import org.restlet.Request;

/**
 * This class is used to handle OpenID authentication.
 * It extracts the OpenID token from the request headers.
 */
public class OpenIDAuthenticationHandler {
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Extracts the OpenID token from the request headers.
     *
     * @param request The request containing the header information.
     * @return The extracted OpenID token, or null if not present.
     */
    public String extractOpenIDToken(Request request) {
        // A request without headers yields null instead of a NullPointerException.
        return Optional.ofNullable(request.getHeaders())
            .map(headers -> headers.getFirstValue(OpenIDAuthenticationHelper.OPENID_TOKEN_HEADER)).orElse(null);
    }

    public String extractAuthorizationHeader(Request request) {
        // The true flag makes the lookup ignore case, so "authorization" or "AUTHORIZATION" is
        // also found.
        return Optional.ofNullable(request.getHeaders())
            .map(authHeaders -> authHeaders.getFirstValue(AUTHORIZATION, true)).orElse(null);
    }

}

/*
 * Checks Restlet requests either by username and password or by an OpenID token, turning the
 * HTTP-style codes from OpenIDAuthenticationHelper into SecretVerifier results. verify(Request,
 * Response) picks the path from the Authorization and x-openid-token headers. Non-bearer
 * credentials go to the parent class, which calls back verify(identifier, secret), while bearer or
 * OpenID tokens go to token validation. Both paths end in getResultStatus.
 */
package com.velnonex.ibis.authentication.openid;

import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.security.SecretVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the authentication with open id authentication.
 */
public class OpenIDAuthenticationVerifier extends SecretVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenIDAuthenticationVerifier.class);
    private static final String BEARER = "bearer";
    private final RESTConnectorProperties moduleProperties;
    /**
     * Set at construction; only the password path reads it.
     */
    private final boolean isConfigPresent;
    private final OpenIDAuthenticationHandler openIDAuthenticationHandler;

    /**
     * generate OpenIDAuthenticationVerifier instance.
     * @param moduleProperties   properties used by the module
     * @param openIDAuthenticationHandler necessary handler
     * @param isConfigPresent          true if config was configured during setup
     */
    public OpenIDAuthenticationVerifier(final RESTConnectorProperties moduleProperties, final OpenIDAuthenticationHandler openIDAuthenticationHandler,
                                          final boolean isConfigPresent) {
        this.moduleProperties = moduleProperties;
        this.openIDAuthenticationHandler = openIDAuthenticationHandler;
        this.isConfigPresent = isConfigPresent;
    }

    @Override
    public int verify(final String identifier, final char[] inputSecret) {
        if (isConfigPresent) {
            LOGGER.debug("Verification with identifier : {}", identifier);
            int statusCode =
                OpenIDAuthenticationHelper.isLoginValid(identifier, String.valueOf(inputSecret), moduleProperties);
            return getResultStatus(statusCode);
        }
        // Without configuration every password login fails at once, without contacting the
        // configured server.
        return RESULT_INVALID;
    }

    @Override
    public int verify(final Request request, final Response response) {
        String authHeader = openIDAuthenticationHandler.extractAuthorizationHeader(request);
        String token = openIDAuthenticationHandler.extractOpenIDToken(request);

        // A non-bearer Authorization header, such as Basic credentials, takes precedence even when
        // an x-openid-token header is present, so that token is ignored.
        if (null != authHeader && !authHeader.toLowerCase().startsWith(BEARER)) {
            return super.verify(request, response);
        }
        if (null != token || (null != authHeader && authHeader.toLowerCase().startsWith(BEARER))) {
            return handleVerificationWithToken(token, authHeader, moduleProperties);
        }
        // When neither header is present, the parent class handles the request.
        return super.verify(request, response);
    }

    private int handleVerificationWithToken(String token, String authHeader,
                                                       RESTConnectorProperties moduleProperties) {
        LOGGER.debug("Verification with openID Token");
        //Authorization header should prime over the openID Header
        if (null != authHeader && authHeader.toLowerCase().startsWith(BEARER)) {
            // Strips the seven-character "Bearer " prefix; Math.min keeps a bare "Bearer" from
            // throwing and yields an empty token, while "Bearer abc" yields "abc".
            token = authHeader.substring(Math.min("Bearer ".length(), authHeader.length())).trim();
        }
        int statusCode = OpenIDAuthenticationHelper.isTokenValid(token, moduleProperties);
        return getResultStatus(statusCode);
    }

    /**
     * Only 2xx codes count as valid; the -1 and 401 the helper returns on failure both become
     * RESULT_INVALID.
     */
    private int getResultStatus(final int statusCode) {
        if (OpenIDAuthenticationHelper.isSuccessOperationCode(statusCode)) {
            return SecretVerifier.RESULT_VALID;
        } else {
            return SecretVerifier.RESULT_INVALID;
        }
    }
}

package com.velnonex.ibis.authentication.openid;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGenerator;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGeneratorFactory;
import com.velnonex.ibis.configuration.oauth2.OAuth2Token;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.processUser.ProcessUserAtomBasedImpl;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Helper class for REST authentication with OpenID.
 */
public class OpenIDAuthenticationHelper {

    /**
     * Static utility class. The private constructor prevents instances.
     */
    private OpenIDAuthenticationHelper() {}

    /**
     * Logger.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(OpenIDAuthenticationHelper.class);
    private static final String DEFAULT_SCOPE = "openid";
    private static final String CLIENT_ID = "resource";
    private static final String CREDENTIALS = "credentials";
    private static final String CLIENT_SECRET = "secret";
    public static final String OPENID_TOKEN_HEADER = "x-openid-token";

    /**
     * Checks if a username and password is valid and sets properties
     * to the module based on a oauth2 config.
     * @param username username
     * @param password password
     * @param moduleProperties module properties
     * @return http response code
     */
    public static int isLoginValid(String username, String password, RESTConnectorProperties moduleProperties) {
        int httpResponseCode = -1;
        try {
            // The token is discarded; only whether generation succeeds matters. Any failure,
            // including unreachable discovery, bad JSON or missing config keys, becomes 401.
            generateToken(username, password, moduleProperties);
            httpResponseCode = HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Tracer.warn("A ResourceException occurred", e);
            httpResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        }
        return httpResponseCode;
    }

    /**
     * Reads the client id and secret from the JSON config and the token endpoint from the
     * discovery document at keyCloakURL. Stores them with the username, password, grant type and
     * scope in moduleProperties, then asks the OAuth2 generator for a token. The credentials
     * remain in moduleProperties afterwards.
     */
    private static OAuth2Token generateToken(String username, String password,
                                             RESTConnectorProperties moduleProperties) throws Exception {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser
                .parse(moduleProperties.getProperty("keyCkoakJSONConfig"));
            String wellKnownURL = moduleProperties.getProperty("keyCloakURL");
            HttpURLConnection connection = createTestConnection(wellKnownURL);
            JSONObject object = (JSONObject) parser.parse(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
            );
            String tokenURL = (String) object.get("token_endpoint");
            moduleProperties.setProperty("PROPERTY_OAUTH_USERNAME", username);
            moduleProperties.setProperty("PROPERTY_OAUTH_PASSWORD", password);
            moduleProperties.setProperty("PROPERTY_OAUTH_GRANT_TYPE", "OAuth2Connection.GrantType.PasswordCred");
            moduleProperties.setProperty("PROPERTY_OAUTH_SCOPE", DEFAULT_SCOPE);
            // The config must contain "resource" and a "credentials" object holding "secret". If
            // credentials is missing, a NullPointerException is thrown, which callers treat as a
            // failed login.
            moduleProperties.setProperty("PROPERTY_OAUTH_CLIENT_ID", (String) jsonObject.get(CLIENT_ID));
            moduleProperties.setProperty("PROPERTY_OAUTH_CLIENT_SECRET",
                    (String) ((JSONObject) jsonObject.get(CREDENTIALS)).get(CLIENT_SECRET));
            moduleProperties.setProperty("PROPERTY_OAUTH_ACCESS_TOKEN_URL", tokenURL);
            // Built only after all properties are set, so the generator reads the values written
            // above through the property handler.
            OAuth2ExternalTokenGeneratorFactory factory =
                new OAuth2ExternalTokenGeneratorFactory(new IBISPluginPropertyHandler(moduleProperties.getPH()));
            OAuth2ExternalTokenGenerator oauth2ExternalTokenGenerator = factory.tokenGenerator();
            return oauth2ExternalTokenGenerator.generateToken();
    }

    /**
     * Gets the JWT token for a login.
     * @param username username
     * @param password password
     * @param moduleProperties module properties holding the keycloak configuration
     * @return token or null, if no token could be generated
     */
    public static String getTokenForLogin(String username, String password, RESTConnectorProperties moduleProperties) {
        try {
            OAuth2Token token = generateToken(username, password, moduleProperties);
            // A null token from the generator is reported the same way as a failure.
            return token == null ? null : token.getAccessToken();
        } catch (Exception e) {
            Tracer.warn("A ResourceException occurred", e);
            return null;
        }
    }

    /**
     * Checks if a token is valid and not expired.
     * @param token token
     * @param moduleProperties module properties holding the keycloak configuration
     * @return http response code
     */
    public static int isTokenValid(String token, RESTConnectorProperties moduleProperties) {
        HttpURLConnection connection = null;
        // Stays -1 for connection, parse or URL errors, which is not 2xx, so the verifier rejects
        // the token. Decode, key lookup and signature errors give 401 instead.
        int httpResponseCode = -1;
        try {
            JSONParser parser = new JSONParser();
            String wellKnownURL = moduleProperties.getProperty("keyCloakURL");
            connection = createTestConnection(wellKnownURL);
            JSONObject obj = (JSONObject) parser.parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            // The signing keys come from jwks_uri in the discovery document, and the key is chosen
            // by the token's kid header.
            String authURLCerts = (String) obj.get("jwks_uri");
            DecodedJWT jwt = JWT.decode(token);
            JwkProvider provider = new UrlJwkProvider(new URL(authURLCerts));
            Jwk jwk = provider.get(jwt.getKeyId());
            // Built with the public key only, so it can verify but not sign. Only RS256-signed
            // tokens pass.
            Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
            algorithm.verify(jwt);
            // An expired token leaves the code at -1 and is logged rather than reported as 401.
            if (jwt.getExpiresAt().before(Calendar.getInstance().getTime())) {
                Tracer.warn("Token is expired" + jwt.getExpiresAt());
            } else {
                httpResponseCode = HttpURLConnection.HTTP_OK;
            }
        } catch (IOException | VelnonexException | ParseException e) {
            Tracer.warn("A ResourceException occurred", e);
        } catch (JWTDecodeException | JwkException | SignatureVerificationException exception) {
            Tracer.error("Error with token", exception);
            httpResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        }
        return httpResponseCode;
    }

    /**
     * Checks if token is valid depending on the HTTP operation code.
     * 2xx refers to a success status code.
     * @param httpResponseCode response code
     * @return true if successful http call, false otherwise.
     */
    public static boolean isSuccessOperationCode(int httpResponseCode) {
        // Accepts the range 200 to 299. For example, 204 passes, while 300, 401 and -1 fail.
        return (
            httpResponseCode >= HttpURLConnection.HTTP_OK && httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE
        );
    }

    /**
     * Used to generate the test connection.
     * @param testUrl url
     * @return HttpURLConnection
     * @throws IOException if there is a problem
     * @throws VelnonexException if there is a problem creating a URL from the string
     */
    public static HttpURLConnection createTestConnection(String testUrl) throws VelnonexException, IOException {
        URL url = ProcessUserAtomBasedImpl.constructUrlForQuery(testUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Connect and read each time out after 10000 ms (10 s). A stalled identity server
        // therefore fails the check after at most about 20 s instead of blocking indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}

/*
 * Sends one HTTP request through a Restlet client, built entirely from connector properties, and
 * hands the response back after checking it and recording it in workflow properties. `execute`
 * drives the whole flow. It assembles the URI with query parameters, optionally fetches an OAuth
 * access token, and enables PATCH when needed. It then sets up authentication, builds the body and
 * maps the configured headers onto the Restlet request. After sending, it can follow 302
 * redirects, turns connector failures into exceptions, stores status and headers, and decodes the
 * entity. The steps share `moduleProperties` (read throughout and written with the OAuth token),
 * `restletClient` (used for the digest probe, the main call and redirects; `destroy` nulls it) and
 * `fileContentType`. Order matters: the entity must exist before headers are applied, and the
 * token must be stored before headers are read.
 */
package com.velnonex.ibis.plugins.rest.caller;

import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGenerator;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGeneratorFactory;
import com.velnonex.ibis.configuration.oauth2.OAuth2Token;
import com.velnonex.ibis.plugins.http.DigestScheme;
import com.velnonex.ibis.plugins.rest.RESTConnector;
import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.InputStreamWrapper;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CharacterSet;
import org.restlet.data.ClientInfo;
import org.restlet.data.Disposition;
import org.restlet.data.Encoding;
import org.restlet.data.Expectation;
import org.restlet.data.Header;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Preference;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.data.Warning;
import org.restlet.engine.Engine;
import org.restlet.engine.application.Decoder;
import org.restlet.engine.application.EncodeRepresentation;
import org.restlet.engine.header.CacheDirectiveReader;
import org.restlet.engine.header.ContentType;
import org.restlet.engine.header.DispositionReader;
import org.restlet.engine.header.ExpectationReader;
import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.LanguageReader;
import org.restlet.engine.header.RangeReader;
import org.restlet.engine.header.WarningReader;
import org.restlet.engine.security.AuthenticatorHelper;
import org.restlet.engine.security.AuthenticatorUtils;
import org.restlet.engine.util.DateUtils;
import org.restlet.ext.html.FormData;
import org.restlet.ext.html.FormDataSet;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

public class RESTConnectorCaller
{
    /**
     * The tracer is keyed to `RESTConnector` rather than to this class, so messages from this
     * caller appear under the connector's logger category.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnector.class);
    
    /**
     * Used both as the verb added to `HttpURLConnection`'s accepted methods and as the Restlet
     * method name, so a configured "patch" in any letter case is sent as "PATCH".
     */
    private static final String PATCH = "PATCH";

    /**
     * Connector configuration for one call. It supplies URI, method, auth, body and header
     * settings, and also receives the generated OAuth access token under the
     * `Request.Header.Authorization-Token` key.
     */
    private final RESTConnectorProperties moduleProperties;

    /**
     * Holds the media type most recently guessed for a single-part upload, from either `FileName`
     * or the file URL; each such request overwrites it.
     */
    private MediaType fileContentType;
    
    /**
     * Performs every network exchange here: the digest probe, the main request and each redirect
     * hop. `destroy` sets it to null, so `destroy` has to be the last call on an instance.
     */
    private RESTConnectorRestletClient restletClient;

    /**
     * Handle on the private `modifiers` field of `java.lang.reflect.Field`, looked up once per
     * class load. It stays null when the lookup fails, and the PATCH path then throws instead of
     * trying to write the field.
     */
    private static VarHandle modifiers;

    /**
     * Runs once when the class is loaded; only the `modifiers` lookup leaves state behind in a
     * static field.
     */
    static
    {

        AuthSchemeRegistry schemes = new AuthSchemeRegistry();
        schemes.register("NTLM", new NTLMSchemeFactory());
        
        try
        {
            // A private lookup into `Field` is needed to reach its non-public `modifiers` field.
            // Where the runtime does not open that package to this code, `privateLookupIn` throws
            // `IllegalAccessException` and the catch below handles it.
            final MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Field.class, MethodHandles.lookup());
            modifiers =
                lookup.findVarHandle(
                    Field.class, "modifiers", int.class);
        }
        catch (IllegalAccessException | NoSuchFieldException ex)
        {
            // The failure is only logged so that class loading still succeeds; only requests that
            // need PATCH depend on this handle.
            Tracer.error("Finding modifiers in field class failed", ex);
        }
        
    }
    
    /**
     * Both collaborators are supplied by the caller. Whether the client is shut down later is
     * decided by `stopIfNotReused` inside `destroy`.
     */
    public RESTConnectorCaller(final RESTConnectorProperties moduleProperties, RESTConnectorRestletClient restletClient)
    {
        this.moduleProperties = moduleProperties;        
        this.restletClient = restletClient;
    }

    /**
     * Matched as a substring of the configured Content-Type, so a value such as
     * "multipart/form-data; boundary=x" also counts as multipart.
     */
    private static final String MULTIPART_TEXT = "multipart/form-data";

    /**
     * Detects whether the configured Content-Type carries a boundary parameter; it also selects
     * which `;`-separated segment supplies the boundary value.
     */
    private static final String BOUNDARY = "boundary";

    // Use decoder from Restlet to decode the response inputstream
    private final Decoder decoderHelper = new Decoder(new Context());

    /**
     * Sends the configured request and returns the (decoded) response.
     * 
     * @param inputMessage the request body
     * @param workflowSystemProperties receives the response status and headers
     * @return the response
     * @throws VelnonexException
     */
    public Response execute(InputStream inputMessage, IBISPropertyHandler workflowSystemProperties) throws VelnonexException
    {
        // `getRequestURI` returns an empty string when no base URI is configured, and the next
        // check turns that into an error before any request object is used.
        final String requestURI = getRequestURI();

        if (StringUtil.isNotSet(requestURI)) throw new VelnonexException("missing request uri");

        final Request request = new Request();
        request.setResourceRef(requestURI);

        // The method name is taken as configured; `Method.valueOf` accepts any token, so unusual
        // verbs go through unchanged except that PATCH is normalised.
        final String requestMethod = moduleProperties.getProperty("Request.Method");
        // `parseBoolean` gives false for a missing property, so redirects are only followed when
        // the setting is explicitly "true".
        final boolean autoRedirect = Boolean.parseBoolean(moduleProperties.getProperty("Request.AutoRedirect"));

        if (StringUtil.isNotSet(requestMethod)) throw new VelnonexException("missing request method");

        // The token must be generated before `prepareRequestHeaders` runs. That method reads the
        // stored `Authorization-Token` value back from the properties and turns it into a Bearer
        // challenge response.
        if (moduleProperties.getBoolProperty("requireOAuthAuthorization"))
        {
            // The grant type is read here only for the trace line; the token generator receives
            // the whole property handler.
            String grantType = moduleProperties.getProperty("PROPERTY_OAUTH_GRANT_TYPE");
            Tracer.debug("Grant type is " + grantType);

            generateAccessAndRefreshTokensOnGrantType();
        }
        // PATCH needs two extra steps: the verb is added to the JDK connection's list of allowed
        // methods, and an `X-HTTP-Method-Override` pair is passed to the client's connection
        // properties.
        if("PATCH".equalsIgnoreCase(requestMethod))
        {
            updateAllowedMethodsInsideHttpURLConnection(PATCH);
            restletClient.setConnectionProperties("X-HTTP-Method-Override", "PATCH");
            request.setMethod(Method.valueOf(PATCH));
        }
        else
        {
            // set request method
            request.setMethod(Method.valueOf(requestMethod));
        }

        Response response;

        try
        {
            // Authentication goes first because the digest branch sends a probe with the request
            // as it stands, before the body and headers are attached. An explicit `Authorization`
            // or `Authorization-Token` header applied later replaces any challenge response set
            // here.
            handleAuthentication(request);

            // prepare and set the request body
            prepareRequestEntity(request, inputMessage);

            // set request headers incl. some specific entity headers
            prepareRequestHeaders(request);

            Tracer.debug("sending request to " + requestURI);
            // Restlet reports transport failures through the response status rather than by
            // throwing, which is why connector errors are examined after the try block.
            response = restletClient.handle(request);

            // handle redirection
            if (autoRedirect)
            {
                // Follows only status 302; see `invokeRedirect` for how loops are stopped.
                response = invokeRedirect(request, response);
            }
        }
        catch (final VelnonexException iore)
        {
            // Exceptions already of the connector's own type pass through unwrapped, so their
            // messages are kept.
            throw iore;
        }
        catch (final Exception e)
        {
            // Any other failure, for example an `IOException` while reading the input body, is
            // wrapped with a generic message.
            throw new VelnonexException("error handling request", e);
        }

        // Attribute dumping is skipped entirely unless debug tracing is enabled, avoiding a
        // `toString` on every attribute.
        if (Tracer.isDebugEnabled()) printResponseDebugInfo(response);

        // Connector errors are the Restlet statuses for failures below HTTP, such as an unresolved
        // host. The three common causes are reported with the exception class name as the message.
        if (response.getStatus().isConnectorError())
        {
            if (response.getStatus().getThrowable() instanceof UnknownHostException)
            {
                throw new VelnonexException("UnknownHostException", response.getStatus().getThrowable());
            }
            else if (response.getStatus().getThrowable() instanceof ConnectException)
            {
                throw new VelnonexException("ConnectException", response.getStatus().getThrowable());
            }
            else if (response.getStatus().getThrowable() instanceof SocketTimeoutException)
            {
                throw new VelnonexException("SocketTimeoutException", response.getStatus().getThrowable());
            }
            else
            {
                final Status status = response.getStatus();
                // Any other connector error uses the status description as the message and, as the
                // cause, the throwable picked by `resolveThrowable`.
                String description = Optional.ofNullable(status).map(Status::getDescription).orElse("Unknown status description");
                final Throwable throwable = resolveThrowable(status);
                throw new VelnonexException(description, throwable);
            }
        }

        // store the response status and headers in the workflow properties
        // (done before the entity is decoded)
        writeResponseInfoToProperties(response, workflowSystemProperties);

        // replace the entity by its decoded form; without a 'Content-Encoding'
        // header the decoding leaves the entity unchanged
        if (response.isEntityAvailable())
        {
            response.setEntity(decoderHelper.decode(response.getEntity()));
        }

        // Only connector errors throw. HTTP error statuses such as 404 or 500 are returned like
        // successes, so callers must check the status code, which is also stored in the workflow
        // properties.
        return response;
    }


    /**
     * Picks the cause for a connector error by unwrapping one level. A throwable with a cause
     * yields that cause, a throwable without one is returned itself, and a missing status or
     * throwable yields a new generic communication exception.
     */
    private Throwable resolveThrowable(Status status)
    {
        if (status == null || status.getThrowable() == null)
        {
            return new Exception("Communication Error: The application was unable to establish a connection to the remote server.");
        }
        else
        {
            Throwable t = status.getThrowable();
            return t.getCause() != null? t.getCause():t;
        }
    }

    /**
     * Minimal client-only authenticator helper, registered by `registerChallengeScheme` for
     * schemes the Restlet engine has no helper for, so that the engine's `findHelper` finds an
     * entry for them.
     */
    private static class CustomSchemeAuthenticatorHelperForClientSide extends AuthenticatorHelper
    {
        public CustomSchemeAuthenticatorHelperForClientSide(final ChallengeScheme challengeScheme)
        {
            // The flags mark the helper as client side only (true, false), which matches the
            // `findHelper(scheme, true, false)` lookup that decides whether registration is
            // needed.
            super(challengeScheme, true, false);
        }
    }

    /**
     * Follows "302 Found" redirections; used when auto redirect is enabled for the connector configuration
     * 
     * @param request
     * @param response
     * @return the response of the last request
     */
    public Response invokeRedirect(Request request, Response response)
    {
        // Starts the set with the original URI. The loop then continues only while the status is
        // 302 and the new `Location` was not seen before, because `add` returns false on a repeat.
        // Example: A→302 B→302 A stops on the second A and returns that 302 response.
        final Set<String> visitedLocations = new LinkedHashSet<>();
        visitedLocations.add(String.valueOf(request.getResourceRef()));
        while (response.getStatus().getCode() == Status.REDIRECTION_FOUND.getCode()
                && visitedLocations.add(String.valueOf(response.getLocationRef())))
        {
            // executing again restlet client in order to follow redirect (change the redirect URI)
            request.setResourceRef(response.getLocationRef());
            // The same `Request` object is re-sent with only its resource reference changed, so
            // method, headers, challenge response and entity are reused. The request's URI ends up
            // pointing at the last location tried.
            response = restletClient.handle(request);
        }

        return response;
    }

    /**
     * Uses reflection to add an HTTP verb to the allowed methods of HttpURLConnection; the methods array is final,
     * so the final modifier is removed before the array is replaced
     */
    private void updateAllowedMethodsInsideHttpURLConnection(String httpMethodToAdd) throws VelnonexException
    {
        try
        {
            // `methods` is the static array of verbs that `HttpURLConnection.setRequestMethod`
            // accepts; PATCH is added to it here.
            final Field httpMethodsField = HttpURLConnection.class.getDeclaredField("methods");
            // A null handle means the static lookup failed at class load, and without it the final
            // modifier cannot be cleared.
            if (modifiers == null) throw new VelnonexException("Error in RESTConnectorCaller while adding new method PATCH");
            // Clears only the FINAL bit of the field's modifiers, so the reflective `set` below
            // may replace a static final field.
            modifiers.set(httpMethodsField, (httpMethodsField.getModifiers() & ~Modifier.FINAL));
            httpMethodsField.setAccessible(true);

            // The field is static, so it is read with a null receiver.
            final String[] existingMethods = (String[])httpMethodsField.get(null);
            // A `LinkedHashSet` keeps the existing order and ignores duplicates, so running this
            // on every PATCH call does not grow the array.
            final Set<String> existingMethodsSet = new LinkedHashSet<>(Arrays.asList(existingMethods));

            existingMethodsSet.add(httpMethodToAdd);
            final String[] modifiedMethods = existingMethodsSet.toArray(new String[0]);

            // Replaces the array process-wide, so every `HttpURLConnection` in the JVM accepts
            // PATCH from then on, not just this connector's connections.
            httpMethodsField.set(null, modifiedMethods);
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            // Reflection failures become a connector exception, so a PATCH request stops before
            // anything is sent.
            throw new VelnonexException("Error in RESTConnectorCaller while adding new method PATCH", e);
        }
    }

    /**
     * Stops the client and clears the thread's server credentials
     */
    public void destroy()
    {

        // The null check makes repeated `destroy` calls harmless.
        if (restletClient != null)
        {
            // Whether the client is actually stopped is decided by the client itself, depending on
            // whether it is shared.
            restletClient.stopIfNotReused();
            restletClient = null;
        }

        // Undoes the `setThreadDefaultServerCredentials` call from the NTLM branch of
        // `handleAuthentication`; it runs even if no NTLM request was made.
        DefaultAuthenticator.getInstance().clearThreadDefaultServerCredentials();
    }

    /**
     * Helper method to return full URI
     * 
     * @return the request URI including the configured query parameters
     */
    private String getRequestURI()
    {
        // Combines the configured base URI with the parameters from the `Request.QueryParams` XML
        // property, URL-encoding names and values.
        final StringBuilder requestURIBuilder = new StringBuilder();      

        // append the base request URI to the string builder
        requestURIBuilder.append(moduleProperties.getRequestURIWithNoExtraQueryParams());

        // An empty base means no URI at all; query parameters are not appended to nothing, and
        // `execute` rejects the empty result.
        if (requestURIBuilder.length() == 0) return "";

        // get the request query parameters property and determine whether it is set
        final IBISProperty requestQueryParamsProperty = moduleProperties.get("Request.QueryParams");

        // Only an XML document property is understood; any other property type leaves the base URI
        // unchanged.
        if (requestQueryParamsProperty != null && requestQueryParamsProperty instanceof XMLDocumentProperty)
        {
            final Document requestQueryParamsDoc = ((XMLDocumentProperty) requestQueryParamsProperty).documentValue();

            if (requestQueryParamsDoc != null && requestQueryParamsDoc.getRootElement() != null)
            {
                Iterator<Element> elementIterator = requestQueryParamsDoc.getRootElement().elementIterator();
                if (elementIterator.hasNext() && requestURIBuilder.charAt(requestURIBuilder.length() - 1) != '?'){
                    if(requestURIBuilder.indexOf("?") != -1){
                        requestURIBuilder.append("&");
                    } else {
                        requestURIBuilder.append("?");
                    }
                }

                while (elementIterator.hasNext())
                {
                    final Element paramElement = elementIterator.next();
                    // The `name` attribute wins; without it the element name is the parameter
                    // name, which allows names that are not valid XML element names.
                    String paramName = paramElement.attributeValue("name");
                    if(StringUtil.isNotSet(paramName)){
                        paramName = paramElement.getName();
                    }
                    // `URLEncoder` applies form encoding, so a space becomes '+'. Example: name
                    // "search term" with text "a b" yields "search+term=a+b".
                    requestURIBuilder.append(URLEncoder.encode(paramName, StandardCharsets.UTF_8));
                    
                    // The value is trimmed text; an empty value yields a bare name with no '=',
                    // e.g. "flag" instead of "flag=".
                    if (!paramElement.getTextTrim().isEmpty())
                    {
                        requestURIBuilder.append("=");
                        requestURIBuilder.append(URLEncoder.encode(paramElement.getTextTrim(), StandardCharsets.UTF_8));
                    }

                    // if it is not the last parameter in the param element iterator
                    // append an '&' (ampersand)
                    if (elementIterator.hasNext()) requestURIBuilder.append("&");
                }
            }
        }

        return requestURIBuilder.toString();
    }

    private void generateAccessAndRefreshTokensOnGrantType() throws VelnonexException
    {

        // The factory receives the connector's properties through a plugin property handler and
        // chooses the token generator from them.
        OAuth2ExternalTokenGenerator oauth2ExternalTokenGenerator = new OAuth2ExternalTokenGeneratorFactory(
            new IBISPluginPropertyHandler(moduleProperties.getPH())).tokenGenerator();
        OAuth2Token oAuth2Tokens = oauth2ExternalTokenGenerator.generateToken();
        // Only the access token is kept. Storing it in the connector properties lets
        // `prepareRequestHeaders` send it as a Bearer header and lets
        // `writeResponseInfoToProperties` copy it to the workflow.
        moduleProperties.setProperty("Request.Header.Authorization-Token", oAuth2Tokens.getAccessToken());
    }

    /**
     * Sets up basic, digest or NTLM authentication for the request if required
     * 
     * @param request
     * @throws ClientProtocolException
     */
    private void handleAuthentication(final Request request) throws ClientProtocolException
    {
        // Authentication is off unless `AuthRequired` is set; then no challenge response or thread
        // credentials are set here.
        if (!moduleProperties.getBoolProperty("AuthRequired", false)) return;

        /* if this shall be used prepare the set the process engine user and the corresponding password
           else set the auth details selected by the user */
        String userName = "";
        // Credentials default to empty strings, which are sent as-is if an alias lookup finds
        // nothing.
        String pw = "";

        // Credential sources in priority order: the process engine user, then an alias, then the
        // explicit `Login`/`Password` properties.
        if (moduleProperties.getBoolProperty("AuthUseProcessEngineUser", false))
        {
            userName = "velnonexISPortalUser@@@intern";
            // The process engine user has a fixed internal name, and its password is obtained from
            // `PortalFactory` at call time.
            pw = PortalFactory.getVelnonexISPortalUserPassword();
        }
        // IsAliasSelected used to determine if the user wished to use the Auth credentials by means of alias (alias
        // userName password )
        else if (Boolean.parseBoolean(moduleProperties.getProperty("IsAliasSelected", "false")))
        {
            // A directly configured alias user name takes precedence over looking up the alias in
            // the password manager. Its password is stored enciphered and is deciphered here.
            if (StringUtil.isSet(moduleProperties.getProperty("AliasUserName", "")))
            {
                userName = moduleProperties.getProperty("AliasUserName");
                pw = PropertyHelper.decipherPassword(moduleProperties.getProperty("AliasPassword"));
            }
            else
            {
                final String alias = moduleProperties.getProperty("Alias", "");               
                final PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                    .getPasswordDataFromAlias(alias);

                // An unknown alias leaves user name and password empty instead of failing.
                if (pmData != null)
                {
                    userName = pmData.getUserName();
                    pw = PropertyHelper.decipherPassword(pmData.getPassword());
                }
            }
        }
        else
        {
            userName = moduleProperties.getProperty("Login", "");

            if (moduleProperties.containsProperty("AuthDomain"))
            {
                userName = moduleProperties.getProperty("AuthDomain") + "\\" + userName;
            }

            pw = moduleProperties.getProperty("Password", "");
        }

        // set auth scheme; default is "basic"
        final String schemeName = moduleProperties.getProperty("AuthScheme", "Basic");

        Tracer.debug("using scheme " + schemeName);

        // Selecting an alias forces Basic whatever scheme is configured, so Digest and NTLM only
        // apply with the process engine user or explicit login.
        if ("basic".equalsIgnoreCase(schemeName)
                || Boolean.parseBoolean(moduleProperties.getProperty("IsAliasSelected", "false")))
        {
            // set basic authentication
            final ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
            final ChallengeResponse authentication = new ChallengeResponse(scheme, userName, pw);
            request.setChallengeResponse(authentication);
        }
        else if ("digest".equalsIgnoreCase(schemeName))
        {
            // send dummy request so we can retrieve ChallengeRequest info from
            final ClientInfo currentClientInfo = request.getClientInfo();
            Tracer.debug("sending dummy request, expecting 401 response with Digest info");
            prepareUserAgentHeader(request.getClientInfo());
            // The probe must return 401 with a digest challenge, since the server's nonce and
            // realm are needed to compute the response.
            Response response = restletClient.handle(request);
            request.setClientInfo(currentClientInfo);
            // Any other status, including a 200 from a server that needs no auth, ends digest
            // setup with a warning, and the real request is then sent without a challenge
            // response.
            if (!Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus()))
            {
                Tracer.warn("Got status code \"" + String.valueOf(response.getStatus())
                        + "\" after sending Digest challenge; expected was 401");
                return;
            }
            ChallengeRequest challengeRequest = null;
            // Only the first challenge with the Digest scheme is used; other offered schemes are
            // ignored.
            for (final ChallengeRequest challengeRequestInLoop : response.getChallengeRequests())
            {
                if (ChallengeScheme.HTTP_DIGEST.equals(challengeRequestInLoop.getScheme()))
                {
                    challengeRequest = challengeRequestInLoop;
                    break;
                }
            }
            if (challengeRequest == null)
            {
                Tracer.warn("Cannot perform digest authentication: server did not return HTTP digest challenge requests");
                return;
            }

            // The probe response is passed along because the digest is computed against the
            // probe's request, which is the same object as the real one, so method and URI match.
            final ChallengeResponse challengeResponse = createChallengeResponseForDigestAuth(challengeRequest, response, userName, pw);
            request.setChallengeResponse(challengeResponse);
        }
        else if ("NTLM".equalsIgnoreCase(schemeName))
        {
             // NTLM credentials are not attached to the request. They are handed to
             // `DefaultAuthenticator` for the current thread, and `destroy` clears them again.
             DefaultAuthenticator.getInstance().setThreadDefaultServerCredentials(userName, pw);
        }

        if("NTLM".equalsIgnoreCase(schemeName))
        {
            // The JDK's HTTP authentication cache is reset after setting NTLM credentials so that
            // credentials cached from earlier connections are not reused instead of the new ones.
            clearAuthCache();
        }
       
    }
    private void clearAuthCache() {
        // Works only through reflection on JDK-internal classes; installing a fresh, empty cache
        // instance discards everything cached so far.
        try {
            // Use reflection to get the setAuthCache method and the AuthCache class
            Class<?> authCacheValueClass = Class.forName("sun.net.www.protocol.http.AuthCacheValue");
            java.lang.reflect.Method setAuthCacheMethod = authCacheValueClass.getMethod("setAuthCache",
                    Class.forName("sun.net.www.protocol.http.AuthCache"));

            // Create a new AuthCacheImpl instance using reflection
            Class<?> authCacheImplClass = Class.forName("sun.net.www.protocol.http.AuthCacheImpl");
            Object authCacheImpl = authCacheImplClass.getConstructor().newInstance();

            // Invoke setAuthCache with the new AuthCacheImpl instance to reinitialize the cache
            setAuthCacheMethod.invoke(null, authCacheImpl);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                 | InvocationTargetException e) {
            // Any reflection failure is only traced at debug level, and the old cache then stays
            // in place.
            Tracer.debug("Authentication error" + e.getMessage());
        }
    }
    /**
     * Builds the digest challenge response from the server's challenge request
     * 
     * @param challengeRequest
     * @param response
     * @param userName
     * @param pw
     * @return the challenge response
     * @throws ClientProtocolException 
     */
    private ChallengeResponse createChallengeResponseForDigestAuth(final ChallengeRequest challengeRequest,
                                                                   final Response response, final String userName, final String pw
                                                                   ) throws ClientProtocolException
    {
        // Only the user name is traced, never the password.
        Tracer.debugf("createChallengeResponseForDigestAuth: userName=%s", userName);
        // The scheme is copied from the server's challenge, which `handleAuthentication` has
        // already checked to be HTTP Digest.
        final ChallengeResponse challengeResponse = new ChallengeResponse(challengeRequest.getScheme());
        challengeResponse.setIdentifier(userName);
        // `qop` is read from the raw challenge text. A combined offer such as "auth,auth-int"
        // matches neither branch below, so no quality of protection is set.
        String qopValue = getHeaderParameterQOPValue(challengeRequest.getRawValue());
        if (qopValue != null)
        {
            // The nonce count is 1 because every digest request starts from a fresh nonce obtained
            // by its own probe.
            challengeResponse.setServerNounceCount(1);
            if ("auth".equals(qopValue))
            {
                challengeResponse.setQuality(qopValue);
                // With qop=auth, a client nonce is required, and `DigestScheme` generates it.
                challengeResponse.setClientNonce(DigestScheme.createCnonce());
            }
            else if ("auth-int".equals(qopValue))
            {
                // For auth-int only a warning is logged; the response is still built, but without
                // a quality of protection.
                Tracer.warn("Digest authentication with a qop value of 'auth-int' is not supported");
            }
        }


        if ("MD5".equals(challengeRequest.getDigestAlgorithm()))
        {
            // The algorithm is echoed only when the server named MD5 explicitly.
            challengeResponse.getParameters().add(new Parameter("algorithm", "MD5"));
        }

        challengeResponse.setSecret(pw.toCharArray());
        // "NONE" tells Restlet the secret is the plain password rather than a pre-computed hash.
        challengeResponse.setSecretAlgorithm("NONE");
        // Computes the digest fields (response hash, URI, etc.) from the probe's request and
        // response.
        AuthenticatorUtils.update(challengeResponse, response.getRequest(), response);
        return challengeResponse;
    }

    /**
     * Returns the value of the 'qop' parameter of the given header, or null
     * 
     * @param header
     * @return the 'qop' value or null
     */
    private String getHeaderParameterQOPValue(final String header)
    {
        // Walks the challenge's comma-separated `name=value` parameters in order.
        final HeaderReader<Object> hr = new HeaderReader<Object>(header);

        try
        {
            // get the first header parameter
            Parameter param = hr.readParameter();

            // loop through all header parameters until we find the 'qop' one (return its value)
            while (param != null)
            {
                // found the 'qop' parameter?
                if ("qop".equals(param.getName())) return param.getValue();

                // skip the value separator and read the next parameter
                param = hr.skipValueSeparator() ? hr.readParameter() : null;
            }
        }
        catch (final Exception ioe)
        {
            // Parse errors are traced and treated as "no qop".
            Tracer.debug("getHeaderParameterValue: error reading header parameters", ioe);
        }

        // 'qop' parameter not found?
        return null;
    }

    /**
     * prepare the request entity
     * 
     * @param request
     * @param inputStream
     * @throws IOException
     * @throws VelnonexException
     */
    private void prepareRequestEntity(final Request request, final InputStream inputStream) throws IOException, VelnonexException
    {
        // The method is compared case-insensitively, e.g. "post" counts as POST.
        final String requestMethod = moduleProperties.getProperty("Request.Method");        
        final String contentTypeProperty = moduleProperties.getProperty("Request.Header.Content-Type");
               
        // Only POST, PUT and PATCH always get a body; other methods get one only when
        // `Request.Payload` is set.
        if (requestMethod.equalsIgnoreCase("POST") || requestMethod.equalsIgnoreCase("PUT") || requestMethod.equalsIgnoreCase(PATCH))
        {
            // Single-part mode sends exactly one form part named by `KeyName`, from either the
            // input stream or a file on disk.
            if (moduleProperties.getProperty("Request.Header.Content-Type", "").contains(MULTIPART_TEXT)
                    && moduleProperties.getBoolProperty("SinglePartMessage"))
            {

                FormDataSet fds = new FormDataSet();
                fds.setMultipart(true);
                Optional<String> ctO = Optional.ofNullable(contentTypeProperty);
                ctO.ifPresent(val -> {
                    // The boundary is the text after the first '=' of the first segment mentioning
                    // "boundary". Example: "multipart/form-data; boundary=abc" → segment "
                    // boundary=abc" → "abc".
                    if (val.contains(BOUNDARY))
                    {
                        // use the value after '=' of the boundary parameter
                        Stream.of(val.split(";"))
                        .filter(contenType -> contenType.contains(BOUNDARY))
                        .findFirst()
                        .map(boundaryField -> boundaryField.trim().substring(boundaryField.trim().indexOf('=') + 1))
                        .ifPresent(fds::setMultipartBoundary);
                    }
                });
                String keyValue = moduleProperties.getProperty("KeyName", "");
                // A part without a name cannot be sent, so a missing `KeyName` stops the request.
                if (StringUtil.isNotSet(keyValue)){
                    throw new VelnonexException("Key is not set");
                }
                FormData fileRep;
                // By default the workflow input stream is the part content; `UseFileUrl` switches
                // to a file read from `FileUrl`.
                if( !moduleProperties.getBoolProperty("UseFileUrl", false)){
                    Tracer.debug("Use input stream : " + true);
                    fileRep = getFormData(inputStream, keyValue);
                } else {
                    Tracer.debug("Use File Url : "+ true);
                    String fileURL = moduleProperties.getProperty("FileUrl", "");
                    if (StringUtil.isNotSet(fileURL)){
                        throw new VelnonexException("File URL is not set");
                    }

                    // The media type is guessed from the file name's extension, so "data.json" is
                    // guessed by the JDK's file-name map.
                    fileContentType = MediaType.valueOf(URLConnection.guessContentTypeFromName(new File(fileURL).getName()));

                    // When no type could be guessed, the part is labelled
                    // application/octet-stream.
                    if(fileContentType == null){
                        fileContentType = MediaType.APPLICATION_OCTET_STREAM;
                    }

                    // `FileRepresentation` reads the file when the request is sent, so the file
                    // has to exist until then.
                    fileRep = new FormData(keyValue, new FileRepresentation(new File(fileURL), fileContentType));
                }
               
                fds.getEntries().add(fileRep);
                request.setEntity(fds);

            }
            else if (moduleProperties.getProperty("Request.Header.Content-Type","")
                            .contains(MULTIPART_TEXT)
                    && !moduleProperties.getProperty("Request.Header.Content-Type", "").contains(BOUNDARY))
            {
                FormDataSet fds = new FormDataSet();
                fds.setMultipart(true);

                // The size comes from `getStreamSize` and is -1 when it cannot be determined.
                InputRepresentation inputRepresentation = new InputRepresentation(inputStream, MediaType.MULTIPART_FORM_DATA, getStreamSize(inputStream));
                Representation rep = inputRepresentation;

                fds.getEntries().add(new FormData("formData", rep));
                request.setEntity(fds);
            }
            else
            {
                // set RepresentationInputStream as the request entity
                InputRepresentation inputRepresentation = new InputRepresentation(inputStream);

                // set size of the RepresentationInputStream
                inputRepresentation.setSize(getStreamSize(inputStream));

                Tracer.debug("setting request entity");
                request.setEntity(inputRepresentation);
            }
        }
        else
        {
            // For GET, DELETE and other methods the input stream is ignored unless
            // `Request.Payload` is true.
            if (moduleProperties.getBoolProperty("Request.Payload", false))
            {
                // set RepresentationInputStream as the request entity
                InputRepresentation inputRepresentation = new InputRepresentation(inputStream);

                // set size of the RepresentationInputStream
                inputRepresentation.setSize(getStreamSize(inputStream));

                Tracer.debug("setting request entity for method type " + requestMethod);
                request.setEntity(inputRepresentation);
            }
        }
    }

    /**
     * Wraps the input stream content as a form data entry with the configured file name
     * 
     * @param inputStream
     * @param key
     * @return the form data entry
     * @throws IOException
     */
    private FormData getFormData(InputStream inputStream, String key) throws IOException
    {

        // The type is guessed from the configured `FileName`; an empty or extension-less name
        // yields no guess.
        fileContentType = MediaType.valueOf(URLConnection
                .guessContentTypeFromName(moduleProperties.getProperty("FileName", "")));

        if(fileContentType == null){
            fileContentType = MediaType.APPLICATION_OCTET_STREAM;
        }

        FormData fileRep;
        try(ByteArrayOutputStream out = new ByteArrayOutputStream()){
            // The whole input is buffered in memory so the part has a fixed byte array with a
            // known length.
            IOUtils.copy(inputStream, out);

            Representation representation = new ByteArrayRepresentation(out.toByteArray(), fileContentType);

            final Disposition disposition = new Disposition();
            // The file name goes into the part's Content-Disposition, which is how the receiver
            // learns it.
            disposition.setFilename(moduleProperties.getProperty("FileName", ""));
            
            representation.setDisposition(disposition);

            fileRep = new FormData(key, representation);
        }

        // The buffered copy lives in the returned representation, so the input stream has been
        // fully read once this returns.
        return fileRep;
    }

    /**
     * Determines the size of the stream if it can be known, otherwise -1
     * 
     * @param inputStream
     * @return the stream size or -1
     */
    private long getStreamSize(final InputStream inputStream)
    {
        // -1 means "unknown" and is returned for any stream type not listed below.
        long streamSize = -1;

        if (inputStream instanceof ByteArrayInputStream)
            streamSize = ((ByteArrayInputStream) inputStream).available();
        else if (inputStream instanceof FastByteArrayInputStream)
            streamSize = ((FastByteArrayInputStream) inputStream).available();
        else if (inputStream instanceof FileInputStream)
        {
            try
            {
                // For files the channel size is the whole file length, independent of how much has
                // already been read; an I/O error leaves -1.
                streamSize = ((FileInputStream) inputStream).getChannel().size();
            }
            catch (final IOException e)
            {
                // ignore
            }
        }
        else if (inputStream instanceof InputStreamWrapper)
            streamSize = getStreamSize(((InputStreamWrapper) inputStream).getWrappedInputStream());
        else if (inputStream instanceof BufferedInputStream)
        {
            try
            {
                // For buffered streams `available` is only what can be read without blocking,
                // which can be less than the full remaining content.
                streamSize = inputStream.available();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return streamSize;
    }

    /**
     * set headers to clientInfo , add the remaining headers to the request headers
     * 
     * @param request
     * @throws VelnonexException
     */
    private void prepareRequestHeaders(final Request request) throws VelnonexException
    {
        // A fresh client info replaces the request's at the end, so anything previously set on the
        // request's own client info is discarded.
        final ClientInfo newClientInfo = new ClientInfo();

        // The user agent is set first; the `User-Agent` branch in the loop below is then skipped.
        prepareUserAgentHeader(newClientInfo);

        // first iterate over headers regarding HTTP entity body
        // because these headers shall be applied to the entity
        // (if there is one)!
        final String contentEncodingHeader = moduleProperties.getRequestHeaderValue("Content-Encoding");

        if (StringUtil.isSet(contentEncodingHeader))
        {
            // only apply headers if there is an entity set!
            if (request.getEntity() != null)
            {
                Representation entity = request.getEntity();

                try
                {
                    // The numeric argument selects the metadata type; as the other calls here
                    // show, 2 yields encodings, 4 media types, 1 character sets and 3 languages.
                    final List<Preference<Encoding>> contentEncodings = RESTConnectorHelper.getHeaderValueAsMetadataList(contentEncodingHeader,
                            2);

                    // apply all encodings
                    // (the order of appliance is the same as given in the 'Content-Encoding'
                    // header
                    for (final Preference<Encoding> contentEncodingPreference : contentEncodings)
                    {
                        Tracer.debug("applying encoding '" + contentEncodingPreference.getMetadata().getName() + "'");
                        // Each encoding wraps the previous result, so "gzip, deflate" gzips first
                        // and then deflates the gzipped data.
                        entity = new EncodeRepresentation(contentEncodingPreference.getMetadata(), entity);
                    }
                }
                catch (final IOException e)
                {
                    Tracer.error("error parsing the 'Content-Encoding' header", e);
                    throw new VelnonexException("error parsing the 'Content-Encoding' header", e);
                }

                request.setEntity(entity);
            }
            else
                Tracer.debug("Skipped setting of the 'Content-Encoding' header: No entity has been set");
        }

        @SuppressWarnings("unchecked")
        Series<org.restlet.data.Header> requestHeaders =  (Series<org.restlet.data.Header>)request.getAttributes().get("org.restlet.http.headers");
        if (requestHeaders == null)
        {
            requestHeaders = new Series<>(org.restlet.data.Header.class);
            request.getAttributes().put("org.restlet.http.headers", requestHeaders);
        }

        // Header names are matched case-insensitively; each header is either mapped onto a Restlet
        // property, rejected with an exception, skipped or passed through raw.
        for (String headerName : moduleProperties.getRequestHeaderNames())
        {
            String headerValue = moduleProperties.getRequestHeaderValue(headerName);

            // A missing value skips the header, while an empty string is still processed.
            if (headerValue == null) continue;

            // these headers are set via ClientInfo/Request rather than
            // added to the raw Series<Header>

            if (headerName.equalsIgnoreCase("Accept"))
            {
                try
                {
                    final List<Preference<MediaType>> acceptedMediaTypes =
                        RESTConnectorHelper.getHeaderValueAsMetadataList(headerValue, 4);

                    // Accept, Accept-Charset, Accept-Encoding and Accept-Language go into client
                    // info preferences, because Restlet generates those headers itself.
                    newClientInfo.setAcceptedMediaTypes(acceptedMediaTypes);
                }
                catch (final IOException e)
                {
                    Tracer.error("error parsing the 'Accept' header", e);
                    throw new VelnonexException("error parsing the 'Accept' header", e);
                }
            }
            else if (headerName.equalsIgnoreCase("Accept-Charset"))
            {
                try
                {
                    final List<Preference<CharacterSet>> acceptedCharacterSets =
                        RESTConnectorHelper.getHeaderValueAsMetadataList(headerValue, 1);

                    newClientInfo.setAcceptedCharacterSets(acceptedCharacterSets);
                }
                catch (final IOException e)
                {
                    Tracer.error("error parsing the 'Accept-Charset' header", e);
                    throw new VelnonexException("error parsing the 'Accept-Charset' header", e);
                }
            }
            else if (headerName.equalsIgnoreCase("Accept-Encoding"))
            {
                try
                {
                    final List<Preference<Encoding>>  acceptedEncodings =
                        RESTConnectorHelper.getHeaderValueAsMetadataList(headerValue, 2);

                    newClientInfo.setAcceptedEncodings(acceptedEncodings);
                }
                catch (final IOException e)
                {
                    Tracer.error("error parsing the 'Accept-Encoding' header", e);
                    throw new VelnonexException("error parsing the 'Accept-Encoding' header", e);
                }
            }
            else if (headerName.equalsIgnoreCase("Accept-Language"))
            {
                try
                {
                    final List<Preference<Language>> acceptedLanguages =
                        RESTConnectorHelper.getHeaderValueAsMetadataList(headerValue, 3);
                    
                    newClientInfo.setAcceptedLanguages(acceptedLanguages);
                }
                catch (final IOException e)
                {
                    Tracer.error("error parsing the 'Accept-Language' header", e);
                    throw new VelnonexException("error parsing the 'Accept-Language' header", e);
                }
            }
            // handle some request headers in a special way before adding them
            // to the series object
            else if (headerName.equalsIgnoreCase("Cookie"))
            {
                // Cookies are parsed into Restlet cookie objects rather than sent raw.
                request.setCookies(RESTConnectorHelper.getCookiesFromHeaderValue(headerValue));
            }
            else if (headerName.equalsIgnoreCase("Authorization"))
            {
                // An explicit Authorization header replaces any challenge response set by
                // `handleAuthentication`.
                final ChallengeResponse authentication = createChallengeResponseForAuthHeaderValue(headerValue);
                request.setChallengeResponse(authentication);
            }
            else if (headerName.equalsIgnoreCase("Cache-Control"))
            {
                // Cache-Control is parsed into directives that Restlet serialises itself.
                List<CacheDirective> cacheDirectives = new CacheDirectiveReader(headerValue).readValues();
                request.setCacheDirectives(cacheDirectives);
            }
            // end special request header treatment

            // special entity headers treatment

            else if (headerName.equalsIgnoreCase("Connection"))
            {
                // setting of this header is not allowed
                throw new VelnonexException("Setting the 'Connection' header is not supported!");
            }
            else if (headerName.equalsIgnoreCase("Content-Disposition"))
            {
                if (request.getEntity() != null)
                {
                    try
                    {
                        // Entity headers such as Content-Disposition are applied to the entity and
                        // are silently skipped when no body exists, for example on a GET without
                        // payload.
                        request.getEntity().setDisposition(new DispositionReader(headerValue).readValue());
                    }
                    catch (final IOException e)
                    {
                        throw new VelnonexException("error parsing the 'Content-Disposition' header", e);
                    }
                }
                else
                {
                    Tracer.debug("Skipped setting of the 'Content-Disposition' header: No entity has been set");
                }
            }
            // this header is handled before as it has to take effect before other entity headers are
            // set!
            else if (headerName.equalsIgnoreCase("Content-Encoding"))
            {
            }
            else if (headerName.equalsIgnoreCase("Content-Language"))
            {
                if (request.getEntity() != null)
                {
                    request.getEntity().setLanguages(new LanguageReader(headerValue).readValues());
                }
                else
                {
                    Tracer.debug("Skipped setting of the 'Content-Language' header: No entity has been set");
                }
            }
            else if (headerName.equalsIgnoreCase("Content-Length"))
            {
                // setting of this header is not allowed
                throw new VelnonexException("Setting the 'Content-Length' header is not supported!");
            }
            else if (headerName.equalsIgnoreCase("Content-Location"))
            {
                if (request.getEntity() != null)
                {
                    request.getEntity().setLocationRef(headerValue);
                }
                else
                {
                    Tracer.debug("Skipped setting of the 'Content-Location' header: No entity has been set");
                }
            }
            else if (headerName.equalsIgnoreCase("Content-MD5"))
            {
                // setting of the MD5 checksum header is not supported
                throw new VelnonexException("Setting the 'Content-MD5' header is not supported!");
            }
            else if (headerName.equalsIgnoreCase("Content-Range"))
            {
                // do not allow setting of this header
                throw new VelnonexException("Setting the 'Content-Range' header is not supported!");
            }
            else if (headerName.equalsIgnoreCase("Content-Type"))
                    {
                        if (request.getEntity() != null)
                        {
                            // The media type is applied unless a multipart body is managed by
                            // `FormDataSet`. Example: "application/json" is applied, while
                            // "multipart/form-data" with `SinglePartMessage` true is not, so the
                            // form set keeps its own type.
                            final ContentType contentType = new ContentType(headerValue);
                            if ((contentType.getMediaType() == null ||  contentType.getMediaType().getName() == null || !contentType.getMediaType().getName().contains(MULTIPART_TEXT) || !moduleProperties.getBoolProperty("SinglePartMessage")) && 
                            (! contentType.getMediaType().getName().contains(MULTIPART_TEXT) ||  contentType.getMediaType().getName().contains(BOUNDARY))) {
                                request.getEntity().setMediaType(contentType.getMediaType());
                            }
                            // The character set is applied even when the media type was left
                            // unchanged.
                            request.getEntity().setCharacterSet(contentType.getCharacterSet());
                        }
                        else
                        {
                            Tracer.debug("Skipped setting of the 'Content-Type' header: No entity has been set");
                        }
                    }
            // end special entity headers handling

            // special headers handling

            else if (headerName.equalsIgnoreCase("Date"))
            {
                // Date is parsed strictly; an unparsable value aborts the request.
                final Date date = DateUtils.parse(headerValue);

                if (date != null)
                {
                    request.setDate(date);
                }
                else
                {
                    throw new VelnonexException("Could not set 'Date' header: error parsing date string '" + headerValue + "'");
                }
            }
            else if (headerName.equalsIgnoreCase("Expect"))
            {
                final List<Expectation> expectations = new ExpectationReader(headerValue).readValues();
                // Expectations such as "100-continue" are set on the client info.
                newClientInfo.setExpectations(expectations);
            }
            else if (headerName.equalsIgnoreCase("Expires"))
            {
                if (request.getEntity() != null)
                {
                    // Expires requires both an entity and a parsable date; a bad date aborts the
                    // request.
                    final Date expiresDate = HeaderReader.readDate(headerValue, false);

                    if (expiresDate != null)
                    {
                        request.getEntity().setExpirationDate(expiresDate);
                    }
                    else
                    {
                        throw new VelnonexException("Could not set 'Expires' header: error parsing date string '" + headerValue + "'");
                    }
                }
                else
                {
                    Tracer.debug("Skipped setting of the 'Expires' header: No entity has been set");
                }
            }
            else if (headerName.equalsIgnoreCase("From"))
            {
                // From is carried by the client info, not as a raw header.
                newClientInfo.setFrom(headerValue);
            }
            else if (headerName.equalsIgnoreCase("Host"))
            {
                        // Overrides the host reference used for the Host header.
                        request.setHostRef(headerValue);
            }
            else if (headerName.equalsIgnoreCase("If-Match"))
            {
                // Entity-tag lists are parsed by the helper; the header name is passed along,
                // presumably for messages from the parser.
                request.getConditions().setMatch(RESTConnectorHelper.parseTagListBasedHeaderValue(headerValue, 
                                                                                                                        "If-Match"));
            }
            else if (headerName.equalsIgnoreCase("If-Modified-Since"))
            {
                final Date ifModifiedSince = HeaderReader.readDate(headerValue, false);

                // An unparsable or -1 date is ignored silently here, unlike Date and Expires,
                // which abort the request.
                if (ifModifiedSince != null && ifModifiedSince.getTime() != -1)
                {
                    request.getConditions().setModifiedSince(ifModifiedSince);
                }
            }
            else if (headerName.equalsIgnoreCase("If-None-Match"))
            {
                request.getConditions().setNoneMatch(RESTConnectorHelper.parseTagListBasedHeaderValue(headerValue, 
                                                                                                                          "If-None-Match"));
            }
            else if (headerName.equalsIgnoreCase("If-Range"))
            {
                if (!headerValue.isEmpty())
                {
                    // If-Range holds either an entity tag or a date; the tag parse is tried first
                    // and a date is the fallback.
                    final Tag tag = Tag.parse(headerValue);

                    if (tag != null)
                    {
                        request.getConditions().setRangeTag(tag);
                    }
                    else
                    {
                        final Date date = HeaderReader.readDate(headerValue, false);
                        request.getConditions().setRangeDate(date);
                    }
                }
            }
            else if (headerName.equalsIgnoreCase("If-Unmodified-Since"))
            {
                final Date ifUnmodifiedSince = HeaderReader.readDate(headerValue, false);

                if (ifUnmodifiedSince != null && ifUnmodifiedSince.getTime() != -1)
                {
                    request.getConditions().setUnmodifiedSince(ifUnmodifiedSince);
                }
            }
            else if (headerName.equalsIgnoreCase("Last-Modified"))
            {
                // only allow setting of Last-Modified header if an entity is specified
                if (request.getEntity() != null)
                {
                    // Last-Modified describes the entity, so it needs a body and a parsable date.
                    final Date modificationDate = HeaderReader.readDate(headerValue, false);

                    if (modificationDate != null)
                    {
                        request.getEntity().setModificationDate(modificationDate);
                    }
                    else
                    {
                        throw new VelnonexException("Could not set 'Last-Modified' header: error parsing date string '" + headerValue + "'");
                    }
                }
                else
                {
                    Tracer.debug("Skipped setting of the 'Last-Modified' header: No entity has been set");
                }
            }
            else if (headerName.equalsIgnoreCase("Max-Forwards"))
            {
                try
                {
                    // Max-Forwards must be a decimal integer; anything else aborts the request.
                    final int maxForwards = Integer.parseInt(headerValue);
                    request.setMaxForwards(maxForwards);
                }
                catch (final NumberFormatException nfe)
                {
                    throw new VelnonexException("Could not set 'Max-Forwards' header: error parsing integer " + headerValue);
                }
            }
            else if (headerName.equalsIgnoreCase("Proxy-Authorization"))
            {
                // do not allow setting of this header
                throw new VelnonexException("Setting the 'Proxy-Authorization' header is not "+ "supported!");
            }
            else if (headerName.equalsIgnoreCase("Range"))
            {
                // Byte ranges are parsed so Restlet can format the Range header itself.
                request.setRanges(RangeReader.read(headerValue));
            }
            else if (headerName.equalsIgnoreCase("Referer"))
            {
                // Referer becomes the referrer reference, not a raw header.
                request.setReferrerRef(headerValue);
            }
            // setting of this header is not allowed
            else if (headerName.equalsIgnoreCase("Transfer-Encoding"))
            {
                throw new VelnonexException("Setting the 'Transfer-Encoding' header is not supported!");
            }
            // this header is already applied by prepareUserAgentHeader
            else if (headerName.equalsIgnoreCase("User-Agent"))
            {
            }
            // setting of this header is not allowed
            else if (headerName.equalsIgnoreCase("Via"))
            {
                throw new VelnonexException("Setting the 'Via' header is not supported!");
            }
            else if (headerName.equalsIgnoreCase("Warning"))
            {
                // Warning values are parsed into Restlet warning objects.
                final List<Warning> warnings = new WarningReader(headerValue).readValues();
                request.setWarnings(warnings);
            }
            else if (headerName.equalsIgnoreCase("Accept-Ranges")
                     || headerName.equalsIgnoreCase("Age")
                     || headerName.equalsIgnoreCase("Allow")
                     || headerName.equalsIgnoreCase("Authentication-Info")
                     || headerName.equalsIgnoreCase("Location")
                     || headerName.equalsIgnoreCase("Proxy-Authenticate")
                     || headerName.equalsIgnoreCase("Retry-After")
                     || headerName.equalsIgnoreCase("Server")
                     || headerName.equalsIgnoreCase("Set-Cookie")
                     || headerName.equalsIgnoreCase("Set-Cookie2")
                     || headerName.equalsIgnoreCase("Vary")
                     || headerName.equalsIgnoreCase("WWW-Authenticate"))
            {
                // Response-only headers make no sense on a request and are dropped with a debug
                // message.
                Tracer.debug("Skipped adding of HTTP header '" + headerName
                             + "': This header is related to a response and not a request!");
                continue;
            }
            else if (headerName.equalsIgnoreCase("Authorization-Token"))
            {
                // Fill Authorization Header; the engine refuses it as a raw header, so it is set as
                // the challenge response, as an explicit 'Authorization' header is above.
                request.setChallengeResponse(createChallengeResponseForAuthHeaderValue("Bearer " + headerValue));
                continue;
            }
            // end special headers handling

            // all other headers are simply added to the Series<Header> in the request attributes
            // and are therefore passed through in a "raw" manner
            else
            {
                // Headers with no special handling are passed through verbatim via the raw header
                // series.
                requestHeaders.add(headerName, headerValue);
            }
        } // end looping over request headers

        // Installs the client info collected above (agent, accept preferences, expectations, From)
        // in one step.
        request.setClientInfo(newClientInfo);
    }

    /**
     * Sets the configured user agent or the default one
     * 
     * @param clientInfo
     */
    private void prepareUserAgentHeader(final ClientInfo clientInfo)
    {
        // Used both for the digest probe and for the real request, so both carry the same agent.
        final String userAgentHeader = moduleProperties.getRequestHeaderValue("User-Agent");

        if (StringUtil.isSet(userAgentHeader))
        {
            clientInfo.setAgent(userAgentHeader);
        }
        else
        {
            // Without a configured agent, the connector's default agent string is sent.
            clientInfo.setAgent(RESTConnectorHelper.getDefaultAgentString());
        }
    }

    /**
     * Creates a challenge response from an 'Authorization' header value and registers its scheme
     * 
     * @param headerValue
     * @return the challenge response
     */
    private ChallengeResponse createChallengeResponseForAuthHeaderValue(final String headerValue)
    {
        final AuthorizationHeaderValue authorizationHeaderValue = new AuthorizationHeaderValue(headerValue);
        // The parsed scheme may be one Restlet does not know, such as Bearer, so it is registered
        // before use.
        final ChallengeResponse challengeResponse = authorizationHeaderValue.toChallengeResponse();

        registerChallengeScheme(challengeResponse.getScheme());

        return challengeResponse;
    }

    /**
     * Registers a client side authenticator helper for schemes unknown to the engine
     * 
     * @param scheme
     */
    private void registerChallengeScheme(final ChallengeScheme scheme)
    {
        // The engine is process-wide, so a helper is added at most once per unknown scheme and
        // stays registered for all later requests.
        if (Engine.getInstance().findHelper(scheme, true, false) == null)
        {
            Engine.getInstance().getRegisteredAuthenticators().add(new CustomSchemeAuthenticatorHelperForClientSide(scheme));
        }
    }

    /**
     * stores the response status and headers in the workflow properties
     * 
     * @param response
     * @param workflowSystemProperties
     */
    private void writeResponseInfoToProperties(Response response, IBISPropertyHandler workflowSystemProperties)
    {
        // Status code and description are stored for every response that is not a connector error,
        // including HTTP error statuses.
        workflowSystemProperties.setProperty("restConnector.responseStatusCode", response.getStatus().getCode());
        workflowSystemProperties.setProperty("restConnector.responseStatusDescription", response.getStatus().getDescription());

        if (moduleProperties.getBoolProperty("requireOAuthAuthorization"))
        {
            // Exposes the access token used for this call to the workflow; it is stored as an
            // empty string if none exists.
            String accessToken = moduleProperties.getProperty("Request.Header.Authorization-Token", "");
            workflowSystemProperties.setProperty("restConnector.accessToken", accessToken);
        }
        @SuppressWarnings("unchecked")
        Series<org.restlet.data.Header> httpHeadersSeries = (Series<org.restlet.data.Header>) response.getAttributes().get("org.restlet.http.headers");

        final org.dom4j.Document headersDocument = DocumentHelper.createDocument();
        // The headers are converted into an XML element named "ResponseHeaders" and stored as the
        // document's root.
        headersDocument.add(RESTConnectorHelper.formDataAsElement(httpHeadersSeries, "ResponseHeaders"));
        final XMLDocumentProperty headersProperty = new XMLDocumentProperty("restConnector.responseHeaders", headersDocument);
        workflowSystemProperties.setProperty(headersProperty);
    }

    /**
     * Traces the response attributes and status
     * 
     * @param response
     */
    private void printResponseDebugInfo(Response response)
    {
        StringBuilder builder = new StringBuilder("Response received\n");
        builder.append("Attributes:\n");
        for (String attributeName : response.getAttributes().keySet())
        {
            // Each attribute is written on its own line as "name = value" using the value's
            // `toString`.
            builder.append(" ").append(attributeName).append(" = ").append(response.getAttributes().get(attributeName).toString())
                .append("\n");
        }
        // The status is appended last so it follows the attribute list in the trace.
        builder.append("Status:").append(response.getStatus()).append("\n");
        Tracer.debug(builder.toString());
    }
}

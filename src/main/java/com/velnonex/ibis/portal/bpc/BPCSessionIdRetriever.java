package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.Optional;

import org.restlet.Request;
import org.restlet.data.Cookie;

/**
 * Utility class to get the Session ID/Token. The Cookie name used to get the session ID can be configured in the server settings.
 */
public class BPCSessionIdRetriever {
    private static final String DEFAULT_SESSION_ID_COOKIE_NAME = "BPC_K";

    private final Request request;
    private final String cookieName;

    public BPCSessionIdRetriever(Request request) {
        // The cookie name is read once here and stays fixed for the life of the instance.
        this(request, getConfiguredCookieName());
    }

    /**
     * only visible for testing! the cookie name should be obtained by the configured value!
     *
     * @param request    - HTTP Request
     * @param cookieName - for testing
     */
    public BPCSessionIdRetriever(Request request, String cookieName) {
        this.request = request;
        this.cookieName = cookieName;
    }

    /**
     * gets the configured cookie name from the server settings page
     *
     * @return the configured cookie name or the fall back default value
     */
    private static String getConfiguredCookieName() {
        // Falls back to "BPC_K" in three cases: the configuration is not initialized,
        // "PortalServer" is not a MapProperty, or it has no cookie-name entry. A configured empty
        // value is returned as is.
        if (ServerConfiguration.isInitialized()) {
            IBISProperty portalServerMap = ServerConfiguration.getProperty("PortalServer");
            if (portalServerMap instanceof MapProperty map) {
                IBISProperty property = map.get(ServerConfiguration.BPCPortalServerSessionIdCookieName);
                if (property != null) {
                    return property.getStringValue();
                }
            }
        }
        return DEFAULT_SESSION_ID_COOKIE_NAME;
    }

    /**
     * gets the value of the session cookie from the Request's Cookies.
     * The cookie name is taken from the Server Settings
     *
     * @return Optional.empty() either if no cookie could be found for the given name or the value is empty / blank
     */
    public Optional<String> getValue() {
        // Names match case-sensitively. A blank cookie is skipped, so a later non-blank cookie
        // with the same name is returned.
        return request.getCookies()
                .stream()
                // filters the cookies by name
                .filter(cookie -> this.cookieName.equals(cookie.getName()))
                // gets the value of those cookies
                .map(Cookie::getValue)
                // filters out values that are empty or blank
                .filter(value -> !value.isBlank())
                // retrieves the first value
                .findFirst();
    }
}

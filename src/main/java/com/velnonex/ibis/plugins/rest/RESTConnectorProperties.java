/*
 * Reads the REST connector's module properties, resolving the request URI with its overrides and
 * collecting request and response headers. Headers come from properties named with a prefix, and
 * names are matched ignoring case. Headers set at run time come from the XML workflow variable.
 * The static helpers also list the standard HTTP header names.
 */
package com.velnonex.ibis.plugins.rest;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.engine.header.HeaderConstants;

/**
 * The module properties of a REST connector (caller or listener) with the accessors that read
 * the request URI and the configured response headers.
 */
public class RESTConnectorProperties extends IBISPluginPropertyHandler {

    private static final String REQUEST_URI = "Request.URI";
    private static final String OVERRIDE_SCHEME_DOMAIN_PORT = "Request.URI.Override.SchemeDomainPort";
    private static final String OVERRIDE_PATH_QUERY = "Request.URI.Override.PathQuery";
    private static final String REQUEST_HEADER_PREFIX = "Request.Header.";
    /**
     * Combined as METHOD + infix + NAME, for example "GET.Response.Header.Cache-Control".
     */
    private static final String RESPONSE_HEADER_INFIX = ".Response.Header.";
    private static final String RESPONSE_HEADERS_VARIABLE = "restConnector.responseHeaders";

    /** scheme://authority, then path, query and fragment */
    private static final Pattern URI_PARTS = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*)(.*)$");

    /**
     * Built once on first use by getHeaderConstants and then shared by all callers.
     */
    private static List<String> headerConstants;

    public RESTConnectorProperties() {
        super();
    }

    public RESTConnectorProperties(IBISPluginPropertyHandler handler) {
        super(handler);
    }

    /**
     * Returns this same object typed as the base handler, not a copy.
     */
    public IBISPluginPropertyHandler getPH() {
        return this;
    }

    public static String getRequestContentTypePropertyName() {
        return REQUEST_HEADER_PREFIX + "Content-Type";
    }

    /**
     * The request URI without the query parameters of "Request.QueryParams". The overrides replace
     * the scheme, domain and port or the path and query of "Request.URI" where they are set.
     */
    public String getRequestURIWithNoExtraQueryParams() {
        String uri = getProperty(REQUEST_URI, "");
        String schemeDomainPort = getProperty(OVERRIDE_SCHEME_DOMAIN_PORT, "");
        String pathQuery = getProperty(OVERRIDE_PATH_QUERY, "");
        if (StringUtil.isNotSet(schemeDomainPort) && StringUtil.isNotSet(pathQuery)) {
            return uri;
        }
        Matcher matcher = URI_PARTS.matcher(uri);
        String prefix = matcher.matches() ? matcher.group(1) : "";
        String rest = matcher.matches() ? matcher.group(2) : uri;
        if (StringUtil.isSet(schemeDomainPort)) {
            // One trailing slash is dropped so that the rest, which starts with "/" or "?", does
            // not double it.
            prefix = schemeDomainPort.endsWith("/") ? schemeDomainPort.substring(0, schemeDomainPort.length() - 1) : schemeDomainPort;
        }
        if (StringUtil.isSet(pathQuery)) {
            // A path without a leading "/" or "?" gets a "/", so "orders?id=5" becomes
            // "/orders?id=5".
            rest = pathQuery.startsWith("/") || pathQuery.startsWith("?") ? pathQuery : "/" + pathQuery;
        }
        return prefix + rest;
    }

    /**
     * The names of the configured request headers: properties "Request.Header.NAME".
     */
    public List<String> getRequestHeaderNames() {
        return new ArrayList<>(getHeaders(REQUEST_HEADER_PREFIX).keySet());
    }

    /**
     * The configured value of one request header, see {@link #getHeaderValue(String)}.
     */
    public String getRequestHeaderValue(String headerName) {
        return getHeaderValue(REQUEST_HEADER_PREFIX + headerName);
    }

    /**
     * The response headers configured for a request method: properties "METHOD.Response.Header.NAME".
     */
    public Map<String, String> getResponseHeaders(String methodName) {
        // The method name is matched ignoring case, so "get.response.header.X" also counts for
        // "GET".
        return getHeaders(methodName + RESPONSE_HEADER_INFIX);
    }

    /**
     * The configured value of one response header of a method, see {@link #getHeaderValue(String)}.
     */
    public String getResponseHeaderValue(String methodName, String headerName) {
        return getHeaderValue(methodName + RESPONSE_HEADER_INFIX + headerName);
    }

    private Map<String, String> getHeaders(String prefix) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String propertyName : getPropertyNames()) {
            // The prefix is compared ignoring case, while the key keeps the property's own case:
            // "request.header.Accept" gives "Accept". If two properties yield the same key, the
            // later one in getPropertyNames order replaces the earlier one.
            if (propertyName.regionMatches(true, 0, prefix, 0, prefix.length())) {
                headers.put(propertyName.substring(prefix.length()), getProperty(propertyName));
            }
        }
        return headers;
    }

    /**
     * The value of a header property; its name is matched exactly first, then ignoring case, as
     * HTTP header names ignore case. Null if none is configured.
     */
    private String getHeaderValue(String propertyName) {
        String value = getProperty(propertyName);
        if (value != null) {
            return value;
        }
        // The fallback returns the first name, in getPropertyNames order, that equals the wanted
        // one ignoring case.
        for (String name : getPropertyNames()) {
            if (name.equalsIgnoreCase(propertyName)) {
                return getProperty(name);
            }
        }
        return null;
    }

    /**
     * Reads the headers from the XML variable "restConnector.responseHeaders": each child of the
     * root is one header, named by its "name" attribute or else by the element name.
     */
    public static Map<String, String> getResponseHeadersFromHeaderVariable(IBISPropertyHandler workflowSystemProperties) {
        Map<String, String> headers = new LinkedHashMap<>();
        // A missing variable or one of another property type gives an empty map.
        IBISProperty property = workflowSystemProperties.get(RESPONSE_HEADERS_VARIABLE);
        if (property instanceof XMLDocumentProperty) {
            Document document = ((XMLDocumentProperty) property).documentValue();
            if (document != null && document.getRootElement() != null) {
                for (Element element : document.getRootElement().elements()) {
                    // For example, <h><x
                    // name="X-Id">7</x><Cache-Control>no-cache</Cache-Control></h> gives X-Id=7
                    // and Cache-Control=no-cache. A repeated name keeps the last value.
                    String name = element.attributeValue("name");
                    headers.put(StringUtil.isSet(name) ? name : element.getName(), element.getText());
                }
            }
        }
        return headers;
    }

    /**
     * The standard HTTP header names in their usual spelling (Restlet's HeaderConstants).
     */
    public static synchronized List<String> getHeaderConstants() {
        // The method is synchronized, so only one list is built even under concurrent first calls.
        // Its order follows Class.getFields, which has no defined order.
        if (headerConstants == null) {
            List<String> names = new ArrayList<>();
            for (Field field : HeaderConstants.class.getFields()) {
                // Only static String fields whose names start with HEADER_ are taken. getFields
                // returns public fields only, so get(null) can read them without an instance.
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("HEADER_")
                        && field.getType() == String.class) {
                    try {
                        names.add((String) field.get(null));
                    } catch (IllegalAccessException e) {
                        // An access failure would leave the list incomplete, so it stops with an
                        // unchecked exception and the cache stays unset.
                        throw new IllegalStateException(e);
                    }
                }
            }
            headerConstants = names;
        }
        return headerConstants;
    }
}

/*
 * Static, stateless helpers for building and taking apart URLs and URIs. getURL picks a repository
 * stream handler for repository-scheme specs depending on which controller is running, and
 * getLocationURL and getLocationURI fall back to file paths when the text is not a usable URL.
 * getLocationURI and getURIString both rely on isFileURI to rebuild file URIs with an empty
 * authority. The other methods read query parameters, module names and server/path parts from URL
 * strings, or strip trailing slashes.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryURLHandler;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.ServerSideRepositoryURLHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class provides some utility methods regarding URIs, URLs (e.g. for different schemes)
 */
public class UrlUtil {
    /**
     * Constant for file URI scheme
     */
    public static final String FILE_URI_SCHEME = "file";

    /**
     * checks if a string is a RFC compliant URL
     * @param stringToCheck the string to check
     * @return true if stringToCheck is a valid URL, false otherwise
     */
    public static boolean isURL(final String stringToCheck) {
        // Parsing only checks syntax and that a handler exists for the protocol; no connection is
        // opened, and "relative/path" fails for lack of a protocol.
        try {
            new URL(stringToCheck);
            return true;
        } catch (MalformedURLException e) {
            // do nothing if URL not ok
            return false;
        }
    }

    /**
     * creates a new URL instance based on a specification without a context.
     *
     * @param spec	the spec for the URL instance.
     * @return a URL instance for the provided spec.
     * @throws MalformedURLException if a parsing error occurs.
     */
    public static URL getURL(final String spec) throws MalformedURLException {
        return getURL(null, spec);
    }

    /**
     * creates a new URL instance based on a specification for a context.
     * This method behaves the same as java.net.URL(URL context, String spec) except it
     * determines if the URL-StreamHandler for the repository must be used.
     *
     * @param context    the context for the URL instance.
     * @param spec	the spec for the URL instance.
     * @return a URL instance for the provided spec compared to the context.
     * @throws MalformedURLException if a parsing error occurs.
     */
    public static URL getURL(final URL context, final String spec) throws MalformedURLException {
        // The prefix test is case-sensitive; other specs always get the default handler lookup.
        if (spec.startsWith("inubitrepository:")) {
            // The checks run in a fixed order: configuration suite first, then server controller,
            // then portal controller, so a process where several are present gets the first match.
            if (IBISConfigurationSuite.isInstantiated()) {
                return new URL(context, spec, ClientSideRepositoryURLHandler.getInstance());
            } else {
                if (IBISController.isControllerCreated()) {
                    return new URL(context, spec, ServerSideRepositoryURLHandler.getInstance());
                } else {
                    if (PortalController.isControllerCreated()) {
                        return new URL(context, spec, ClientSideRepositoryURLHandler.getInstance());
                    } else {
                        // Without a running controller the default lookup is used, which throws
                        // MalformedURLException when no handler is registered for the scheme.
                        return new URL(context, spec);
                    }
                }
            }
        } else {
            return new URL(context, spec);
        }
    }

    /**
     * creates a new URL instance based on a location string which can either be a real URL string
     * or a file path. For file paths, a file URL is returned. For these, the context URL is ignored and
     * not used as a parent.
     *
     * @param contextURL
     * @param spec
     * @return
     * @throws MalformedURLException if no valid URL is provided.
     */
    public static URL getLocationURL(final URL contextURL, final String spec) throws MalformedURLException {
        try {
            return UrlUtil.getURL(contextURL, spec);
        } catch (MalformedURLException e) {
            final File tempFile = new File(spec);

            // With no context any path becomes a file URL; with a context only absolute paths do.
            // "data/in.xml" with a null context becomes a file URL under the working directory,
            // but with a context it rethrows the original error.
            if ((contextURL == null) || tempFile.isAbsolute()) {
                return tempFile.toURI().toURL();
            } else {
                throw e;
            }
        }
    }

    /**
     * creates a new URI instance based on a location string which can either be a real URI/URL string
     * or a file path. For file paths, a file URI is returned. For these, the context URI is ignored and
     * not used as a parent.
     * Also for file URIs returned here, the authority part is neglected (only left empty)
     * to ensure the right format
     *
     * @param contextURI
     * @param location
     * @return
     * @throws URISyntaxException if no valid URI is provided.
     */
    public static URI getLocationURI(final URI contextURI, final String location) throws URISyntaxException {
        // The location must already be valid URI syntax; a Windows path with backslashes throws
        // URISyntaxException instead of falling back to a file URI.
        URI locationURI = new URI(location);

        if (UrlUtil.isFileURI(locationURI)) {
            /* the authority part is neglected for file URIs - this must not be present
             * in the URI for file part to be accepted by tools */
            locationURI = new URI(locationURI.getScheme(), "", locationURI.getPath(),
                locationURI.getQuery(), locationURI.getFragment());
        }

        /* this is needed as resolving only works correctly if the URI is not absolute
         * (e.g. same scheme as contextUri). If the locationURI is relative, it does
         * not matter if it has a scheme or not.*/
        if (!locationURI.isAbsolute() && (contextURI != null)) {
            locationURI = contextURI.resolve(locationURI);
        }

        return locationURI;
    }

    /**
     * creates a URI object for a given URL string.
     * @param urlString
     * @return
     * @throws URISyntaxException
     */
    public static URI createURIFromURLString(final String urlString) throws URISyntaxException {
        final String urlStringToUse = urlString.replace(" ", "%20");

        return new URI(urlStringToUse);
    }

    /**
     * extracts a URL parameter from a URL string.
     * @param urlString
     * @param paramName
     * @return null if the parameter could not be identified, the correct parameter value otherwise.
     */
    public static String getURLParam(final String urlString, final String paramName) {
        if ((urlString == null) || (paramName == null)) {
            return null;
        }

        // match for something like "[?;&]x=([%a-zA-Z_0-9]+)" to find parameter value
        final Matcher matcher =
            Pattern.compile("[?;&]" + Pattern.quote(paramName) + "=([%a-zA-Z_0-9]+)").matcher(urlString);

        if (matcher.find()) {
            // The first match wins and the value stops at the first character other than letters,
            // digits, '_' or '%'; for "?id=ab%20c.d" this returns "ab%20c", undecoded.
            return matcher.group(1);
        }

        return null;
    }

    /**
     * creates a URI object for a given repository object.
     * @param repositoryObject
     * @return the URI for the repository object. null if the URI could not be determined.
     */
    public static URI createURIFromRepositoryObject(final RepositoryObject repositoryObject) {
        return RepositoryUtils.getRepositoryURI(repositoryObject);
    }

    /**
     * gets the URI string for a provided URI object. This method especially removes
     * the authority part of file URIs to ensure the right format for these.
     * If location is null, an empty string will be returned.
     *
     * @param location the URI to get a correct formatted string for.
     * @return the properly formatted URI string.
     */
    public static String getURIString(final URI location) {
        if (location == null) {
            return "";
        }

        URI usedLocation = location;

        if (UrlUtil.isFileURI(usedLocation)) {
            try {
                // On a syntax error usedLocation keeps the original URI, so the unchanged string
                // is returned.
                usedLocation = new URI(usedLocation.getScheme(), "", usedLocation.getPath(),
                        usedLocation.getQuery(), usedLocation.getFragment());
            } catch (final URISyntaxException e) {
                // parsing again nothing to worry
            }
        }

        return usedLocation.toString();
    }

    /**
     * Extracts the modul name from a given url to a module
     * @param urlString
     * @return The module name, with "%20" replaced by spaces. Empty String in case of any error.
     */
    public static String getModuleNameFromModuleURL(final String urlString) {
        String moduleName = "";

        // Strings outside the module scheme return "" without parsing.
        if (VelnonexURLHandler.isModuleScheme(urlString)) {
            try {
                final URL url = new URL(urlString);

                // The module name is the URL host; a missing host, or a MalformedURLException when
                // no handler is registered for the scheme, yields "". "%20" is turned back into
                // spaces, reversing getModuleURLString.
                if (StringUtil.isSet(url.getHost())) {
                    moduleName = url.getHost().replace("%20", " ");
                }
            } catch (final MalformedURLException e) {
                // will return empty string in case of any error
            }
        }

        return moduleName;
    }

    /**
     * Transform a given module name to a module URL ("inubitmodule://")
     * @param moduleName
     * @return
     */
    public static String getModuleURLString(final String moduleName) {
        // further quoting for URL
        final String quotedModuleName = moduleName.replace(" ", "%20");

        // Only spaces are quoted, so the round trip through getModuleNameFromModuleURL restores
        // names whose only special character is a space.
        return "inubitmodule://" + quotedModuleName;
    }

    /**
     * Splits a given URL String in its server part and its path part.
     * The query and reference parts are added to the path part.
     * @param urlString
     * @return First entry of the String Array is the Server Part,
     *         The second entry the path part. <br/>
     *         null is returned in case of an error.
     */
    public static String[] splitURLInServerAndPathParts(final String urlString) {
        try {
            final URL url = new URL(urlString);

            if (!StringUtil.isSet(url.getProtocol())) {
                return null;
            }

            final StringBuilder firstPartBuilder = new StringBuilder();
            firstPartBuilder.append(url.getProtocol()).append("://").append(url.getHost());

            if (url.getPort() > -1) {
                firstPartBuilder.append(":").append(url.getPort());
            }


            final StringBuilder scndPartBuilder = new StringBuilder();

            scndPartBuilder.append(url.getPath());

            if (StringUtil.isSet(url.getQuery())) {
                scndPartBuilder.append("?").append(url.getQuery());
            }

            if (StringUtil.isSet(url.getRef())) {
                scndPartBuilder.append("#").append(url.getRef());
            }

            return new String[] {firstPartBuilder.toString(), scndPartBuilder.toString()};
        } catch (final Exception e) {
            // null is returned in case of an error
        }

        // Reached only after an exception, including MalformedURLException for strings without a
        // known protocol.
        return null;
    }

    /**
     * removes all trailing slashes and returns the result
     * @param anUrl        url string to remove trailing slashes
     * @return            url string without any trailing slashes
     */
    public static String removeTrailingSlashes(final String anUrl) {
        if ((anUrl == null) || anUrl.isEmpty()) {
            return anUrl;
        }

        final StringBuilder retStrBuf = new StringBuilder(anUrl);

        while ((retStrBuf.length() > 0) && (retStrBuf.charAt(retStrBuf.length() - 1) == '/')) {
            retStrBuf.setLength(retStrBuf.length() - 1);
        }

        return retStrBuf.toString();
    }

    /**
     * checks if a provided URI has the file URI scheme
     * @param uri the URI to check
     * @return true if the provided URI is a file URI (case insensitive), false otherwise
     */
    public static boolean isFileURI(final URI uri) {
        if (uri != null) {
            // A relative URI has a null scheme, which equalsIgnoreCase treats as not equal, so it
            // counts as no file URI.
            return FILE_URI_SCHEME.equalsIgnoreCase(uri.getScheme());
        } else {
            return false;
        }
    }

    /**
     * checks if a provided URL is a file URL, i.e. has the file scheme
     * @param url the URL to check
     * @return true if the provided URL is a file URL (case insensitive), false otherwise
     */
    public static boolean isFileURL(final URL url) {
        if (url != null) {
            try {
                // toURI fails for URLs with characters illegal in URIs, such as "file:/my dir/x"
                // with a space, and such a URL is then reported as no file URL.
                return isFileURI(url.toURI());
            } catch (final URISyntaxException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}

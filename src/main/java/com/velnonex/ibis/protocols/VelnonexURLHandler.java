/*
 * Defines the two custom URL schemes and static checks for them, and gives subclasses openWith to
 * forward a URL to whichever handler has been installed. Each scheme's Handler subclass keeps its
 * installed handler and calls openWith from openConnection. A missing handler becomes an
 * IOException rather than a null connection.
 */
package com.velnonex.ibis.protocols;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Base of the handlers for the repository and module URL schemes. The client and the server each
 * install their own handler in the scheme's {@code Handler} of this package.
 */
public abstract class VelnonexURLHandler extends URLStreamHandler {

  public static final String REPOSITORY_SCHEME = "inubitrepository";
  public static final String MODULE_SCHEME = "inubitmodule";

  @Override
  public abstract URLConnection openConnection(URL u) throws IOException;

  public static boolean isRepositoryScheme(String url) {
    return hasScheme(url, REPOSITORY_SCHEME);
  }

  public static boolean isModuleScheme(String url) {
    return hasScheme(url, MODULE_SCHEME);
  }

  public static boolean isVelnonexScheme(String url) {
    return isRepositoryScheme(url) || isModuleScheme(url);
  }

  private static boolean hasScheme(String url, String scheme) {
    // Compares the scheme plus a colon at the start, ignoring case: for the module scheme,
    // "InubitModule:x" matches, while "inubitmodulex:" and null do not.
    return url != null && url.regionMatches(true, 0, scheme + ":", 0, scheme.length() + 1);
  }

  /**
   * Opens the connection with the handler that is installed for the scheme.
   */
  protected static URLConnection openWith(VelnonexURLHandler handler, URL u) throws IOException {
    // Throwing here gives URL users a checked error when no handler has been installed yet.
    if (handler == null) {
      throw new IOException("No handler installed for " + u.getProtocol() + " URLs: " + u);
    }
    return handler.openConnection(u);
  }
}

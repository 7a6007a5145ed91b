/*
 * Decides whether a host falls under a list of proxy exceptions by turning each listed pattern
 * into a case-insensitive regular expression.
 */
package com.velnonex.ibis.utils;

import java.util.regex.Pattern;

/**
 * HTTP helpers.
 */
public final class IBISHTTPUtils {

  private IBISHTTPUtils() {
  }

  /**
   * @param host the host to connect to
   * @param nonProxyHosts host patterns in the form of the system property http.nonProxyHosts,
   *          separated by "|" (or ","), "*" standing for any characters, e.g. "localhost|*.example.com"
   * @return whether the host matches one of the patterns (ignoring case)
   */
  public static boolean isHostInNonProxyList(String host, String nonProxyHosts) {
    if (host == null || nonProxyHosts == null) {
      return false;
    }
    for (String pattern : nonProxyHosts.split("[|,]")) {
      String p = pattern.trim();
      // Empty pieces, as between the separators of "a||b", are skipped.
      if (!p.isEmpty()) {
        String regex = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q");
        if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
          return true;
        }
      }
    }
    return false;
  }
}

/*
 * Static helper that cannot be instantiated; asPlainText delegates entirely to IBISHTMLComponent,
 * so any change to that reduction also changes what the portlets show.
 */
package com.velnonex.ibis.portal.portlets.utils;

import com.velnonex.ibis.configuration.ui.components.IBISHTMLComponent;

/**
 * Helpers for the portlet pages and the server's searches over model documentation.
 */
public class PortletHelper {

  private PortletHelper() {
  }

  /**
   * Reduces an HTML comment to its plain text (line breaks kept); the same reduction the client's
   * HTML editor uses.
   */
  public static String asPlainText(String html) {
    return IBISHTMLComponent.asPlainText(html);
  }
}

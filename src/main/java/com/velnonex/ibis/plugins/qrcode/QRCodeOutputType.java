/*
 * Maps image format labels from the configuration to enum constants. Matching ignores case, and an
 * unknown label is rejected with a message listing every supported label.
 */
package com.velnonex.ibis.plugins.qrcode;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum QRCodeOutputType {
  GIF("GIF"),
  JPG("JPG"),
  PNG("PNG"),
  TIF("TIF");

  private final String type;

  QRCodeOutputType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  /**
   * Scans all constants in declaration order, so "png" or "Png" both return PNG. A null label
   * matches nothing and falls through to the exception.
   */
  public static QRCodeOutputType valueOfLabel(String type) {
    QRCodeOutputType[] values = values();
    for (QRCodeOutputType element : values) {
      if (element.getType().equalsIgnoreCase(type)) {
        return element;
      }
    }

    String allowedTypes = getAllowedTypes(values);
    // The plugin exception is built only to resolve the localized message from the plugin bundle;
    // callers receive an unchecked IllegalArgumentException instead.
    QRCodePluginException e = new QRCodePluginException("Error.UnsupportedImageFormat", type, allowedTypes);
    throw new IllegalArgumentException(e.getMessage());
  }

  private static String getAllowedTypes(QRCodeOutputType[] values) {
    return Arrays.stream(values)
        .map(QRCodeOutputType::getType)
        .collect(Collectors.joining(", "));
  }
}

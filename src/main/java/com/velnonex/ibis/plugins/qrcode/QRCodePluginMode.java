/*
 * Maps the mode labels used in the configuration to the two plugin modes.
 */
package com.velnonex.ibis.plugins.qrcode;

public enum QRCodePluginMode {
  CREATE_QR_CODE("createQRCode"),
  READ_QR_CODE("readQRCode");

  private final String mode;

  QRCodePluginMode(String mode) {
    this.mode = mode;
  }

  String getMode() {
    return mode;
  }

  /**
   * Matching is case-sensitive, unlike the output type lookup, so "readqrcode" throws
   * IllegalArgumentException.
   */
  public static QRCodePluginMode valueOfLabel(String mode) {
    for (QRCodePluginMode m : values()) {
      if (m.mode.equals(mode)) {
        return m;
      }
    }
    throw new IllegalArgumentException("Unsupported mode: " + mode);
  }
}

/*
 * Defines the two plugin modes and the text for each: "signer" and "verifier".
 */
package com.velnonex.ibis.plugins.xmlsigner;

public enum XMLSignerPluginMode {

  SIGN_XML("signer"), VERIFY_XML("verifier");

  private final String signerMode;

  /**
   * Does a linear search over the values with exact matching. Null or unknown text, such as
   * "sign", throws IllegalArgumentException.
   */
  public static XMLSignerPluginMode valueOfSignerMode(String signerMode) {
    for (XMLSignerPluginMode element : values()) {
      if (element.signerMode.equals(signerMode)) {
        return element;
      }
    }
    throw new IllegalArgumentException("Unsupported action: " + signerMode);
  }

  XMLSignerPluginMode(String signerMode) {
    this.signerMode = signerMode;
  }

  public String getSignerMode() {
    return signerMode;
  }
}

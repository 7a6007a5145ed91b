package com.velnonex.ibis.plugins.xmlsigner;

public enum XMLSignerSignatureAlgo {
  RSA("RSA"),
  DSA("DSA");


  private final String signatureAlgo;

  /**
   * Returns SignatureAlgoType based on provided Sign-Signature-Algorithm
   * @param signAlgo
   *        - Sign Algo for Signature Algorithm
   * @return {@link XMLSignerSignatureAlgo}
   */
  public static XMLSignerSignatureAlgo valueOfSignerAlgoType(String signAlgo) {

    // The match is exact and case-sensitive. Both "rsa" and null end in IllegalArgumentException.
    for (XMLSignerSignatureAlgo element : values()) {
      if (element.signatureAlgo.equals(signAlgo)) {
        return element;
      }
    }

    throw new IllegalArgumentException("Unsupported signature Algo: " + signAlgo);
  }

  XMLSignerSignatureAlgo(String signatureAlgo) {
    this.signatureAlgo = signatureAlgo;
  }

  /**
   * The label equals the constant's name, e.g. RSA gives "RSA".
   */
  public String getSignatureAlgo() {
    return signatureAlgo;
  }
}

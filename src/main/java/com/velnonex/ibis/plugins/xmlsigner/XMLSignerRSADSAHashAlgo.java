/*
 * Lists the supported hash names for RSA and DSA signing, with each constant carrying its own name
 * as its string.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import java.util.Arrays;
import java.util.stream.Stream;

public enum XMLSignerRSADSAHashAlgo {
  SHA512("SHA512"),
  SHA384("SHA384"),
  SHA256("SHA256"),
  SHA224("SHA224"),
  SHA1("SHA1");


  private final String rsaHashAlgoType;

  /**
   * Returns RSA-Hash-Algo-Type based on provided RSA-Sign-Algo-Type
   * @param hashingAlgo
   *        - Hash Algorithm
   * @return {@link XMLSignerRSADSAHashAlgo}
   */
  public static XMLSignerRSADSAHashAlgo valueOfRSAAlgoType(String hashingAlgo) {
    // "SHA111" is treated as SHA1
    if("SHA111".equals(hashingAlgo)) {
      return SHA1;
    }

    // Matching is exact and case-sensitive, so SHA256 returns SHA256 while sha256 throws
    // IllegalArgumentException.
    return
        Arrays.stream(values())
      .filter(algo -> hashingAlgo.equals(algo.rsaHashAlgoType))
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException(String.format("Unsupported RSA hashing algo type %s.", hashingAlgo)));
  }

  public static Stream<XMLSignerRSADSAHashAlgo> stream() {
    return Stream.of(XMLSignerRSADSAHashAlgo.values());
  }


  XMLSignerRSADSAHashAlgo(String rsaHashAlgoType) {
    this.rsaHashAlgoType = rsaHashAlgoType;
  }

  public String getRsaHashAlgoType() {
    return rsaHashAlgoType;
  }
}

package com.velnonex.ibis.utils.sbom;

import java.util.Objects;

/**
 * A hash of a library of the software bill of materials: algorithm (e.g. "SHA-256") and value.
 */
public class SBOMHash {

  private final String algorithm;
  private final String value;

  SBOMHash(final String algorithm, final String value) {
    this.algorithm = algorithm;
    this.value = value;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof SBOMHash) {
      final SBOMHash that = (SBOMHash) o;
      return Objects.equals(this.algorithm, that.algorithm) && Objects.equals(this.value, that.value);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(algorithm, value);
  }
}

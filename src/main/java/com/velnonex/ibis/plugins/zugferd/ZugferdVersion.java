/*
 * Lists the supported ZUGFeRD versions, each carrying its version string, which toString also
 * returns.
 */
package com.velnonex.ibis.plugins.zugferd;

import java.util.Arrays;
import java.util.Comparator;

public enum ZugferdVersion {

  ZUGFERD_VERSION_1("1.0"), ZUGFERD_VERSION_2("2.0"), ZUGFERD_VERSION_2_1("2.1"), ZUGFERD_VERSION_2_2("2.2"), ZUGFERD_VERSION_2_3(
      "2.3");

  private final String version;

  ZugferdVersion(final String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Compares the version strings in natural string order; for example, 2.3 sorts after 2.2 and
   * 1.0, so the result is 2.3.
   */
  public static String getLatestVersion() {
    return Arrays.stream(ZugferdVersion.values()).map(ZugferdVersion::getVersion).max(Comparator.naturalOrder())
        .orElseThrow(() -> new IllegalStateException("No ZUGFeRD versions available"));
  }

  @Override
  public String toString() {
    return version;
  }
}

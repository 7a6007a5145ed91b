/*
 * Value type for a component's supplier, compared by its name and URL list together.
 */
package com.velnonex.ibis.utils.sbom;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SBOMSupplier {

  /**
   * Shared placeholder for components that name no supplier; its name and URL list are empty
   * rather than null.
   */
  public static final SBOMSupplier EMPTY = new SBOMSupplier("", Collections.emptyList());

  private final String name;
  private final List<String> urls;

  SBOMSupplier(final String name, final List<String> urls) {
    this.name = name;
    this.urls = urls;
  }

  public String getName() {
    return name;
  }

  public List<String> getUrls() {
    return urls;
  }

  /**
   * Uses the lists' own equals, so URLs must match in the same order for two suppliers to be
   * equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (o instanceof SBOMSupplier) {
      final SBOMSupplier that = (SBOMSupplier) o;
      return Objects.equals(this.name, that.name) &&
        Objects.equals(this.urls, that.urls);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, urls);
  }

}

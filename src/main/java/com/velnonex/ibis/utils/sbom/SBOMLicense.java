package com.velnonex.ibis.utils.sbom;

import java.util.Objects;

/**
 * A license of a library of the software bill of materials: SPDX id (or "") , name and URL.
 */
public class SBOMLicense {

  private final String id;
  private final String name;
  private final String url;

  SBOMLicense(final String id, final String name, final String url) {
    this.id = id;
    this.name = name;
    this.url = url;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public boolean equals(final Object o) {
    if (o instanceof SBOMLicense) {
      final SBOMLicense that = (SBOMLicense) o;
      return Objects.equals(this.id, that.id) && Objects.equals(this.name, that.name)
        && Objects.equals(this.url, that.url);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name, url);
  }
}

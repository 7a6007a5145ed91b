/*
 * Holds one library described in an SBOM, built by code in this package from a CycloneDX
 * component. All fields are final and set once in the constructor, but the two lists are stored as
 * given, so whether they can change depends on the caller. Equality and hashing use only name,
 * version and group.
 */
package com.velnonex.ibis.utils.sbom;

import java.util.List;
import java.util.Objects;

public class SBOMLibrary {

  private final String name;
  private final String version;
  private final String group;
  private final String scope;
  private final String copyright;
  private final String publisher;
  /**
   * Holds the component's supplier; the reader passes SBOMSupplier.EMPTY when the component names
   * none.
   */
  private final SBOMSupplier toSupplier;
  private final String author;
  private final String typeName;
  private final List<SBOMLicense> licenses;
  private final List<SBOMHash> hashes;

  /**
   * Package-private, so only code in this package, such as the reader, can create instances.
   */
  SBOMLibrary(
    final String name,
    final String version,
    final String group,
    final String scope,
    final String copyright,
    final String publisher,
    final SBOMSupplier toSupplier,
    final String author,
    final String typeName,
    final List<SBOMLicense> licenses,
    final List<SBOMHash> hashes
  ) {
    this.name = name;
    this.version = version;
    this.group = group;
    this.scope = scope;
    this.copyright = copyright;
    this.publisher = publisher;
    this.toSupplier = toSupplier;
    this.author = author;
    this.typeName = typeName;
    this.licenses = licenses;
    this.hashes = hashes;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getGroup() {
    return group;
  }

  public String getScope() {
    return scope;
  }

  public String getCopyright() {
    return copyright;
  }

  public String getPublisher() {
    return publisher;
  }

  public SBOMSupplier getToSupplier() {
    return toSupplier;
  }

  public String getAuthor() {
    return author;
  }

  public String getTypeName() {
    return typeName;
  }

  public List<SBOMLicense> getLicenses() {
    return licenses;
  }

  public List<SBOMHash> getHashes() {
    return hashes;
  }

  /**
   * Two libraries are equal when name, version and group match, even if scope, licenses, hashes or
   * other fields differ, so the same artifact listed with two scopes counts once in a Set.
   */
  @Override
  public boolean equals(final Object o) {
    if (o instanceof SBOMLibrary) {
      final SBOMLibrary that = (SBOMLibrary) o;
      return Objects.equals(this.name, that.name) &&
        Objects.equals(this.version, that.version) &&
        Objects.equals(this.group, that.group);
    }
    return false;
  }

  /**
   * Hashes the same three fields that equals compares, which keeps hash-based collections
   * consistent with equals.
   */
  @Override
  public int hashCode() {
    return Objects.hash(name, version, group);
  }
}

/*
 * Reads a CycloneDX bill of materials from JSON and turns it into this package's plain value
 * types. The constructor parses the stream once and keeps the resulting Bom, and getMetadata and
 * getUsedLibraries then map its metadata and component list again on every call through the
 * private buildWith and to... helpers. In components, licenses and suppliers, a missing text field
 * becomes an empty string and a missing list becomes an empty list, so callers see fewer nulls
 * from those parts.
 */
package com.velnonex.ibis.utils.sbom;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Hash;
import org.cyclonedx.model.License;
import org.cyclonedx.model.LicenseChoice;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.model.OrganizationalEntity;
import org.cyclonedx.model.Tool;
import org.cyclonedx.parsers.JsonParser;

public class CycloneDXSBOMReader {

  private final Bom sbom;

  /**
   * Parsing happens here in the constructor, so a malformed stream fails with VelnonexException
   * and no reader object is created.
   */
  public CycloneDXSBOMReader(final InputStream jsonSBomFile) throws VelnonexException {
    this.sbom = parse(jsonSBomFile);
  }

  private Bom parse(final InputStream jsonSBomFile) throws VelnonexException {
    try {
      final JsonParser parser = new JsonParser();
      return parser.parse(jsonSBomFile);
    } catch (final ParseException e) {
      // Callers see only VelnonexException, with the parser error kept as the cause.
      throw new VelnonexException("Unable to parse input as JSON.", e);
    }
  }

  /**
   * The BOM's described component becomes the application library through toLibrary, its tools
   * become build-with entries, and its timestamp is passed on as a Date.
   */
  public SBOMMetadata getMetadata() {
    return toMetadata(sbom.getMetadata());
  }

  private SBOMMetadata toMetadata(final Metadata metadata) {
    return new SBOMMetadata(
      toLibrary(metadata.getComponent()),
      buildWith(metadata.getTools()),
      metadata.getTimestamp()
    );
  }

  /**
   * Produces an unmodifiable list with one entry for each tool, in the tools' order.
   */
  private List<SBOMMetadataBuildWith> buildWith(final List<Tool> tools) {
    return tools.stream().map(this::buildWith).collect(Collectors.toUnmodifiableList());
  }

  /**
   * Name, version and vendor are copied unchanged; only the hash list gets a default, an empty
   * list when the tool has no hashes.
   */
  private SBOMMetadataBuildWith buildWith(final Tool tool) {
    return new SBOMMetadataBuildWith(
      tool.getName(),
      tool.getVersion(),
      tool.getVendor(),
      Optional.ofNullable(tool.getHashes()).map(
        hashes -> hashes.stream().map(this::toHash).collect(Collectors.toUnmodifiableList())
      ).orElse(Collections.emptyList())
    );
  }

  /**
   * A BOM without a components array yields an empty list rather than null; otherwise each
   * component maps to one SBOMLibrary, in order, in an unmodifiable list.
   */
  public List<SBOMLibrary> getUsedLibraries() {
    final List<Component> components = sbom.getComponents();

    if (components == null) {
      return Collections.emptyList();
    }

    return components.stream().map(this::toLibrary).collect(Collectors.toUnmodifiableList());
  }

  /**
   * Each optional text field defaults to an empty string, so a component with a name and version
   * but no group gets group ""; scope, supplier and licenses go through their own helpers.
   */
  private SBOMLibrary toLibrary(final Component component) {
    return new SBOMLibrary(
      Optional.ofNullable(component.getName()).orElse(""),
      Optional.ofNullable(component.getVersion()).orElse(""),
      Optional.ofNullable(component.getGroup()).orElse(""),
      toScope(component.getScope()),
      Optional.ofNullable(component.getCopyright()).orElse(""),
      Optional.ofNullable(component.getPublisher()).orElse(""),
      toSupplier(component.getSupplier()),
      Optional.ofNullable(component.getAuthor()).orElse(""),
      Optional.ofNullable(component.getType().getTypeName()).orElse(""),
      toLicense(component.getLicenseChoice()),
      Optional.ofNullable(component.getHashes()).map(
        hashes -> hashes.stream().map(this::toHash).collect(Collectors.toUnmodifiableList())
      ).orElse(Collections.emptyList())
    );
  }

  /**
   * Both a missing license choice and a choice without a license list give an empty list.
   */
  private List<SBOMLicense> toLicense(final LicenseChoice licenseChoice) {
    if (licenseChoice == null) {
      return Collections.emptyList();
    }

    return Optional.ofNullable(licenseChoice.getLicenses()).map(
      licenses -> licenses.stream().map(this::toLicense).collect(Collectors.toUnmodifiableList())
    ).orElse(Collections.emptyList());
  }

  private SBOMLicense toLicense(final License license) {
    return new SBOMLicense(
      Optional.ofNullable(license.getId()).orElse(""),
      Optional.ofNullable(license.getName()).orElse(""),
      Optional.ofNullable(license.getUrl()).orElse("")
    );
  }

  /**
   * A missing scope and a scope without a name both map to an empty string.
   */
  private String toScope(final Component.Scope scope) {
    if (scope == null) {
      return "";
    }

    return Optional.ofNullable(scope.getScopeName()).orElse("");
  }

  /**
   * A missing supplier maps to the shared SBOMSupplier.EMPTY instance rather than a new object;
   * that instance equals any supplier built with an empty name and an empty URL list.
   */
  private SBOMSupplier toSupplier(final OrganizationalEntity supplier) {
    if (supplier == null) {
      return SBOMSupplier.EMPTY;
    }

    return new SBOMSupplier(
      Optional.ofNullable(supplier.getName()).orElse(""),
      Optional.ofNullable(supplier.getUrls()).orElse(Collections.emptyList())
    );
  }

  /**
   * Algorithm and value are passed through without defaults.
   */
  private SBOMHash toHash(final Hash hash) {
    return new SBOMHash(hash.getAlgorithm(), hash.getValue());
  }

}

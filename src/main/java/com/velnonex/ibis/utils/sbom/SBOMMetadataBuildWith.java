/*
 * Describes one tool recorded as having produced the SBOM, with the name, version, vendor and
 * hashes the reader passes in.
 */
package com.velnonex.ibis.utils.sbom;

import java.util.List;

public class SBOMMetadataBuildWith {

  private final String name;
  private final String version;
  private final String vendor;
  /**
   * The reader fills this with an empty list when the tool lists no hashes.
   */
  private final List<SBOMHash> hashes;

  public SBOMMetadataBuildWith(
    final String name,
    final String version,
    final String vendor,
    final List<SBOMHash> hashes
  ) {
    this.name = name;
    this.version = version;
    this.vendor = vendor;
    this.hashes = hashes;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getVendor() {
    return vendor;
  }

  public List<SBOMHash> getHashes() {
    return hashes;
  }

}

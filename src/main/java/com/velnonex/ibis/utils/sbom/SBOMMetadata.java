/*
 * Holds the SBOM's top-level metadata: the application the BOM describes, the tools that produced
 * it and the build timestamp.
 */
package com.velnonex.ibis.utils.sbom;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class SBOMMetadata {

  private final SBOMLibrary application;
  private final List<SBOMMetadataBuildWith> buildWith;
  private final Date buildTime;

  public SBOMMetadata(
    final SBOMLibrary application,
    final List<SBOMMetadataBuildWith> buildWith,
    final Date buildTime
  ) {
    this.application = application;
    this.buildWith = buildWith;
    this.buildTime = buildTime;
  }

  public SBOMLibrary getApplication() {
    return application;
  }

  public List<SBOMMetadataBuildWith> getBuildWith() {
    return buildWith;
  }

  /**
   * Converts the stored instant to wall-clock time in the given zone, so one build time reads
   * differently in each zone; returns null when the BOM had no timestamp.
   */
  public LocalDateTime getBuildTime(final ZoneId zoneId) {
    if (buildTime == null) {
      return null;
    }
    return buildTime.toInstant().atZone(zoneId).toLocalDateTime();
  }

}

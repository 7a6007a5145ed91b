/*
 * Holds a rule file's validity flag and original name, and derives two shorter names from that
 * name when it is built. Both derivations drop the last extension, split the rest on hyphens and
 * keep the first four or six parts with ".xml" appended. Names with too few parts are kept
 * unchanged.
 */
package com.velnonex.ibis.configuration.utils.edi;

public class EDIRuleFile {
  private final boolean valid;
  private final String name;
  private final String extendedName;
  private final String originalName;

  public EDIRuleFile(boolean valid, String originalName) {
    this.valid = valid;
    this.originalName = originalName;
    this.name = createShortName(originalName);
    this.extendedName = createExtendedName(originalName);
  }

  private String createShortName(String originalName) {
    String fileName = removeFileExtension(originalName);

    // For "a-b-c-d-e.txt" the base "a-b-c-d-e" splits into five parts, so the short name is
    // "a-b-c-d.xml".
    String[] split = fileName.split("-");
    // With three parts or fewer the original name is returned, extension included.
    if (split.length < 4) {
      return originalName;
    }

    return split[0] + "-" + split[1] + "-" + split[2] + "-" + split[3] + ".xml";
  }

  private String createExtendedName(String originalName) {
    String fileName = removeFileExtension(originalName);

    String[] split = fileName.split("-");
    // Needs at least six parts, so "a-b-c-d-e.txt" (five parts) stays as it is.
    if (split.length < 6) {
      return originalName;
    }

    return split[0] + "-" + split[1] + "-" + split[2] + "-" + split[3] + "-" + split[4] + "-" + split[5] + ".xml";
  }

  private String removeFileExtension(String originalName) {
    // Only the last dot counts, so "x.tar.gz" becomes "x.tar". A name without a dot is returned as
    // is.
    int idx = originalName.lastIndexOf(".");

    if (idx > -1) {
      return originalName.substring(0, idx);
    } else {
      return originalName;
    }

  }

  public boolean isValid() {
    return valid;
  }

  public String getName() {
    return name;
  }

  public String getExtendedName() {
    return extendedName;
  }

  public String getOriginalName() {
    return originalName;
  }
}

/*
 * Holds the alias name and description for one row of the alias selection table. Both getters
 * return an empty string in place of null.
 */
package com.velnonex.ibis.configuration.utils.alias;

public class AliasTableEntry {

  private String aliasName;
  private String description;

  public AliasTableEntry(String aliasName, String desc) {
    this.aliasName = aliasName;
    this.description = desc;
  }

  public String getAliasName() {
    return aliasName == null ? "" : aliasName;
  }

  public String getDescription() {
    return description == null ? "" : description;
  }

  @Override
  public String toString() {
    return aliasName;
  }
}

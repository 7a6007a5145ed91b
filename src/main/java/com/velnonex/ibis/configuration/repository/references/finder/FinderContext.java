/*
 * Immutable holder passed to reference finders, carrying a tag name and an optional user
 * directory. The one-argument constructor leaves the directory null.
 */
package com.velnonex.ibis.configuration.repository.references.finder;

public class FinderContext {

  private final String tagName;
  private final String userDirectoryToLoadModulePropertiesFrom;

  public FinderContext(String tagName) {
    this(tagName, null);
  }

  public FinderContext(String tagName, String userDirectoryToLoadModulePropertiesFrom) {
    this.tagName = tagName;
    this.userDirectoryToLoadModulePropertiesFrom = userDirectoryToLoadModulePropertiesFrom;
  }

  public String getTagName() {
    return tagName;
  }

  public String getUserDirectoryToLoadModulePropertiesFrom() {
    return userDirectoryToLoadModulePropertiesFrom;
  }

}

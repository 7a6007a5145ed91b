package com.velnonex.ibis.configuration.versioning;

/**
 * An entry in the table of existing tags that shows the tag name and the new tag name.
 */
public class RenameTagTableEntry {
  private String
    tagName,
    tagNewName;
  /**
   * Fixed at construction; marks the tag that the rename table draws in bold.
   */
  private final boolean isActiveTag;
  
  
  public RenameTagTableEntry(String tagName, String tagNewName, boolean activeTag) {
    this.tagName = tagName;
    this.tagNewName = tagNewName;
    this.isActiveTag = activeTag;
  }


  // BEGIN: Getter / Setter

  public String getTagName() {
    // Null names read back as empty text, so sorting and display never see null.
    return tagName == null ? "" : tagName;
  }
  
  public void setTagName(String tagName) {
    this.tagName = tagName;
  }
  
  public String getTagNewName() {
    return tagNewName == null ? "" : tagNewName;
  }
  
  public void setTagNewName(String tagNewName) {
    this.tagNewName = tagNewName;
  }
  
  
  // END: Getter / Setter
  
  
  @Override
  public String toString() {
    return tagName;
  }


  public boolean isActiveTag() {
    return isActiveTag;
  }

}

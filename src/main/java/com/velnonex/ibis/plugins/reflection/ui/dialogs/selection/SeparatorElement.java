/*
 * Header row for the selection lists: it carries only a description, which the cell renderer in
 * MethodSelectionDialog shows in bold, and it answers every IListElement getter with empty values.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListElement;

public class SeparatorElement implements IListElement {

  private String fDescription = "";

  public SeparatorElement(String description) {
    setDescription(description);
  }

  public void setDescription(String description) {
    fDescription = description;
  }

  public String getDescription() {
    return fDescription;
  }

  @Override
  public String getName() {
    return "";
  }

  /**
   * Zero-length arrays here, whereas the other element types return null for an empty list.
   */
  @Override
  public String[] getParameters() {
    return new String[0];
  }

  @Override
  public String getReturnType() {
    return "";
  }

  @Override
  public String getStaticModifier() {
    return "";
  }

  @Override
  public String[] getThrowDeclarations() {
    return new String[0];
  }

  @Override
  public String getUnderlyingClass() {
    return "";
  }

}

/*
 * Parses a colon-separated static field description into a modifier, name, type and declaring
 * class for a row in ConstructorSelectionDialog. That dialog also matches rows against a preset
 * value by getName.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListElement;
import com.velnonex.ibis.utils.StringUtil;

public class StaticFieldElement implements IListElement {

  private static final String DELIMITER = "-";
  private String fStaticModifier = "";
  private String fFieldName = "";
  private String fFieldType = "";
  private String fUnderlyingClass = "";

  public StaticFieldElement(String staticField) {
    parseField(staticField);
  }

  public String getFieldType() {
    return fFieldType;
  }

  @Override
  public String getName() {
    return fFieldName;
  }

  /**
   * A field has no parameters or exceptions, so both getters return null.
   */
  @Override
  public String[] getParameters() {
    return null;
  }

  @Override
  public String getReturnType() {
    return "";
  }

  @Override
  public String getStaticModifier() {
    return fStaticModifier;
  }

  @Override
  public String[] getThrowDeclarations() {
    return null;
  }

  @Override
  public String getUnderlyingClass() {
    return fUnderlyingClass;
  }

  /**
   * Expects four fields, modifier:name:type:class. For "static:MAX_VALUE:int:java.lang.Integer"
   * the name is MAX_VALUE and the type is int.
   */
  private void parseField(String method) {
    String[] methodSplit = method.split(":");
    fStaticModifier = methodSplit[0];
    fFieldName = methodSplit[1];
    fFieldType = methodSplit[2];
    fUnderlyingClass = methodSplit[3];
  }

  /**
   * The type is left out of the row text: the example renders as "static MAX_VALUE -
   * java.lang.Integer".
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    String staticMod = getStaticModifier();
    if (StringUtil.isSet(staticMod)) {
      buffer.append(staticMod);
      buffer.append(" ");
    }
    buffer.append(getName());
    buffer.append(" ");
    buffer.append(DELIMITER);
    buffer.append(" ");
    buffer.append(getUnderlyingClass());
    return buffer.toString();
  }

}

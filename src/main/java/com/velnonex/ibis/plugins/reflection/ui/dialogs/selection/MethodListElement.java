/*
 * Parses a colon-separated method description into a modifier, name, parameter and exception
 * types, return type and declaring class, and renders them as the text of one list row. Parsing
 * happens once in the constructor. The getters return copies of the arrays, and toString and
 * isStatic work from the getters.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListElement;
import com.velnonex.ibis.utils.StringUtil;

public class MethodListElement implements IListElement {

  private static final String DELIMITER = "-";
  private String fStaticModifier = "";
  private String fMethodName = "";
  private String[] fParameterList = null;
  private String[] fThrowDeclarations = null;
  private String fReturnType = "";
  private String fUnderlyingClass = "";

  public MethodListElement(String method) {
    parseMethod(method);
  }

  /**
   * Joins entries with ", ", so {"int", "char[]"} gives "int, char[]". Null or empty gives "", so
   * toString can pass the getters' null results straight in.
   */
  private String getList(String[] list) {
    if ((list == null) || (list.length == 0)) {
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < list.length; i++) {
      buffer.append(list[i]);
      if (i < (list.length - 1)) {
        buffer.append(", ");
      }
    }
    return buffer.toString();
  }

  @Override
  public String getName() {
    return fMethodName;
  }

  @Override
  public String[] getParameters() {
    // Empty lists come back as null, never as a zero-length array; non-empty ones are cloned so
    // this element's arrays stay unchanged.
    if ((fParameterList == null) || (fParameterList.length == 0)) {
      return null;
    }
    return fParameterList.clone();
  }

  @Override
  public String getReturnType() {
    return fReturnType;
  }

  @Override
  public String getStaticModifier() {
    return fStaticModifier;
  }

  @Override
  public String[] getThrowDeclarations() {
    if ((fThrowDeclarations == null) || (fThrowDeclarations.length == 0)) {
      return null;
    }
    return fThrowDeclarations.clone();
  }

  @Override
  public String getUnderlyingClass() {
    return fUnderlyingClass;
  }

  /**
   * Expects six fields, modifier:name:parameters:exceptions:returnType:class. For
   * "static:valueOf:int::java.lang.String:java.lang.String", fParameterList becomes {"int"}, the
   * empty exception field leaves fThrowDeclarations null, and the last two fields fill the return
   * type and class. An empty first field means no modifier.
   */
  private void parseMethod(String method) {
    String[] methodSplit = method.split(":");
    fStaticModifier = methodSplit[0];
    fMethodName = methodSplit[1];
    String paramList = methodSplit[2];
    if ((paramList != null) && !paramList.equals("")) {
      fParameterList = paramList.split(",");
    }
    String exList = methodSplit[3];
    if ((exList != null) && !exList.equals("")) {
      fThrowDeclarations = exList.split(",");
    }
    fReturnType = methodSplit[4];
    fUnderlyingClass = methodSplit[5];
  }

  /**
   * The valueOf example renders as "static valueOf(int) - java.lang.String - java.lang.String". An
   * empty return type leaves the two delimiters next to each other.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    String staticMod = getStaticModifier();
    if (isStatic()) {
      buffer.append(staticMod);
      buffer.append(" ");
    }
    buffer.append(getName());
    buffer.append("(");
    buffer.append(getList(getParameters()));
    buffer.append(")");
    buffer.append(" ");
    buffer.append(getList(getThrowDeclarations()));
    if ((getThrowDeclarations() != null) && (getThrowDeclarations().length > 0)) {
      buffer.append(" ");
    }
    buffer.append(DELIMITER);
    buffer.append(" ");
    String rt = getReturnType();
    if ((rt != null) && !rt.equals("")) {
      buffer.append(rt);
      buffer.append(" ");
    }
    buffer.append(DELIMITER);
    buffer.append(" ");
    buffer.append(getUnderlyingClass());
    return buffer.toString();
  }

  /**
   * MethodSelectionDialog uses this to decide where the static-methods header row goes.
   */
  public boolean isStatic() {
    return StringUtil.isSet(getStaticModifier());
  }

}

/*
 * Parses a colon-separated constructor description into a name, parameter types, declared
 * exceptions and a declaring class, and renders it as the text of one list row. All parsing
 * happens once in the constructor. The getters then hand out copies of the arrays, and toString
 * builds the displayed text from those getters.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.interfaces.IListElement;
import com.velnonex.ibis.utils.StringUtil;

public class ConstructorListElement implements IListElement {

  private static final String DELIMITER = "-";
  private String fConstructorName = "";
  private String[] fParameterList = null;
  private String[] fThrowDeclarations = null;
  private String fUnderlyingClass = "";

  public ConstructorListElement(String constructor) {
    parseConstructor(constructor);
  }

  /**
   * Joins the entries with ", " via StringUtil.implode; toString passes getParameters() and
   * getThrowDeclarations() here, and both return null when their list is empty.
   */
  private String getList(String[] list) {
    return StringUtil.implode(", ", list);
  }

  @Override
  public String getName() {
    return fConstructorName;
  }

  @Override
  public String[] getParameters() {
    // An empty list is reported as null, not as a zero-length array; a non-empty one is cloned so
    // callers cannot change this element's array.
    if ((fParameterList == null) || (fParameterList.length == 0)) {
      return null;
    }
    return fParameterList.clone();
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
   * Expects four fields, name:parameters:exceptions:class, with both lists comma-separated. For
   * "String:char[]::java.lang.String" the split gives four parts: the empty third part leaves
   * fThrowDeclarations null, and fUnderlyingClass becomes java.lang.String.
   */
  private void parseConstructor(String constructor) {
    String[] constrSplit = constructor.split(":");
    fConstructorName = constrSplit[0];
    String paramList = constrSplit[1];
    if ((paramList == null) || paramList.equals("")) {
      fParameterList = null;
    } else {
      fParameterList = paramList.split(",");
    }
    String exList = constrSplit[2];
    if ((exList == null) || exList.equals("")) {
      fThrowDeclarations = null;
    } else {
      fThrowDeclarations = exList.split(",");
    }
    fUnderlyingClass = constrSplit[3];
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getName());
    buffer.append("(");
    buffer.append(getList(getParameters()));
    buffer.append(")");
    buffer.append(" ");
    buffer.append(getList(getThrowDeclarations()));
    // A space before the delimiter is added only when exceptions were listed.
    if ((getThrowDeclarations() != null) && (getThrowDeclarations().length > 0)) {
      buffer.append(" ");
    }
    buffer.append(DELIMITER);
    buffer.append(" ");
    buffer.append(getUnderlyingClass());
    return buffer.toString();
  }

}

/*
 * Holds one qualifier: a name, a description and an ordered list of code values. It is built
 * either empty from a name, or from an XML element whose id and name attributes and Code children
 * fill those fields. Each Code child becomes one EDIQualifierValue, in document order. toString
 * joins the name and the description for display.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class EDIQualifier implements Serializable {
  // - Fields
  private final List<EDIQualifierValue> fQualifierList = new Vector<>();
  private String fName = "";
  private String fDescription = "";

  
  // - Constructors
  public EDIQualifier(String name) {
    super();
    setName(name);
  }
  
  public EDIQualifier(Element qualifierElement) {
    super();
    parse(qualifierElement);
  }
  
  private void parse(Element qualifierElement) {
    if (qualifierElement == null) {
      return;
    }
    // A missing id or name attribute falls back to an empty string, so parsing leaves both fields
    // non-null.
    setName(qualifierElement.attributeValue("id", ""));
    setDescription(qualifierElement.attributeValue("name", ""));
    setCodeList(qualifierElement.elements("Code"));
  }

  private void setCodeList(List<Element> codeListElements) {
    // An element without Code children leaves the list empty, and no value is added.
    if (codeListElements == null || codeListElements.isEmpty()) {
      return;
    }
    for (Element codeListElement : codeListElements) {
      addQualifierValue(new EDIQualifierValue(codeListElement));
    }
  }
  
  
  // - Public members
  public void addQualifierValue(EDIQualifierValue value) {
    fQualifierList.add(value);
  }

  public void removeQualifierValue(EDIQualifierValue value) {
    fQualifierList.remove(value);
  }

  /**
   * Returns the internal list itself, so callers that add or remove through it change this
   * qualifier directly.
   */
  public List<EDIQualifierValue> getQualifierValues() {
    return fQualifierList;
  }

  /**
   * Clears before copying, so the call replaces the current values rather than extending them.
   */
  public void setQualifierValues(List<EDIQualifierValue> qualifierValues) {
    fQualifierList.clear();
    fQualifierList.addAll(qualifierValues);
  }

  
  // Getters and Setters
  public String getName() {
    return fName;
  }
  public void setName(String name) {
    fName = name;
  }
  public String getDescription() {
    return fDescription;
  }
  public void setDescription(String description) {
    fDescription = description;
  }
  
  
  
  // - Needs to override
  @Override
  public String toString() {
    // Example: name "A" with description "Alpha" gives "A - Alpha"; when the description is not
    // set, the name alone is returned.
    String value = getName();
    if (StringUtil.isSet(getDescription()))
      value += " - " + getDescription();
    return value;
  }
}

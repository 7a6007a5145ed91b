/*
 * One code value of a qualifier: a code, a description and a restricted flag, either blank or read
 * from an XML element whose text is the code and whose def attribute is the description.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model;

import java.io.Serializable;

import org.dom4j.Element;

public class EDIQualifierValue implements Serializable {

  // - Fields 
  private boolean fIsRestricted = false;
  private String fCode = "";
  private String fDescription = "";
  
  // - Constructors
  public EDIQualifierValue() {
  }
  
  public EDIQualifierValue(Element codeListElement) {
    parse(codeListElement);
  }
  
  private void parse(Element codeListElement) {
    if (codeListElement == null) {
      return;
    }
    // The restricted flag is not read from the element, so parsed values always start
    // unrestricted.
    setCode(codeListElement.getText());
    setDescription(codeListElement.attributeValue("def", ""));
  }
  
  
  public boolean isRestricted() {
    return fIsRestricted;
  }

  public String getCode() {
    return fCode;
  }

  public String getDescription() {
    return fDescription;
  }

  public void setRestricted(boolean restricted) {
    fIsRestricted = restricted;
  }

  public void setCode(String code) {
    fCode = code;
  }

  public void setDescription(String description) {
    fDescription = description;
  }

}

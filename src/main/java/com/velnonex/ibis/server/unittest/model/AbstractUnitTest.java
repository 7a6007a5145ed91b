/*
 * Base for serializable unit test models that carry a name and a description and render themselves
 * as a dom4j XML document. getInputStream builds a new document through asXML on every call and
 * converts it to a stream. isValid checks only that a name is set.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.Serializable;

import org.dom4j.Document;

public abstract class AbstractUnitTest implements Serializable {

  public static final String ELEMENT_NAME_DESCRIPTION = "description";
  public static final String ATTRIBUTE_NAME_NAME = "name";

  private String fUnittestName = "";
  private String fDescription = "";

  public abstract Document asXML();
  
  
  /** Getter for the description */
  public String getDescription() {
    return fDescription;
  }

  /** Getter for the unittestName */
  public String getName() {
    return fUnittestName;
  }

  public void setDescription(String aDescription) {
    fDescription = aDescription;
  }

  public void setName(String aName) {
    fUnittestName = aName;
  }
  
  public InputStream getInputStream() {
    return XmlUtil.documentToInputStream(asXML());
  }
  
  public boolean isValid() {
    return StringUtil.isSet(getName());
  }
}

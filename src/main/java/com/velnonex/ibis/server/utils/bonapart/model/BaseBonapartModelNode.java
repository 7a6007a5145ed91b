/*
 * Wraps one element of a Bonapart XML model and reads its data through namespace-aware XPath
 * queries relative to that element. The constructor stores the element and then caches the Name
 * and Comment simple properties. The type and uuid are instead read from attributes on every call.
 * Subclasses query further properties with getSimplePropertyValue and getListPropertyValue. Both
 * log XPath errors and return "" or an empty list instead of throwing. The module ID starts as ""
 * and the position as null until callers set them.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

public class BaseBonapartModelNode {
  private static final IBISTracer Tracer = IBISTracer.getTracer(BaseBonapartModelNode.class);

  protected static final String PREFIX = "bonapart";

  private static final String ATTRIBUTE_NAME_UUID = "uuid";
  private static final String ATTRIBUTE_NAME_COMMENT = "Comment";
  private static final String ATTRIBUTE_NAME_NAME = "Name";
  private static final String ATTRIBUTE_NAME_TYPE = "type";

  public static final String ELEMENT_PROPERTIES = PREFIX + ":Properties";
  public static final String ELEMENT_SIMPLEPROPERTIES = PREFIX + ":SimpleProperties";
  public static final String ELEMENT_SIMPLEPROPERTY = PREFIX + ":SimpleProperty";
  public static final String ELEMENT_VALUE = PREFIX + ":Value";
  public static final String ELEMENT_LISTPROPERTIES = PREFIX + ":ListProperties";
  public static final String ELEMENT_LISTPROPERTY = PREFIX + ":ListProperty";
  
  private static final String TYPE_COMMENT = "SYST_COMMENT";
  
  private Element fModelNodeElement;
  
  private String fName = "";
  private String fComment = "";
  private String fModuleID = "";
  private Rectangle fPosition;

  public BaseBonapartModelNode(Element modelNodeElement) {
    super();
    
    fModelNodeElement = modelNodeElement;
    // parse is private, so a subclass method of the same name does not replace it. Both run, this
    // one first during super().
    parse();
  }

  public String getComment() {
    return fComment;
  }
  protected Element getElement() {
    return fModelNodeElement;
  }

  protected List<String> getListPropertyValue(String propertyName) {
    try {
      // For a property named "Owner" the path is
      // bonapart:Properties/bonapart:ListProperties/bonapart:ListProperty[@name='Owner']/bonapart:Value.
      // Each matching Value's text becomes one list entry, in document order.
      String xPath = ELEMENT_PROPERTIES
        + "/" + ELEMENT_LISTPROPERTIES
        + "/" + ELEMENT_LISTPROPERTY + "[@name='" + propertyName + "']"
        + "/" + ELEMENT_VALUE;
      List<Node> nameNodeList = XPathUtil.evaluateXPathAsNodeList(getElement(), getNamespaceMap(), xPath);
      List <String> nameList = new Vector<String>(nameNodeList.size());
      for(Node nameNode : nameNodeList) {
        nameList.add(nameNode.getText());
      }

      return nameList;
    } catch (VelnonexException e) {
      Tracer.error("parse(): error evaluating XPath", e);
    }
    return new Vector<String>(0);
  }
  
  public String getModuleID() {
    return fModuleID;
  }
  
  public String getName() {
    return fName;
  }
  
  public Map<String, String> getNamespaceMap() {
    // A new map is built on each call. It binds the "bonapart" prefix used in every XPath constant
    // to the model's XML namespace, so queries match namespaced elements.
    Map<String, String> nsMap = new HashMap<String, String>(1);
    nsMap.put(PREFIX, "http://bonapart.btc-ag.com/BonapartXML/");
    return nsMap;
  }
  
  protected String getSimplePropertyValue(String propertyName) {
    try {
      String xPath = ELEMENT_PROPERTIES
        + "/" + ELEMENT_SIMPLEPROPERTIES
        + "/" + ELEMENT_SIMPLEPROPERTY + "[@name='" + propertyName + "']"
        + "/" + ELEMENT_VALUE;
      List<Node> nameNode = XPathUtil.evaluateXPathAsNodeList(getElement(), getNamespaceMap(), xPath);
      // Zero matches and several matches both give "", so a duplicated property reads the same as
      // a missing one.
      if (nameNode.size() != 1) {
        return "";
      }
      return ((Element)nameNode.get(0)).getText();
    } catch (VelnonexException e) {
      Tracer.error("parse(): error evaluating XPath", e);
    }
    return "";
  }

  public String getType() {
    // A missing type attribute gives "", which matches none of the type codes, so isComment and
    // the subclass type checks return false.
    return getElement().attributeValue(ATTRIBUTE_NAME_TYPE, "");
  }

  public String getUUID() {
    return getElement().attributeValue(ATTRIBUTE_NAME_UUID, "");
  }

  public boolean isComment() {
    return getType().equals(TYPE_COMMENT);
  }
  
  private void parse() {
    fName = getSimplePropertyValue(ATTRIBUTE_NAME_NAME);
    fComment = getSimplePropertyValue(ATTRIBUTE_NAME_COMMENT);
  }
  
  public void setModuleID(String moduleId) {
    fModuleID = moduleId;
  }

  public Rectangle getPosition() {
    return fPosition;
  }

  public void setPosition(Rectangle position) {
    fPosition = position;
  }
}

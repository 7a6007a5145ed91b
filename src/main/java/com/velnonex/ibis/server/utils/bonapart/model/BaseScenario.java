/*
 * Wraps one scenario using two elements. The scenario element holds the diagram items and graphic
 * objects, and the optional object element holds the scenario's properties. getDiagramNodes and
 * getFrameNodes run an XPath query on the scenario element and build a new wrapper list on each
 * call. getName reads the Name property from the object element and falls back to the scenario's
 * uuid. XPath errors are logged and yield empty lists or the uuid, so callers never see a
 * VelnonexException.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * class for common funtionality of a scenario object
 * 
 */
public class BaseScenario {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BaseScenario.class);
  
  protected static final String PREFIX = "bonapart";

  private static final String ATTRIBUTE_NAME_UUID = "uuid";

  private static final String ELEMENT_DIAGRAMITEMS = PREFIX + ":DiagramItems";
  private static final String ELEMENT_DIAGRAMNODES = PREFIX + ":DiagramNodes";
  private static final String ELEMENT_DIAGRAMNODE = PREFIX + ":DiagramNode";

  private static final String ELEMENT_PROPERTIES = PREFIX + ":Properties";
  private static final String ELEMENT_SIMPLEPROPERTIES = PREFIX + ":SimpleProperties";
  private static final String ELEMENT_SIMPLEPROPERTY = PREFIX + ":SimpleProperty";
  private static final String ELEMENT_VALUE = PREFIX + ":Value";

  private static final String ELEMENT_GFXOBJECTS = PREFIX + ":GfxObjects";
  private static final String ELEMENT_GFXOBJECT = PREFIX + ":GfxObject";
  

  
  private Element fScenarioElement;
  private Element fObjectElement;
  
  public BaseScenario(Element scenarioElement, Element objectElement) {
    super();
    
    fScenarioElement = scenarioElement;
    fObjectElement = objectElement;
  }
  
  public List<BonapartDiagramNode> getDiagramNodes() {
    try {
      // Only DiagramNode elements nested under DiagramItems/DiagramNodes are found. Each is
      // wrapped in a BonapartDiagramNode, which reads its attributes only when asked.
      String xPath = ELEMENT_DIAGRAMITEMS + "/" + ELEMENT_DIAGRAMNODES + "/" + ELEMENT_DIAGRAMNODE;
      List <Node> diagramNodeList = XPathUtil.evaluateXPathAsNodeList(getScenarioElement(), getNamespaceMap(), xPath);
      List <BonapartDiagramNode> diagramNodes = new Vector<BonapartDiagramNode>(diagramNodeList.size());
      for(Node node : diagramNodeList) {
        diagramNodes.add(new BonapartDiagramNode((Element)node));
      }
      return diagramNodes;
    } catch (VelnonexException e) {
      Tracer.error("getDiagramNodes(): error evaluating XPath", e);
    }
    
    return new Vector<BonapartDiagramNode>(0);
  }
  
  public List<BonapartFrameNode> getFrameNodes() {
    try {
      // Each GfxObject becomes a BonapartFrameNode, which parses geometry and colour in its
      // constructor. A non-numeric geometry value throws NumberFormatException out of this method,
      // because only VelnonexException is caught.
      String xPath = ELEMENT_GFXOBJECTS + "/" + ELEMENT_GFXOBJECT;
      List <Node> gfxObjectList = XPathUtil.evaluateXPathAsNodeList(getScenarioElement(), getNamespaceMap(), xPath);
      List <BonapartFrameNode> diagramNodes = new Vector<BonapartFrameNode>(gfxObjectList.size());
      for(Node node : gfxObjectList) {
        diagramNodes.add(new BonapartFrameNode((Element)node));
      }
      return diagramNodes;
    } catch (VelnonexException e) {
      Tracer.error("getFrameNodes(): error evaluating XPath", e);
    }
    
    return new Vector<BonapartFrameNode>(0);
  }
  
  public String getName() {
    // Without an object element the scenario's uuid serves as its name. That uuid is "" if the
    // uuid attribute is missing.
    if (getObjectElement() == null) {
      return getUUID();
    }
    
    try {
      String xPath = ELEMENT_PROPERTIES
        + "/" + ELEMENT_SIMPLEPROPERTIES
        + "/" + ELEMENT_SIMPLEPROPERTY + "[@name='Name']"
        + "/" + ELEMENT_VALUE;
      List<Node> nameNodeList = XPathUtil.evaluateXPathAsNodeList(getObjectElement(), getNamespaceMap(), xPath);
      if (nameNodeList.isEmpty()) {
        return getUUID();
      }
      // Unlike the model node's getSimplePropertyValue, several Name values here do not give "".
      // The first one in document order is used.
      return nameNodeList.get(0).getText();
    } catch (VelnonexException e) {
      Tracer.warn("getName()", e);
      return getUUID();
    }
  } 
  
  protected Map<String, String> getNamespaceMap() {
    Map<String, String> nsMap = new HashMap<String, String>(1);
    nsMap.put(PREFIX, "http://bonapart.btc-ag.com/BonapartXML/");
    return nsMap;
  }
  
  protected Element getObjectElement() {
    return fObjectElement;
  }
  
  protected Element getScenarioElement() {
    return fScenarioElement;
  }
  
  public String getUUID() {
    // The uuid is always taken from the scenario element, even when an object element is present.
    return getScenarioElement().attributeValue(ATTRIBUTE_NAME_UUID, "");
  }
}

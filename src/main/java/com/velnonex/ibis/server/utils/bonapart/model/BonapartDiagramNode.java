/*
 * Wraps a DiagramNode layout element that ties a model object, given by its object-uuid, to a
 * rectangle on the diagram. Values are read from attributes each time they are requested.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import java.awt.Rectangle;

import org.dom4j.Element;

public class BonapartDiagramNode {
  private static final String ATTRIBUTE_NAME_OBJECTUUID = "object-uuid";
  private static final String ATTRIBUTE_NAME_X = "x";
  private static final String ATTRIBUTE_NAME_Y = "y";
  private static final String ATTRIBUTE_NAME_HEIGHT = "height";
  private static final String ATTRIBUTE_NAME_WIDTH = "width";

  
  private Element fDiagramNode;
  
  public BonapartDiagramNode(Element diagramNode) {
    super();
    
    fDiagramNode = diagramNode;
  }
  
  public String getObjectUUID() {
    return fDiagramNode.attributeValue(ATTRIBUTE_NAME_OBJECTUUID, "");
  }
  
  public Rectangle getPosition() {
    // A missing x or y defaults to 0, and a missing width or height defaults to 50. For example,
    // x="10" y="20" with no size gives Rectangle(10, 20, 50, 50). A non-numeric attribute throws
    // NumberFormatException.
    int x = Integer.parseInt(getX(0));
    int y = Integer.parseInt(getY(0));
    int width = Integer.parseInt(getWidth(50));
    int heigth = Integer.parseInt(getHeigth(50));
    
    return new Rectangle(x, y, width, heigth);
  }

  protected String getHeigth(int defaultHeight) {
   return fDiagramNode.attributeValue(ATTRIBUTE_NAME_HEIGHT, String.valueOf(defaultHeight));
  }

  protected String getWidth(int defaultWidth) {
    return fDiagramNode.attributeValue(ATTRIBUTE_NAME_WIDTH, String.valueOf(defaultWidth));
  }

  protected String getY(int defaultY) {
    return fDiagramNode.attributeValue(ATTRIBUTE_NAME_Y, String.valueOf(defaultY));
  }

  protected String getX(int defaultX) {
    return fDiagramNode.attributeValue(ATTRIBUTE_NAME_X, String.valueOf(defaultX));
  }
  
  
}

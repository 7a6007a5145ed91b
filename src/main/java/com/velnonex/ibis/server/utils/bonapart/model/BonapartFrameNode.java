/*
 * Model node for a graphic frame object. Unlike BonapartDiagramNode, it takes geometry and fill
 * colour from simple properties, not attributes. It reads them once, in the constructor, storing
 * the rectangle through the inherited setPosition and keeping the colour string as it is.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import com.velnonex.ibis.utils.StringUtil;

import java.awt.Rectangle;

import org.dom4j.Element;

public class BonapartFrameNode extends BaseBonapartModelNode {
  private static final String ATTRIBUTE_NAME_X = "x";
  private static final String ATTRIBUTE_NAME_Y = "y";
  private static final String ATTRIBUTE_NAME_WIDTH = "width";
  private static final String ATTRIBUTE_NAME_HEIGHT = "height";
  private static final String ATTRIBUTE_NAME_FILLCOLOR = "fillColor";
  
  private String fColor;
  
  public BonapartFrameNode(Element frameElement) {
    super(frameElement);
    // This runs after the inherited constructor has cached the name and comment.
    // getSimplePropertyValue works at this point because the element is already set.
    parse();
  }
  
  private void parse() {
    // The defaults match BonapartDiagramNode. For example, only Width "200" gives Rectangle(0, 0,
    // 200, 50).
    setPosition(new Rectangle(getX(0), getY(0), getWidth(50), getHeight(50)));
    setColor(getSimplePropertyValue(ATTRIBUTE_NAME_FILLCOLOR));
  }
  
  public String getColor() {
    return fColor;
  }
  
  private void setColor(String fillColorNumber) {
    // When StringUtil reports no value, fColor stays null. getColor therefore returns null, not
    // "", for frames without a fill colour.
    if(StringUtil.isNotSet(fillColorNumber)) {
      return;
    }
    
    fColor = fillColorNumber;
  }

  private int getHeight(int defaultHeight) {
    String heigthValue = getSimplePropertyValue(ATTRIBUTE_NAME_HEIGHT);
    
    if(StringUtil.isSet(heigthValue)) {
      // The value is parsed as given. A non-numeric value makes the constructor, and so
      // getFrameNodes, throw NumberFormatException. The same holds for width, y and x below.
      return Integer.parseInt(heigthValue);
    } else {
      return defaultHeight;
    }
  }
  
  private int getWidth(int defaultWidth) {
    String widthValue = getSimplePropertyValue(ATTRIBUTE_NAME_WIDTH);
    
    if(StringUtil.isSet(widthValue)) {
      return Integer.parseInt(widthValue);
    } else {
      return defaultWidth;
    }
  }
  
  private int getY(int defaultY) {
    String yValue = getSimplePropertyValue(ATTRIBUTE_NAME_Y);
    
    if(StringUtil.isSet(yValue)) {
      return Integer.parseInt(yValue);
    } else {
      return defaultY;
    }
  }
  
  private int getX(int defaultX) {
    String xValue = getSimplePropertyValue(ATTRIBUTE_NAME_X);
    
    if(StringUtil.isSet(xValue)) {
      return Integer.parseInt(xValue);
    } else {
      return defaultX;
    }
  }
  
}

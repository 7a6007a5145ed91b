/*
 * Stores a rectangle as four integer attributes, x, y, width and height, rather than as a value,
 * so both setValue and the reading code work only on attributes. Serialization writes no element
 * content and always includes the property. readValue takes the attributes from the start tag and
 * skips whatever the element contains.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.xml.StAXUtils;

import java.awt.Rectangle;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Defines a property that represents a rectangle with location and size.
 */
public class BoundsProperty extends IBISProperty {
  private static final long serialVersionUID = 1L;
  private static final String ATTR_NAME_HEIGHT = "height";
  private static final String ATTR_NAME_WIDTH = "width";
  private static final String ATTR_NAME_X = "x";
  private static final String ATTR_NAME_Y = "y";

  public BoundsProperty() {
    setType(BoundsProperty.class);
  }

  public BoundsProperty(String name) {
    this();
    setName(name);
  }

  /**
   * Creates a new BoundsProperty with location x/y and size width/height.
   *
   * @param name name
   * @param x x
   * @param y y
   * @param width width
   * @param height height
   * */
  public BoundsProperty(String name, int x, int y, int width, int height) {
    this(name);
    setBounds(x, y, width, height);
  }

  @Override
  public void setValue(Object value) {
    // Only a Rectangle is accepted; any other value, including null, is silently ignored.
    if(value instanceof Rectangle) {
      Rectangle rect = (Rectangle)value;
      setBounds(rect.x, rect.y, rect.width, rect.height);
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    // Each number is stored as decimal text. For example, setBounds(10, 20, 300, 200) sets x="10"
    // and width="300", which getX and getWidth parse back to 10 and 300.
    setAttribute(BoundsProperty.ATTR_NAME_X, String.valueOf(x));
    setAttribute(BoundsProperty.ATTR_NAME_Y, String.valueOf(y));
    setAttribute(BoundsProperty.ATTR_NAME_WIDTH, String.valueOf(width));
    setAttribute(BoundsProperty.ATTR_NAME_HEIGHT, String.valueOf(height));
  }

  public int getHeight() {
    return getIntegerAttribute(BoundsProperty.ATTR_NAME_HEIGHT);
  }

  public int getWidth() {
    return getIntegerAttribute(BoundsProperty.ATTR_NAME_WIDTH);
  }

  public int getX() {
    return getIntegerAttribute(BoundsProperty.ATTR_NAME_X);
  }

  public int getY() {
    return getIntegerAttribute(BoundsProperty.ATTR_NAME_Y);
  }

  private int getIntegerAttribute(String attributeName) {
    // An attribute that was never set is read with "0" passed as the default. Text that is not an
    // integer makes parseInt throw NumberFormatException.
    return Integer.parseInt(getAttribute(attributeName, "0"));
  }

  @Override
  protected String getStringForSerializationElementContent() {
    // no value
    return null;
  }

  @Override
  protected void setValueFromElementText(String elementText)
      throws IllegalValueException {
    // no part of serialization

  }

  @Override
  protected boolean isWillBeSerialized() {
    // always save this property
    return true;
  }

  @Override
  public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
    validateReaderPositionForReadValue(xmlStreamReader);
    // The attributes must be read while the reader still sits on the start tag, before skipping
    // moves it past the element.
    readAttributeValues(xmlStreamReader);
    StAXUtils.skipElement(xmlStreamReader);
  }
}

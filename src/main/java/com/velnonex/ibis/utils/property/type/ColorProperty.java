/*
 * Property holding a java.awt.Color in the "Color" category, whose toString formats the color
 * through PropertyHelper.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.Color;

public class ColorProperty extends IBISProperty {

  private static final long serialVersionUID = 1L;

  public ColorProperty() {
    super.setType(ColorProperty.class);
    setCategory("Color");
  }

  public ColorProperty(String name, Color value) {
    // Passes null for the display name and description, and the full constructor sets them as
    // given.
    this(name, value, null, null);
  }
  
  public ColorProperty(String name, Color colorValue, String displayName, String shortDescription){
    this();
    setName(name);
    setDisplayName(displayName);
    setShortDescription(shortDescription);
    // A null color leaves the value unset instead of going through setValue.
    if(colorValue!=null) {
      setValue(colorValue);
    }
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof Color) {
      super.setValue(value);
    } else {
      setValueFromElement(value);
    }
  }

  public Color getColor() {
    return (Color) getValue();
  }

  @Override
  public String toString() {
    return PropertyHelper.getStringFormattedValue(getColor());
  }

}

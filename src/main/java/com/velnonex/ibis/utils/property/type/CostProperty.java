/*
 * A DoubleProperty in the "Cost" category, with typed accessors around the generic value.
 */
package com.velnonex.ibis.utils.property.type;

public class CostProperty extends DoubleProperty {

  private static final long serialVersionUID = 1L;

  public CostProperty() {
    setCategory("Cost");
  }

  public CostProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  public CostProperty(String propertyName, double value) {
    this();
    setName(propertyName);
    setDoubleValue(value);
  }

  public void setDoubleValue(double value) {
    // The double is boxed to a Double before it reaches setValue, and getDoubleValue then casts it
    // back.
    setValue(value);
  }

  @Override
  public Double getDoubleValue() {
    return (Double) getValue();
  }
}

/*
 * Property holding a Boolean that accepts either a Boolean or a string, and produces copies that
 * keep all property data apart from the name and value.
 */
package com.velnonex.ibis.utils.property.type;

public class BooleanProperty extends IBISProperty {

  private static final long serialVersionUID = 1L;

  public BooleanProperty() {
    setType(Boolean.class);
    setCategory("Boolean");
  }

  public BooleanProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  public BooleanProperty(String propertyName, Boolean propertyValue) {
    this(propertyName);
    if (propertyValue != null) {
      setValue(propertyValue);
    }
  }

  public BooleanProperty(String propertyName, Boolean propertyValue, String displayName) {
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }

  public BooleanProperty(String propertyName, Boolean propertyValue, String displayName, String description) {
    this(propertyName, propertyValue, displayName);
    setShortDescription(description);
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof Boolean) {
      super.setValue(value);
    }
    else if(value instanceof String) {
      // Boolean.valueOf treats only "true", in any letter case, as true, so "yes" or "1" store
      // false.
      super.setValue(Boolean.valueOf((String)value));
    }
    else {
      setValueFromElement(value);
    }
  }

  public Boolean getBoolean() {
    return (Boolean) getValue();
  }

  @Override
  public BooleanProperty copy() {
    // Subclasses go through super.copy so the copy keeps their runtime type. Only an exact
    // BooleanProperty is rebuilt through its constructor, where a null value is left unset.
    if(!this.getClass().equals(BooleanProperty.class)) {
      return (BooleanProperty) super.copy();
    }
    
    BooleanProperty copy = new BooleanProperty(getName(), getBoolean());
    copy.adoptPropertyDataExceptNameAndValue(this, false);
    return copy;
  }
}

/*
 * Holds an API key string as a property in the "BPCPortalServerApiKey" category, and mirrors each
 * string value into its own field so that getValue returns that field rather than the superclass
 * value. The constructors chain from the no-argument one, which sets the type and category, and
 * then add the name, value, display name and description in turn.
 */
package com.velnonex.ibis.utils.property.type;

public class BPCAPIKeyProperty extends DefaultStringProperty {

  private static final long serialVersionUID = 1L;

  /**
   * Starts empty and changes only through setValue(String). A null value given to a constructor
   * leaves it empty.
   */
  private String bpcAPIKey = "";

  public BPCAPIKeyProperty() {
    setType(BPCAPIKeyProperty.class);
    setCategory("BPCPortalServerApiKey");
  }

  public BPCAPIKeyProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  public BPCAPIKeyProperty(String propertyName, String propertyValue) {
    this(propertyName);
    if (propertyValue != null) {
      setValue(propertyValue);
    }
  }

  public BPCAPIKeyProperty(String propertyName, String propertyValue, String displayName) {
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }

  public BPCAPIKeyProperty(String propertyName, String propertyValue, String displayName, String description) {
    this(propertyName, propertyValue, displayName);
    setShortDescription(description);
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof String) {
      setValue((String)value);
    }
    else {
      setValueFromElement(value);
    }
  }

  public void setValue(String propertyValue) {
    this.bpcAPIKey = propertyValue;
    super.setValue(propertyValue);
  }

  @Override
  public Object getValue() {
    return this.bpcAPIKey;
  }
}

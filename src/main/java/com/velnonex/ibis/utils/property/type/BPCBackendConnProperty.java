/*
 * Holds a backend connection string as a property in the same "BPCPortalServerApiKey" category as
 * the API key property. Each string value is mirrored into its own field, and getValue returns
 * that field. The constructors chain from the no-argument one, which sets the type and category,
 * and then add the name, value, display name and description.
 */
package com.velnonex.ibis.utils.property.type;

public class BPCBackendConnProperty extends DefaultStringProperty {

  private static final long serialVersionUID = 1L;

  /**
   * Starts empty and changes only through setValue(String). A null value given to a constructor
   * leaves it empty.
   */
  private String bpcAPIKey = "";

  public BPCBackendConnProperty() {
    setType(BPCBackendConnProperty.class);
    setCategory("BPCPortalServerApiKey");
  }

  public BPCBackendConnProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  public BPCBackendConnProperty(String propertyName, String propertyValue) {
    this(propertyName);
    if (propertyValue != null) {
      setValue(propertyValue);
    }
  }

  public BPCBackendConnProperty(String propertyName, String propertyValue, String displayName) {
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }

  public BPCBackendConnProperty(String propertyName, String propertyValue, String displayName, String description) {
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

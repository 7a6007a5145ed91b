package com.velnonex.ibis.utils.property.type;

/**
 * An {@link ActionProperty} whose value is always the property itself and which is not serialized.
 */
public abstract class ClearActionProperty extends ActionProperty{

  /**
   * Construct a <code>ClearActionProperty</code> instance.
   */
  public ClearActionProperty() {
    // Subclasses inherit this type unless they set their own.
    setType(ClearActionProperty.class);
  }

  public ClearActionProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  public ClearActionProperty(String propertyName, String displayName) {
    this(propertyName);
    setDisplayName(displayName);
  }

  public ClearActionProperty(String propertyName, String displayName, String description) {
    this(propertyName, displayName);
    setShortDescription(description);
  }

  /**
   * Returns <code>this</code> instance; <code>value</code> is always <code>this</code>.
   *
   * @return always <code>this</code>
   */
  @Override
  public Object getValue() {
    // Callers that compare or copy the value get the property itself back.
    return this;
  }

  /**
   * Intentionally does nothing.
   *
   * @param value ignored
   */
  @Override
  public void setValue(Object value) {
  }

  @Override
  protected boolean isWillBeSerialized() {
    // this type of property should not be serialized
    return false;
  }

  /**
   * Declared abstract again so that every concrete subclass has to supply the action.
   */
  @Override
  public abstract void actionPerformed();
}

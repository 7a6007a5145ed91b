package com.velnonex.ibis.utils.property.type;

import java.math.BigInteger;

/**
 * Defines a property that represents a display-able numerical value.
 */
public class BigIntegerProperty extends IBISProperty {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new BigIntegerProperty.
   */
  public BigIntegerProperty() {
    // Unlike most types here, the registered type is the value class BigInteger and not this
    // property class.
    super.setType(BigInteger.class);
    setCategory("BigInteger");
  }

  public BigIntegerProperty(String propertyName) {
    this();
    setName(propertyName);
  }

  /**
   * Creates a new <code>BigIntegerProperty</code>.
   *
   * @param propertyName name
   * @param propertyValue BigInteger value; can be <code>null</code>
   * @param displayName display name; can be <code>null</code>
   */
  public BigIntegerProperty(String propertyName, BigInteger propertyValue, String displayName) {
    // Passes through the BigInteger constructor, so a null value is skipped.
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }
  
  /**
   * Creates a new <code>BigIntegerProperty</code>.
   *
   * @param propertyName name
   * @param propertyValue BigInteger value; can be <code>null</code>
   * @param displayName display name; can be <code>null</code>
   * @param description description; can be <code>null</code>
   */
  public BigIntegerProperty(String propertyName, BigInteger propertyValue, String displayName, String description) {
    this(propertyName, propertyValue, displayName);
    setShortDescription(description);
  }

  /**
   * Creates a new BigIntegerProperty.
   *
   * @param propertyName name
   * @param propertyValue BigInteger value; not set if <code>null</code>
   * @see #setValue(Object)
   */
  public BigIntegerProperty(String propertyName, BigInteger propertyValue) {
    this(propertyName);
    if (propertyValue != null) {
      setValue(propertyValue);
    }
  }
  
  public BigIntegerProperty(String propertyName, String propertyValue) {
    this(propertyName);
    if (propertyValue != null) {
      // The String is parsed as a decimal number by setValue(Object). For example, "-42" becomes
      // -42.
      setValue(propertyValue);
    }
  }

  /**
   * Sets <code>value</code>.
   * If <code>value</code> is of type <code>BigInteger</code> it is set as value.
   * If <code>value</code> is of type <code>String</code> a BigInteger is parsed from the string and set accordingly.
   * Every other type of <code>value</code> is passed to {@link #setValueFromElement(Object)}.
   *
   * @param value value suitable for a BigIntegerProperty
   */
  @Override
  public void setValue(Object value) {
    if (value instanceof BigInteger) {
      super.setValue(value);
    }else if (value instanceof String){
      // Accepts decimal digits with an optional sign. Any other text throws NumberFormatException,
      // and no value is stored.
      super.setValue(new BigInteger((String) value));
    } else {
      setValueFromElement(value);
    }
  }

  public BigInteger getBigIntegerValue() {
    // The cast relies on setValue storing only BigInteger values directly.
    return (BigInteger) getValue();
  }
}

package com.velnonex.ibis.utils.property.type;

public class IntegerProperty extends IBISProperty {

  private static final long serialVersionUID = 1L;

  public IntegerProperty()
  {
    // Integer.class is the type used when element text is deserialized.
    super.setType(Integer.class);
    setCategory("Integer");
  }

  public IntegerProperty(String propertyName)
  {
    this();
    setName(propertyName);
  }

  public IntegerProperty(String propertyName, Integer propertyValue, String displayName)
  {
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }

  public IntegerProperty(String propertyName, Integer propertyValue, String displayName, String description)
  {
    this(propertyName, propertyValue, displayName);
    setShortDescription(description);
  }

  public IntegerProperty(String propertyName, Integer propertyValue)
  {
    this(propertyName);
    if (propertyValue != null)
      this.setValue(propertyValue);
  }

  public IntegerProperty(String propertyName, String propertyValue)
  {
    this(propertyName);
    // setValue parses the string, so non-numeric text makes this constructor throw
    // NumberFormatException.
    if (propertyValue != null)
      this.setValue(propertyValue);
  }
  
  // accepts Integer, String or a dom4j Document
  @Override
  public void setValue(Object value)
  {
    // Integer is stored as is and String is parsed. Everything else, including null, must be a
    // valid Document or IllegalValueException is thrown, so setValue cannot clear the value.
    if (value instanceof Integer)
    {
      super.setValue(value);
    } 
    else if (value instanceof String)
    {
      super.setValue(Integer.valueOf((String)value));
    }
    else 
    {
      setValueFromElement(value);
    }
  }

  public Integer getIntegerValue()
  {
    // The integerValue, longValue and doubleValue overrides unbox this, so a null value throws
    // NullPointerException.
    return (Integer) getValue();
  }
  
  @Override
  public int integerValue()
  {
    return getIntegerValue();
  }

  @Override
  public long longValue()
  {
    return getIntegerValue().longValue();
  }

  @Override
  public double doubleValue() {
    return getIntegerValue().doubleValue();
  }

  @Override
  public IntegerProperty copy()
  {
    // Subclasses use the generic copy; IntegerProperty itself is copied directly, which avoids
    //    the serialization round trip.
    if (!this.getClass().equals(IntegerProperty.class))
    {
      // Not "IntegerProperty" this was called upon.
      //    Call to the superclass' method:
      return (IntegerProperty) super.copy();
    }
    else
    {
      // We're "IntegerProperty" this was called upon.
      //    Simply clone it "manually", without the processes we can skip in this case:
      IntegerProperty copy = new IntegerProperty(this.getName(), this.getIntegerValue());
      // false here, because without an XML round trip the attributes and language names must be
      // adopted directly.
      copy.adoptPropertyDataExceptNameAndValue(this, false);
      return copy;
    }
  }
}

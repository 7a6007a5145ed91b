/*
 * Stores a Long value and reads it back as int, long or double for callers that need numeric
 * property values.
 */
package com.velnonex.ibis.utils.property.type;

/**
 * A property of type Long
 */
public class LongProperty extends IBISProperty{
    
    private static final long serialVersionUID = 1L;

    public LongProperty(){
        super.setType(Long.class);
        setCategory("Long");
    }

    public LongProperty(String propertyName){
        this();
        setName(propertyName);
    }

    public LongProperty(String propertyName, Long propertyValue, String displayName){
        this(propertyName, propertyValue);
        setDisplayName(displayName);
    }

    public LongProperty(String propertyName, Long propertyValue, String displayName, String description){
        this(propertyName, propertyValue, displayName);
        setShortDescription(description);
    }

    public LongProperty(String propertyName, Long propertyValue){
        // A null value skips setValue, so the property keeps whatever value the base class starts
        // with.
        this(propertyName);
        if(propertyValue != null)
            setValue(propertyValue);
    }
    
	@Override
	public void setValue(Object value) {
		// Strings are parsed with Long.valueOf and the call recurses with the Long; a non-numeric
		// string such as "12a" throws NumberFormatException, and any other type goes to
		// setValueFromElement.
		if(value instanceof Long) {
			super.setValue(value); 
		} else if (value instanceof String) {
			setValue(Long.valueOf((String) value));
		} else {
			setValueFromElement(value);
		}
	}
	
	@Override
	public int integerValue(){
		// intValue keeps only the low 32 bits, so 4294967297 becomes 1.
		return ((Long)getValue()).intValue();
	}
	
	@Override
	public long longValue() {
		return (Long) getValue();
	}

	@Override
	public double doubleValue(){
		return ((Long)getValue()).doubleValue();
	}
}

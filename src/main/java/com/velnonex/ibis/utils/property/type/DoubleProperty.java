/*
 * Stores a Double, parsing strings with Double.valueOf, and converts it for the integer, long and
 * double accessors.
 */
package com.velnonex.ibis.utils.property.type;

public class DoubleProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;
    

    public DoubleProperty() {
        super();
        this.setType(Double.class);
        this.setCategory("Double");
    }

    public DoubleProperty(String name) {
        this();
        this.setName(name);
    }

    public DoubleProperty(String name, Double value) {
        this(name);
        // Unlike the name-only path in other property types, a null value here still goes through
        // setValue and on to setValueFromElement.
        this.setValue(value);        
    }
    
    @Override
    public void setValue(Object value) {
        if (value instanceof Double) {
            super.setValue(value);
        } else if (value instanceof String) {
            // Non-numeric text throws NumberFormatException; for example, "2.5" is stored as 2.5.
            super.setValue(Double.valueOf((String) value));
        } else {
            this.setValueFromElement(value);
        }
    }
    public Double getDoubleValue() {
        return (Double) this.getValue();
    }    
    
    @Override
    public int integerValue() {
        // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. An unset value throws
        // NullPointerException when unboxed.
        return getDoubleValue().intValue();
    }

    @Override
    public long longValue() {
        return getDoubleValue().longValue();
    }
    
    @Override
    public double doubleValue() {
        return getDoubleValue();
    }    
}

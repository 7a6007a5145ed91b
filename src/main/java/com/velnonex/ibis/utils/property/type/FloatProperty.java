/*
 * A property holding a Float: Float input is stored as is, String input is parsed, and the numeric
 * accessors convert the stored Float to int, long or double.
 */
package com.velnonex.ibis.utils.property.type;

/**
 * A property to store a float value
 *
 */
public class FloatProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;

    public FloatProperty() {
        super();
        setType(Float.class);
        setCategory("Float");
    }

    public FloatProperty(String key) {
        this();
        setName(key);
    }

    public FloatProperty(String key, Float value) {
        this(key);
        // A null value is neither Float nor String, so it goes to setValueFromElement.
        setValue(value);
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof Float) {
            super.setValue(value);
        } else if (value instanceof String) {
            // Float.valueOf accepts "1.5" as 1.5f and throws NumberFormatException for text it
            // cannot parse.
            super.setValue(Float.valueOf((String) value));
        } else {
            setValueFromElement(value);
        }
    }

    public Float getFloatValue() {
        return (Float) getValue();
    }

    @Override
    public int integerValue() {
        // intValue truncates toward zero, so 2.9f gives 2.
        return getFloatValue().intValue();
    }

    @Override
    public long longValue() {
        return getFloatValue().longValue();
    }

    @Override
    public double doubleValue() {
        return getFloatValue().doubleValue();
    }

}

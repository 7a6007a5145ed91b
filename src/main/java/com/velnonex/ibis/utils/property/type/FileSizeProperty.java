package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;

import java.security.InvalidParameterException;

/**
 * A fileSizeProperty stores a file size (a numeric value plus the unit kilobyte(KB), megabyte(MB) or gigabyte(GB))
 * 
 */
public class FileSizeProperty extends DefaultStringProperty {

    private static final long serialVersionUID = 1L;
    public static final String UNIT_KBYTE = "KB";
    public static final String UNIT_MBYTE = "MB";
    public static final String UNIT_GBYTE = "GB";
    public static final String[] UNITS = { UNIT_KBYTE, UNIT_MBYTE, UNIT_GBYTE };

    /**
     * contains the value of this property
     */
    private long value;
    /**
     * contains the unit of this property
     */
    private String unit = UNIT_MBYTE;

    public FileSizeProperty() {
        super();
        setType(FileSizeProperty.class);
        setCategory("FileSize");
    }

    public FileSizeProperty(String key) {
        this();
        setName(key);
    }

    public FileSizeProperty(String key, String value) {
        this(key);
        if (value != null) {
            setValue(value);
        }
    }

    public FileSizeProperty(String key, String value, String shortDescription) {
        this(key, value);
        setDisplayName(shortDescription);
    }

    public FileSizeProperty(String key, String value, String shortDescription, String longDescription) {
        this(key, value, shortDescription);
        setShortDescription(longDescription);
    }

    /**
     * The String cast picks the setValue(String) overload below, which parses the number and the
     * unit.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            setValue((String) value);
        } else {
            setValueFromElement(value);
        }
    }

    /**
     * The last two characters must be one of UNITS. A string shorter than two characters throws
     * StringIndexOutOfBoundsException here, before the unit check.
     */
    public void setValue(String valueString) {
        String unitString = valueString.substring(valueString.length() - 2);
        if (StringUtil.search(unitString, UNITS) >= 0) {
            unit = unitString;
            // remove unit from valueString
            try {
                // Parse errors are reported as InvalidParameterException, for example for "1,5MB"
                // or " 5MB".
                value = Long.parseLong(getValueWithoutUnit(valueString));
            } catch (Exception ex) {
                throw new InvalidParameterException("Unable to parse value for file size.");
            }
            // The superclass keeps the string as given, dots included, while getValue() builds its
            // result from the parsed number and unit.
            super.setValue(valueString);
        } else {
            throw new InvalidParameterException("Unable to parse unit for file size.");
        }
    }

    /**
     * Removes the unit and every dot, so "1.500MB" gives "1500", which means 1500 MB, not 1.5 MB.
     */
    private String getValueWithoutUnit(String valueString) {
        valueString = valueString.substring(0, valueString.length() - 2);
        StringBuilder str = new StringBuilder(valueString);
        int idx = str.indexOf(".");
        while (idx != -1) {
            str.deleteCharAt(idx);
            idx = str.indexOf(".");
        }
        return str.toString();
    }

    /**
     * Returns the unit of this property
     */
    public String getUnit() {
        return this.unit;
    }

    /**
     * Returns the raw value of this property
     */
    public long getRawValue() {
        return this.value;
    }

    /**
     * Returns the value as an integer. Since this value is long, it might not fit in the integer so the correctness can't be guaranteed!!
     */
    public int getIntegerValue() {
        return (int) this.value;
    }

    /**
     * Returns the value and the unit
     */
    @Override
    public Object getValue() {
        // For "1.500MB" this returns "1500MB", not the original string.
        return this.value + this.unit;
    }

    /**
     * Returns the byte representation of this property
     */
    @Override
    public long longValue() {
        // The factors are decimal (1000), not 1024, so 2GB gives 2,000,000,000 bytes.
        if (UNIT_GBYTE.equals(this.unit)) {
            return this.value * 1000 * 1000 * 1000;
        } else if (UNIT_MBYTE.equals(this.unit)) {
            return this.value * 1000 * 1000;
        } else {
            return this.value * 1000;
        }
    }

    /**
     * Returns the byte representation of this property as an integer. Since this value is long, it might not fit in the integer so the correctness can't be guaranteed!!
     */
    @Override
    public int integerValue() {
        // For example, 3GB is 3,000,000,000 bytes, which is above Integer.MAX_VALUE
        // (2,147,483,647), so the cast wraps to a negative number.
        return (int) longValue();
    }
}

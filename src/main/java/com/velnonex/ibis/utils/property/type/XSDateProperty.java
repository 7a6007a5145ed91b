package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateValue;

/**
 * <p>
 * Property holding an xs:date value: year, month and day.
 * </p>
 * <p>
 * ex. re:2017-08-04 or re:1876-02-06
 * </p>
 */
public class XSDateProperty extends DefaultStringProperty {
    private static final long serialVersionUID = 1L;

    public XSDateProperty() {
	super();
	setType(XSDateProperty.class);
	setCategory("xsDateTime");
    }

    public XSDateProperty(String name) {
	this();
	setName(name);
    }

    public XSDateProperty(String name, String propertyValue) {
	this(name);
	setValue(propertyValue);
    }

    public XSDateProperty(String propertyName, String value, String displayName, String description) {
	this(propertyName, value);
	setDisplayName(displayName);
	setShortDescription(description);

    }

    @Override
    protected void setValueFromElementText(String elementText) {
	// elementText must not be null. Empty or whitespace-only text clears the value. Other text is
	// trimmed and passed to the superclass setter, not to the date check in setValue below.
	if (!elementText.trim().isEmpty()) {
	    try {
		super.setValue(elementText.trim());
	    } catch (Exception e) {
		throw new IllegalValueException(elementText.trim(), this);
	    }
	} else {
	    super.setValue(null);
	}
    }

    @Override
    public void setValue(Object value) {
	if (value == null) {
	    // Null clears the value without the date check.
	    Object oldValue = this.value;
	    this.value = null;
	    firePropertyChangeWithCurrentValue(oldValue);
	    return;
	}
	if (value instanceof String) {

	    // check if Date is valid
	    ConversionResult conversionResult = DateValue.makeDateValue((String) value, ConversionRules.DEFAULT);
	    // The lexical xs:date form is required. For example, "2017-08-04" passes and "2017-13-01"
	    // fails with Saxon's message.
	    if (conversionResult instanceof ValidationFailure) {
		throw new IllegalValueException(value, this, ((ValidationFailure) conversionResult).getMessage());
	    } else {
		super.setValue(value);
	    }

	} else {
	    // Non-string values go through setValueFromElement.
	    setValueFromElement(value);
	}
    }

    @Override
    public XSDateProperty copy() {
	if (!this.getClass().equals(XSDateProperty.class)) { // to ensure that a subclass works
	    // correctly, a copy() should create a new object with the same values only
	    return (XSDateProperty) super.copy();
	}
	XSDateProperty copy = new XSDateProperty(this.getName());
	// The copy takes the element-text path, so the value is trimmed and not run through the date
	// check again.
	copy.setValueFromElementText(getStringValue());
	copy.adoptPropertyDataExceptNameAndValue(this, false);
	return copy;
    }

}

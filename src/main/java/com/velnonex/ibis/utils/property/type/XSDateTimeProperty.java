package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;

/**
 * <p>
 * Property holding an xs:dateTime value: year, month, day, hour, minutes
 * and seconds.
 * </p>
 * <p>
 * ex. re:2017-08-04T14:22:15
 * </p>
 */
public class XSDateTimeProperty extends DefaultStringProperty {

    private static final long serialVersionUID = 1L;

    public XSDateTimeProperty() {
	super();
	setType(XSDateTimeProperty.class);
	setCategory("xsDateTime");
    }

    public XSDateTimeProperty(String name) {
	this();
	setName(name);
    }

    public XSDateTimeProperty(String name, String propertyValue) {
	this(name);
	setValue(propertyValue);
    }

    public XSDateTimeProperty(String propertyName, String value, String displayName, String description) {
	this(propertyName, value);
	setDisplayName(displayName);
	setShortDescription(description);

    }

    @Override
    public void setValue(Object value) {
	// Null clears the value without the dateTime check.
	if (value == null) {
	    Object oldValue = this.value;
	    this.value = null;
	    firePropertyChangeWithCurrentValue(oldValue);
	    return;
	}
	if (value instanceof String) {

	    // check if dateTime is valid
	    ConversionResult conversionResult = DateTimeValue.makeDateTimeValue((String) value, ConversionRules.DEFAULT);
	    // The full xs:dateTime form is required. For example, "2017-08-04T14:22:15" passes, while
	    // "2017-08-04" fails because the time part is missing.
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
    protected void setValueFromElementText(String elementText) {
	// elementText must not be null. Empty or whitespace-only text clears the value. Other text is
	// trimmed and passed to the superclass setter, not to the dateTime check in setValue above.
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
    public XSDateTimeProperty copy() {
	if (!this.getClass().equals(XSDateTimeProperty.class)) { // to ensure that a subclass
	    // works correctly, a copy() should create a new object with the same values only
	    return (XSDateTimeProperty) super.copy();
	}
	XSDateTimeProperty copy = new XSDateTimeProperty(this.getName());
	// The copy takes the element-text path, so the value is trimmed and not run through the
	// dateTime check again.
	copy.setValueFromElementText(getStringValue());
	copy.adoptPropertyDataExceptNameAndValue(this, false);
	return copy;
    }

}

/*
 * Holds a string property whose value must parse as an XML Schema xs:time, checked with Saxon's
 * TimeValue parser. Null clears the value without the check, strings are checked before they are
 * stored, and other objects are handed to setValueFromElement. Text read from an element is
 * trimmed, and blank text becomes null. copy rebuilds the exact class from its string value, while
 * subclasses use the parent's copy.
 */
package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.TimeValue;

public class XSTimeProperty extends DefaultStringProperty {
	private static final long serialVersionUID = 1L;
	
	public XSTimeProperty() {
		setType(XSTimeProperty.class);
		setCategory("xsDateTime");
	}
	
	public XSTimeProperty(String name) {
		this();
		setName(name);
	}
	
	public XSTimeProperty(String name, String propertyValue) {
		this(name);
		setValue(propertyValue);
	}
	
	public XSTimeProperty(String propertyName, String value,  String displayName, String description) {
		this(propertyName, value);
		setDisplayName(displayName);
		setShortDescription(description);
	}
	
	@Override
	protected void setValueFromElementText(String elementText) {
		// Text that is blank after trimming clears the value instead of being stored as an empty
		// string.
		if (! elementText.trim().isEmpty()) {
			try {
				super.setValue(elementText.trim());
			} catch (Exception e) {
				// Any failure from the parent setter is reported as an IllegalValueException that
				// carries the trimmed text.
				throw new IllegalValueException(elementText.trim(), this);
			}
		} else {
			super.setValue(null);
		}
	}
	
	@Override
	public void setValue(Object value) {
		// null clears the value without the xs:time check.
		if (value == null) {
			// The previous value is kept so the change event can report the old and the new value.
			Object oldValue = this.value;
			this.value = null;
			firePropertyChangeWithCurrentValue(oldValue);
			return;
		}
		if (value instanceof String) {
			ConversionResult conversionResult = TimeValue.makeTimeValue((CharSequence) value);
			// The check happens before storing, so a string such as "25:00:00" that fails to parse
			// leaves the current value unchanged and throws an exception with the parser's
			// message.
			if (conversionResult instanceof ValidationFailure) {
				throw new IllegalValueException(value, this, ((ValidationFailure) conversionResult).getMessage());
			}
			
			super.setValue(value);
		} else {
			setValueFromElement(value);
		}
	}
	
	@Override
	public XSTimeProperty copy() {
		// A subclass instance goes through the parent copy so that its runtime type is kept.
		if (! getClass().equals(XSTimeProperty.class)) {
			return (XSTimeProperty) super.copy();
		} else {
			XSTimeProperty copy = new XSTimeProperty(getName());
			// The copied value passes through the same trimming and blank-to-null rule as element
			// text.
			copy.setValueFromElementText(getStringValue());
			copy.adoptPropertyDataExceptNameAndValue(this, false);
			return copy;
		}
	}
}

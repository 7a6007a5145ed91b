/*
 * Holds a time period as a Long in the base value. setValue stores a Long directly, parses a
 * String with Long.valueOf, and hands anything else to setValueFromElement.
 */
package com.velnonex.ibis.utils.property.type;

public class TimePeriodProperty extends IBISProperty {

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	public TimePeriodProperty() {
		super();
		super.setType(TimePeriodProperty.class);
		setCategory("TimePeriod");
	}

	public TimePeriodProperty(String propertyName) {
		this();
		setName(propertyName);
	}

	public TimePeriodProperty(String propertyName, long propertyValue) {
		this(propertyName);
		setLongValue(propertyValue);
	}

	public TimePeriodProperty(String propertyName, long propertyValue, String displayName, String description) {
		this(propertyName, propertyValue);
		setDisplayName(displayName);
		setShortDescription(description);
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof Long) {
			super.setValue(value);
		} else if (value instanceof String) {
			// Example: "5000" becomes 5000L and goes back through the Long branch; non-numeric
			// text throws NumberFormatException.
			setValue(Long.valueOf((String) value));
		} else {
			setValueFromElement(value);
		}
	}

	public void setLongValue(long value) {
		// The long is boxed to a Long, so it takes the first branch of setValue.
		setValue(value);
	}

	public Long getLongValue() {
		// The cast relies on the stored value being a Long or null.
		return (Long) getValue();
	}
}

/*
 * Wraps a Saxon UntypedAtomicValue. setValue stores such a value directly, wraps a String in a new
 * UntypedAtomicValue, and hands anything else to setValueFromElement. The constructors skip null
 * values, which leaves the property unset.
 */
package com.velnonex.ibis.utils.property.type;

import net.sf.saxon.value.UntypedAtomicValue;

public class UntypedAtomicValueProperty extends SaxonValueObjectWrapperProperty<UntypedAtomicValue> {

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	public UntypedAtomicValueProperty() {
		super();
		setType(UntypedAtomicValue.class);
		setCategory("UntypedAtomicValue");
	}

	public UntypedAtomicValueProperty(String name) {
		this();
		setName(name);
	}

	public UntypedAtomicValueProperty(String name, UntypedAtomicValue value) {
		this(name);
		if (value != null) {
			setValue(value);
		}
	}

	public UntypedAtomicValueProperty(String name, String value) {
		this(name);
		if (value != null) {
			setValue(value);
		}
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof UntypedAtomicValue) {
			super.setValue(value);
		} else if (value instanceof String) {
			// Example: "abc" is stored as new UntypedAtomicValue("abc").
			super.setValue(new UntypedAtomicValue((String) value));
		} else {
			setValueFromElement(value);
		}
	}
}

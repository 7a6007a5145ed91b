/*
 * A string property whose type is TextProperty and whose category is "Text". Constructors chain so
 * that the name is set before the value, and a null value is skipped, leaving the property unset.
 */
package com.velnonex.ibis.utils.property.type;

public class TextProperty extends DefaultStringProperty {

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	public TextProperty() {
		super();
		setType(TextProperty.class);
		setCategory("Text");
	}

	public TextProperty(String propertyName) {
		this();
		setName(propertyName);
	}

	public TextProperty(String propertyName, String propertyValue) {
		this(propertyName);
		if (propertyValue != null)
			setValue(propertyValue);
	}

	public TextProperty(String propertyName, String propertyValue, String displayName) {
		this(propertyName, propertyValue);
		setDisplayName(displayName);
	}
}

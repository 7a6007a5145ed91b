/*
 * Holds a plain string value, with its type reported as String and its category as "String". For
 * both dom4j element and StAX output, the common attributes are written through PropertyHelper.
 * copy() builds a fresh instance from the name and string value only when the runtime class is
 * exactly StringProperty; subclasses fall back to the inherited copy.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.PropertyHelper;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class StringProperty extends DefaultStringProperty {

	/** Java Serialization UID. */
	private static final long serialVersionUID = 1L;

	public StringProperty() {
		super();
		setType(String.class);
		setCategory("String");
	}

	public StringProperty(String propertyName) {
		this();
		setName(propertyName);
	}

	public StringProperty(String propertyName, String propertyValue) {
		this(propertyName);
		// A null value is skipped, so the property stays unset instead of passing null to
		// setValue.
		if (propertyValue != null)
			setValue(propertyValue);
	}

	public StringProperty(String propertyName, String propertyValue, String displayName) {
		this(propertyName, propertyValue);
		setDisplayName(displayName);
	}

	public StringProperty(String propertyName, String propertyValue, String displayName, String description) {
		this(propertyName, propertyValue, displayName);
		setShortDescription(description);
	}

	@Override
	protected void addSerializationElementAttributes(Element serializedPropertyElement) {
		PropertyHelper.applyPropertyAttributesToElement(this, serializedPropertyElement);
	}

	@Override
	protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		PropertyHelper.writePropertyAttributesToXMLStream(this, xmlStreamWriter);
	}

	@Override
	public StringProperty copy() {
		// A subclass copied through new StringProperty would lose its runtime type, so any
		// subclass uses the inherited copy and the result is cast.
		if (!this.getClass().equals(StringProperty.class))
			return (StringProperty) super.copy();

		StringProperty copy = new StringProperty(this.getName(), this
				.getStringValue());
		// The constructor has already set the name and value, so only the remaining property data
		// is taken over from the source.
		copy.adoptPropertyDataExceptNameAndValue(this, false);
		return copy;
	}
}

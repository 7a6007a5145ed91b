/*
 * Carries one property alias as plain fields; the extension registry maps property alias elements
 * of every EL version to this class. Every setter stores its argument as given, with no check or
 * conversion, and every getter returns the stored field.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Query;

import javax.xml.namespace.QName;

/**
 * Default implementation of the {@link PropertyAlias} interface.
 */
public class PropertyAliasImpl implements PropertyAlias {

	private static final long serialVersionUID = 1L;

	private QName elementType;
	/**
	 * A Boolean, so it stays null until set, which is distinct from false.
	 */
	private Boolean required;
	/**
	 * Holds a reference to the Property object itself, not its name; it is null until set.
	 */
	private Property property;
	/**
	 * The message type, part, type and element all start null, and this class requires none of
	 * them.
	 */
	private QName messageType;
	private String part;
	private QName type;
	private QName element;
	private Query query;

	@Override
	public void setProperty(final Property property) {
		this.property = property;
	}

	@Override
	public Property getProperty() {
		return this.property;
	}

	@Override
	public void setMessageType(final QName messageType) {
		this.messageType = messageType;
	}

	@Override
	public QName getMessageType() {
		return this.messageType;
	}

	@Override
	public void setPart(final String part) {
		this.part = part;
	}

	@Override
	public String getPart() {
		return this.part;
	}

	@Override
	public void setType(final QName type) {
		this.type = type;
	}

	@Override
	public QName getType() {
		return this.type;
	}

	@Override
	public void setElement(final QName element) {
		this.element = element;
	}

	@Override
	public QName getElement() {
		return this.element;
	}

	@Override
	public void setQuery(final Query query) {
		this.query = query;
	}

	@Override
	public Query getQuery() {
		return this.query;
	}

	@Override
	public void setElementType(final QName elementType) {
		this.elementType = elementType;
	}

	@Override
	public QName getElementType() {
		return this.elementType;
	}

	@Override
	public void setRequired(final Boolean required) {
		this.required = required;
	}

	@Override
	public Boolean getRequired() {
		return this.required;
	}
}

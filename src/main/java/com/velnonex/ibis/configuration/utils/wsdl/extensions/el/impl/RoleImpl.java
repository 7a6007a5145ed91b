/*
 * Holds one role as plain fields: a name, the wsdl4j PortType object it refers to, and the element
 * type and required flag. The setters store values without checks, and every field starts null.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Role;

import javax.wsdl.PortType;
import javax.xml.namespace.QName;

/**
 * Default implementation of the {@link Role} interface.
 */
public class RoleImpl implements Role {

	private static final long serialVersionUID = 1L;

	private QName elementType;
	/**
	 * A Boolean, so an unset flag reads as null, not false.
	 */
	private Boolean required;
	private String name;
	/**
	 * Holds the PortType object itself rather than its QName.
	 */
	private PortType portType;

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setPortType(final PortType portType) {
		this.portType = portType;
	}

	@Override
	public PortType getPortType() {
		return this.portType;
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

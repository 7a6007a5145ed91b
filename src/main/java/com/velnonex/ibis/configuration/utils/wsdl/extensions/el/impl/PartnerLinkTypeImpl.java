/*
 * Holds a partner link type's qualified name, element type, required flag and an ordered list of
 * roles. Roles are added singly or in bulk and are found or removed by name through a linear scan
 * that acts on the first match. getRoles hands out the internal list itself, so changes made
 * through it show up in later lookups and in toString.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkType;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Default implementation of the {@link PartnerLinkType} interface.
 */
public class PartnerLinkTypeImpl
	implements PartnerLinkType {

	private static final long serialVersionUID = 1L;
	private QName elementType;
	private QName name;

	/**
	 * Keeps insertion order and allows two roles with the same name; only the earlier one is ever
	 * found or removed by name.
	 */
	private List<Role> roles = new ArrayList<>();

	private Boolean required;

	@Override
	public void addRole(final Role role) {
		this.roles.add(role);
	}

	@Override
	public void addRoles(final List<Role> roles) {
		this.roles.addAll(roles);
	}

	@Override
	public QName getQName() {
		return this.name;
	}

	@Override
	public Role getRole(final String name) {
		// Returns the first role whose name equals the argument, or null if none does.
		for (final Iterator<Role> iterator = this.roles.iterator(); iterator.hasNext();) {
			final Role roleInList = iterator.next();
			if (roleInList.getName().equals(name)) {
				return roleInList;
			}
		}
		return null;
	}

	@Override
	public List<Role> getRoles() {
		// The live internal list, not a copy.
		return this.roles;
	}

	@Override
	public Role removeRole(final String name) {
		for (final Iterator<Role> iterator = this.roles.iterator(); iterator.hasNext();) {
			final Role role = iterator.next();
			if (role.getName().equals(name)) {
				// Removing through the iterator, not the list, avoids a
				// ConcurrentModificationException during the scan.
				iterator.remove();
				return role;
			}
		}
		return null;
	}

	@Override
	public void setQName(final QName name) {
		this.name = name;
	}

	@Override
	public QName getElementType() {
		return this.elementType;
	}

	public Boolean getRequired() {
		return this.required;
	}

	@Override
	public void setElementType(final QName elementType) {
		this.elementType = elementType;
	}

	public void setRequired(final Boolean required) {
		this.required = required;
	}

	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer();
		// For example, a type with two roles prints its header, its name line, a dashed line, one
		// line per role and a closing dashed line.
		strBuf.append("PartnerLinkType (" + this.elementType + "):");
		strBuf.append("\nname=" + this.name);
		strBuf.append("\nroles:\n----------\n");
		for (final Role role : this.roles) {
			strBuf.append(role + "\n");
		}
		strBuf.append("----------\n");

		return strBuf.toString();
	}

}

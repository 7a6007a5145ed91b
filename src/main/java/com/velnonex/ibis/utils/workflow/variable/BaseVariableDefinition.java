/*
 * A mutable base variable definition that holds a name, comment, type, global and fixed-value
 * flags, and a map of attributes keyed by their concrete class. Because the key is the class, a
 * definition holds at most one attribute per class, and setting another replaces it. Both XML
 * conversions return null here. copy duplicates the type through VariableType.copy but shares the
 * attribute objects with the source.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.w3c.dom.Document;

public class BaseVariableDefinition implements VariableDefinition {

	private static final long serialVersionUID = 1L;

	protected String name, comment;

	protected VariableType variableType;

	protected boolean isGlobalVariable, isFixedValue;

	/**
	 * Keys are runtime classes, so an attribute of a subclass is stored under its own class and is
	 * not found by a lookup with its superclass.
	 */
	protected final Map<Class<? extends VariableDefinitionAttribute>, VariableDefinitionAttribute> attributes = new HashMap<Class<? extends VariableDefinitionAttribute>, VariableDefinitionAttribute>();

	public BaseVariableDefinition() {
	}

	public BaseVariableDefinition(final String name, final VariableType variableType, final String comment) {
		this.name = name;
		this.variableType = variableType;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The display name is the plain name.
	 */
	public String getDisplayName() {
		return getName();
	}

	public VariableType getVariableType() {
		return variableType;
	}

	public void setVariableType(VariableType variableType) {
		this.variableType = variableType;
	}

	public boolean isGlobalVariable() {
		return isGlobalVariable;
	}

	public void setGlobalVariable(boolean isGlobalVariable) {
		this.isGlobalVariable = isGlobalVariable;
	}

	public boolean isFixedValue() {
		return isFixedValue;
	}

	public void setFixedValue(boolean isFixedValue) {
		this.isFixedValue = isFixedValue;
	}

	public boolean hasAttribute(Class<? extends VariableDefinitionAttribute> clazz) {
		return this.attributes.containsKey(clazz);
	}

	@SuppressWarnings("unchecked")
	public <T extends VariableDefinitionAttribute> T getAttribute(Class<T> clazz) {
		// The cast holds for entries put by setAttribute, since each key is the exact class of its
		// value.
		return (T) this.attributes.get(clazz);
	}

	public void setAttribute(VariableDefinitionAttribute attribute) {
		// A null attribute throws on getClass; an attribute of a class already present replaces
		// the old one.
		this.attributes.put(attribute.getClass(), attribute);
	}

	public void removeAttribute(Class<? extends VariableDefinitionAttribute> clazz) {
		this.attributes.remove(clazz);
	}

	@Override
	public String toString() {
		// StringBuilder throws on a null name; the result looks like "name (typeName)" followed by
		// " [attr1, attr2]" when attributes exist.
		StringBuilder stringBuffer = new StringBuilder(this.name);

		stringBuffer.append(" (").append(this.getVariableType().getTypeName()).append(")");

		if (!this.attributes.values().isEmpty()) {
			stringBuffer.append(" ").append(this.attributes.values());
		}

		return stringBuffer.toString();
	}

	/**
	 * The base definition has no DOM4J representation.
	 */
	public Element asDom4JElement() {
		return null;
	}

	/**
	 * The base definition has no W3C DOM representation.
	 */
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		return null;
	}

	public BaseVariableDefinition copy() {
		// The variable type must be non-null, since copy is called on it.
		BaseVariableDefinition copy = new BaseVariableDefinition(getName(), getVariableType().copy(), getComment());
		// Shallow copy: both definitions share the same attribute instances, so changing an
		// attribute object affects both.
		copy.attributes.putAll(this.attributes);
		copy.isGlobalVariable = this.isGlobalVariable;
		copy.isFixedValue = this.isFixedValue;
		return copy;
	}

}

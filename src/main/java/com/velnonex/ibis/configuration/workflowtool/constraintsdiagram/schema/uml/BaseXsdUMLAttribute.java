/*
 * Base for UML attributes backed by an XSD bit: subclasses supply the name from their bit and a
 * type-not-found check, and setValuesFrom is a no-op, so property lists cannot overwrite the
 * attribute.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.utils.property.type.ListProperty;

public abstract class BaseXsdUMLAttribute extends UMLAttribute {

	private static final long serialVersionUID = 1L;

	/**
	 * With one argument the type is empty and the multiplicity is "1".
	 */
	public BaseXsdUMLAttribute(String name) {
		this(name,"","1");
	}
	
	public BaseXsdUMLAttribute(String name, String type, String multiplicity) {
		super(name, "", type, multiplicity, "public", "");
	}

	@Override
	public void setValuesFrom(ListProperty attr) {
		//do nothing
	}
	
	protected final void updateNameFromXsdBit() {
		super.setName(getNameFromXsdBit());
	}
	
	protected abstract String getNameFromXsdBit();

	public abstract boolean isTypeNotFound();
}

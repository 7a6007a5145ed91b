/*
 * Wraps a single UML stereotype name and converts it to and from a ListProperty named "stereotype"
 * that holds one "name" string.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;

public class UMLStereotype implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(UMLStereotype.class);

	/**
	 * UMLUtil.containsStereoType compares names ignoring case, so a stereotype named "BuiltInType"
	 * matches STEREOTYPE_BUILTINTYPE.
	 */
	public static final String STEREOTYPE_EXTERNAL = "external";
	public static final String STEREOTYPE_BUILTINTYPE = "builtInType";
	public static final String STEREOTYPE_COMPLEXTYPE = "complexType";
	public static final String STEREOTYPE_ELEMENT = "element";
	public static final String STEREOTYPE_SIMPLETYPE = "simpleType";

	private String name;

	public UMLStereotype(String name) {
		this.name = name;
	}

	public UMLStereotype(ListProperty property) {
		setValuesFrom(property);
	}

	public void setValuesFrom(ListProperty attr) {
		// Any other list name, or null, leaves the name unchanged and is only logged; through the
		// ListProperty constructor this leaves the name null.
		if ((attr != null) && ("stereotype".equals(attr.getName()))) {
			name = UMLUtil.getStringPropertyValue(attr.getProperty("name"));
		} else {
			Tracer.info("Wrong or no 'stereotype' list property given.");
		}
	}

	public ListProperty asProperties() {
		ListProperty property = new ListProperty("stereotype");
		property.addProperty(new StringProperty("name", name));

		return property;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	
}

/*
 * UML attribute for an XSD element. Name, type and multiplicity are read from the element on each
 * call, and the type and multiplicity setters are ignored.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

public class XsdElementUMLAttribute extends BaseXsdUMLAttribute  {

	private static final long serialVersionUID = 1L;

	private final XsdElement xsdElement;
	
	public XsdElementUMLAttribute(XsdElement xsdElement) {
		super(xsdElement.getName());
		this.xsdElement = xsdElement;
	}

	@Override
	protected String getNameFromXsdBit() {
		return xsdElement.getName();
	}
	
	public XsdElement getXsdElement() {
		return xsdElement;
	}
	
	/**
	 * Returns "" for element references. Otherwise it uses the resolved type name, else the local
	 * part of the raw "type" value, else "" (there is no "string" default, unlike XSD attributes).
	 */
	@Override
	public String getType() {
		if (xsdElement.isReference()) {
			return "";
		}
		XsdType xsdType = null;
		try {
			xsdType = xsdElement.getType();
		} catch (XsdException e) { /** type does not exist **/}
		String typeName;
		if (xsdType != null) {
			typeName = xsdType.getName();
		} else {
			typeName = XsdHelper.getAttribute(xsdElement.getXmlDefinition(), "type");
			if (typeName != null) {
				typeName = XsdHelper.getLocalName(typeName);
			}
		}
		if (typeName == null) {
			typeName = "";
		}
		return typeName;
	}
	
	/**
	 * Qualified counterpart of getType, keeping the raw "type" prefix when the type cannot be
	 * resolved.
	 */
	public String getTypeQNameString() {
		if (xsdElement.isReference()) {
			return "";
		}
		XsdType xsdType = null;
		try {
			xsdType = xsdElement.getType();
		} catch (XsdException e) { /** type does not exist **/}
		String typeName = xsdType != null ? xsdType.getQName().toString(): XsdHelper.getAttribute(xsdElement.getXmlDefinition(), "type");
		if (typeName == null) {
			typeName = "";
		}
		return typeName;
	}
	
	@Override
	public void setType(String type) {
		//do nothing
	}

	@Override
	public boolean isTypeNotFound() {
		try {
			xsdElement.getType();
			return false;
		} catch (XsdException e) { /** type does not exist **/return true;}
	}
	
	@Override
	public String getMultiplicity() {
		return getMulitplicityString(xsdElement.getMinOccurs(), xsdElement.getMaxOccurs());
	}
	
	@Override
	public void setMultiplicity(String multiplicity) {
		// do nothing
	}
	
	/**
	 * maxOccurs -1 is treated as unbounded. Examples: (1,1) gives "1", (0,-1) gives "*", (1,-1)
	 * gives "1..*", (0,3) gives "0..3". Equal values are checked first, so (-1,-1) gives "-1".
	 */
	public static String getMulitplicityString(int minOccurs, int maxOccurs) {
		String multiplicity;
		if (minOccurs == maxOccurs) {
			multiplicity = Integer.toString(minOccurs);
		} else {
			if (maxOccurs == -1) {
				if (minOccurs == 0) {
					multiplicity = "*";
				} else {
					multiplicity = minOccurs + "..*";
				}
			} else {
				multiplicity = minOccurs + ".." + maxOccurs;
			}
		}
		return multiplicity;
	}
}

/*
 * UML attribute shown for an XSD attribute, named with a leading "@". Its type is resolved on
 * every call and falls back to the raw "type" value, then to a string default; setType is ignored.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.StringUtil;

public class XsdAttributeUMLAttribute extends BaseXsdUMLAttribute {

	private static final long serialVersionUID = 1L;

	private final XsdAttribute xsdAttribute;
	
	public XsdAttributeUMLAttribute(XsdAttribute xsdAttribute) {
		super("@" + xsdAttribute.getName());
		this.xsdAttribute = xsdAttribute;
	}

	@Override
	protected String getNameFromXsdBit() {
		return "@" + xsdAttribute.getName();
	}
	
	public XsdAttribute getXsdAttribute() {
		return xsdAttribute;
	}
	
	/**
	 * Uses the resolved type's name, else the local part of the raw "type" value, else "string".
	 * Example: an unresolvable type="tns:code" gives "code".
	 */
	@Override
	public String getType() {
		XsdType xsdType = null;
		try {
			xsdType = xsdAttribute.getType();
		} catch (XsdException e) { /** type does not exist **/}
		String typeName;
		if (xsdType != null) {
			typeName = xsdType.getName();
		} else {
			typeName = XsdHelper.getAttribute(xsdAttribute.getXmlDefinition(), "type");
			if (typeName != null) {
				typeName = XsdHelper.getLocalName(typeName);
			}
		}
		if (StringUtil.isNotSet(typeName)) {
			typeName = "string";
		}
		return typeName;
	}
	
	/**
	 * Like getType but keeps the qualified form: a resolved QName, else the raw "type" value with
	 * its prefix, else "xs:string".
	 */
	public String getTypeQNameString() {
		XsdType xsdType = null;
		try {
			xsdType = xsdAttribute.getType();
		} catch (XsdException e) { /** type does not exist **/}
		String typeName = xsdType != null ? xsdType.getQName().toString(): XsdHelper.getAttribute(xsdAttribute.getXmlDefinition(), "type");
		if (StringUtil.isNotSet(typeName)) {
			typeName = "xs:string";
		}
		return typeName;
	}
	
	@Override
	public void setType(String type) {
		//do nothing
	}

	/**
	 * The type counts as not found exactly when getType throws XsdException.
	 */
	@Override
	public boolean isTypeNotFound() {
		try {
			xsdAttribute.getType();
			return false;
		} catch (XsdException e) { /** type does not exist **/return true;}
	}
	
}

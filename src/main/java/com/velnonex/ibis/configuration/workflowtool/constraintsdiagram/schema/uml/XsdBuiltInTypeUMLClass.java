/*
 * UML class for an XSD built-in type. It is always external, carries the stereotypes "external"
 * and "builtInType", and has no complex or simple type, so the base class gives it no attributes.
 * Its setExternal override ignores calls, so the external flag stays true.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;

public class XsdBuiltInTypeUMLClass extends BaseXsdUMLClass {

	private static final long serialVersionUID = 1L;

	private XsdBuildinType xsdBuiltInType;
	
	public XsdBuiltInTypeUMLClass(XsdBuildinType xsdBuiltInType) {
		super(xsdBuiltInType.getName());
		setXsdBuildinType(xsdBuiltInType);
		// super.setExternal is called because this class's own override ignores calls; it also
		// runs initStereoTypes once before the explicit call below.
		super.setExternal(true);
		initStereoTypes();
	}

	@Override
	protected void initStereoTypes() {
		//stereotypes for built-in type classes: external, builtInType
		getStereotypes().clear();
		getStereotypes().add(new UMLStereotype("external"));
		getStereotypes().add(new UMLStereotype("builtInType"));
	}

	@Override
	public void setExternal(boolean isExternal) {
		//do nothing
	}

	public XsdBuildinType getXsdBuildinType() {
		return xsdBuiltInType;
	}
	
	public void setXsdBuildinType(XsdBuildinType xsdBuiltInType) {
		this.xsdBuiltInType = xsdBuiltInType;
	}
	
	@Override
	protected String getNameFromXsdBit() {
		return xsdBuiltInType.getName();
	}

	@Override
	public XsdComplexType getSelfOrInlineXsdComplexType() {
		return null;
	}
	
	@Override
	public XsdSimpleType getSelfOrInlineXsdSimpleType() {
		return null;
	}
	
	/**
	 * Returning false lets attribute building run, but the null types above keep the list empty.
	 */
	@Override
	public boolean isElementTypeOrBaseTypeNotFound() {
		return false;
	}
	
	@Override
	public XsdBit getXsdBit() {
		return xsdBuiltInType;
	}
}

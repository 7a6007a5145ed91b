/*
 * UML class for an XSD complex type, with the stereotype "complexType" plus "external" when
 * flagged. Its attributes come from the type through the base class, and only when the type's
 * derivation can be read.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;

public class XsdComplexTypeUMLClass extends BaseXsdUMLClass {

	private static final long serialVersionUID = 1L;

	private XsdComplexType xsdComplexType;
	
	/**
	 * The external flag is still false here, so only "complexType" is added; a later setExternal
	 * call rebuilds the stereotypes.
	 */
	public XsdComplexTypeUMLClass(XsdComplexType xsdComplexType) {
		super(xsdComplexType.getName());
		setXsdComplexType(xsdComplexType);
		initStereoTypes();
	}

	@Override
	protected void initStereoTypes() {
		getStereotypes().clear();
		if (isExternal()) {
			getStereotypes().add(new UMLStereotype("external"));
		}
		getStereotypes().add(new UMLStereotype("complexType"));
	}

	/**
	 * Replacing the type does not refresh the name or attributes; updateFromXsdBit does that.
	 */
	public void setXsdComplexType(XsdComplexType xsdComplexType) {
		this.xsdComplexType = xsdComplexType;
	}

	@Override
	protected String getNameFromXsdBit() {
		return xsdComplexType.getName();
	}
	
	public XsdComplexType getXsdComplexType() {
		return xsdComplexType;
	}

	@Override
	public XsdComplexType getSelfOrInlineXsdComplexType() {
		return xsdComplexType;
	}
	
	@Override
	public XsdSimpleType getSelfOrInlineXsdSimpleType() {
		return null;
	}
	
	/**
	 * Counts as not found when getDerivation returns null or throws XsdException. In both cases
	 * the base class builds no attributes for this class.
	 */
	@Override
	public boolean isElementTypeOrBaseTypeNotFound() {
		try {
			XsdDerivation derivation = xsdComplexType.getDerivation();
			if (derivation == null) {
				return true;
			}
		} catch (XsdException e) {return true; /** type or baseType not found **/}
		return false;
	}
	
	@Override
	public XsdBit getXsdBit() {
		return xsdComplexType;
	}
}

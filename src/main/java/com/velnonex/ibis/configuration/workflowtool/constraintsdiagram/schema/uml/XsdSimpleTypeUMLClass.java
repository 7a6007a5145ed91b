/*
 * Wraps one XSD simple type as a class in the constraints UML diagram. It always carries the
 * simpleType stereotype, plus external when isExternal says so. The wrapped simple type serves as
 * its own inline simple type, and the complex-type lookup is always null. The type counts as not
 * found when its derivation cannot be resolved or is absent.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;

/**
 * this class represents a simpleType in the ibis Constraints UML class diagram
 *
 */
public class XsdSimpleTypeUMLClass extends BaseXsdUMLClass {

	private static final long serialVersionUID = 1L;

	private XsdSimpleType xsdSimpleType;

	public XsdSimpleTypeUMLClass(XsdSimpleType xsdSimpleType) {
		super(xsdSimpleType.getName());
		setXsdSimpleType(xsdSimpleType);
		// Runs after setXsdSimpleType because the stereotype setup belongs to the wrapped type;
		// clearing first keeps repeated calls from duplicating entries.
		initStereoTypes();
	}

	@Override
	protected void initStereoTypes() {
		getStereotypes().clear();
		if (isExternal()) {
			getStereotypes().add(new UMLStereotype("external"));
		}

		getStereotypes().add(new UMLStereotype("simpleType"));
	}

	public XsdSimpleType getXsdSimpleType() {
		return xsdSimpleType;
	}

	/**
	 * Does not recompute stereotypes; callers in XsdUMLUtil call setValuesTo after swapping the
	 * type.
	 */
	public void setXsdSimpleType(XsdSimpleType xsdSimpleType) {
		this.xsdSimpleType = xsdSimpleType;
	}

	@Override
	protected String getNameFromXsdBit() {
		return xsdSimpleType.getName();
	}

	@Override
	public XsdComplexType getSelfOrInlineXsdComplexType() {
		return null;
	}

	@Override
	public XsdSimpleType getSelfOrInlineXsdSimpleType() {
		return xsdSimpleType;
	}

	@Override
	public boolean isElementTypeOrBaseTypeNotFound() {
		XsdDerivation derivation;
		try {
			derivation = xsdSimpleType.getDerivation();
		} catch (XsdException e) {
			return true;
		}
		if (derivation == null) {
			return true;
		}
		return false;
	}

	@Override
	public XsdBit getXsdBit() {
		return xsdSimpleType;
	}

}

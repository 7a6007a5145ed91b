/*
 * Wraps one XSD element as a class in the constraints UML diagram and derives its stereotypes and
 * inline-type lookups from the element's resolved type. Every lookup goes through
 * getXsdElementTypeNoException, which turns a failed type resolution into null. Each caller then
 * treats null as "no type": no type stereotype, no inline types, a not-found result of true, and a
 * type string read from the raw attribute. The element must be set before initStereoTypes runs,
 * because that method reads the type.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.utils.StringUtil;

/**
 * represents a XsdElement in the ibis Constraints UML class diagram
 *
 */
public class XsdElementUMLClass extends BaseXsdUMLClass {

	private static final long serialVersionUID = 1L;

	private XsdElement xsdElement;

	public XsdElementUMLClass(XsdElement xsdElement) {
		super(xsdElement.getName());
		// Must come before initStereoTypes, which reads xsdElement through
		// getXsdElementTypeNoException.
		setXsdElement(xsdElement);
		initStereoTypes();
	}

	@Override
	protected void initStereoTypes() {
		// Clearing first means a repeated call rebuilds the list instead of appending duplicates;
		// the order is external, then element, then at most one type stereotype.
		getStereotypes().clear();

		if (isExternal()) {
			getStereotypes().add(new UMLStereotype("external"));
		}

		getStereotypes().add(new UMLStereotype("element"));
		XsdType xsdElementType = getXsdElementTypeNoException();
		// An unresolved type or xs:anyType adds no type stereotype; an element typed xs:string
		// ends up with element and simpleType.
		if (xsdElementType != null && (!xsdElementType.isAnyType())) {
			if (xsdElementType.isComplexType()) {
				getStereotypes().add(new UMLStereotype("complexType"));
			}
			else {
				getStereotypes().add(new UMLStereotype("simpleType"));
			}
		}
	}

	/**
	 * Does not rerun initStereoTypes, so the stereotypes still reflect the element set earlier
	 * until that method is called again.
	 */
	public void setXsdElement(XsdElement xsdElement) {
		this.xsdElement = xsdElement;
	}

	@Override
	protected String getNameFromXsdBit() {
		return xsdElement.getName();
	}

	public XsdElement getXsdElement() {
		return xsdElement;
	}

	@Override
	public XsdComplexType getSelfOrInlineXsdComplexType() {
		XsdType xsdElementType = getXsdElementTypeNoException();
		if (xsdElementType != null) {
			if (xsdElementType.isComplexType()) {
				XsdComplexType xsdComplexType = (XsdComplexType) xsdElementType;
				// Only an anonymous inline complex type is returned; an element referring to a
				// named complex type yields null.
				if (StringUtil.isNotSet(xsdComplexType.getName())) {
					return xsdComplexType;
				}
			}
		}
		return null;
	}

	@Override
	public XsdSimpleType getSelfOrInlineXsdSimpleType() {
		XsdType xsdElementType = getXsdElementTypeNoException();
		if (xsdElementType instanceof XsdSimpleType) {
			XsdSimpleType simpleType = (XsdSimpleType) xsdElementType;
			if (StringUtil.isNotSet(simpleType.getName())) return simpleType;
		}
		return null;
	}

	@Override
	public boolean isElementTypeOrBaseTypeNotFound() {
		XsdType xsdElementType = getXsdElementTypeNoException();
		if (xsdElementType == null) {
			return true;
		}
		if (StringUtil.isNotSet(xsdElementType.getName())) {
			XsdDerivation derivation;
			try {
				derivation = xsdElementType.getDerivation();
			} catch (XsdException e) {
				// A derivation that cannot be resolved is reported as not found instead of
				// propagating the exception.
				return true;
			}
			if (derivation == null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public XsdBit getXsdBit() {
		return xsdElement;
	}

	public XsdType getXsdElementTypeNoException() {
		try {
			return xsdElement.getType();
		}
		catch (XsdException e) {
			return null;
		}
	}

	/**
	 * returns the type as a String QName : Request, xs:string
	 * if the type could not be resolved, returns the raw "type" attribute or an empty String if it is missing
	 */
	public String getXsdElementTypeQNameString() {
		XsdType xsdElementType = getXsdElementTypeNoException();
		if (xsdElementType != null) {
			return xsdElementType.getQName().toString();
		}
		// Fallback when the type cannot be resolved: an unresolvable type="tns:Missing" is
		// returned exactly as written in the XML.
		String typeName = XsdHelper.getAttribute(xsdElement.getXmlDefinition(), "type");
		if (typeName == null) {
			return "";
		}
		return typeName;
	}
}

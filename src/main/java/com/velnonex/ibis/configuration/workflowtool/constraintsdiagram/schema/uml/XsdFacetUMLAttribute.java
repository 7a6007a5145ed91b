package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;

/**
 * this class represents a xsdFacet in the constraints class diagram
 *
 */
public class XsdFacetUMLAttribute extends BaseXsdUMLAttribute {

	private static final long serialVersionUID = 1L;

	private final XsdFacet xsdFacet;

	public XsdFacetUMLAttribute(XsdFacet xsdFacet) {
		// The facet value serves as the name here and in getNameFromXsdBit.
		super(xsdFacet.getValue());
		this.xsdFacet = xsdFacet;
	}

	@Override
	protected String getNameFromXsdBit() {
		return xsdFacet.getValue();
	}

	public XsdFacet getXsdFacet() {
		return xsdFacet;
	}

	/**
	 * returns the type of xsdFacet as a String (the name of its xml definition),
	 * or an empty String for facet type 4.
	 */
	@Override
	public String getType() {
		if (xsdFacet.getFacetType() == 4) {
			return "";
		}
		return xsdFacet.getXmlDefinition().getName();
	}

	/**
	 * nothing done here
	 */
	@Override
	public void setType(String type) {
	}

	/**
	 * Facet attributes are never reported as unresolved, whatever their value.
	 */
	@Override
	public boolean isTypeNotFound() {
		return false;
	}
}

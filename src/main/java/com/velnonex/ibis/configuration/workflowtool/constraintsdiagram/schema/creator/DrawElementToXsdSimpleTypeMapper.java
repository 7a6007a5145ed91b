/*
 * Maps one class shape from a constraints diagram onto an XSD simple type: a generalization line
 * from the shape picks the restriction base type, and each UML attribute of the class becomes one
 * facet under that restriction. mapSimpleType is the entry point; it makes sure the simple type
 * has a restriction before mapSimpleTypeContent runs, because that method reads the restriction
 * with no null check. The generalization line is recorded in the shared converter context as
 * handled by this shape.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

public class DrawElementToXsdSimpleTypeMapper extends BaseDrawElementToXsdBitMapper
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(DrawElementToXsdSimpleTypeMapper.class);

	private final ClassDrawElement drawElement;
	private final XsdSimpleType xsdSimpleType;

	public DrawElementToXsdSimpleTypeMapper(ConverterOptions converterOptions, ConverterContext ctxt,
		ClassDrawElement drawElement, XsdSimpleType xsdSimpleType)
	{
		super(converterOptions, ctxt);
		this.drawElement = drawElement;
		this.xsdSimpleType = xsdSimpleType;
	}

	public void mapSimpleType()
	{
		XsdType baseType = null;

		// generalization->base type
		ConnectionLine generalizationLine = this.ctxt.getXsdConnectionLineAccessor()
			.getGeneralizationToBaseXsdType(this.drawElement, "*");
		// With no generalization line, baseType stays null here and falls back to the built-in
		// string type below.
		if (generalizationLine != null)
		{
			// Records the line against this shape in the converter context before its target is
			// resolved, so it is recorded even when the target has no UML class.
			this.ctxt.setHandledConnection(generalizationLine, this.drawElement);
			UMLClass baseTypeUMLClass = UMLUtil.getUMLClass(generalizationLine.getTarget());
			// A target without a UML class, or a name findSimpleType cannot resolve, leaves
			// baseType null, which also ends up as string.
			if (baseTypeUMLClass != null)
				baseType = this.findSimpleType(baseTypeUMLClass.getName());  // TODO: take TargetNamespace into account
		}

		// create restriction if missing
		XsdRestriction xsdRestriction = this.xsdSimpleType.getRestriction();
		// An existing restriction is reused and only its base is overwritten; a new one is created
		// only when the simple type has none.
		if (xsdRestriction == null)
		{
			Element restrictionElement = XsdXmlHelper.create(this.ctxt.getXsdDocument(), "restriction");
			xsdRestriction = XsdHelper.createRestriction(this.xsdSimpleType, restrictionElement, this.ctxt.getXsdDocument());
			this.xsdSimpleType.setRestriction(xsdRestriction);
		}

		// set base type, defaulting to xs:string
		if (baseType == null)
			baseType = XsdHelper.getBuildInType("string");
		// The cast expects a top-level type, and a non-top-level result would throw
		// ClassCastException here.
		xsdRestriction.setBase((XsdTypeTopLevel)baseType);

		// add content (facets etc.)
		this.mapSimpleTypeContent();
	}

	/**
	 * Turns each UML attribute into one facet: the attribute name is the facet value and its type
	 * is the facet name. For example, attribute "A" with no type gives an enumeration facet with
	 * value "A", and attribute "10" typed maxLength gives a maxLength facet with value "10".
	 */
	private void mapSimpleTypeContent()
	{
		UMLClass umlClass = UMLUtil.getUMLClass(this.drawElement);

		XsdRestriction xsdRestriction = this.xsdSimpleType.getRestriction();

		for (UMLAttribute umlAttribute : umlClass.getAttributes())
		{
			// facet value
			String facetValue = umlAttribute.getName();

			// facet name and legality check: if not set, "enumeration" is used
			String facetName = umlAttribute.getType();
			// An attribute with an illegal facet name is skipped with a warning instead of failing
			// the whole mapping; the remaining attributes are still mapped.
			if (StringUtil.isSet(facetName) && !isLegalFacetName(facetName))
			{
				Tracer.warn("illegal facet name: " + facetName);
				continue;
			}
			if (StringUtil.isNotSet(facetName))
				facetName = "enumeration";

			// build facet element
			Element facetElement = XsdXmlHelper.create(this.ctxt.getXsdDocument(), facetName);
			facetElement.addAttribute("value", facetValue);

			// create Xsd-facet
			XsdFacet xsdFacet = XsdHelper.createFacet(xsdRestriction, facetElement, this.ctxt.getXsdDocument());
			// Facets are appended in the order getAttributes returns the attributes.
			xsdRestriction.addChild(xsdFacet);
		}
	}
}

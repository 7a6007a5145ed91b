package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;

import org.dom4j.Element;

/**
 * (Acting as) UML Mapper for mapping specific XSD Elements with their defined types
 *
 */
public class DrawElementToXsdElementMapper extends BaseDrawElementToXsdBitMapper {
	private static final IBISTracer Tracer = IBISTracer.getTracer(DrawElementToXsdElementMapper.class);

	private final ClassDrawElement elementDrawElement;
	private final XsdElement xsdElement;

	public DrawElementToXsdElementMapper(ConverterOptions converterOptions, ConverterContext ctxt,
			ClassDrawElement elementDrawElement, XsdElement xsdElement) {
		super(converterOptions, ctxt);
		this.elementDrawElement = elementDrawElement;
		this.xsdElement = xsdElement;
	}

	/**
	 * These are three exclusive cases, checked in order: an association acting as a type link, the
	 * "simpleType" stereotype, or else an inline anonymous complex type.
	 */
	public void mapElement() {
		//find if the UML Class representing this one also represents
		//a XSD Type so we need some further mapping...
		UMLClass umlClass = UMLUtil.getUMLClass(elementDrawElement);

		// Find a potential Association connection that acts as 'defines type' link
		ConnectionLine connectionToXsdType = ctxt.getXsdConnectionLineAccessor().getAssociationToXsdType(elementDrawElement, "*");
		if (connectionToXsdType != null) {
			//we ran into an element that also represents a type?
			//so we define an association and mark that TYPE NAME
			//to the OTHER SIDE of the connection
			
			// Map the other side of this connection
			
			ctxt.setHandledConnection(connectionToXsdType, elementDrawElement);
			
			// The type-link line may point either way. Whichever end is not this element supplies
			// the type. The line was already marked handled above, even if that type is not found.
			DrawElement targetTypeDrawElement = connectionToXsdType.getTarget();
			if (targetTypeDrawElement == elementDrawElement)
				targetTypeDrawElement = connectionToXsdType.getSource();
			UMLClass targetTypeUMLClass = UMLUtil.getUMLClass(targetTypeDrawElement);
			if (targetTypeUMLClass != null) {
				String targetTypeQualifiedName = getTypeNameFromClassName(targetTypeUMLClass.getName());
				XsdType targetXsdType = findType(targetTypeQualifiedName);
				if (targetXsdType != null) {
					xsdElement.setType(targetXsdType);
				} else {
					Tracer.warn("mapElement() type '" + targetTypeQualifiedName + "' for element '" + xsdElement.getName() + "' not found");
				}
			} else {
				Tracer.warn("mapElement() could not map connection To XsdType: " + connectionToXsdType);
			}
		} else if (UMLUtil.containsStereoType(umlClass, "simpleType")) {
			// Create and set XSD Simple Type
			
			String baseBuiltInTypeName = "string";
			// The simple type starts with the built-in "string" as its base. The simple type
			// mapper then applies the class and connection content to it.
			Element simpleTypeDeclaration = XsdXmlHelper.createSimpleType(ctxt.getXsdDocument(), null, baseBuiltInTypeName);
			XsdSimpleType xsdSimpleType = XsdHelper.createSimpleType(xsdElement, simpleTypeDeclaration, ctxt.getXsdDocument());
			
			// Apply class and connections content to the simpleType
			DrawElementToXsdSimpleTypeMapper simpleTypeMapper = new DrawElementToXsdSimpleTypeMapper(converterOptions, ctxt, elementDrawElement, xsdSimpleType);
			simpleTypeMapper.mapSimpleType();
			
			xsdElement.setType(xsdSimpleType);
		} else {
			// XsdType != simpleType => Complex Type
			// we create a new inline anonymous complex type which will contain
			// all contents of this element
			
			Element complexTypeDeclaration = XsdXmlHelper.createInlineComplexType(ctxt.getXsdDocument(), "sequence");
			XsdComplexType xsdComplexType = XsdHelper.createComplexType(xsdElement, complexTypeDeclaration, ctxt.getXsdDocument());
			// Apply class and connections content to the complexType
			DrawElementToXsdComplexTypeMapper complexTypeMapper = new DrawElementToXsdComplexTypeMapper(converterOptions, ctxt, elementDrawElement, xsdComplexType);
			complexTypeMapper.mapComplexType();
			
			xsdElement.setType(xsdComplexType);
		}
	}

}

package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * UML Schema Mapper helper for maping the attributes, composition target elements and the base
 * class to XSD complex type structures and contains also mapping methods for elements with no
 * external representation
 */
public class DrawElementToXsdComplexTypeMapper extends BaseDrawElementToXsdBitMapper {
	private static final IBISTracer Tracer = IBISTracer.getTracer(DrawElementToXsdComplexTypeMapper.class);

	private final ClassDrawElement drawElement;
	private final XsdComplexType xsdComplexType;
	
	public DrawElementToXsdComplexTypeMapper(ConverterOptions converterOptions, ConverterContext ctxt, ClassDrawElement drawElement,
			XsdComplexType xsdComplexType) {
		super(converterOptions, ctxt);
		this.drawElement = drawElement;
		this.xsdComplexType = xsdComplexType;
	}

	/**
	 * Order matters here. The base type is resolved first because the content mapping needs it to
	 * choose between complex extension and simpleContent. The explicit attributes and compositions
	 * are mapped before the two unhandled-line passes, so those passes skip the lines already
	 * marked as handled.
	 */
	public void mapComplexType() {
		// Find base type (eg. Generalization connection to an XSD type (means there can be only one Generalization connection maximum)
		XsdTypeTopLevel baseType = null;
		ConnectionLine generalizationLine = ctxt.getXsdConnectionLineAccessor().getGeneralizationToBaseXsdType(drawElement, "*");
		if (generalizationLine != null) {
			// The line is marked handled before the base type is looked up. So even an
			// unresolvable base type keeps this generalization from being mapped again.
			ctxt.setHandledConnection(generalizationLine, drawElement);
			// Get base complex type from the Generalization target draw element
			UMLClass baseTypeUMLClass = UMLUtil.getUMLClass(generalizationLine.getTarget());
			if (baseTypeUMLClass != null) {
				String baseTypeQualifiedName = getTypeNameFromClassName(baseTypeUMLClass.getName());
				baseType = findType(baseTypeQualifiedName);
				// A base type that cannot be found is only logged. The derivation is then left
				// untouched.
				if (baseType == null)
					Tracer.debug("mapComplexType: cannot set base type '" + baseTypeQualifiedName + "': type not found!");
			}
		}

		// Map the class attributes and composition target draw elements, sets also the base type (when found earlier)
		mapComplexTypeContent(baseType);
		
		// Map other possibly unhandled connections from composed/aggregated/associated elements which currently are not mapped to XSD elements yet
		mapUnhandledComplexTypeOutAggregations();
		mapUnhandledComplexTypeOutAssociations();
	}
	
	/**
	 * Maps the Complex Type elements (children) from class attributes and it's composition target class draw elements.
	 * If baseType is not null for a complex type, the base type is simpleType or the complex types extend is
	 * applied and the complex types attributes are added to the extends children.
	 * 
	 * @param baseType can be null if no base type found, then the derivation is not touched at all (skipped)
	 */
	private void mapComplexTypeContent(XsdTypeTopLevel baseType) {
		// Set base type
		if (baseType != null) {
			// With a complex base, an implicit definition is first turned into real empty content
			// so that a base can be set on its derivation.
			if (baseType.isComplexType()) {
				// Inherit from complex type by extending that type
				// Clear definition if implicit and set real empty content
				if (xsdComplexType.isImplicit())
					xsdComplexType.setImplicitToRealContent();
				// Set the complex types base name
				xsdComplexType.getDerivation().setBase(baseType);
			} else {
				// Inherit from simple type by creating 'simpleContent' and 'extension' element
				// Create simpleContent and extension elements
				Element simpleContentElement = XsdXmlHelper.create(ctxt.getXsdDocument(), "simpleContent");
				Namespace baseTypeNs = ctxt.getXsdDocument().getNamespaceForURI(baseType.getQName().getURI());
				String baseTypeQualifiedName = XsdHelper.getQualifiedName(baseTypeNs.getPrefix(), baseType.getName());
				Element extensionElement = XsdXmlHelper.createExtension(ctxt.getXsdDocument(), baseTypeQualifiedName);
				simpleContentElement.add(extensionElement);
				// Remove content from complex type
				List<Element> subElements = xsdComplexType.getXmlDefinition().elements();
				for (Element subElement : subElements) {
					subElement.detach();
				}
				// Add simpleContent element with the extension to the complex type
				xsdComplexType.getXmlDefinition().add(simpleContentElement.detach());
				// The children are rebuilt from the changed XML so that attributes added below go
				// into the new derivation.
				xsdComplexType.reinitChildren();
			}
		}
		
		// Map attributes in Complex Type
		List<UMLAttribute> attributes = UMLUtil.getUMLClass(drawElement).getAttributes();
		// Sorting works on a copy, so the UML class's own attribute list keeps its order.
		if(converterOptions.isSortUMLClassAttributes()) {
			//sort attributes
			attributes = new ArrayList<UMLAttribute>(attributes);
			Collections.sort(attributes, new UMLAttributeComparator());
		}
		for (UMLAttribute umlAttribute : attributes) {
			mapComplexTypeContentAttribute(umlAttribute);
		}
	}
	
	/**
	 * Maps a complex type content attribute to an XSD Attribute or Element
	 * 
	 * @param umlAttribute
	 */
	private void mapComplexTypeContentAttribute(UMLAttribute umlAttribute) {
		//be sure it does not contain invalid characters
		if (umlAttribute.getName().startsWith("@")) {
			// Uml attribute represents a Xsd attribute
			
			String attributeName = XmlUtil.convertToNCName(umlAttribute.getName().substring(1));
			
			// create and add the created dom attribute element
			Element attributeDeclaration = XsdXmlHelper.createAttribute(ctxt.getXsdDocument(), attributeName);
			XsdAttribute xsdAttribute = XsdHelper.createAttribute(xsdComplexType.getDerivation(), attributeDeclaration, ctxt.getXsdDocument());
			
			// Set the type of the attribute
			XsdType attributeType = findSimpleType(umlAttribute.getType());
			// A missing or unresolved simple type falls back to the built-in "string".
			if (attributeType == null)
				attributeType = XsdHelper.getBuildInType("string");
			xsdAttribute.setType(attributeType);
			xsdComplexType.getDerivation().addChild(xsdAttribute);
			
		} else {
			// Uml attribute represents a Xsd element
			
			// create and add the mapped dom element
			String containedElementName = XmlUtil.convertToNCName(umlAttribute.getName());
			Element containedElementDeclaration = XsdXmlHelper.createElement(ctxt.getXsdDocument(), containedElementName);
			
			XsdElement containedXsdElement = XsdHelper.createElement(xsdComplexType.getComposition(), containedElementDeclaration, ctxt.getXsdDocument());
			// Without a type, the composition line is looked up by the converted element name, not
			// the raw UML name.
			if (StringUtil.isNotSet(umlAttribute.getType())) {
				// Element content name is set, but type is not set
				// means the element might refer to an external top level element or the
				// element content should be mapped from the target draw element of the
				// composition connection if existing
				
				// Look for the composition connection that this element should be contained by this complex type
				ConnectionLine compositionLine = ctxt.getXsdConnectionLineAccessor().getCompositionToXsdElement(drawElement, containedElementName);
				if (compositionLine != null && compositionLine.getTarget() instanceof ClassDrawElement) {
					// Composition connection found and it comes to a draw element,
					// now map the content of the element by itself (recursively)
					ctxt.setHandledConnection(compositionLine, drawElement);
					
					ClassDrawElement targetDrawElement = (ClassDrawElement) compositionLine.getTarget();
					UMLClass targetClass = UMLUtil.getUMLClass(targetDrawElement);
					//map the drawings as elements?
					if(converterOptions.isMapCompositionTargetsToTopLevelObjects()) {
						//check if we have a defined global Element / ComplexType in
						//the existing XSD files
						if (ctxt.getXsdDocument().getDefinedBits().isComplexType(targetClass.getName())) {
							//they should not map to the 'NC' equivalent of the name!
							containedXsdElement.setType(ctxt.getXsdDocument().getDefinedBits().
									getComplexType(targetClass.getName()));
						} else if(ctxt.getXsdDocument().getDefinedBits().isElement(targetClass.getName())) {
							// The reference replaces the element created above. That declaration
							// is then not added to the composition.
							containedXsdElement = XsdHelper.createElementReference(xsdComplexType.getComposition(), 
									ctxt.getXsdDocument().getDefinedBits().getElement(targetClass.getName()));
						}
					} else {
						DrawElementToXsdElementMapper elementMapper = new DrawElementToXsdElementMapper(converterOptions, ctxt, targetDrawElement, containedXsdElement);
						elementMapper.mapElement();
					}
				} else {
					// Without a matching composition line, an existing top-level element of the
					// same name is referenced instead.
					if (ctxt.getXsdDocument().getDefinedBits().isElement(containedElementName)) {
						containedXsdElement = XsdHelper.createElementReference(xsdComplexType.getComposition(),
								ctxt.getXsdDocument().getDefinedBits().getElement(containedElementName));
					}
				}
			} else {
				// Map type of element content
				
				// Find the type (XSD simple type, builtin type or complex class draw element)
				XsdType elementType = findType(umlAttribute.getType());
				if (elementType != null) {
					containedXsdElement.setType(elementType);
				} else {
					// An unresolved type is only logged. The element is still added, without a
					// type.
					Tracer.warn("mapComplexType() type '" + umlAttribute.getType() + "' for element '" +
							containedElementName + "' not found");
				}
			}

			// Apply multiplicity to the mapped XSD element
			applyMultiplicityToXsdElement(umlAttribute.getMultiplicity(), containedXsdElement);
			
			// Add the created element
			xsdComplexType.getComposition().addChild(containedXsdElement);
		}
	}
	
	/**
	 * Maps all (unhandled) composition or aggregation targets to Xsd elements in this Complex type
	 */
	private void mapUnhandledComplexTypeOutAggregations() {
		// Lines are first collected by element name, then sorted case-insensitively. This makes
		// the output order independent of the order in which connections are returned.
		List<ConnectionLine> lines = ctxt.getXsdConnectionLineAccessor().getCompositionOrAggregationLinesFromDrawElement(drawElement);
		Map<String, ConnectionLine> toBeCreatedElementNameToLineMap = new HashMap<String, ConnectionLine>();
		Map<String, List<String>> toBeCreatedElementNameToAssociationNamesMap = new HashMap<String, List<String>>();
		for (ConnectionLine line : lines) {
			if (ctxt.isHandledConnection(line, drawElement)) {
				// Skip already handled connections
				continue;
			}
			
			UMLClass targetClass = UMLUtil.getUMLClass(line.getTarget());
			
			// Simple-type targets are skipped without being marked handled.
			if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(targetClass)) {
				// Composition target is a XSD Simple Type
				// Skip this element, will be handled with attribute mapper
				continue;
			}

			String toBeCreatedElementName = getTypeLocalNameFromClassName(targetClass.getName());
			// The map is keyed by element name. If two lines lead to classes with the same local
			// name, the last one wins. Only that line is mapped and marked handled; the others
			// stay unhandled.
			toBeCreatedElementNameToLineMap.put(toBeCreatedElementName, line);
			List<String> associationNames = toBeCreatedElementNameToAssociationNamesMap.get(toBeCreatedElementName);
			if (associationNames == null) {
				associationNames = new ArrayList<String>();
				toBeCreatedElementNameToAssociationNamesMap.put(toBeCreatedElementName, associationNames);
			}
			
			UMLAssociation umlAssociation = UMLUtil.getUMLAssociation(line);
			String associationName = StringUtil.isSet(umlAssociation.getName()) ? XmlUtil.convertToNCName(umlAssociation.getName()) : toBeCreatedElementName;
			associationNames.add(associationName);
		}
		
		List<String> sortedToBeCreatedElementNameList = new ArrayList<String>(toBeCreatedElementNameToLineMap.keySet());
		Collections.sort(sortedToBeCreatedElementNameList, String.CASE_INSENSITIVE_ORDER);
		
		for (String toBeCreatedElementName : sortedToBeCreatedElementNameList) {
			ConnectionLine line = toBeCreatedElementNameToLineMap.get(toBeCreatedElementName);
			
			ClassDrawElement targetDrawElement = (ClassDrawElement) line.getTarget();
			String targetTypeName = getTypeNameFromClassName(UMLUtil.getUMLClass(targetDrawElement).getName());
			
			Element containedElementDeclaration = XsdXmlHelper.createElement(ctxt.getXsdDocument(), toBeCreatedElementName);
			XsdElement containedXsdElement = XsdHelper.createElement(xsdComplexType.getComposition(), containedElementDeclaration, ctxt.getXsdDocument());
			
			// There are three exclusive cases: an external bit, a composition target mapped inline
			// (only when top-level mapping is off), or a lookup in the defined bits.
			if (XsdUMLUtil.umlClassRepresentsExternalBit(UMLUtil.getUMLClass(targetDrawElement))) {
				// External reference represented by a class draw element, try to set the external element or type to the generated element
				XsdElementTopLevel externalElement = findElement(targetTypeName);
				if (externalElement != null) {
					// External element found, set element reference for created element
					containedXsdElement = XsdHelper.createElementReference(xsdComplexType.getComposition(), externalElement);
				} else {
					Tracer.debug("external Element '" + targetTypeName + "' not found, looking for a type with that name...");
					// Try to find a type with the external type name and use this as type for the created element
					XsdTypeTopLevel externalType = findType(targetTypeName);
					if (externalType != null) {
						containedXsdElement.setType(externalType);
					} else {
						// No type is set, the created element stays of anyType
						Tracer.debug("external Type '" + targetTypeName + "' not found, anyType will be used on the created element");
					}
				}
			} else if (!converterOptions.isMapCompositionTargetsToTopLevelObjects() && UMLUtil.isCompositionConnectionLine(line)) {
				// Do not map top level composition targets but contain them in the target of this connection
				// map elements for composition targets that are not XSD representations
				DrawElementToXsdElementMapper elementMapper = new DrawElementToXsdElementMapper(converterOptions, ctxt, targetDrawElement, containedXsdElement);
				elementMapper.mapElement();
			} else {
				//check if we have a defined global Element / ComplexType in
				//the existing XSD files
				if (ctxt.getXsdDocument().getDefinedBits().isComplexType(targetTypeName)) {
					//they should not map to the 'NC' equivalent of the name!
					containedXsdElement.setType(ctxt.getXsdDocument().getDefinedBits().
							getComplexType(targetTypeName));
				} else if(ctxt.getXsdDocument().getDefinedBits().isElement(targetTypeName)) {
					containedXsdElement = XsdHelper.createElementReference(xsdComplexType.getComposition(), 
							ctxt.getXsdDocument().getDefinedBits().getElement(targetTypeName));
				}
			}
			
			// Set the connection to handled
			ctxt.setHandledConnection(line, drawElement);
			
			// Apply the given multiplicity
			applyMultiplicityToXsdElement(UMLUtil.getUMLAssociation(line).getEndSettings().getMultiplicity(), containedXsdElement);
			
			// Add the contained element to the reference element
			xsdComplexType.getComposition().addChild(containedXsdElement);
		}
	}
	
	/**
	 * Maps all (unhandled) associated models (element contents) to Xsd elements in this Complex type and creates it as anonymous complex types as content
	 */
	private void mapUnhandledComplexTypeOutAssociations() {
		List<ConnectionLine> lines = ctxt.getXsdConnectionLineAccessor().getAssociationTypeLinesFromDrawElement(drawElement);
		Map<String, ConnectionLine> toBeCreatedElementNameToLineMap = new HashMap<String, ConnectionLine>();
		for (ConnectionLine line : lines) {
			if (ctxt.isHandledConnection(line, drawElement)) {
				// Skip already handled connections
				continue;
			}
			
			// The target is resolved relative to drawElement rather than taken from
			// line.getTarget().
			ClassDrawElement targetDrawElement = (ClassDrawElement) ctxt.getXsdConnectionLineAccessor().getAssociationTargetDrawElement(line, drawElement);
			UMLClass targetClass = UMLUtil.getUMLClass(targetDrawElement);
			
			if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(targetClass)) {
				// Association target is a XSD Simple Type
				// Skip this element, will be handled with attribute mapper
				continue;
			}

			// The element name is the association name, or the target class name if that is unset,
			// then NCName-converted. For example, an unnamed association to class "Order" yields
			// element "Order".
			String toBeCreatedElementName = UMLUtil.getUMLAssociation(line).getName();
			if (StringUtil.isNotSet(toBeCreatedElementName))
				toBeCreatedElementName = targetClass.getName();
			toBeCreatedElementName = XmlUtil.convertToNCName(toBeCreatedElementName);
			// As in the aggregation pass, lines yielding the same element name collapse to the
			// last one.
			toBeCreatedElementNameToLineMap.put(toBeCreatedElementName, line);
		}
		
		List<String> sortedToBeCreatedElementNameList = new ArrayList<String>(toBeCreatedElementNameToLineMap.keySet());
		Collections.sort(sortedToBeCreatedElementNameList, String.CASE_INSENSITIVE_ORDER);
		
		for (String toBeCreatedElementName : sortedToBeCreatedElementNameList) {
			ConnectionLine line = toBeCreatedElementNameToLineMap.get(toBeCreatedElementName);
			
			ClassDrawElement targetDrawElement = (ClassDrawElement) ctxt.getXsdConnectionLineAccessor().getAssociationTargetDrawElement(line, drawElement);
			
			Element containedElementDeclaration = XsdXmlHelper.createElement(ctxt.getXsdDocument(), toBeCreatedElementName);
			XsdElement containedXsdElement = XsdHelper.createElement(xsdComplexType.getComposition(), containedElementDeclaration, ctxt.getXsdDocument());
			
			// Always create empty complex type as content (do not create reference to complex type)
			
			Element complexTypeDeclaration = XsdXmlHelper.createInlineComplexType(ctxt.getXsdDocument(), null);
			XsdComplexType containedXsdElementComplexType = XsdHelper.createComplexType(containedXsdElement, complexTypeDeclaration, ctxt.getXsdDocument());
			containedXsdElement.setType(containedXsdElementComplexType);
			
			// Set the connection to handled
			ctxt.setHandledConnection(line, drawElement);
			
			// Apply the given multiplicity
			applyMultiplicityToXsdElement(UMLUtil.getAssociationSideSettings(line, targetDrawElement).getMultiplicity(), containedXsdElement);
			
			// Add the contained element to the reference element
			xsdComplexType.getComposition().addChild(containedXsdElement);
		}
	}
}

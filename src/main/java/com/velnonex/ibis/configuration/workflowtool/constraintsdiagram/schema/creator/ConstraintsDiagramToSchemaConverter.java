/*
 * Builds an XSD document from a constraints draw model in fixed passes. First it sets up a fresh
 * context with an empty schema, the namespace map, a connection accessor and an optional external
 * locator. Next it declares an empty top-level element, complex type or simple type for each
 * top-level draw element. Only after that does it fill each declaration through its own mapper,
 * which shares the same context. Because every declaration is registered in the document's defined
 * parts before any filling starts, name lookups during filling can see all of them. The context is
 * a field that each createXsdDocument call replaces, so one instance builds one document at a
 * time.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter.ConstraintsDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.TopLevelObjectsContext;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.TopLevelObjectsContextFactory;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdConnectionLineAccessor;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Converts a workflow of type constraints model to an XSD Schema.
 * 
 * The workflow is first converted to a draw model, which is then used to
 * create the XSD Schema.
 */
public class ConstraintsDiagramToSchemaConverter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramToSchemaConverter.class);

	private final ConverterOptions converterOptions;
	/**
	 * Set by initConverterContext at the start of each createXsdDocument call; the add methods
	 * below read it, so they must run only after it has been set.
	 */
	private ConverterContext ctxt;

	public ConstraintsDiagramToSchemaConverter(ConverterOptions converterOptions) {
		this.converterOptions = converterOptions;
	}

	/**
	 * Converts the workflow to a draw model and uses no extra namespaces and no locator. With no
	 * locator, every type and element lookup falls back to the document and the built-in types by
	 * local name.
	 */
	public XsdDocument createXsdDocument(I_Workflow workflow,
			String namespaceURI, String prefix) throws XsdException {
		ExternalSchemasLocator extSchemasLocator = null;
		Map<String, String> nsMap = Collections.emptyMap();
		return createXsdDocument(
				ConstraintsDiagramToDrawModelConverter.convert(workflow	,false),
				namespaceURI, prefix, nsMap, extSchemasLocator);
	}

	public XsdDocument createXsdDocument(DrawModel drawModel, String namespaceURI,
			String prefix, Map<String, String> nsMap,
			ExternalSchemasLocator extSchemasLocator) throws XsdException {
		initConverterContext(drawModel, namespaceURI, prefix, nsMap,
				extSchemasLocator);

		// These maps link each draw element to its empty declaration for the fill passes. A name
		// that already existed yields null and is left out, so it is never filled a second time.
		Map<ClassDrawElement, XsdElement> topLevelElementsMap = new HashMap<>();
		Map<ClassDrawElement, XsdComplexType> topLevelComplexTypesMap = new HashMap<>();
		Map<ClassDrawElement, XsdSimpleType> topLevelSimpleTypesMap = new HashMap<>();

		TopLevelObjectsContext topLevelObjectsContext = TopLevelObjectsContextFactory
				.initFromDrawModel(drawModel, converterOptions
						.isMapCompositionTargetsToTopLevelObjects());

		//Add top level element declarations
		for (Entry<String, ClassDrawElement> topLevelDrawElementEntry : topLevelObjectsContext
				.getTopLevelElementDrawElements().entrySet()) {
			XsdElement topLevelElement = addTopLevelElement(BaseDrawElementToXsdBitMapper.getTypeNameFromClassName(topLevelDrawElementEntry
					.getKey()));
			if (topLevelElement != null) {
				topLevelElementsMap.put(topLevelDrawElementEntry.getValue(),
						topLevelElement);
			}
		}

		//Add top level complex type declarations
		for (Entry<String, ClassDrawElement> topLevelDrawElementEntry : topLevelObjectsContext
				.getTopLevelComplexTypeDrawElements().entrySet()) {
			XsdComplexType topLevelComplexType = addTopLevelComplexType(BaseDrawElementToXsdBitMapper.getTypeNameFromClassName(topLevelDrawElementEntry
					.getKey()));
			if (topLevelComplexType != null) {
				topLevelComplexTypesMap.put(topLevelDrawElementEntry.getValue(),
						topLevelComplexType);
			}
		}

		//Add top level simple type declarations
		for (Entry<String, ClassDrawElement> topLevelDrawElementEntry : topLevelObjectsContext
				.getTopLevelSimpleTypeDrawElements().entrySet()) {
			XsdSimpleType topLevelSimpleType = addTopLevelSimpleType(BaseDrawElementToXsdBitMapper.getTypeNameFromClassName(topLevelDrawElementEntry
					.getKey()));
			if (topLevelSimpleType != null) {
				topLevelSimpleTypesMap.put(topLevelDrawElementEntry.getValue(),
						topLevelSimpleType);
			}
		}

		//Add top level element declarations for complex types (if option activated)
		if (converterOptions.isCreateElementsForComplexTypes()) {
			for (Entry<ClassDrawElement, XsdComplexType> entry : topLevelComplexTypesMap
					.entrySet()) {
				XsdComplexType complexType = entry.getValue();
				XsdElement addedTopLevelElement = addTopLevelElement(complexType
						.getName()); //type name is added as element name
				if (addedTopLevelElement != null) {
					addedTopLevelElement.setType(complexType);
				}
			}
		}

		//Fill element definitions
		for (Entry<ClassDrawElement, XsdElement> entry : topLevelElementsMap
				.entrySet()) {
			// Each draw element gets a new mapper instance, while all of them share the one
			// context and its document.
			DrawElementToXsdElementMapper elementMapper = new DrawElementToXsdElementMapper(
					converterOptions, ctxt, entry.getKey(), entry.getValue());
			elementMapper.mapElement();
		}

		//Fill complex type definitions....
		for (Entry<ClassDrawElement, XsdComplexType> entry : topLevelComplexTypesMap
				.entrySet()) {
			XsdComplexType complexType = entry.getValue();
			DrawElementToXsdComplexTypeMapper complexTypeMapper = new DrawElementToXsdComplexTypeMapper(
					converterOptions, ctxt, entry.getKey(), complexType);
			complexTypeMapper.mapComplexType();

			//Add top level element declarations where type is set after mapping, if option activated
			if (converterOptions.isCreateElementsForComplexTypes()) {
				XsdElement addedTopLevelElement = addTopLevelElement(complexType
						.getName()); //type name is added as element name
				if (addedTopLevelElement != null) {
					addedTopLevelElement.setType(complexType);
				}
			}
		}

		//Fill simple type definitions
		for (Entry<ClassDrawElement, XsdSimpleType> entry : topLevelSimpleTypesMap
				.entrySet()) {
			DrawElementToXsdSimpleTypeMapper simpleTypeMapper = new DrawElementToXsdSimpleTypeMapper(
					converterOptions, ctxt, entry.getKey(), entry.getValue());
			simpleTypeMapper.mapSimpleType();
		}

		// The document is the one held in the context, now holding every declaration added and
		// filled above.
		return ctxt.getXsdDocument();
	}

	/**
	 * Example: a null prefix with the URI "urn:x" gives a schema with the target namespace
	 * "urn:x", and the map entry "tns" to "urn:x". Without a URI the schema gets no target
	 * namespace and no entry is added to the map.
	 */
	private void initConverterContext(DrawModel drawModel, String namespaceURI,
			String prefix, Map<String, String> nsMap,
			ExternalSchemasLocator extSchemasLocator) {
		XsdConnectionLineAccessor xsdConnectionLineAccessor = new XsdConnectionLineAccessor(
				drawModel);

		ExternalSchemasLocator externalSchemasLocator = extSchemasLocator;

		String prefixToUse = StringUtil.isSet(prefix) ? prefix : "tns"; //$NON-NLS-1$
		Document schemaDoc;
		if (StringUtil.isSet(namespaceURI)) {
			schemaDoc = XsdXmlHelper.createEmptySchemaDocument(namespaceURI,
					prefixToUse);
		}
		else {
			schemaDoc = XsdXmlHelper.createEmptySchemaDocument();
		}
		// elementFormDefault is always "qualified"; only attributeFormDefault comes from the
		// options.
		schemaDoc.getRootElement().addAttribute("elementFormDefault", "qualified"); //$NON-NLS-1$ //$NON-NLS-2$
		schemaDoc.getRootElement().addAttribute(
				"attributeFormDefault", converterOptions.getAttributeFormDefault()); //$NON-NLS-1$
		
		// The copy is needed because the caller's map may be the immutable empty map from the
		// workflow overload, where put would throw. Copying also leaves the caller's map
		// untouched.
		Map<String, String> namespaces = nsMap != null ? new HashMap<>(nsMap) : new HashMap<>();
		// prefixToUse is always set here, so in practice only the URI decides whether the entry is
		// added.
		if (StringUtil.isSet(prefixToUse) && StringUtil.isSet(namespaceURI)) {
			namespaces.put(prefixToUse, namespaceURI);
		}

		XsdDocument xsdDocument = XsdHelper.createDocument(schemaDoc);

		ctxt = new ConverterContext(xsdDocument, namespaces,
				xsdConnectionLineAccessor, externalSchemasLocator);
	}

	/**
	 * Registering the new declaration in the defined parts makes later isElement checks and
	 * findElement lookups see it. A name that already exists is logged and gives null.
	 */
	private XsdElement addTopLevelElement(String elementName) {
		if (ctxt.getXsdDocument().getDefinedBits().isElement(elementName)) {
			Tracer.debug("top level element '"+elementName+"' already exists");
			return null;
		}
		Element elementDeclaration = XsdXmlHelper.createElement(ctxt
				.getXsdDocument(), elementName);
		XsdElementTopLevel xsdElement = XsdHelper.createElementTopLevel(
				elementDeclaration, ctxt.getXsdDocument());
		ctxt.getXsdDocument().getDefinedBits().addElement(xsdElement);
		return xsdElement;
	}

	private XsdComplexType addTopLevelComplexType(String typeName) {
		if (ctxt.getXsdDocument().getDefinedBits().isComplexType(typeName)) {
			Tracer.debug("top level complex type '"+typeName+"' already exists");
			//already defined, so it is not added to the map of types to be filled
			return null;
		}
		// New complex types start with a "sequence" content model, which the mapper fills in
		// later.
		Element complexTypeDeclaration = XsdXmlHelper.createComplexTypeTopLevel(
				ctxt.getXsdDocument(), typeName, "sequence"); //$NON-NLS-1$
		XsdComplexTypeTopLevel xsdComplexType = XsdHelper.createComplexTypeTopLevel(
				complexTypeDeclaration, ctxt.getXsdDocument());
		ctxt.getXsdDocument().getDefinedBits().addComplexType(xsdComplexType);
		return xsdComplexType;
	}

	private XsdSimpleType addTopLevelSimpleType(String typeName) {
		if (ctxt.getXsdDocument().getDefinedBits().isSimpleType(typeName)) {
			Tracer.debug("top level simple type '"+typeName+"' already exists");
			//already defined, so it is not added to the map of types to be filled
			return null;
		}
		// Every new simple type starts from the built-in string base until its mapper runs.
		String baseTypeName = "string"; //default type //$NON-NLS-1$
		Element simpleTypeDeclaration = XsdXmlHelper.createSimpleType(
				ctxt.getXsdDocument(), typeName, baseTypeName);
		XsdSimpleTypeTopLevel xsdSimpleType = XsdHelper.createSimpleTypeTopLevel(
				simpleTypeDeclaration, ctxt.getXsdDocument());
		ctxt.getXsdDocument().getDefinedBits().addSimpleType(xsdSimpleType);
		return xsdSimpleType;
	}
}

/*
 * Presents a WSDL definition as a SchemaWrapper. It exposes the schemas embedded in the WSDL and,
 * on request, a generated schema of message types. The definition is fetched from the holder on
 * every call, so results follow whatever the holder currently holds; nothing is cached. The three
 * map getters merge the defined bits of every document with putAll, so on a duplicate name the
 * document listed later wins. That makes the generated message schema, which comes last, override
 * same-named embedded entries.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionHolder;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSDLSchemas implements SchemaWrapper {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WSDLSchemas.class);

	/**
	 * Appended to the WSDL target namespace and prefix by WSDLMessageXsdDocumentCreator.
	 */
	public static final String MESSAGESCHEMA_NAMESPACE_POSTFIX = "_messages";
	public static final String MESSAGESCHEMA_NAMESPACEPREFIX_POSTFIX = "m";

	private final WSDLDefinitionHolder wsdlDefinitionHolder;
	private final String wsdlIdentifier;
	/**
	 * Default for the no-argument getXsdDocuments, which every map getter goes through.
	 */
	private final boolean includeGeneratedMessageSchema;

	public WSDLSchemas(final WSDLDefinitionHolder wsdlDefinitionHolder,
			final String wsdlIdentifier,
			final boolean includeGeneratedMessageSchema) {
		this.wsdlDefinitionHolder = wsdlDefinitionHolder;
		this.wsdlIdentifier = wsdlIdentifier;
		this.includeGeneratedMessageSchema = includeGeneratedMessageSchema;
	}

	public String getWSDLIdentifier() {
		return this.wsdlIdentifier;
	}

	/**
	 * @return the types
	 */
	@Override
	public Map<String, XsdComplexTypeTopLevel> getComplexTypeArray() {
		// A fresh map is built on every call, so callers may change it without affecting this
		// object.
		Map<String, XsdComplexTypeTopLevel> complexTypes = new HashMap<String, XsdComplexTypeTopLevel>();
		for (XsdDocument xsdDocument : this.getXsdDocuments()) {
			complexTypes.putAll(xsdDocument.getDefinedBits().getComplexTypes());
		}
		return complexTypes;
	}

	/**
	 * @return the elements
	 */
	@Override
	public Map<String, XsdElementTopLevel> getElementArray() {
		Map<String, XsdElementTopLevel> elements = new HashMap<String, XsdElementTopLevel>();
		for (XsdDocument xsdDocument : this.getXsdDocuments()) {
			elements.putAll(xsdDocument.getDefinedBits().getElements())	;
		}
		return elements;
	}

	@Override
	public Map<String, XsdSimpleTypeTopLevel> getSimpleTypeArray() {
		Map<String, XsdSimpleTypeTopLevel> simpleTypes = new HashMap<String, XsdSimpleTypeTopLevel>();
		for (XsdDocument xsdDocument : this.getXsdDocuments()) {
			simpleTypes.putAll(xsdDocument.getDefinedBits().getSimpleTypes());
		}
		return simpleTypes;
	}

	@Override
	public List<XsdDocument> getXsdDocuments() {
		return this.getXsdDocuments(this.includeGeneratedMessageSchema);
	}

	/**
	 * Takes the flag explicitly, so a caller can leave out the generated schema whatever the
	 * constructor was given.
	 */
	public List<XsdDocument> getXsdDocuments(
			final boolean includeGeneratedMessageSchema) {

		List<XsdDocument> xsdDocuments = new ArrayList<XsdDocument>();
		WSDLDefinition definition = this.wsdlDefinitionHolder
				.getWSDLDefinition();

		// A null definition yields an empty list and a warning, never null.
		if (definition != null) {

			for (SchemaImpl schema : definition.getAllSchemas()) {
				xsdDocuments.add(schema.getSchema());
			}

			// add virtual message schema
			if (includeGeneratedMessageSchema) {
				try {
					// The message schema is rebuilt on every call. If building it fails, it is
					// logged at debug level and left out while the embedded schemas are still
					// returned.
					xsdDocuments.add(this.getWSDLMessageXsdDocument());
				} catch (XsdException e) {
					Tracer
							.debug("getXsdDocuments(): error creating wsdl message XsdDocument: "
									+ e.getMessage());
				}
			}
		} else {
			Tracer.warn("getXsdDocuments: WSDLDefinition is null");
		}

		return xsdDocuments;
	}

	/**
	 * Creates a virtual XSDDocument containing a complex type for each of the
	 * WSDL messages
	 */
	public XsdDocument getWSDLMessageXsdDocument() throws XsdException {
		final WSDLDefinition definition = this.wsdlDefinitionHolder
				.getWSDLDefinition();
		// Returns null here rather than throwing, so callers must check the result.
		if (definition == null) {
			return null;
		}

		WSDLMessageXsdDocumentCreator wsdlMessageXsdDocumentCreator = 
			new WSDLMessageXsdDocumentCreator(definition);
		return wsdlMessageXsdDocumentCreator.createWSDLMessageXsdDocument();
	}

	public WSDLDefinition getWSDLDefinition() {
		return this.wsdlDefinitionHolder.getWSDLDefinition();
	}

	@Override
	public String toString() {
		// The hash code tells apart instances that wrap the same holder.
		return "[WSDLSchemas #" + this.hashCode()
				+ "; WSDLDefinitionHolder: " + this.wsdlDefinitionHolder + "]";
	}
}

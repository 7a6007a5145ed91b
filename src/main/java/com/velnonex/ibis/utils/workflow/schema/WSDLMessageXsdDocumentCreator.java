/*
 * Builds a schema document that describes each WSDL message as an XSD complex type. Its target
 * namespace is the WSDL target namespace with a suffix appended. Each embedded WSDL schema is
 * wired in by include or import. Each message becomes a named sequence type, with one element per
 * message part. A part that names a global element gets an inline sequence holding a ref to that
 * element, and a part that names a type gets a type attribute. getNamespaceForType declares any
 * missing namespace prefixes on the shared schema root while the parts are processed, so later
 * parts reuse those prefixes.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Map;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.dom4j.Namespace;

public class WSDLMessageXsdDocumentCreator {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WSDLMessageXsdDocumentCreator.class);

	/**
	 * Source of the target namespace, its prefix, the embedded schemas and the message map.
	 */
	private final WSDLDefinition wsdlDefinition;

	public WSDLMessageXsdDocumentCreator(final WSDLDefinition wsdlDefinition) {
		this.wsdlDefinition = wsdlDefinition;
	}

	@SuppressWarnings("unchecked")
	public XsdDocument createWSDLMessageXsdDocument() throws XsdException {

		// For example, a target namespace "urn:a" gives "urn:a_messages" and a prefix "tns" gives
		// "tnsm".
		final String targetNamespaceURI = this.wsdlDefinition
				.getTargetNamespace()
				+ WSDLSchemas.MESSAGESCHEMA_NAMESPACE_POSTFIX;
		final String prefixForTargetNS = this.wsdlDefinition
				.getTargetNamespacePrefix()
				+ WSDLSchemas.MESSAGESCHEMA_NAMESPACEPREFIX_POSTFIX;

		final XsdDocument xsdDocument = XsdHelper
				.createDocument(XsdXmlHelper.createEmptySchemaDocument(
						targetNamespaceURI, prefixForTargetNS));
		// Qualified form puts the local part elements in the messages namespace, not in no
		// namespace.
		xsdDocument.getXmlDefinition().getRootElement().addAttribute(
				"elementFormDefault", "qualified");

		// Binds the WSDL's own prefix to its namespace, so getNamespaceForType finds it by URI
		// instead of generating an nsN prefix.
		if (StringUtil.isSet(this.wsdlDefinition.getTargetNamespacePrefix())) {
			xsdDocument.getXmlDefinition().getRootElement().addNamespace(
					this.wsdlDefinition.getTargetNamespacePrefix(),
					this.wsdlDefinition.getTargetNamespace());
		}

		// The counter advances only for schemas that resolve, so locations run xsd1, xsd2 and so
		// on without gaps.
		int i = 1;
		for (SchemaImpl schema : this.wsdlDefinition.getSchemas()) {
			XsdDocument importXsdDocument = XsdHelper
					.resolveWrappedSchema(schema.getSchema());
			if (importXsdDocument == null) {
				continue;
			}

			final String schemaLocation = "xsd" + i++;
			// A schema already in the messages namespace must be included, because an import
			// requires a different namespace.
			if (targetNamespaceURI.equals(importXsdDocument
					.getTargetNamespaceURI())) {
				xsdDocument.addInclude(importXsdDocument, schemaLocation);
			} else {
				xsdDocument.addImport(importXsdDocument, importXsdDocument
						.getTargetNamespaceURI(), schemaLocation);
			}
		}

		final Element schemaElementXML = xsdDocument.getXmlDefinition()
				.getRootElement();
		// add messages
		final Map<QName, Message> wsdlMessages = this.wsdlDefinition
				.getDefinition().getMessages();
		for (final Message wsdlMessage : wsdlMessages.values()) {

			final Element msgComplexTypeXML = XsdXmlHelper
					.createComplexTypeTopLevel(xsdDocument, wsdlMessage
							.getQName().getLocalPart(),
							"sequence");
			final XsdComplexTypeTopLevel msgComplexType = XsdHelper
					.createComplexTypeTopLevel(msgComplexTypeXML, xsdDocument);

			// A message without a composition is skipped and never registered in the defined bits.
			if (msgComplexType.getComposition() == null) {
				Tracer.warn("could not build complex type for message "
						+ wsdlMessage.getQName());
				continue;
			}

			// handle message parts
			final List<Part> parts = DefinitionUtil
					.getOrderedMessageParts(wsdlMessage);
			for (final Part part : parts) {

				final Element partElementXML = XsdXmlHelper.createElement(
						xsdDocument, part.getName());
				// Element parts first get an empty inline sequence; the ref is added at the second
				// check below, once the XsdElement wrapper exists.
				if (part.getElementName() != null) { // part refers to another
				// element

					// create inline type
					partElementXML
							.add(XsdXmlHelper.createInlineComplexType(
									xsdDocument, "sequence"));
				} else if (part.getTypeName() != null) {

					// The type attribute uses whatever prefix the root binds to the type's
					// namespace, which may be one created just now.
					final Namespace namespace = getNamespaceForType(part
							.getTypeName(), schemaElementXML);
					final String type = XsdHelper.getQualifiedName(
							namespace.getPrefix(), part.getTypeName()
									.getLocalPart());
					partElementXML.addAttribute("type", type);
				}

				final XsdElement partElement = XsdHelper
						.createElementTopLevel(partElementXML, xsdDocument);
				msgComplexType.getComposition().addChild(partElement);

				// The cast holds because this branch runs only when an inline complex type was
				// attached above.
				if (part.getElementName() != null) { // add ref to other element

					final Namespace namespace = getNamespaceForType(part
							.getElementName(), schemaElementXML);
					final Element partElementTypeElementXML = XsdXmlHelper
							.create(xsdDocument, "element");
					final String ref = XsdHelper.getQualifiedName(namespace
							.getPrefix(), part.getElementName().getLocalPart());

					partElementTypeElementXML.addAttribute("ref", ref);

					final XsdElement partElementTypeElement = XsdHelper
							.createElementTopLevel(partElementTypeElementXML,
									xsdDocument);
					((XsdComplexType) partElement.getType()).getComposition()
							.addChild(partElementTypeElement);
				}
			}

			// Registered only after all parts are appended, so lookups see the full sequence.
			xsdDocument.getDefinedBits().addComplexType(msgComplexType);
		}

		return xsdDocument;
	}

	/**
	 * Returns the root's namespace for the QName's URI and declares it if absent. The QName's own
	 * prefix is kept unless it is blank or already bound. Otherwise ns0, ns1 and so on are tried:
	 * if "tns" and ns0 are both taken, ns1 is used.
	 */
	private Namespace getNamespaceForType(final QName typeName,
			final Element schemaElementXML) {
		Namespace namespace = schemaElementXML.getNamespaceForURI(typeName
				.getNamespaceURI());
		if (namespace == null) {
			// no namespace for this uri => create one
			String prefix = typeName.getPrefix();
			int j = 0;
			while (StringUtil.isNotSet(prefix)
					|| schemaElementXML.getNamespaceForPrefix(prefix) != null) {
				prefix = "ns" + j++;
			}
			schemaElementXML
					.addNamespace(prefix, typeName.getNamespaceURI());

			namespace = schemaElementXML.getNamespaceForURI(typeName
					.getNamespaceURI());
		}

		return namespace;
	}

}

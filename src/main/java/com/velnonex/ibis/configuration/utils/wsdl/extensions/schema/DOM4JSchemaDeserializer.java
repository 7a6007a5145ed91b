package com.velnonex.ibis.configuration.utils.wsdl.extensions.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.xml.namespace.QName;

import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Namespace;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deserializer for a single {@link SchemaImpl} in a &lt;wsdl:types&gt; block.
 */
public class DOM4JSchemaDeserializer
	implements ExtensionDeserializer, Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private static IBISTracer Tracer = IBISTracer.getTracer(DOM4JSchemaDeserializer.class);

	@Override
	public ExtensibilityElement unmarshall(final Class elementClass, final QName qName, final Element element,
			final Definition definition, final ExtensionRegistry extensionRegistry)
			throws WSDLException {

		// The registry must create a SchemaImpl for this element class, otherwise this cast throws
		// ClassCastException.
		final SchemaImpl schema = (SchemaImpl) extensionRegistry.createExtension(elementClass, qName);
		
		// copy the schema element into its own xerces doc and convert it into a dom4j doc, because
		// XsdHelper.createDocument requires a dom4j doc instance
		final Document schemaDoc = new DocumentImpl();
		// A deep import copies the whole schema subtree into the new document, so the WSDL's own
		// DOM is left as it is.
		final Node schemaElement = schemaDoc.importNode(element, true);
		schemaDoc.appendChild(schemaElement);
		final DOMReader domReader = new DOMReader();
		final org.dom4j.Document dom4jDoc = domReader.read(schemaDoc);
				
		// MISSING NAMESPACES FIX:
		// now add used prefixes, if present in the wsdl document, but not in the schema tag
		final Map<String, String> wsdlNamespaces = definition.getNamespaces();
		
		final Set<String> neededPrefixes = XsdHelper.getUsedPrefixes(dom4jDoc);
		for (final String neededPrefix : neededPrefixes) {
			// Only prefixes that the schema uses but its root does not declare are looked up in
			// the definition's prefix map, which holds declarations made outside the schema
			// element.
			if (dom4jDoc.getRootElement().getNamespaceForPrefix(neededPrefix) == null) {
				final String namespaceURI = wsdlNamespaces.get(neededPrefix);
				if (StringUtil.isSet(namespaceURI)) {
					dom4jDoc.getRootElement().add( new Namespace(neededPrefix,namespaceURI) );
				} else {
					// since we cannot find the namespace neither on the schema element, nor
					// in the prefix-to-ns map, we cannot fix it anyway
					Tracer.debug("namespace for prefix '" + neededPrefix + "' is possibly missing");
				}
			}
		}
		// END MISSING NAMESPACES FIX
		
		// find schema's index
		final int schemaIndex = this.getSchemaIndex(element);
		
		try {
			schema.initialize(dom4jDoc, definition, schemaIndex);
		} catch (final  XsdException e) {
			// The index in the message tells which xs:schema in wsdl:types failed to parse.
			throw new WSDLException("OTHER_ERROR", "Error parsing schema at index "+schemaIndex);
		}

		return schema;
	}
	
	/**
	 * calculates the index of an xs:schema element in wsdl:types, starting from 0.
	 */
	private int getSchemaIndex(Element schemaElement) {
		// A schema that is itself the document element is the only one, hence index 0. Otherwise
		// the element siblings before it are counted and text nodes skipped; for whitespace,
		// schema A, whitespace, schema B, schema B gets index 1.
		if (schemaElement.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
			//the element is already the document-element, => it's the only one => index 0
			return 0;
		}
		int schemaIndex = 0;
		Element typesElement = (Element)schemaElement.getParentNode();
		NodeList typesElementChildren = typesElement.getChildNodes();
		for (int i = 0; i < typesElementChildren.getLength(); i++) {
			final Node schemaElementInLoop = typesElementChildren.item(i);
			if (schemaElementInLoop instanceof Element) {
				//consider only elements, and not whitespace
				if (schemaElementInLoop == schemaElement) {
					return schemaIndex;
				} else {
					schemaIndex++;
				}
			}
		}
		return schemaIndex;
	}
}

/*
 * Finds every XML Schema element embedded in a WSDL DOM and parses each one with XmlBeans. It then
 * compiles them together into one type system, which it joins with the built-in types. The parse
 * uses the namespace declarations of the WSDL root, so prefixes declared only there still resolve.
 * The shared XmlOptions also carry the document location for relative imports, permit downloading
 * imported schemas, can skip validation, and route import lookups through an XsdLocator when one
 * is given. A missing WSDL, or any XmlBeans parse or compile error, becomes a SchemaException.
 */
package com.velnonex.ibis.configuration.utils.xmlinst.xsd;

import com.velnonex.ibis.configuration.utils.xmlinst.soap.SoapVersion;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.xml.WSDLLocator;

import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Compiles the schemas of a WSDL document with XmlBeans, so that messages can be built from their
 * types.
 */
public final class SchemaUtils {

	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	private SchemaUtils() {
	}

	/**
	 * @param wsdl            the WSDL document
	 * @param documentLocation where the WSDL was read from; relative schema imports are resolved
	 *                        against it
	 * @param soapVersion     the SOAP version the messages are built for
	 * @param validateSchemas false to compile the schemas without checking them first
	 * @param wsdlLocator     reads the WSDL documents (not needed for the schemas of the types)
	 * @param xsdLocator      reads imported schemas, or null to read them from their URLs
	 * @return the types of all schemas of the WSDL, together with the built-in types
	 */
	public static SchemaTypeLoader loadSchemaTypes(Document wsdl, String documentLocation, SoapVersion soapVersion,
			boolean validateSchemas, WSDLLocator wsdlLocator, XsdLocator xsdLocator) throws SchemaException {
		if (wsdl == null) {
			throw new SchemaException("No WSDL document for " + soapVersion, null);
		}
		// Prefix-to-namespace map built from the root's xmlns attributes; without it, a schema
		// element parsed on its own would lose prefixes such as tns that are declared only on the
		// WSDL root. A default declaration is stored under an empty prefix.
		Map<String, String> namespaces = new HashMap<>();
		NamedNodeMap attributes = wsdl.getDocumentElement().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if ("xmlns".equals(attribute.getPrefix())) {
				namespaces.put(attribute.getLocalName(), attribute.getNodeValue());
			} else if ("xmlns".equals(attribute.getNodeName())) {
				namespaces.put("", attribute.getNodeValue());
			}
		}
		XmlOptions options = new XmlOptions();
		options.setLoadAdditionalNamespaces(namespaces);
		// Lets the compiler fetch schemas named by import or include locations.
		options.setCompileDownloadUrls();
		if (!validateSchemas) {
			options.setCompileNoValidation();
		}
		if (documentLocation != null) {
			// Gives relative schemaLocation values a base to resolve against; with a null location
			// none is set.
			options.setDocumentSourceName(documentLocation);
		}
		if (xsdLocator != null) {
			// Runs for each schema the compiler resolves. When the locator has no stream,
			// returning null leaves the SAX parser to its default resolution. Setting the system
			// id on the returned source lets nested relative imports resolve against that schema.
			options.setEntityResolver((publicId, systemId) -> {
				InputStream in = xsdLocator.getImportInputStream(URI.create(systemId));
				if (in == null) {
					return null;
				}
				InputSource source = new InputSource(in);
				source.setSystemId(systemId);
				return source;
			});
		}
		List<XmlObject> schemas = new ArrayList<>();
		NodeList schemaElements = wsdl.getElementsByTagNameNS(XSD_NAMESPACE, "schema");
		try {
			for (int i = 0; i < schemaElements.getLength(); i++) {
				schemas.add(XmlObject.Factory.parse((Element) schemaElements.item(i), options));
			}
			// A WSDL without embedded schemas still yields a loader, holding only the built-in
			// types.
			if (schemas.isEmpty()) {
				return XmlBeans.getBuiltinTypeSystem();
			}
			// The schemas are compiled against the built-in type system, and the union lets
			// built-in types such as xs:string be found through the same returned loader.
			return XmlBeans.typeLoaderUnion(XmlBeans.compileXsd(schemas.toArray(new XmlObject[0]),
					XmlBeans.getBuiltinTypeSystem(), options), XmlBeans.getBuiltinTypeSystem());
		} catch (XmlException e) {
			// documentLocation may be null here, in which case the message ends in "null".
			throw new SchemaException("Could not compile the schemas of " + documentLocation, e);
		}
	}
}

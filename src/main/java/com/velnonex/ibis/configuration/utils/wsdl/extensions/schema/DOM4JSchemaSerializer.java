package com.velnonex.ibis.configuration.utils.wsdl.extensions.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Namespace;
import org.dom4j.io.XMLWriter;

/**
 * Serializer for a single {@link SchemaImpl} in a &lt;wsdl:types&gt; block.
 */
public class DOM4JSchemaSerializer
	implements ExtensionSerializer, Serializable {

	public static final long serialVersionUID = 1L;

	@Override
	public void marshall(final Class elementClass, final QName qName, final ExtensibilityElement extensibilityElement,
			final PrintWriter printWriter, final Definition definition, final ExtensionRegistry extensionRegistry)
			throws WSDLException {

		// The extension registry must map this element to SchemaImpl, otherwise this cast fails.
		final SchemaImpl schema = (SchemaImpl) extensibilityElement;
		// add 4 spaces intentation from the left
		printWriter.print("    ");
		XsdDocument xsdDocument = schema.getSchema();
		Document document = xsdDocument.getXmlDefinition();
		// Check the xsd document for unused namespaces and remove them.
		// But keep them somewhere, so we can restore them afterwords.
		final List<Namespace> removedNamespaces = XsdHelper.removeUnusedDocumentRootNamespaces(document);
		
		try {
			final XMLWriter xmlWriter = new XMLWriter(printWriter, XmlUtil.createOriginalFormat(document));
			xmlWriter.write(document.getRootElement());
		} catch (Exception e) {
			// A failed write leaves by this exception before the restore below, so the removed
			// declarations are then no longer on the document.
			throw new WSDLException("PARSER_ERROR", "Problem writing schema '" + schema + "'.", e);
		}
		
		// Ends the line after the written schema element.
		printWriter.println();

		// restore removed namespaces on root element of xsd document.
		if (!removedNamespaces.isEmpty()) {
			document.getRootElement().declaredNamespaces().addAll(removedNamespaces);
		}
	}
}

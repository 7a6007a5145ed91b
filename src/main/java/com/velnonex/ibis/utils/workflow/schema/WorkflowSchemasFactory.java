/*
 * Builds a WorkflowSchemas collection from a "Schemas" configuration element, given either as a
 * dom4j or a W3C DOM tree. Each "Schema" child becomes one WorkflowSchemaImpl with a location
 * (from "name" if present, else "location"), a namespace and, optionally, inline schema text taken
 * from an embedded XML Schema element or from the child's text. When inline schema content is
 * found, its targetNamespace can replace the namespace attribute. Each schema is built with the
 * new collection's own locator, so the collection is created first and the schemas are added to it
 * one by one.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.XMLConstants;

import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkflowSchemasFactory {

	private static IBISTracer Tracer = IBISTracer.getTracer(WorkflowSchemasFactory.class);

	/**
	 * Returns an empty collection with its own locator.
	 */
	public static WorkflowSchemas newInstance() {
		return new WorkflowSchemasImpl();
	}

	public static WorkflowSchemas newInstance(final Element schemasElement) {

		WorkflowSchemas workflowSchemas = new WorkflowSchemasImpl();

		if (schemasElement != null) {

			// dom4j elements("Schema") yields only direct children, whereas the W3C overload below
			// searches all descendants.
			List<Element> schemas = schemasElement.elements("Schema");

			for (Element schemaElement : schemas) {

				// URI/URI-es used to load the schema
				String location = schemaElement.attributeValue("location");

				String namespace = schemaElement.attributeValue("namespace");

				String localCopyVersion = schemaElement.attributeValue("localVersion");

				// An empty "name" attribute still replaces the location here, because only null is
				// tested; the W3C overload requires a non-empty name.
				if (schemaElement.attributeValue("name") != null) {
					// a "name" attribute takes the place of the location
					location = schemaElement.attributeValue("name");
				}

				String xsdSchemaString = null;

				Element xsdSchemaElement = schemaElement.element("schema");

				// DOM4j
				if (xsdSchemaElement != null) {

					// Only a "schema" child in the XML Schema namespace is used; any other
					// "schema" child leaves the text null, and the text branch is not tried, so
					// the entry is added by location only.
					if ("http://www.w3.org/2001/XMLSchema".equals(xsdSchemaElement.getNamespace().getURI())) {

						// parse the schema element once to get its namespace
						// then serialize it and save it together with its
						// namespace for later reference
						Node schemaW3cNode = XmlW3CUtil.convertFrom(xsdSchemaElement, true);

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						IBISFileHandler.writeDefaultXMLUTF8(schemaW3cNode.getOwnerDocument(), outputStream, true);

						try {
							Document schemaDom4JDoc = XmlUtil.getDocument(new ByteArrayInputStream(outputStream
									.toByteArray()));

							namespace = schemaDom4JDoc.getRootElement().attributeValue("targetNamespace");

							xsdSchemaString = XmlUtil.serialize(schemaDom4JDoc);
						} catch (Exception ex) {
							// On failure the entry falls back to location-only; namespace may
							// already hold the targetNamespace if only serialization failed.
							Tracer.error(ex);
						}

					}

				} else {

					if (schemaElement.hasContent()) {
						xsdSchemaString = schemaElement.getText();

						// Whitespace-only text counts as no inline schema.
						if (xsdSchemaString.trim().length() == 0) {
							xsdSchemaString = null;
						} else {
							// For text schemas an explicit namespace attribute wins, while for
							// embedded elements the targetNamespace always replaces it, even with
							// null when the root lacks one.
							if (namespace == null) {
								Document schemaDom4JDoc = XmlUtil.parseTextAsDocument(xsdSchemaString);
								namespace = schemaDom4JDoc.getRootElement().attributeValue("targetNamespace");
							}
						}

					}

				}

				WorkflowSchema wfSchemaDoc = null;

				// Inline content selects the constructor that also takes the text and
				// localVersion; otherwise only location and namespace are kept.
				if (xsdSchemaString != null) {
					wfSchemaDoc = new WorkflowSchemaImpl(location, namespace, xsdSchemaString, localCopyVersion,
							workflowSchemas.getXsdLocator());
				} else {
					wfSchemaDoc = new WorkflowSchemaImpl(location, namespace, workflowSchemas.getXsdLocator());
				}

				workflowSchemas.add(wfSchemaDoc);

			}

		}

		Tracer.debug("loaded schemas: " + workflowSchemas);

		return workflowSchemas;

	}

	/**
	 * schemasElement must not be null. getElementsByTagName searches all descendants in document
	 * order, so nested "Schema" elements are included too.
	 */
	public static WorkflowSchemas newInstance(final org.w3c.dom.Element schemasElement) {

		WorkflowSchemas workflowSchemas = new WorkflowSchemasImpl();

		NodeList nodeList = schemasElement.getElementsByTagName("Schema");
		for (int cnt = 0; cnt < nodeList.getLength(); cnt++) {

			org.w3c.dom.Element schemaElement = (org.w3c.dom.Element) nodeList.item(cnt);

			// URI/URI-es used to load the schema
			String location = schemaElement.getAttribute("location");

			// getAttribute returns an empty string for an absent attribute, so location, namespace
			// and localVersion are "" rather than null here.
			String namespace = schemaElement.getAttribute("namespace");

			String localCopyVersion = schemaElement.getAttribute("localVersion");

			if (schemaElement.getAttribute("name") != null && schemaElement.getAttribute("name").length() > 0) {
				// a non-empty "name" attribute takes the place of the location
				location = schemaElement.getAttribute("name");
			}

			String xsdSchemaString = null;

			// DOM

			NodeList xsdSchemaNodeList = schemaElement.getElementsByTagNameNS(
					XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");

			// Exactly one XML Schema element is required; zero or several fall through to the text
			// branch.
			if (xsdSchemaNodeList != null && xsdSchemaNodeList.getLength() == 1) {

				org.w3c.dom.Element xsdSchemaElement = (org.w3c.dom.Element) xsdSchemaNodeList.item(0);
				// parse the schema element once to get its namespace
				// then serialize it and save it together with its
				// namespace for later reference
				Element dom4jSchemaElement = XmlW3CUtil.convertToDOM4j(xsdSchemaElement, true);
				namespace = dom4jSchemaElement.attributeValue("targetNamespace");
				xsdSchemaString = XmlUtil.serialize(dom4jSchemaElement);
			} else {
				// Whitespace-only text counts as no inline schema. Absence of the namespace is
				// tested on the attribute node, because getAttribute cannot tell an absent
				// attribute from an empty one.
				if (schemaElement.getFirstChild() != null) {
					// Only the first child node's value is read, so text split across several
					// nodes is cut at the first one.
					xsdSchemaString = schemaElement.getFirstChild().getNodeValue();
					if (xsdSchemaString != null && xsdSchemaString.trim().length() == 0) {
						xsdSchemaString = null;
					} else if (schemaElement.getAttributeNode("namespace") == null) {
						Document schemaDom4JDoc = XmlUtil.parseTextAsDocument(xsdSchemaString);
						namespace = schemaDom4JDoc.getRootElement().attributeValue("targetNamespace");
					}
				}
			}

			WorkflowSchema wfSchemaDoc = null;

			if (xsdSchemaString != null) {
				wfSchemaDoc = new WorkflowSchemaImpl(location, namespace, xsdSchemaString, localCopyVersion,
						workflowSchemas.getXsdLocator());
			} else {
				wfSchemaDoc = new WorkflowSchemaImpl(location, namespace, workflowSchemas.getXsdLocator());
			}

			workflowSchemas.add(wfSchemaDoc);

		}

		// Logs the collection through its toString, one schema per line.
		Tracer.debug("loaded schemas: " + workflowSchemas);

		return workflowSchemas;

	}

}

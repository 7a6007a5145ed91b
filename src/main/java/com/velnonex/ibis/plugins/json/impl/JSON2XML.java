/*
 * Converts a JSON message into XML by walking the Jackson tree with one strategy per node type,
 * then marshalling the resulting object graph through JAXB, validated against the converter's XML
 * Schema. convert rejects empty input and builds the strategies around one shared
 * XmlDocTransformation. It stores the parsed tree there and recurses from the root. Each strategy
 * turns a JSON node into an object attached under its parent and lists the children to visit, and
 * xmlDoc receives each produced object as a root candidate. The graph is marshalled only after the
 * whole tree is built, so a schema violation surfaces during marshalling.
 */
package com.velnonex.ibis.plugins.json.impl;

import static com.fasterxml.jackson.databind.node.JsonNodeType.ARRAY;
import static com.fasterxml.jackson.databind.node.JsonNodeType.BINARY;
import static com.fasterxml.jackson.databind.node.JsonNodeType.BOOLEAN;
import static com.fasterxml.jackson.databind.node.JsonNodeType.MISSING;
import static com.fasterxml.jackson.databind.node.JsonNodeType.NULL;
import static com.fasterxml.jackson.databind.node.JsonNodeType.NUMBER;
import static com.fasterxml.jackson.databind.node.JsonNodeType.OBJECT;
import static com.fasterxml.jackson.databind.node.JsonNodeType.POJO;
import static com.fasterxml.jackson.databind.node.JsonNodeType.STRING;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.velnonex.ibis.plugins.json.InvalidJsonInputException;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.impl.strategies.NodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.ArrayNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.BooleanNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.DefaultNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.NullNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.NumberNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.ObjectNodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.processing.StringNodeProcessingStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

class JSON2XML extends JSONConverter {

	private final Logger logger = LoggerFactory.getLogger(JSON2XML.class);

	private final JSONAdapterModel model;

	public JSON2XML(JSONAdapterModel model) {
		this.model = model;
	}

	@Override
	public void convert(InputStream inputStream, OutputStream outputStream) throws IOException, VelnonexException {
		// Peeks at one byte so that empty input is reported as InvalidJsonInputException before
		// Jackson sees it; the byte is then pushed back for the parser.
		final PushbackInputStream pushbackStream = new PushbackInputStream(inputStream);
		final int firstByte = pushbackStream.read();
		if (firstByte == -1) {
			throw new InvalidJsonInputException("No input message found.");
		}
		pushbackStream.unread(firstByte);

		final XmlDocTransformation xmlDoc = new XmlDocTransformation();

		// All strategies share the same xmlDoc, so the nodes they build all go into one document
		// state.
		final Map<JsonNodeType, NodeProcessingStrategy> nodeProcessingStrategyMap = createNodeProcessingStrategyMap(
			xmlDoc);

		final JsonNode jsonNode = inputStreamToJsonNode(pushbackStream);
		// The walk below reads the root from xmlDoc, so it must be set before processNode is
		// called.
		xmlDoc.setJsonRepresentation(jsonNode);

		// The root node has no key and no parent object, so both are passed as null on the first
		// call.
		processNode(null, xmlDoc.getJsonRepresentation(), null, xmlDoc, nodeProcessingStrategyMap);

		try {
			marshall(getXmlSchema(), xmlDoc.getRootSerializationNode(), outputStream, xmlDoc);
		} catch (JAXBException e) {
			throw new VelnonexException("Cannot create XML message.", e);
		}
	}

	/**
	 * Walks depth-first: the current node is converted, then each child the strategy returns is
	 * processed with the new object as its parent. Recursion depth follows the JSON nesting, which
	 * the loader's nesting limit bounds during parsing.
	 */
	private void processNode(String key, JsonNode nextNode, Object parentNode, XmlDocTransformation xmlDoc,
			Map<JsonNodeType, NodeProcessingStrategy> nodeProcessingStrategies) {
		final NodeProcessingStrategy strategy = nodeProcessingStrategies.get(nextNode.getNodeType());
		// A node type with no entry in the map is logged and skipped, together with all of its
		// children.
		if (strategy == null) {
			logger.warn("processNode: No processing strategy found for node type {} .Using default strategy",
				nextNode.getNodeType());
			return;
		}
		final Object newNode = strategy.processNode(key, nextNode, parentNode);
		xmlDoc.setRootNodeIfNotSet(newNode);

		final List<NamedJsonNode> childMap = strategy.getChildNodes(nextNode);
		for (NamedJsonNode namedJsonNode : childMap) {
			processNode(namedJsonNode.getNodeName(), namedJsonNode.getJsonNode(), newNode, xmlDoc,
				nodeProcessingStrategies);
		}
	}

	private void marshall(Source xmlSchema, Object xmlRoot, OutputStream outputStream, XmlDocTransformation xmlDoc)
			throws JAXBException, VelnonexException {
		// Validation happens during marshalling, because the schema is attached to the Marshaller.
		final Schema schema = createXMLSchema(xmlSchema);
		if (schema == null) {
			return;
		}

		// The JAXB context is built from the runtime class of the root node held by xmlDoc, while
		// the object marshalled is the root serialization node passed in.
		final JAXBContext jaxbContext = JAXBContext.newInstance(xmlDoc.getRootNode().getClass());
		final Marshaller marshaller = jaxbContext.createMarshaller();
		marshaller.setSchema(schema);

		marshaller.marshal(xmlRoot, outputStream);

	}

	/**
	 * Returns null when no schema source exists. A source that fails to parse is reported as
	 * VelnonexException.
	 */
	private Schema createXMLSchema(Source xmlSchema) throws VelnonexException {
		if (xmlSchema == null) {
			return null;
		}

		// Uses the W3C XML Schema factory, so the source must be an XSD document.
		final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		try {
			return schemaFactory.newSchema(xmlSchema);
		} catch (SAXException e) {
			throw new VelnonexException("No XML Schema definition found.", e);
		}
	}

	private JsonNode inputStreamToJsonNode(InputStream inputStream) throws IOException {
		return new JSONMessageLoader(model).loadMessage(inputStream);
	}

	/**
	 * Maps each Jackson node type to its strategy; binary, missing and POJO nodes all use the
	 * default strategy, with a separate instance for each type. Map.of returns an immutable map
	 * and rejects duplicate keys when the map is created.
	 */
	private Map<JsonNodeType, NodeProcessingStrategy> createNodeProcessingStrategyMap(XmlDocTransformation xmlDoc) {
		return Map.of(STRING, new StringNodeProcessingStrategy(xmlDoc), OBJECT, new ObjectNodeProcessingStrategy(xmlDoc),
			ARRAY, new ArrayNodeProcessingStrategy(xmlDoc), NUMBER, new NumberNodeProcessingStrategy(xmlDoc), NULL,
			new NullNodeProcessingStrategy(xmlDoc), BOOLEAN, new BooleanNodeProcessingStrategy(xmlDoc), BINARY,
			new DefaultNodeProcessingStrategy(xmlDoc), MISSING, new DefaultNodeProcessingStrategy(xmlDoc), POJO,
			new DefaultNodeProcessingStrategy(xmlDoc));
	}
}

/*
 * Converts a JSON message into XML. Jackson parses it under the model's input limits, then
 * org.json re-parses the text and applies its generic XML mapping. The XML string is optionally
 * rewrapped under the model's root element name and prefixed with an XML declaration. It is then
 * parsed into a DOM and written out through the transformer, so generated XML that fails to parse
 * writes nothing.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class JSON2DomainXML extends JSONConverter {

	private static final String XML_NAME_SPACE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> ";

	private final JSONAdapterModel model;

	public JSON2DomainXML(JSONAdapterModel model) {
		this.model = model;
	}

	@Override
	public void convert(InputStream inputStream, OutputStream outputStream) throws IOException, VelnonexException {
		// Parse errors come from the loader as InvalidJsonInputException and propagate as they
		// are; only failures after parsing are wrapped below.
		final JsonNode jsonNode = inputStreamToJsonNode(inputStream);

		try {
			marshall(jsonNode, outputStream);
		} catch (Exception e) {
			throw new VelnonexException("Cannot create XML message.", e);
		}
	}

	private JsonNode inputStreamToJsonNode(InputStream inputStream) throws IOException {
		return new JSONMessageLoader(model).loadMessage(inputStream);
	}

	private void marshall(JsonNode jsonNode, OutputStream outputStream) throws VelnonexException {
		// The Jackson tree is turned back into JSON text because org.json needs its own JSONObject
		// for XML.toString.
		final String jsonData = jsonNode.toString();

		// A top-level value that is not a JSON object makes this constructor throw, and convert
		// wraps that as VelnonexException.
		final JSONObject jsonObj = new JSONObject(jsonData);

		final String xmlData = XML.toString(jsonObj);

		final String xml = getXML(xmlData);

		try {
			final DocumentBuilder builder = XMLProcessorUtil.getDocumentBuilder(false);

			final Document document = builder.parse(new InputSource(new StringReader(xml)));

			final Transformer aTransformer = XMLProcessorUtil.getTransformer();

			final Source src = new DOMSource(document);
			final Result dest = new StreamResult(outputStream);
			aTransformer.transform(src, dest);
			aTransformer.clearParameters();

		} catch (Exception e) {
			throw new VelnonexException("Not able to create valid xml.", e);
		}

	}

	/**
	 * When a root element name is set, replaces the outermost tag: the text between the first '<'
	 * and the first '>' is taken as the old root name, and the opening tag and a closing tag of
	 * that length are trimmed. Example: '<a><b>1</b></a>' with root 'root' gives firstIndexEnd 2,
	 * rootNode 'a', closing length 4, substring(3, 11) '<b>1</b>', and finally
	 * '<root><b>1</b></root>' after the declaration.
	 */
	private String getXML(String xmlData) {
		final String rootElement = model.getRootElementName();
		if (StringUtil.isSet(rootElement)) {
			final int firstIndexOpen = xmlData.indexOf("<");
			final int firstIndexEnd = xmlData.indexOf(">");
			final String rootNode = xmlData.substring(firstIndexOpen + 1, firstIndexEnd);
			final int lastRootNodeLength = ("</" + rootNode + ">").length();
			final int xmlDataLength = xmlData.length();
			String tmpXmlData = xmlData.substring(firstIndexEnd + 1, xmlDataLength - lastRootNodeLength);
			return XML_NAME_SPACE + "<" + rootElement + ">" + tmpXmlData + "</" + rootElement + ">";

		} else {
			// Without a root name the org.json output is kept as it is, with only the declaration
			// in front.
			return XML_NAME_SPACE + xmlData;
		}
	}

}

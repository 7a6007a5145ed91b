package com.velnonex.ibis.xsltext;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.velnonex.ibis.utils.xpath.function.ISVariableExistsFunction;
import com.velnonex.ibis.utils.xpath.function.ISVariableHasValueFunction;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerException;

import net.sf.saxon.dom.NodeOverNodeInfo;

import org.jaxen.FunctionCallException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ISFunctions {

	private ISFunctions() {
		//hide the constructor - this is a utility class
	}

	public static String serialize(NodeList nodes) throws TransformerException {
		return serialize(nodes, null);
	}

	/**
	 * Function for converting a {@link NodeList} to a {@link String}
	 */
	public static String serialize(NodeList nodes, String encoding) throws TransformerException {
		// An empty list yields an empty string, with no XML declaration.
		if (nodes.getLength() == 0) {
			return "";
		}

		if (nodes.getLength() > 1) {
			// only a single item is supported as the first argument
			throw new java.lang.IllegalArgumentException("A sequence of more than one item is not allowed as the first argument of isxp:serialize()");
		}

		// Exactly one node is left here, so item 0 is the whole input.
		Node n = nodes.item(0);

		/*
		 * Only document nodes get the XML declaration.
		 */
		boolean omitXMLDeclaration = !(n.getNodeType() == Node.DOCUMENT_NODE);

		return convertToString(n,encoding,omitXMLDeclaration);
	}

	/**
	 * The declared encoding of the owning document is used, or the node's own if it is a document.
	 * Saxon NodeOverNodeInfo wrappers and nodes without a declared encoding always get UTF-8.
	 */
	private static String getEncodingFromNode(Node n){
		String encodingToUse = null;
		if(!(n instanceof NodeOverNodeInfo)){
			Document nodeDoc = n instanceof Document ? (Document)n : n.getOwnerDocument();
			if(nodeDoc != null && StringUtil.isSet(nodeDoc.getXmlEncoding())){
				encodingToUse = nodeDoc.getXmlEncoding();
			}
		}
		if(StringUtil.isNotSet(encodingToUse)){
			encodingToUse = "UTF-8";
		}
		return encodingToUse;
	}

	public static String convertToString(Node n, String encoding, boolean omitXMLDeclaration) throws TransformerException{
		StringWriter sw = new StringWriter();
		// A caller-supplied encoding wins; only a missing or unset one falls back to the node's
		// document.
		if(StringUtil.isNotSet(encoding)){
			encoding = getEncodingFromNode(n);
		}
		XmlW3CUtil.convertToWriter(n, sw, false, encoding, omitXMLDeclaration);
		return sw.toString();
	}

	public static String convertToString(Node n) throws TransformerException{
		String encodingToUse = getEncodingFromNode(n);
		return convertToString(n, encodingToUse);
	}

	public static String convertToString(Node n, String encoding) throws TransformerException{
		// Same rule as serialize: only document nodes get the XML declaration.
		boolean omitXMLDeclaration = n.getNodeType() != Node.DOCUMENT_NODE;
		return convertToString(n, encoding, omitXMLDeclaration);

	}

	public static Node deserialize(String xml) throws Exception {
		// The UTF-8 BOM is stripped before parsing. The root element is returned, not the
		// document.
		xml = XmlUtil.removeUTF8BOM(xml);
		Document newDoc = XmlW3CUtil.convertFrom(xml);
		return newDoc.getDocumentElement();
	}

	public static Node deserialize(String xml, boolean ignoreDTD) throws Exception {
		xml = XmlUtil.removeUTF8BOM(xml);
		Document newDoc = XmlW3CUtil.convertFrom(xml, ignoreDTD);
		return newDoc.getDocumentElement();
	}

	public static String decode(String text) {
		return Misc.decode(text);
	}

	public static String decode(String text, String characterSet) throws UnsupportedEncodingException {
		return Misc.decode(text, characterSet);
	}

	public static String encode(String text) {
		return Misc.encode(text);
	}

	public static String encode(String text, String characterSet) throws UnsupportedEncodingException {
		return Misc.encode(text, characterSet);
	}
	
	/**
	 * xpath extension function to check if a variable context exists.
	 * i.e. variableExists(${@env/process/name})
	 * 
	 * @param variables the variables to check for existance
	 * @return true if the variable context exists; false otherwise
	 */
	public static boolean variableExists(final Object... variables) throws FunctionCallException {
		// With no arguments the lookup is never called and the result is false.
		if (variables.length == 0) {
			return false;
		}
		// The list is a fixed-size view over the varargs array.
		List<Object> arguments = Arrays.asList(variables);
		return ISVariableExistsFunction.variableExists(arguments);
	}
	
	/**
	 * xpath extension function to check if a variable context has a value.
	 * i.e. variableHasValue(${@env/process/name})
	 * 
	 * @param variables the variables to check if they have a value
	 * @return true if the variable context has a value; false otherwise
	 */
	public static boolean variableHasValue(final Object... variables) throws FunctionCallException {
		if (variables.length == 0) {
			return false;
		}
		List<Object> arguments = Arrays.asList(variables);
		return ISVariableHasValueFunction.variableHasValue(arguments);
	}

}

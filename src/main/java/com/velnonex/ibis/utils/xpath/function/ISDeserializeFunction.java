package com.velnonex.ibis.utils.xpath.function;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import org.dom4j.Node;
import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:deserialize()
 *
 */
public class ISDeserializeFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_DESERIALIZE = new QName(IS_NAMESPACE_URI, "deserialize");

	/** {@inheritDoc} */
	@Override
	public QName getQName() {
		return QNAME_FUNCTION_IS_DESERIALIZE;
	}

	/** {@inheritDoc} */
	@Override
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		String stringToDeserialize = null;
		boolean ignoreDTD = false;
		// One argument parses with ignoreDTD false. Two arguments need a string, then a boolean.
		// Any other count fails.
		if (args.size() == 1) {
			if (args.get(0) instanceof String) {
				stringToDeserialize = (String) args.get(0);
			}
			else {
				throw new FunctionCallException("Required item type of first argument of isxp:deserialize() is xs:string");
			}
		}
		else if (args.size() == 2) {
			if (args.get(0) instanceof String) {
				stringToDeserialize = (String) args.get(0);
			}
			else {
				throw new FunctionCallException("Required item type of first argument of isxp:deserialize() is xs:string");
			}
			
			// A second argument of the wrong type is rejected here, not ignored as in encode and
			// decode.
			if (args.get(1) instanceof Boolean) {
				ignoreDTD = (Boolean) args.get(1);
			}
			else {
				throw new FunctionCallException("Required item type of second argument of isxp:deserialize() is xs:boolean");
			}
		}
		else {
			throw new FunctionCallException("Function isxp:deserialize() must have 1 argument");
		}

		return deserialize(stringToDeserialize, ignoreDTD);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("restriction")
	@Override
	public Object evaluate(@SuppressWarnings("rawtypes") List args) throws XPathFunctionException {
		try {
			// call() never reads the context, so the JAXP path can pass null.
			return call(null, args);
		} catch (FunctionCallException e) {
			throw new XPathFunctionException(e.getMessage());
		}
	}

	/**
	 * takes a string representation of an XML document and creates the DOM Node representing the corresponding document
	 * @param stringToDeserialize string representation of the XML document
	 * @return a Node functioning as the document node of the deserialized XML
	 * @throws FunctionCallException if XML could not be deserialized
	 */
	public static Node deserialize(String stringToDeserialize) throws FunctionCallException {
		// This keeps the one-argument behaviour of call(), with ignoreDTD false.
		return deserialize(stringToDeserialize, false);
	}

	/**
	 * takes a string representation of an XML document and creates the DOM Node representing the corresponding document
	 * @param stringToDeserialize string representation of the XML document
	 * @param ignoreDTD DTD handling flag passed on to the parser
	 * @return a Node functioning as the document node of the deserialized XML
	 * @throws FunctionCallException if XML could not be deserialized
	 */
	public static Node deserialize(String stringToDeserialize, boolean ignoreDTD) throws FunctionCallException {
		Node createdNode = null;

		try {
			// Any leading UTF-8 byte order mark is removed before the text reaches the parser.
			stringToDeserialize = XmlUtil.removeUTF8BOM(stringToDeserialize);
			createdNode = XmlUtil.getDocument(new StringReader(stringToDeserialize), ignoreDTD);
		} catch (VelnonexException e) {
			// Parser failures are rewrapped with the cause kept, so callers only handle
			// FunctionCallException.
			throw new FunctionCallException("error deserializing string", e);
		}

		return createdNode;
	}

}

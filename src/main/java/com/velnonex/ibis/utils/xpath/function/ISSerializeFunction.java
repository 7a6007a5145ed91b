package com.velnonex.ibis.utils.xpath.function;

import com.velnonex.ibis.utils.XmlUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import net.sf.saxon.value.SequenceExtent;

import org.dom4j.Node;
import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:serialize()
 *
 */
public class ISSerializeFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_SERIALIZE = new QName(IS_NAMESPACE_URI, "serialize");

	/** {@inheritDoc} */
	@Override
	public QName getQName() {
		return QNAME_FUNCTION_IS_SERIALIZE;
	}

	/** {@inheritDoc} */
	@Override
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		// A null encoding means none was given, and it is passed on to XmlUtil.serialize as is.
		String encoding = null;
		Object firstParam = null;

		if (args.size() == 1) {
			firstParam = args.get(0);
		}
		else if (args.size() == 2) {
			// The encoding is taken via toString(), so any type is accepted. A null second
			// argument leaves the encoding null.
			firstParam = args.get(0);
			//optional encoding
			encoding = (args.get(1) == null) ? null : args.get(1).toString();
		}
		else {
			throw new FunctionCallException("Function isxp:serialize() must have 1 or 2 arguments");
		}

		Node nodeToSerialize = getNodeToSerialize(firstParam);

		return serialize(nodeToSerialize, encoding);
	}

	/**
	 * according to the type, the first argument for serialize has to be checked and the relevant node to serialize determined
	 * @param firstParam either a Node or a List of Serializable to determine and return the relevant Node to serialize
	 * @return the relevant Node to serialize
	 * @throws FunctionCallException on processing errors
	 */
	private Node getNodeToSerialize(Object firstParam) throws FunctionCallException {
		// This stays null for a null argument, an empty list, a list whose first item is not a
		// Node, or an empty sequence. serialize() then returns an empty string.
		Node nodeToSerialize = null;

		//if the first argument is a node, make no further checks
		if (firstParam instanceof Node) {
			nodeToSerialize = (Node) firstParam;
		}

		//if the first argument is a list of nodes, the first node must be serialized 
		else if (firstParam instanceof List) {
			// Only the first item is used, and later items are ignored.
			@SuppressWarnings("unchecked")
			List<Serializable> nodeList = (List<Serializable>) firstParam;
			//use first element for serialization, if the list is not empty and the first element is a node
			if (!nodeList.isEmpty() && (nodeList.get(0) instanceof Node)) {
				nodeToSerialize = (Node) nodeList.get(0);
			}
		}

		//if the first argument is a non-empty Sequence, an exception must be thrown
		else if (firstParam instanceof SequenceExtent) {
			SequenceExtent sequenceExtent = (SequenceExtent) firstParam;

			// A non-empty sequence is rejected, while an empty one falls through with no node.
			if (sequenceExtent.getLength() > 0) {
				throw new FunctionCallException("A sequence of more than one item is not allowed as the first argument of isxp:serialize()");
			}
		}

		//else if firstParam is any object but null, then throw exception because of illegal type
		else {
			// A null argument is treated as empty, not as a type error.
			if (firstParam != null) {
				throw new FunctionCallException("Required item type of first argument of isxp:serialize() is node()");
			}
		}

		return nodeToSerialize;
	}

	/** {@inheritDoc} */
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
	 * serializes the given DOM node to a string representation of the XML document
	 * @param nodeToSerialize the DOM node able to represent an XML document  
	 * @param encoding the encoding for the serialized XML
	 * @return string representation of the document serialized to the according encoding
	 * @throws FunctionCallException when serialization fails
	 */
	public static String serialize(Node nodeToSerialize, String encoding) throws FunctionCallException {
		String outputString;

		// A missing node yields an empty string rather than an error.
		if (nodeToSerialize != null) {
			try {
				outputString = XmlUtil.serialize(nodeToSerialize, encoding);
			} catch (UnsupportedEncodingException e) {
				throw new FunctionCallException("Unsupported encoding '" + encoding + "'");
			}
		}
		else {
			outputString = "";
		}

		return outputString;
	}

}

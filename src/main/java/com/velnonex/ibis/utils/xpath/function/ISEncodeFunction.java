package com.velnonex.ibis.utils.xpath.function;

import com.velnonex.ibis.utils.Encoder;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:encode()
 *
 */
public class ISEncodeFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_ENCODE = new QName(IS_NAMESPACE_URI, "encode");

	/** {@inheritDoc} */
	@Override
	public QName getQName() {
		return QNAME_FUNCTION_IS_ENCODE;
	}

	/**
	 * checks input parameters and delegates to encode
	 * @see com.velnonex.ibis.utils.xpath.function.XPathExtFunction#call(org.jaxen.Context, java.util.List)
	 */
	@Override
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		String stringToEncode = null;
		String encoding = "UTF-8";

		// The argument count is checked first, so args.get(0) below cannot go out of range.
		if ((args.size() != 1) && (args.size() != 2)) {
			throw new FunctionCallException("Function isxp:encode() must have 1 or 2 arguments");
		}

		if (args.get(0) instanceof String) {
			stringToEncode = (String) args.get(0);
		}
		else {
			throw new FunctionCallException("Required item type of first argument of isxp:encode() is xs:string");
		}

		//optional encoding
		if (args.size() == 2) {
			// A second argument that is not a string is ignored, and UTF-8 stays in effect.
			if (args.get(1) instanceof String) {
				encoding = (String) args.get(1);
			}
		}

		return encode(stringToEncode, encoding);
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
	 * processes the encoding as specified by the given string
	 * @param stringToEncode the plain text string to encode
	 * @param encoding the encoding to apply on the incoming string
	 * @return the encoded string
	 * @throws FunctionCallException on any processing error
	 */
	public static String encode(String stringToEncode, String encoding) throws FunctionCallException {
		String resultingString;

		//apply encoding
		byte[] encodedArray;
		try {
			// The text becomes bytes in this charset before Encoder.encodeXslt runs. The same text
			// gives different output per charset, so decode needs the same charset to get it back.
			encodedArray = stringToEncode.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new FunctionCallException("Unsupported encoding '" + encoding + "'", e);
		}

		//encode byte array
		resultingString = new String(Encoder.encodeXslt(encodedArray));

		return resultingString;
	}

}

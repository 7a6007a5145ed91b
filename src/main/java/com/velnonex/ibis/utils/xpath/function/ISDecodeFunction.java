package com.velnonex.ibis.utils.xpath.function;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:decode()
 *
 */
public class ISDecodeFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_DECODE = new QName(IS_NAMESPACE_URI, "decode");

	/** {@inheritDoc} */
	@Override
	public QName getQName() {
		return QNAME_FUNCTION_IS_DECODE;
	}

	/** {@inheritDoc} */
	@Override
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		String stringToDecode = null;
		String encoding = "UTF-8";

		// The argument count is checked before any argument is read, so args.get(0) below cannot
		// go out of range. Zero or three or more arguments fail here.
		if ((args.size() != 1) && (args.size() != 2)) {
			throw new FunctionCallException("Function isxp:decode() must have 1 or 2 arguments");
		}

		if (args.get(0) instanceof String) {
			stringToDecode = (String) args.get(0);
		}
		else {
			throw new FunctionCallException("Required item type of first argument of isxp:decode() is xs:string");
		}

		//optional encoding
		if (args.size() == 2) {
			// A second argument that is not a string is ignored, and UTF-8 stays in effect.
			if (args.get(1) instanceof String) {
				encoding = (String) args.get(1);
			}
		}

		return decode(stringToDecode, encoding);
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
	 * takes an encoded string and returns a decoded plain string represented in the given encoding
	 * @param stringToDecode the encoded string
	 * @param encoding the encoding to use and assume for the plain string
	 * @return the same string in plain representation with the given encoding
	 * @throws FunctionCallException in case of processing errors
	 */
	public static String decode(String stringToDecode, String encoding) throws FunctionCallException {
		String resultingString;

		//apply encoding
		try {
			// The decoded bytes are read as text in the given charset. An unknown charset name is
			// reported as a FunctionCallException.
			resultingString = new String(Encoder.decodeXslt(stringToDecode), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new FunctionCallException("Unsupported encoding '" + encoding + "'", e);
		}

		//check for illegal characters
		String invalidCharHexString = XmlUtil.getFirstInvalidXMLCharacterAsHexString(resultingString);
		// Decoded text containing a character not allowed in XML is rejected rather than returned.
		// The message carries the first such character in hex.
		if (invalidCharHexString != null) {
			throw new FunctionCallException("Illegal character found in decoded string: #" + invalidCharHexString);
		}

		return resultingString;
	}

}

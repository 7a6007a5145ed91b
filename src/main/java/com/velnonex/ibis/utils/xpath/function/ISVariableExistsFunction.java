package com.velnonex.ibis.utils.xpath.function;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:variableExists()
 *
 */
public class ISVariableExistsFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_VARIABLE_EXISTS = new QName(IS_NAMESPACE_URI, "variableExists");

	/**
	 * The name with its prefix, built as "isxp" + ":" + "variableExists" to give
	 * "isxp:variableExists".
	 */
	public static final String FUNCTION_NAME = (IS_NAMESPACE_PREFIX + ":").concat(QNAME_FUNCTION_IS_VARIABLE_EXISTS.getLocalPart());
	
	/** {@inheritDoc} */
	@Override
	public QName getQName() {
		return QNAME_FUNCTION_IS_VARIABLE_EXISTS;
	}

	/**
	 * @see com.velnonex.ibis.utils.xpath.function.XPathExtFunction#call(org.jaxen.Context, java.util.List)
	 */
	@Override
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		// At least one argument is required. Otherwise the loop below would return true with
		// nothing checked.
		if (args.isEmpty()) {
			throw new FunctionCallException("Function isxp:variableExists() must have atleast 1 argument");
		}
		return variableExists(args);
	}

	/**
	 * @see com.velnonex.ibis.utils.xpath.function.XPathExtFunction#evaluate(java.util.List)
	 */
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
	 * checks if all variables are set
	 * @param variableList list of all variables to check if they are bound to values
	 * @return true if all variables are bound to values, false else
	 * @throws FunctionCallException when an error occurs
	 */
	public static boolean variableExists(List<Object> variableList) throws FunctionCallException {
		try {
			for (Object variable : variableList) {
				// A null argument, or an empty ArrayList, counts as not bound. The first such
				// argument ends the check with false.
				if (variable == null) {
					return false;
				}
				
				// Only ArrayList is tested for emptiness, so an empty list of any other type still
				// counts as bound.
				if (variable instanceof ArrayList) {
					if (((ArrayList<?>) variable).isEmpty()) {
						return false;
					}
				}
			}

			return true;
		} catch (Exception e) {
			throw new FunctionCallException("Error in input string", e);
		}
	}

}

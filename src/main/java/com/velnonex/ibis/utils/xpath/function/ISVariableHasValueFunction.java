package com.velnonex.ibis.utils.xpath.function;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunctionException;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;

/**
 * extension for Jaxen XPath function is:variableHasValue()
 *
 */
public class ISVariableHasValueFunction implements XPathExtFunction {

	private static final QName QNAME_FUNCTION_IS_VARIABLE_EXISTS = new QName(IS_NAMESPACE_URI, "variableHasValue");

	/**
	 * The name with its prefix, built as "isxp" + ":" + "variableHasValue" to give
	 * "isxp:variableHasValue".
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
			throw new FunctionCallException("Function isxp:variableHasValue() must have atleast 1 argument");
		}
		return variableHasValue(args);
	}

	/**
	 * @see com.velnonex.ibis.utils.xpath.function.XPathExtFunction#evaluate(java.util.List)
	 */
	@Override
	public Object evaluate(@SuppressWarnings("rawtypes") List args) throws XPathFunctionException {
		try {
			return call(null, args);
		} catch (FunctionCallException e) {
			throw new XPathFunctionException(e.getMessage());
		}
	}

	/**
	 * checks if all variables have a value that is set
	 * @param variableList list of all variables to check if they are bound to values
	 * @return true if all variables are bound to values, false else
	 * @throws FunctionCallException when an error occurs
	 */
	public static boolean variableHasValue(List<Object> variableList) throws FunctionCallException {
		try {
			// This uses the same null and empty-ArrayList checks as variableExists, plus the
			// value's text must be set. A bound variable can still fail here.
			for (Object variable : variableList) {
				if (variable == null) {
					return false;
				}
				
				if (variable instanceof ArrayList) {
					if (((ArrayList<?>) variable).isEmpty()) {
						return false;
					}
				}

				//check that the value is set
				if (StringUtil.isNotSet(variable.toString())) {
					// StringUtil.isNotSet decides on toString(). For a non-empty list, that is the
					// list's own string form, not its items.
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			// Any runtime exception, for instance one thrown from toString(), is wrapped so
			// callers only see FunctionCallException.
			throw new FunctionCallException("Error in input string", e);
		}
	}

}

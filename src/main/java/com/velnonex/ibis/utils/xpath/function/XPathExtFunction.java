package com.velnonex.ibis.utils.xpath.function;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;

import org.jaxen.Function;

/**
 * extends {@link Function} and {@link XPathFunction}, implementing classes are
 * interpretable with Jaxen and normal XPath Implementations
 */
public interface XPathExtFunction extends Function, XPathFunction {

	/**
	 * Every getQName() in this package puts its local name under this URI. The FUNCTION_NAME
	 * constants use the prefix below.
	 */
	public static final String IS_NAMESPACE_URI = "http://velnonex.com/xpath/";
	public static final String IS_NAMESPACE_PREFIX = "isxp";

	/**
	 * delivers the qualified name for this custom function
	 * @return the qualified name for this custom function
	 */
	public QName getQName();

}

package com.velnonex.ibis.configuration.utils.xsd;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Represents an XML attribute. It expects it as child of an complex type. The
 * attribute has a DataType specification.
 * 
 */
public interface XsdAttribute extends XsdNode {

	/**
	 * 
	 * @return whether the use value is required, the value for the use
	 *         attribute can be: optional, prohibited or required; it is
	 *         optional as default
	 */
	public String use();

	/**
	 * Retrieves the instance attribute for the schema attribute from the
	 * element in a xml document.
	 * 
	 * @param node
	 *            the instance element
	 * @return the matching attribute of the element
	 */
	public Attribute getInstanceAttribute(Element node);
}

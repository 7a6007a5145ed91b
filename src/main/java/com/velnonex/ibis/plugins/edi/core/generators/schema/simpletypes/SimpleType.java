package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

/**
 * The returned restriction is the point where callers add further facets.
 */
public interface SimpleType {

	/**
	 * Appends this {@link SimpleType} to the parentElement.
	 * 
	 * @return the restriction {@link Element} of the appended simple type
	 */
	public abstract Element appendSimpleType(Element parentElement);

}

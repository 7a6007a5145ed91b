/*
 * A type reference whose getTopLevel narrows to the referenced top-level type.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdTypeReference extends XsdType, XsdReference {
	@Override
	public XsdTypeTopLevel getTopLevel();
}

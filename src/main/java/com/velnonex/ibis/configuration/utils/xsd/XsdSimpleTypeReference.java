/*
 * A simple type reference whose getTopLevel narrows to the referenced top-level simple type.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdSimpleTypeReference extends XsdSimpleType,
		XsdTypeReference {
	@Override
	public XsdSimpleTypeTopLevel getTopLevel();
}

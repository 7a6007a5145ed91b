/*
 * A complex type reference whose target narrows to a top-level complex type.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdComplexTypeReference extends XsdComplexType,
		XsdTypeReference {

	public XsdComplexTypeTopLevel getTopLevel();
}

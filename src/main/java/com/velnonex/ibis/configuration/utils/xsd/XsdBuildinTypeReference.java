/*
 * A built-in type reference whose target narrows to a top-level built-in type.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdBuildinTypeReference extends XsdBuildinType,
		XsdTypeReference {

	@Override
	public XsdBuildinTypeTopLevel getTopLevel();
}

/*
 * An attribute reference whose target narrows to a top-level attribute.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdAttributeReference extends XsdAttribute, XsdNodeReference {

	@Override
	public XsdAttributeTopLevel getTopLevel();
}

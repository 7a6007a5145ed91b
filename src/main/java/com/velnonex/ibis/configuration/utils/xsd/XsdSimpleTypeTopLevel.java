/*
 * A top-level simple type that keeps its referencing simple types; callers add and remove those
 * references explicitly.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdSimpleTypeTopLevel extends XsdSimpleType, XsdTypeTopLevel {
	@Override
	public List<XsdSimpleTypeReference> getReferences();
	public void addReference(XsdSimpleTypeReference reference);
	public void removeReference(XsdSimpleTypeReference reference);
}

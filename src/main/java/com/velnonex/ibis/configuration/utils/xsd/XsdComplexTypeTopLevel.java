package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * a top level complex type, which can be referenced.
 */
public interface XsdComplexTypeTopLevel extends XsdComplexType, XsdTypeTopLevel {

	/**
	 * Lists only complex type references, matching addReference and removeReference.
	 */
	public List<XsdComplexTypeReference> getReferences();

	public void addReference(XsdComplexTypeReference ref);

	public void removeReference(XsdComplexTypeReference ref);
}

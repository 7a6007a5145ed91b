/*
 * A top-level built-in type that adds, removes and lists the built-in type references pointing at
 * it.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdBuildinTypeTopLevel extends XsdBuildinType,
		XsdTypeTopLevel {

	public List<XsdBuildinTypeReference> getReferences();

	public void addReference(XsdBuildinTypeReference ref);

	public void removeReference(XsdBuildinTypeReference ref);
}

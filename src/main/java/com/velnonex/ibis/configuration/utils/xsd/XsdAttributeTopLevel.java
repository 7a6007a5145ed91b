/*
 * A top-level attribute that adds, removes and lists the attribute references pointing at it.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdAttributeTopLevel extends XsdAttribute, XsdTopLevel {

	@Override
	List<XsdAttributeReference> getReferences();

	void addReference(XsdAttributeReference ref);

	void removeReference(XsdAttributeReference ref);
}

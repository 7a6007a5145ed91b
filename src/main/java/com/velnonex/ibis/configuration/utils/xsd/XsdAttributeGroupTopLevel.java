/*
 * A top-level attribute group that adds, removes and lists the attribute-group references pointing
 * at it.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdAttributeGroupTopLevel extends XsdAttributeGroup,
		XsdTopLevel {

	@Override
	List<XsdAttributeGroupReference> getReferences();

	void addReference(XsdAttributeGroupReference ref);

	void removeReference(XsdAttributeGroupReference ref);

}

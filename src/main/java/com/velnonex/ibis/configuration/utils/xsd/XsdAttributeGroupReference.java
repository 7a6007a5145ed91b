package com.velnonex.ibis.configuration.utils.xsd;

/**
 * Represents a reference to a separately defined XsdAttributeGroupTopLevel.
 */
public interface XsdAttributeGroupReference extends XsdAttributeGroup,
		XsdReference {

	/**
	 * @return the referenced attribute group
	 */
	XsdAttributeGroup getTopLevelAttributeGroup();

}

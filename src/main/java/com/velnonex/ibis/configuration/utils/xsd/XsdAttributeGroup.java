package com.velnonex.ibis.configuration.utils.xsd;

/**
 * An attribute group. These groups can be included into complex types.
 */
public interface XsdAttributeGroup extends XsdContainer {
	// NOP
}

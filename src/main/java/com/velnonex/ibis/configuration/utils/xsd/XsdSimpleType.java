package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdSimpleType extends XsdType {
	
	/**
	 * @return all the parents enumeration facets from super to sub ! If the
	 *         direct parent restriction has one enumeration, only this will be
	 *         returned, because its higher in hierarchy
	 */
	public List<String> getApprovedValues();
	
	/**
	 * Returns a list, so a union can expose several member types.
	 */
	public List<XsdType> getUnionMemberTypes();
	
}

package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * Defines operations for any XsdBit that contains or may contain other XsdBits.
 * 
 * 
 */
public interface XsdContainer extends XsdBit {

	/**
	 * May come back incomplete when children were dropped to save memory; reinitChildren rebuilds
	 * them.
	 */
	List<XsdBit> getChildren();

	/**
	 * Reinitializes the children if they have been removed for
	 * performance-memory-improvement reasons.
	 */
	List<XsdBit> reinitChildren();

	List<XsdBit> getChildren(String filter);

	/**
	 * Collects children deeply for the allowed <code>types</code>.
	 * 
	 * @param resultChildren
	 *            {@link List} to collect children in.
	 * @param types
	 *            types allowed
	 */
	void getChildrenDeep(List<XsdBit> resultChildren, int... types);

	void removeChild(XsdBit child);

	/**
	 * delta is an offset from the child's current position in the list.
	 */
	boolean moveChild(XsdBit child, int delta);

	void addChild(XsdBit child);

	void addChild(XsdBit child, int index);

}

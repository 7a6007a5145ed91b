package com.velnonex.ibis.utils.diff;

import org.dom4j.Element;

/**
 * An identity generator allows advanced identification of nodes to a parent.
 * An example is to identify nodes based on their name or rest.
 *
 */
public interface IdentityGenerator {

	/**
	 * Calculates the node specific part of a valid path for the given element
	 *
	 * @param element the node to calculate the path to
	 * @return the unique path part, i.e. Property[@name='example']
	 */
	public String getIdentityPath(Element element);

	/**
	 * Calculates an identity-value representing and identify the element
	 *
	 * @param element the element to calulate the identity from
	 * @return an identity value
	 */
	public Object getIdentityValue(Element element);
}

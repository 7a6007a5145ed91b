package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * This interface indicates a CompoundDrawElement which can manage anchored children. 
 * In the designer the parent DrawElement pass its translations and painting methods to the child DrawElements. 
 */
public interface CompoundDrawElement extends DrawElement {

	/**
	 * The static test mode point helpers of AnchoredChildren depend on this.
	 */
	public AnchoredChildren getAnchoredChildren();
}

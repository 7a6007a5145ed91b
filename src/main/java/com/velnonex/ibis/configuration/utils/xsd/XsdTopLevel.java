/*
 * A top-level bit that exposes the references pointing at it.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

public interface XsdTopLevel extends XsdBit {
	
	public List<? extends XsdReference> getReferences();
	
}

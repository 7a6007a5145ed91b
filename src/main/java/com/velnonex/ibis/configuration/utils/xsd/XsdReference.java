/*
 * A bit that is linked to the top-level declaration it refers to, which can be read and replaced.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdReference extends XsdBit {
	public XsdTopLevel getTopLevel();
	public void setTopLevel(XsdTopLevel topLevel);
}

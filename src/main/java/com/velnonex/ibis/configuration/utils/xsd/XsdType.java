package com.velnonex.ibis.configuration.utils.xsd;

import java.util.List;

/**
 * every XsdNode can have a XsdType instance
 */
public interface XsdType extends XsdContainer, XsdRedefined {

	/**
	 * The restriction is exposed directly and also counts as an XsdDerivation, since
	 * XsdRestriction extends it.
	 */
	public XsdRestriction getRestriction();
	public void setRestriction(XsdRestriction restriction);
	public List<XsdDerivation> getDerivations();
	public XsdDerivation getDerivation();
	public XsdDerivation removeDerivation();
	
	/**
	 * @return false if it is a simple type, otherwise true
	 */
	public boolean isComplexType();
	
	public boolean isAnyType();
	public boolean isNumeric();
	
	public boolean isImplicit();
}

package com.velnonex.ibis.configuration.utils.xsd;

/**
 * Links a redefining XsdBit and its base in both directions. Each side is set by its own setter.
 */
public interface XsdRedefined {

	/**
	 * sets the base that is redefined by this XsdBit
	 * 
	 * @param redefinedBase
	 */
	public void setRedefineBase(XsdBit redefinedBase);

	/**
	 * @return the base that is redefined by this XsdBit
	 */
	public XsdBit getRedefineBase();

	/**
	 * @return the XsdBit that redefines this XsdBit, while overriding the base
	 */
	public XsdBit getRedefinedBy();

	/**
	 * this method can only be used with the base for redefinition
	 */
	public void setRedefinedBy(XsdBit redefinedBy);
	
}

package com.velnonex.ibis.utils.property;

/**
 * This class describes the functionality to
 * filter properties for creating objects
 * from properties
 * 
 * 
 */
public interface IBISPropertyNameFilter {

	/**
	 * will check whether the property will be used
	 * for object creation
	 * 
	 * @param propertyName the property to check
	 * @return true if the property is accepted
	 */
	public boolean accept(String propertyName);
		
}

package com.velnonex.ibis.configuration.module;

/**
 * 
 * Interface for ModuleDataSelectors to specify the selection of
 * modules (ModuleData).
 * 
 *
 */
public interface ModuleDataSelector {
	
	/**
	 * @param moduleData the data to check
	 * @return true if module data is accepted
	 */
	public boolean accepts(ModuleData moduleData);

}

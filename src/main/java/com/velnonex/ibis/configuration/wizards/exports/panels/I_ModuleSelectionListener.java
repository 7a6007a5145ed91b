package com.velnonex.ibis.configuration.wizards.exports.panels;

/**
 * Listener that listens to the selection of a module
 * 
 */
public interface I_ModuleSelectionListener {

	/**
	 * Will be called if a module has been selected
	 * 
	 * @param e
	 *            module selection event
	 */
	public void moduleSelectionChanged(ModuleSelectionEvent e);
}

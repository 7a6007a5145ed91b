package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * I_ConnectorPlugin
 */
public interface I_ConnectorPlugin extends I_ModulePlugin {

	/**
	 * Returns the features of the corresponding connector
	 *
	 * @return ConnectorFeatures
	 */
	public ConnectorFeatures getFeatures( ModulePropertyHandler moduleProperties );
}

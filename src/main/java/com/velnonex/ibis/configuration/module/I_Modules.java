package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.Singleton;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * Common lookup for one source of module data. A lookup returns null when the module is unknown to
 * that source.
 */
public interface I_Modules extends Singleton
{

	public void loadModules();

	public ModuleData getModuleData(ModuleKey moduleKey);

	/**
	 * Returns the module configuration data
	 *
	 * @param aModule
	 *            the module
	 * @return the modules configration data, if it exists, otherwise null
	 */
	public ModuleData getModuleData(I_WorkflowModule aModule);

	public ModulePropertyHandler getModulePropertyHandler(ModuleKey moduleKey);

	public void removeModuleData(ModuleData moduleData);

}

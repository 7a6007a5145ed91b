/*
 * Carries the module data from before and after a rename and a flag telling whether this toolset
 * started it; unlike the move event it has no target group.
 */
package com.velnonex.ibis.configuration.module;

public class ModuleRenamedEventData
{
	private ModuleData oldModuleData;
	private ModuleData newModuleData;
	private boolean fromThisToolsetInitiated;

	public ModuleRenamedEventData(ModuleData oldModuleData, ModuleData newModuleData,
			boolean fromThisToolsetInitiated)
	{
		this.oldModuleData = oldModuleData;
		this.newModuleData = newModuleData;
		this.fromThisToolsetInitiated = fromThisToolsetInitiated;
	}

	public ModuleData getOldModuleData()
	{
		return oldModuleData;
	}

	public ModuleData getNewModuleData()
	{
		return newModuleData;
	}

	public boolean isFromThisToolsetInitiated()
	{
		return fromThisToolsetInitiated;
	}
}

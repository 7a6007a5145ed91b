/*
 * Carries the module data from before and after a move, the name of the target group, and a flag,
 * set by whoever builds it, telling whether this toolset started the move; no setter exists, so
 * values stay as constructed.
 */
package com.velnonex.ibis.configuration.module;

public class ModuleMovedEventData
{
	private ModuleData oldModuleData;
	private ModuleData newModuleData;
	private String targetGroup;
	private boolean fromThisToolsetInitiated;

	public ModuleMovedEventData(ModuleData oldModuleData, ModuleData newModuleData,
			String targetGroup, boolean fromThisToolsetInitiated)
	{
		this.oldModuleData = oldModuleData;
		this.newModuleData = newModuleData;
		this.targetGroup = targetGroup;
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

	public String getTargetGroup()
	{
		return targetGroup;
	}

	public boolean isFromThisToolsetInitiated()
	{
		return fromThisToolsetInitiated;
	}
}

/*
 * Tree node for one tag of a module: it copies user, group and plugin fields from the parent node
 * passed in, and reads module data and owner from its tree parent each time they are asked for.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.utils.IBISTracer;

public class ModuleTagTreeNode extends ModuleTreeNode
{
	@SuppressWarnings("unused")
	private static IBISTracer Tracer = IBISTracer
			.getTracer(ModuleTagTreeNode.class);

	public ModuleTagTreeNode(ModuleTreeNode parentModuleTreeNode, String tagName)
	{
		super(tagName);
		user = parentModuleTreeNode.getUser();
		userGroup = parentModuleTreeNode.getUserGroup();
		pluginGroup = parentModuleTreeNode.getPluginGroup();
		pluginName = parentModuleTreeNode.getPluginName();
		// With moduleData null the base isModule would return false, so the override below reports
		// this node as a module.
		moduleData = null;
	}

	@Override
    public boolean isModule() {
        return true;
    }

	@Override
	public ModuleData getModuleData()
	{
		// Needs the tree parent to be a ModuleTreeNode, or the cast throws; the parent's data has
		// this tag set on it before it is returned.
		ModuleData result = ((ModuleTreeNode) getParent()).getModuleData();
		if (result != null)
		{
			result.setTag(getTagname());
		}
		return result;
	}

	public String getTagname()
	{
		return (String) getUserObject();
	}

	@Override
	public String getOwnerName()
	{
		return ((ModuleTreeNode) getParent()).getOwnerName();
	}

	@Override
	public String toString()
	{
		return getTagname();
	}
}

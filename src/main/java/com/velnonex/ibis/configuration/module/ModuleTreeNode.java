/*
 * Checkbox tree node for the module lists, holding the owning user, user group, plugin group and
 * plugin name next to its ModuleData; it counts as a module only while that data is set. Its user
 * object and label follow the module name, and compareTo puts user and user-group container nodes
 * after other nodes and orders the rest by label, ignoring case.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;

public class ModuleTreeNode extends CheckBoxTreeNode
{
	protected String user;
	protected String userGroup;
	protected String pluginGroup;
	protected String pluginName;
	protected ModuleData moduleData;

	public ModuleTreeNode(Object o)
	{
		super(o);
	}

	public ModuleTreeNode(String user, String userGroup, String pluginGroup, String pluginName,
			ModuleData moduleData)
	{
		super(moduleData == null ? "" : moduleData.getModuleName());
		this.user = user;
		this.userGroup = userGroup;
		this.pluginGroup = pluginGroup;
		this.pluginName = pluginName;
		this.moduleData = moduleData;
	}

	public boolean isModule()
	{
		return moduleData != null;
	}

	public boolean ismoduleTag()
	{
		return false;
	}

	//Имя владельца либо пользователь, либо группа
	public WorkflowAndModuleOwner getOwner() {
		return WorkflowAndModuleOwner.getOwner(user, userGroup);
	}
    
	public String getOwnerName() {
        // The owner is worked out from user and userGroup again on each call; a user owner gives
        // the user name, any other gives the group name.
        if (getOwner().isUser())
            return getUser();
        else
            return getUserGroup();
	}
	
	public String getUser()
	{
		return user;
	}

	public String getUserGroup()
	{
		return userGroup;
	}

	public String getPluginGroup()
	{
		return pluginGroup;
	}

	public boolean isPluginGroup(String pluginGroupName)
	{
		// A null argument throws NullPointerException, while a null pluginGroup field just gives
		// false.
		return pluginGroupName.equalsIgnoreCase(pluginGroup);
	}

	public String getPluginName()
	{
		return pluginName;
	}

	public boolean isPlugin(String pluginName)
	{
		// The parameter hides the field, so this.pluginName is the stored name; a null argument
		// throws.
		return pluginName.equalsIgnoreCase(this.pluginName);
	}

	public void setPluginName(String newPluginName)
	{
		pluginName = newPluginName;
	}
	
	public ModuleData getModuleData()
	{
		return moduleData;
	}

	public void setModuleData(ModuleData moduleData)
	{
		// Keeps the user object in step with the module name; null data gives an empty label and
		// makes isModule false.
		setUserObject(moduleData == null ? "" : moduleData.getModuleName());
		this.moduleData = moduleData;
	}

	@Override
	public String toString()
	{
		return moduleData == null ? super.toString() : moduleData.getModuleName();
	}

	public int compareTo(Object o)
	{
		// A container node on the left always compares greater; otherwise labels decide, so 'beta'
		// against 'Alpha' is positive and 'Alpha' sorts first.
		if (this instanceof UserModulesTreeNode || this instanceof UserGroupModulesTreeNode)
			return 1;
		else if (o instanceof UserModulesTreeNode || o instanceof UserGroupModulesTreeNode)
			return -1;
		return this.toString().compareToIgnoreCase(o.toString());
	}
}

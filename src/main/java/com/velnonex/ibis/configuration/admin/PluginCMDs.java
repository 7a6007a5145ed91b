/*
 * Command names for plugin group actions (create, rename, delete) and plugin actions (create,
 * edit, delete).
 */
package com.velnonex.ibis.configuration.admin;

public interface PluginCMDs
{

	public static final String CMD_NEW_PLUGIN_GROUP = "NewPluginGroup";
	public static final String CMD_RENAME_PLUGIN_GROUP = "RenamePluginGroup";
	public static final String CMD_DELETE_PLUGIN_GROUP = "DeletePluginGroup";

	public static final String CMD_NEW_PLUGIN = "NewPlugin";
	public static final String CMD_EDIT_PLUGIN = "EditPlugin";
	public static final String CMD_DELETE_PLUGIN = "DeletePlugin";
	
}

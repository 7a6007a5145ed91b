package com.velnonex.ibis.configuration.module;

/**
 * Folder for one plugin library. It has an empty plugin name and no module data, and it never
 * counts as a module.
 */
public class PluginGroupTreeNode extends ModuleTreeNode {

	/**
	 * Erzeugt einen Unterordner für alle Plugins einer Pluginbibliothek.
	 *
	 * @param user
	 * @param userGroup
	 * @param pluginGroup
	 */
	public PluginGroupTreeNode( String user, String userGroup, String pluginGroup ) {
		super(user, userGroup, pluginGroup, "", null);
	}

	@Override
	public boolean isModule() {
		return false;
	}

	@Override
	public String toString() {
		return pluginGroup;
	}
}

package com.velnonex.ibis.configuration.module;

/**
 * Folder for a single plugin within a library. It holds no module data and never counts as a
 * module for selection.
 */
public class PluginTreeNode extends ModuleTreeNode {

  /**
   * Erzeugt einen Einzelordner für eine einzelne Plugin.
   *
   * @param user
   * @param userGroup
   * @param pluginLibrary
   * @param pluginName
   */
  public PluginTreeNode( String user, String userGroup, String pluginLibrary, String pluginName ) {
    super(user, userGroup, pluginLibrary, pluginName, null);
  }

  @Override
  public boolean isModule() {
    return false;
  }

  @Override
  public String toString() {
    return pluginName;
  }
}

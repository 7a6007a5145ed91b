package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;

/**
 * Interface of IBIS Plugins, which need to be administered in the IBIS Client.
 */
public interface I_IBISClientPluginInterface {

    /**
     * Returns the name of the plugin, names separated with blanks.
     * This name is used for the name in the toolbar.
     * @return String
     */
    public String getPluginName();

    /**
     * Returns the name of the image of the plugin.
     * This image is used for the icon in the toolbar.
     * @return String
     */
    public String getImageName();
    
    /**
     * Returns, if this Plugin is a moduleEditorPlugin, i.e., is
     * also startable from the workspaceEditor and the IS-Process.
     * @return true if this plugin is a moduleEditorPlugin
     */
    public boolean isModuleEditorPlugin();


    /**
     * Initializes the toolbar of the plugin. The toolbar is added
     * to the main toolbar of the client directly after clicking on the icon.
     * @param iBISJToolbar
     */
    public void initializeToolBar(IBISJToolBar iBISJToolbar);

    /**
     * This method is executed when the plugin is being started, i.e.
     * also each time the corresponding toolbar of the plugin is opened
     * via the plugin icon in the main toolbar.
     *
     */
    public void initialize();

    /**
     * This method is executed if a workspace session shall be restored.
     */
    public void restoreWorkSpace();
}

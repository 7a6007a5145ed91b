package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;

/**
 * I_IBISModuleEditorPlugin
 */
public interface I_IBISModuleEditorPlugin extends I_IBISClientPluginInterface{

    /**
     * Loads the panel according to the given Module Properties into UI.
     */
    public void load( ModulePropertyHandler moduleProperties, String user );

    /**
     * Initializes the panel with data (ModuleTreeNode).
     */
    public void load( ModuleTreeNode moduleTreeNode );

    /**
     * Returns the current ModuleTreeNode of the editor.
     *
     * @return ModuleTreeNode
     */
    public ModuleTreeNode getCurrentModuleTreeNode();

	/**
     * Checks the validity of the entries and properties in the panel. <br>
     *
     * Returns the errors found.
	 */
	public ModuleErrors validatePanel();

    /**
     * Prepares the properties before saving.
     */
    public void preparePropertiesBeforeSaving();

    /**
     * Saves the changes made in the IBISModuleEditorPlugin wizard. <br>
     * For uploading to the server side, use the upload method. <br>
     * Returns the errors that occurred.
     */
    public ModuleErrors save();

    /**
     * Returns if this plugin has been modified.
     *
     * @return boolean
     */
    public boolean isModified();

    /**
     * Determines whether editor should be shown in wizard panel or not.
     *
     * @return boolean true if editor panel is needed
     */
    public boolean isShowModuleEditorInWizard();

    /**
     * Sets whether the user may edit the components in the panel.
     *
     */
    public void setEditable( boolean isEditable );

    /**
     * Initialize the server side toolbar.
     */
    public void initializeServerSideToolBar( IBISJToolBar modulePropertyToolBar );

    /**
     * Initialize the toolbar in the ModuleEditorWizard, according to whether the panel
     * is used in a creation style wizard or not.
     */
    public void initializeToolBarInModuleEditorWizard( IBISJToolBar modulePropertyToolBar, boolean inCreationStyleWizard);

    /**
     * Uploads the currently edited module to the server side.
     *
     * Note: For a complete check-in, the save() method needs to be called first.
     */
    public boolean upload( ModuleTreeNode oldModuleNode, String version );

    /**
     * Method will be called after uploading to the server.
     *
     * @param moduleNode
     */
    public void afterUpload( ModuleTreeNode moduleNode );

    /**
     * Downloads the referenced module of the server side into the local workspace.
     */
    public boolean download( ModuleTreeNode moduleTreeNode );

    /**
     * Copies the referenced module of the server side into a new version.
     */
    public boolean copy( ModuleTreeNode moduleTreeNode, String newVersion );

    /**
     * Deletes the local working files of the given module.
     * @param moduleTreeNode
     */
    public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode);

}

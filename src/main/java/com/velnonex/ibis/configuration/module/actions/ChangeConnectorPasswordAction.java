package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.ChangePasswordDialog;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;

/**
 * Sets a new Password property in the local properties file of a System Connector module.
 * Subclasses supply the tree whose selection is used.
 */
public abstract class ChangeConnectorPasswordAction extends AbstractToolsetAction {

    public ChangeConnectorPasswordAction() {
        super(BasePanel.getLangString("ConnectorChangePassword"));//$NON-NLS-1$
    }

    /*
    * (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
    */
    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        //get selected connector from the module tree
        ModuleTreeNode moduleTreeNode = this.getModuleTree().getSelectedNode();
        ChangePasswordDialog dialog = new ChangePasswordDialog(this.getModuleTree());
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        // The dialog's result is read right after setVisible returns.
        dialog.setVisible(true);

        // On cancel the properties file is not touched.
        if (dialog.isCanceled()) {
            return;
        }

        char[] password = dialog.getPassword();
        // With a null password nothing is written or saved.
        if (password != null) {
            // get module data
            ModuleData moduleData = moduleTreeNode.getModuleData();

            // open existing module properties 
            String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleData.getModuleName());
            ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(moduleFileName);

            // calculate an MD5 to use for comparison to see if the properties 
            // actually get modified after this call
            ModuleMD5 modulePropertiesMD5 = new ModuleMD5(modulePropertyHandler);

            // set new password in module properties
            modulePropertyHandler.setProperty(new PasswordProperty("Password", password));

            // check for modification
            if (modulePropertiesMD5.isModified(modulePropertyHandler)) {
                // if something was changed set the state of the plugin to 'modified'
                moduleData.setStatus("modified");
                // Status and last update change only if the properties really changed. Setting the
                // same password again leaves the module status as it was.
                moduleData.actualizeLastUpdate();
                // Refreshes the node in the editor panel's local module tree, not in the tree
                // returned by getModuleTree.
                BasePanel.getModuleEditorPanel().getLocalModuleTree().getTreeModel().nodeChanged(moduleTreeNode);
            }

            // save changes to file
            modulePropertyHandler.save();
            
            //refresh module editor to reflect changed password
            BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(moduleTreeNode);
            // Rebuilds the menu and toolbar for the module editor that was just opened.
            BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        }
    }

    /*
    * (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canUseAction()
    */
    @Override
    public boolean canUseAction() {
        // Enabled only when exactly one node is selected.
        if(!super.canUseAction() || this.getModuleTree().getSelectedNodeCount() != 1){
            return false;
        }
        return hasPassword(this.getModuleTree().getSelectedNode());
    }

    /**
     * Check if the selected connector has a password (property Password exists in properties file)
     * @return boolean passwordExists
     */
    private boolean hasPassword(ModuleTreeNode moduleTreeNode){
        // Only System Connector modules qualify. The properties file is read on every check.
        if(isSystemConnector(moduleTreeNode)){
            String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleTreeNode.getModuleData().getModuleName());
            IBISPropertyHandler propertyHandler = new IBISPropertyHandler(moduleFileName);
            // Any Password entry counts, even one with an empty value.
            return propertyHandler.get("Password") != null;
        }
        return false;
    }

    /**
     * Get the information back if the selected module tree node is a system connector module.
     * If the given moduleTreeNode is no module return false else get the pluginGroup and compare it to the System Connector group.
     * @return boolean isSystemConnector
     */
    private boolean isSystemConnector( ModuleTreeNode moduleTreeNode ) {
        if(moduleTreeNode.isModule()){
            // Compared against the literal group name "System Connector".
            return moduleTreeNode.isPluginGroup("System Connector");
        }
        return false;
    }

    public abstract BaseModuleTree getModuleTree();
}

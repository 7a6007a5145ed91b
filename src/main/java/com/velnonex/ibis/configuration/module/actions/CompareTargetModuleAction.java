/*
 * Gathers identifying values from the selected module-tree node and hands them, together with all
 * selected nodes, to the compare wizard. Which values are filled depends on the node's type, and
 * every value not filled stays "". canPerform allows the action only for the head version of a
 * module, or for a non-module node that is not a tag. Subclasses supply the selected node and the
 * selection list.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.wizard.LaunchCompareWizardAction;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class CompareTargetModuleAction extends AbstractToolsetAction {

    public CompareTargetModuleAction() {
        super(BasePanel.getLangString("OpenCompareVelnonexConfig"));//$NON-NLS-1$
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // variables to compare
        ModuleTreeNode selectedModuleNode = this.getSelectedTreeNode();
        String moduleGroup = "";
        // The user is taken for every node type, while the other values depend on the type below.
        String moduleUser = this.getUserOrUserGroup(selectedModuleNode);
        String moduleType = "";
        String moduleName = "";
        String moduleVersion = "";
        // A server module fills all four values; other node types fill fewer, and an unlisted
        // type, such as a user folder, leaves all four empty.
        if(selectedModuleNode instanceof ServerModuleTreeNode){
            moduleGroup = selectedModuleNode.getPluginGroup();
            moduleType = selectedModuleNode.getPluginName();
            moduleName = selectedModuleNode.getModuleData().getModuleName();
            moduleVersion = selectedModuleNode.getModuleData().getVersion();
        }else if(selectedModuleNode instanceof PluginTreeNode){
            moduleType = selectedModuleNode.getPluginName();
        }else if(selectedModuleNode instanceof PluginGroupTreeNode){
            moduleGroup = selectedModuleNode.getPluginGroup();
            moduleType = selectedModuleNode.getPluginName();
        }else if(selectedModuleNode instanceof ModuleVersionTreeNode){
            moduleVersion = selectedModuleNode.getModuleData().getVersion();
            moduleType = selectedModuleNode.getPluginName();
            moduleName = selectedModuleNode.getModuleData().getModuleName();
        }
        
        // fill the compare data object
        List<ModuleTreeNode> treeNodes = this.getSelectedTreeNodes();
        CompareInputData input = new CompareInputData();
        // The fixed compare type "modulesinfo" marks this as a module comparison.
        input.setCompareType("modulesinfo");
        input.setCompareName(moduleName);
        input.setCompareGroup(moduleGroup);
        input.setCompareUser(moduleUser);
        input.setModelType(moduleType);
        input.setModelVersion(moduleVersion);
        input.setTreeNodes(treeNodes);

        // launch compare wizard
        LaunchCompareWizardAction compareAction = new LaunchCompareWizardAction(input);
        // The original event is forwarded, so the wizard receives the same source as this action.
        compareAction.actionPerformed(event);
    }
    
    /**
     * get the right user or user group (if the user is not set, return the user group)
     * @param selectedNode
     * @return moduleUser
     */
    private String getUserOrUserGroup( ModuleTreeNode selectedNode ) {
        // For example, a UserGroupModulesTreeNode is built with user "", so it falls back to its
        // group name.
        if(StringUtil.isSet(selectedNode.getUser())){
            return selectedNode.getUser();
        }
        return selectedNode.getUserGroup();
    }

    /**
     * 
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
     */
    @Override
    public boolean canPerform() {
        // With no selected node the action is disabled.
        if (super.canPerform() && this.getSelectedTreeNode() != null) {
            if(this.getSelectedTreeNode().isModule()){
                // For a module node, only the head version can be compared; an older version
                // disables the action.
                return this.getSelectedTreeNode().getModuleData().isHeadVersion();
            }
            //if the user didn't select a module, return true if he didn't select a module tag
            return !this.getSelectedTreeNode().ismoduleTag();
        }
        return false;
    }

    /**
     * @return the selected node of the tree to compare
     */
    public abstract ModuleTreeNode getSelectedTreeNode();

    /**
     * @return the selected nodes of the tree to compare
     */
    public abstract List<ModuleTreeNode> getSelectedTreeNodes();
}

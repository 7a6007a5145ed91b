package com.velnonex.ibis.configuration.wizards.imports.user;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.user.UsersPanel;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;

import java.util.List;

import org.dom4j.Element;

/**
 * The user selection panel to select a user group to import the user onto.
 * 
 */
public class ImportUserChooseUserOrGroupPanel extends BaseChooseUserOrUserGroupPanel{

    @Override
    protected void createUserOrUserGroupTreeDocument(Element rootElement){        
        // Builds the choices from the users tree currently loaded in the main user panel, so only
        // groups shown there can be chosen.
        UsersPanel usersPanel = BasePanel.getUserPanel().getUsersPanel();        
        UsersTree userTreeData = usersPanel.getTree();
        UserTreeNode rootNode = userTreeData.getRootNode();
        generateUserTreeForImport(rootElement, rootNode, userTreeData);
    }    

    /**
     * It is the recursive method to create the user tree for the import 
     * of users onto the tree panel.
     *
     * @param parentElement
     *        The parent element.
     * @param rootNode
     *        The root node to start with.
     * @param userTreeData
     *        The user tree data to get the user groups and similar.
     */
    private void generateUserTreeForImport(Element parentElement, UserTreeNode rootNode, UsersTree userTreeData) {
        // A null root leaves the document with only the "admin" element, so nothing can be
        // selected.
        if (rootNode != null) {
            List<UserTreeNode> childUserGroups = userTreeData.getUserGroupsForOneLevel(rootNode);
            Element element = null;
            for (UserTreeNode node : childUserGroups) {
                // Only user groups are added, each as a "group" element whose text is the group
                // name. Recursing under the new element keeps the group nesting of the source
                // tree.
                element = parentElement.addElement(BaseChooseUserOrUserGroupPanel.ELEMENT_NAME_GROUP).addText(node.getUserGroup());
                generateUserTreeForImport(element, node, userTreeData);
            }
        }
    }        
    
    @Override
    protected void validateUserRights(WizardErrors errors){
        // basic checks do not apply for user import
    }

    @Override
    public boolean isTechnicalDiagramImport(){
        return true;
    }

    @Override
    public boolean isUserCommentRequired(){
        return false;
    }
    
    @Override
    protected String getErrorMessageNoTreeNodeSelected(){
        return BasePanel.getLangString("ImportNothingSelectedUser");
    }
}

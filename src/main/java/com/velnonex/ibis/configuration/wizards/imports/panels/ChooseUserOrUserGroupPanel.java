package com.velnonex.ibis.configuration.wizards.imports.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.TreeNodeRenderer;
import com.velnonex.ibis.configuration.admin.UserTreeModel;
import com.velnonex.ibis.configuration.admin.UserTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.BorderLayout;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The user selection panel to select a user or user group as target of an import.
 * 
 */
public abstract class ChooseUserOrUserGroupPanel extends IBISJPanel {
	
	// the property key to hold the selected ibis user or user group for the import.
    public static final String PROPERTY_KEY_SELECTED_USER_OR_GROUP = "selected_user_or_group";
    
    // the property key to hold the boolean value on whether the diagrams have to be imported with deployment
    public static final String PROPERTY_KEY_IMPORT_WITH_DEPLOYMENT = "import_with_deployment";
    
    // the property key to hold the boolean value on whether the assigned modules are still in the same group for the user importing the diagram
    public static final String PROPERTY_KEY_IMPORT_MODULES_TO_SAME_GROUP = "import_modules_to_same_group";
    
    // the property key to hold the boolean value on whether the lock has to be removed from diagrams and modules for imported users
    public static final String PROPERTY_KEY_UNLOCK_DIAGRAMS_AND_MODULES = "unlock_diagrams_and_modules";
    
    // the property key to hold the user comment for the import diagrams
    public static final String USER_IMPORT_COMMENTS = "user_import_comments";
    
    // the property key to hold the boolean value on whether the user workflow has to be deactivated on import
    public static final String DEACTIVATE_WORKFLOW_DURING_IMPORT = "deactivate_workflow_during_import";
    
    // the property key to hold the boolean value on whether the user workflow has to be activated on import
    public static final String ACTIVATE_WORKFLOW_DURING_IMPORT = "activate_workflow_during_import";
    
    // the property key to hold the boolean value on whether the user workflow keeps its source status on import
    public static final String SOURCE_STATUS_WORKFLOW_DURING_IMPORT = "source_status_workflow_during_import";
    
    // the property key to hold the boolean value on whether the new modules has to be created for each non-system connections
    public static final String RENAME_CREATE_MODULE_FORNONSYSCONN = "rename_create_module_fornonsysconn";
    
    // the root element name for building up the ibis user tree.
    private static final String ELEMENT_NAME_ADMIN = "admin";
    
    // the element name for child nodes in ibis user tree under the parent node.
    public static final String ELEMENT_NAME_GROUP = "group";
    
    // the element name for child user nodes in ibis user tree under the group node.
    public static final String ELEMENT_NAME_USER = "user";
    
    // the property key to hold the secret key for the import
    public static final String SECRET_KEY = "secret_key";

    
    // the user tree to select the user group from the ibis user tree.
    private AbstractBaseTree<UserTreeNode> userTree = null;
    
    //stores the import file name
    public String importFile;

    /**
     * The constructor of the user panel. Calls the 
     * initialize panel and the prepare components.
     */
    public ChooseUserOrUserGroupPanel() {
        // This runs inside the superclass constructor, so the subclass overrides of
        // createUserOrUserGroupTreeDocument and getSouthPanel are called before the subclass's own
        // field initializers. They must not rely on subclass instance fields.
        initializePanel();
        // This must follow initializePanel, because prepareComponents uses userTree, which
        // initializePanel creates.
        prepareComponents();
    }

    /**
     * Used to add to import user panel the ibis user tree and the optional
     * southern panel with further import options.
     */
    private void initializePanel() {
        setLayout(new BorderLayout(5, 5));
        add(createUserGroupPanel(), BorderLayout.CENTER);
        
		// The south panel is optional. A null return simply leaves the SOUTH area empty.
		DialogGroupPanel southPanel = getSouthPanel();
		if (southPanel != null) {
			add(southPanel, BorderLayout.SOUTH);
		}
    }

    /**
     * Creates the panel holding the ibis user tree.
     * 
     * @return the user panel which is created.
     */
    private DialogGroupPanel createUserGroupPanel() {
        DialogGroupPanel userOrGroupPanel = new DialogGroupPanel(BasePanel.getLangString("Import.UserOrUserGroup"), new BorderLayout(5, 5));
        Document document = buildUserTreeDocument();
        // userTree is assigned here. Until then getUserTree and setSelectedUserGroup see null.
        userTree = createUserTree(document);

        userOrGroupPanel.add(new TreeDecorator(userTree), BorderLayout.CENTER);
        return userOrGroupPanel;
    }

    /**
     * Builds the document which is to be used to build the user tree on ibis user panel
     * for the user import process.
     *
     * @return the new built tree document.
     */
    private Document buildUserTreeDocument() {
        Document document = DocumentHelper.createDocument();
        Element element = document.addElement(ELEMENT_NAME_ADMIN);

        // Subclasses add their group and user elements beneath the "admin" root. The document must
        // be complete before createUserTree builds the model from it.
        createUserOrUserGroupTreeDocument(element);

        return document;
    }

    /**
     * Creates the tree which is used to display on the user panel for the user import
     * from ibis.
     *
     * @param document
     *        the document which are the elements in the user tree.            
     * @return A new AbstractBaseTree instance.
     */
    private AbstractBaseTree createUserTree(Document document) {
		AbstractBaseTree userTree = new AbstractBaseTree<UserTreeNode>(false, false, false, false) {

			// The tree is for selection only: the append, delete and edit action hooks all return
			// null.
			@Override
			public AppendTreeNodeAction<UserTreeNode> getAppendNodeAction() {
				return null;
			}

			@Override
			public DeleteTreeNodesAction<UserTreeNode> getDeleteSelectedNodesAction() {
				return null;
			}

			@Override
			public EditTreeNodeAction<UserTreeNode> getEditSelectedNodeAction() {
				return null;
			}

			@Override
			public String getComponentName() {
				return "ChooseUserOrUserGroup";
			}
			
		};
        // The model is built from the finished document, so later changes to the document are not
        // part of the contract here.
        userTree.setTreeModel(new UserTreeModel(document));

        userTree.setCellRenderer(new TreeNodeRenderer());

        return userTree;
    }

    /**
     * Abstract function to create each document which is to be used to build the user tree on ibis 
     * user panel for each different user import process.
     *
     * @param rootElement
     *        the root element to start and build the user tree document under it. 
     */
    protected abstract void createUserOrUserGroupTreeDocument(Element rootElement);
    
    /**
     * Get the southern panel for adding additional controls specific to
     * each user import process, such controls may be added by an extending 
     * class by overriding this method.
     *
     * @return A DialogGroupPanel instance. 
     */
    protected abstract DialogGroupPanel getSouthPanel();

    
    /**
     * Prepares the components in the user panel.
     */
    protected void prepareComponents() {
        getUserTree().expandAll();
        // Preselects the node whose name matches the current user's name. Callers may later
        // replace this selection through setSelectedUserGroup.
        setSelectedUserGroup(CurrentUser.getName());
    }

    /**
     * It stores the selected user properties value onto properties model.
     * 
     * @param model
     * 		 to which the selected user properties value to be appended
     */
    public void savePanel(IBISPropertyHandler model) {
        // With no selection, an empty string is stored rather than leaving the property unset.
        // Readers with a default of "" cannot tell the two cases apart.
        if (getSelectedUserOrUserGroup() == null) {
            model.setProperty(PROPERTY_KEY_SELECTED_USER_OR_GROUP, "");
        } else {
            model.setProperty(PROPERTY_KEY_SELECTED_USER_OR_GROUP, getSelectedUserOrUserGroup().toString());
        }
    }

    /**
     * Used to validate the errors occurrence during the user node selection on the user tree.
     * 
     * @return WizardErrors instance which contains the error messages to be shown to the user
     * upon errors.
     */
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();

        // A null selection is reported with the overridable message and stops further checks.
        if (getSelectedUserOrUserGroup() == null) {
            errors.addError(getErrorMessageNoTreeNodeSelected(), getUserTree());
            return errors;
        }

        // The root node may not be the target. It is recognised by its label matching the
        // localized "Users" text, compared case-insensitively, so the check depends on the node's
        // toString being that label.
        if (getSelectedUserOrUserGroup().toString().equalsIgnoreCase(BasePanel.getLangString("Users"))) {
            errors.addError(BasePanel.getLangString("ChooseUserOrUserGroupPanelErrorUserInRootNodeNotAllowed"),
                    getUserTree());
            return errors;
        }
        // An empty WizardErrors means the selection is valid.
        return errors;
    }

    /**
     * Gets the error message shown when no tree node is selected.
     * The method may be overridden in the extending class to display a specific error message.
     *
     * @return string representing the message to be displayed in error message later.
     */
    protected String getErrorMessageNoTreeNodeSelected() {
        return BasePanel.getLangString("ImportNothingSelected");
    }

    /**
     * Gets the user tree from the panel.
     * 
     * @return The AbstractBaseTree instance of UserTreeNode.
     */
    public AbstractBaseTree<UserTreeNode> getUserTree() {
        return userTree;
    }

    /**
     * Returns the selected user in the tree.
     * 
     * @return The UserTreeNode instance.
     */
    public UserTreeNode getSelectedUserOrUserGroup() {
        // savePanel and validatePanel treat null from this method as "nothing selected".
        return getUserTree().getSelectedNode();
    }

    /**
     * Through out the user tree panel searches and selects a user group passed onto the 
     * method.
     *
     * @param userGroupName the name of the user group to be selected. 
     */
    public void setSelectedUserGroup(String userGroupName) {
         // The node is looked up by name in the already built tree, so this only works after
         // initializePanel has run.
         TreeUIUtil.selectAndScrollTo(userTree, TreeUtil.getNode(userTree, userGroupName));
    }
    
    public void setImportFile(String importFile){
    	this.importFile = importFile;
    }
}

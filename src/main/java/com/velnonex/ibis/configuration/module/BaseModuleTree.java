package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.IBISPagingMenu;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This abstract tree class is used to display all modules (directories, which can be
 * assigned to a user, user group or super user group).
 *
 */
public abstract class BaseModuleTree
        extends AbstractBaseTree<ModuleTreeNode>
        implements DragGestureListener, DragSourceListener, ActionListener,
        ObservationObserver {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BaseModuleTree.class);

    /**
     * Publishers and this tree must agree on these string values, not on the constant names;
     * SERVER_MODULE_ADDED_EVENT, for instance, is "MODULE_ADDED".
     */
    public static final String LOCAL_MODULES_PUBLISHED_EVENT =
            "LOCAL_MODULES_PUBLISHED";

    public static final String LOCAL_MODULE_DELETED_EVENT =
            "LOCAL_MODULE_DELETED";

    public static final String SERVER_MODULE_ADDED_EVENT =
            "MODULE_ADDED";

    public static final String SERVER_MODULE_UPDATED_EVENT =
    	    "MODULE_UPDATED";

    public static final String SERVER_MODULE_DELETED_EVENT =
            "SERVER_MODULE_DELETED";

    public static final String SERVER_MODULE_RENAMED_EVENT =
            "SERVER_MODULE_RENAMED";

    public static final String SERVER_MODULE_MOVED_EVENT =
            "SERVER_MODULE_MOVED";

    public static final String MODULE_TAG_CREATED_EVENT =
            "MODULE_TAG_CREATED_EVENT";

    public static final String MODULE_TAG_MOVED_EVENT =
            "MODULE_TAG_MOVED_EVENT";

    public static final String MODULE_TAG_DELETED_EVENT =
            "MODULE_TAG_DELETED_EVENT";

    public static final String MODULE_TAG_MODIFIED_EVENT =
            "MODULE_TAG_MODIFIED_EVENT";

    /**
     * After any open call, mySuperUserGroupNode is the model root. myUserRootNode is not assigned
     * for special users on a server tree. myUserGroupRootNode is assigned only when a normal
     * user's group differs from the super user group.
     */
    protected ModuleTreeNode myUserRootNode;
    protected ModuleTreeNode mySuperUserGroupNode;
    protected ModuleTreeNode myUserGroupRootNode;

    public BaseModuleTree() {
        super(false, true, false);

        // getTM casts the model to ModuleTreeModel, so the model set here must remain a
        // ModuleTreeModel.
        setTreeModel(new ModuleTreeModel());
        setCellRenderer(new ModuleTreeNodeRenderer());
        setMultipleIntervalSelection();
    }

    /**
     * Is the tree a local module tree?
     * @return true - the tree is a local module tree, otherwise return false
     */
    public boolean isLocalModuleTree() {
        // Subclasses override this. It decides the root built in initializeTree, the node class
        // created for modules, and which events are handled.
        return false;
    }

    /**
     * Get a module data selector for this tree.
     *
     * @return - the module data selector
     */
    protected ModuleDataSelector getModuleDataSelector() {
        // Accepts modules whose type is unset or "technical" (any case) and rejects null data. The
        // selector filters both tree loading and SERVER_MODULE_ADDED events.
        return new ModuleDataSelector() {
            public boolean accepts(ModuleData moduleData) {
                if (moduleData != null) {
                    final String moduleType = moduleData.getType();

                    return StringUtil.isNotSet(moduleType)
                            || "technical".equalsIgnoreCase(moduleType);
                }

                return false;
            }
        };
    }

    protected PluginSelector getPluginSelector() {
        // Null lets every plugin name through in createInitialTree.
        return null;
    }

    public void dragGestureRecognized(DragGestureEvent e) {
    }

    public void dragDropEnd(DragSourceDropEvent e) {
    }

    public void dragEnter(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
        e.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
    }

    public void dragOver(DragSourceDragEvent e) {
        int action = e.getDropAction();

        // A drop action of 0 is DnDConstants.ACTION_NONE, meaning no drop is possible at the
        // current location.
        if (action == 0)
            e.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
        else
            e.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    /**
     * Opens all local modules.
     *
     * @param userName - The currrent local user.
     * @param userGroup - The user's user group.
     * @param superUserGroup - The user's super user group.
     */
    public void openLocalModules(String userName, String userGroup,
            String superUserGroup) {

        Tracer.debug("openLocalModules(userName=" + userName + ", userGroup="
                + userGroup + ", superUserGroup=" + superUserGroup + ")");

        // Must run before any add, because addModuleTreeNode reads the root fields set here.
        initializeTree(userName, userGroup, superUserGroup);

        // Modules are loaded before they are read, so the list reflects the local state at open
        // time.
        LocalModules.getInstance().loadModules();
        addModuleTreeNodes(userName, "",
                LocalModules.getInstance().getModuleDatas(getModuleDataSelector()));

        // In a local tree this root is the same node as myUserRootNode.
        getTreeModel().setRoot(mySuperUserGroupNode);
        getTreeModel().reload();
    }

    /**
     * Opens all modules of the current user, user group and super user group from the server.
     *
     * @param userName - The currrent user.
     * @param userGroup - The user's user group.
     * @param superUserGroup - The user's super user group.
     */
    public void openServerModules(String userName, String userGroup,
            String superUserGroup) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("openServerModules(userName=" + userName + ", userGroup="
                + userGroup + ", superUserGroup=" + superUserGroup + ")");
        }

        initializeTree(userName, userGroup, superUserGroup);

        // Groups and module lists are paired by index, so getGroupModuleDataList must return at
        // least one list per group. Otherwise get(i) throws IndexOutOfBoundsException.
        if (CurrentUser.isSpecialUser()) {
            final ModuleDataSelector moduleDataSelector = getModuleDataSelector();

            Vector<String> groupList = ServerWorkflows.getInstance().getUserGroupsList();
            List<ArrayList<ModuleData>> ModuleList = ServerModules.getInstance().getGroupModuleDataList(moduleDataSelector);

            for (int i = 0; i < groupList.size(); i++) {
                addModuleTreeNodes("", groupList.elementAt(i), ModuleList.get(i));

            }

            getTreeModel().setRoot(mySuperUserGroupNode);
        } else {
        	final ModuleDataSelector moduleDataSelector = getModuleDataSelector();

        	addModuleTreeNodes(userName, "",
                    ServerModules.getInstance().getUserModuleData(moduleDataSelector));
            addModuleTreeNodes("", userGroup,
                    ServerModules.getInstance().getUserGroupModuleData(moduleDataSelector));
            addModuleTreeNodes("", superUserGroup,
                    ServerModules.getInstance().getSuperUserGroupModuleData(moduleDataSelector));

            getTreeModel().setRoot(mySuperUserGroupNode);

            // With an additional user group the user's own directory is detached after its modules
            // were added, hiding them. myUserRootNode is set here because initializeTree assigns
            // it outside the special user branch.
            if (CurrentUser.isUsingAdditionalUserGroup()) {
                myUserRootNode.removeFromParent();
            }

        }

        // if runtime user 
        if (CurrentUser.isOnServerWithRuntimeLicense()) {
        	// remove plugin nodes without any children
            // find all nodes without any child nodes
        	ArrayList<PluginTreeNode> pluginNodesWithoutChilds = new ArrayList<PluginTreeNode>();
        	// Matches are collected and removed only after the enumeration finishes, because the
        	// enumeration walks the live child lists. The cast assumes every node in this tree is
        	// a ModuleTreeNode.
        	Enumeration<TreeNode> enumeration = mySuperUserGroupNode.breadthFirstEnumeration();
        	while (enumeration.hasMoreElements()) {
        		ModuleTreeNode node = (ModuleTreeNode) enumeration.nextElement();
        		if (node instanceof PluginTreeNode) {
        			if (node.getChildCount() == 0) {
        				pluginNodesWithoutChilds.add((PluginTreeNode)node);
        			}
        		}
        	}
        	// remove all found nodes
		    for (PluginTreeNode pluginNodeWithoutChild : pluginNodesWithoutChilds) {
		    	// Detaches the node directly rather than through the model, so no model events
		    	// fire here. The reload below brings the view back in step.
		    	pluginNodeWithoutChild.removeFromParent();
            }
		    
		    // remove plugin group nodes without any children
            // find all nodes without any child nodes
        	ArrayList<PluginGroupTreeNode> pluginGroupNodesWithoutChilds = new ArrayList<PluginGroupTreeNode>();
        	Enumeration<TreeNode> enumeration1 = mySuperUserGroupNode.breadthFirstEnumeration();
        	while (enumeration1.hasMoreElements()) {
        		ModuleTreeNode node = (ModuleTreeNode) enumeration1.nextElement();
        		if (node instanceof PluginGroupTreeNode) {
        			if (node.getChildCount() == 0) {
        				pluginGroupNodesWithoutChilds.add((PluginGroupTreeNode)node);
        			}
        		}
        	}
        	// remove all found nodes
		    for (PluginGroupTreeNode pluginGroupNodeWithoutChild : pluginGroupNodesWithoutChilds) {
		    	pluginGroupNodeWithoutChild.removeFromParent();
            }
        }
        
        // Required after the direct removeFromParent calls above, which the model did not report.
        getTreeModel().reload();
    }

    /**
     * Opens all modules of the current user, user group and super user group from the
     * favorites stored on the server and local site. Reloads all if isReload is true,
     * otherwise only the module given by the module data is removed from the tree.
     *
     * @param userName - The currrent user.
     * @param userGroup - The user's user group.
     * @param superUserGroup - The user's super user group.
     * @param moduleData - the removed module, just this one is removed from tree
     * @param isReload - if true reloads all, otherwise just remove the given module
     *                   data
     */
    public void openFavouriteModules(String userName, String userGroup,
            String superUserGroup, ModuleData moduleData, boolean isReload) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("openFavouriteModules(userName=" + userName + ", userGroup="
                + userGroup + ", superUserGroup=" + superUserGroup + ")");
        }

        // A full rebuild, replacing every root node. The else branch only drops one module node
        // and prunes the parents it leaves empty, without fetching anything.
        if (isReload) { // reload all
            initializeTree(userName, userGroup, superUserGroup);
            final ModuleDataSelector moduleDataSelector = getModuleDataSelector();

            if (CurrentUser.isSpecialUser()) {
                Vector<String> groupList = ServerWorkflows.getInstance().getUserGroupsList();

                // A special user's local favourites are filed under the last group, the deepest
                // one in the chain. lastElement throws NoSuchElementException when the group list
                // is empty.
                addModuleTreeNodes("", groupList.lastElement(),
                        FavouriteModules.getInstance().getLocalFavouriteModules(moduleDataSelector));

                List<ArrayList<ModuleData>> ModuleList = ServerModules.getInstance().getGroupModuleDataList(moduleDataSelector);

                // Same index pairing as in openServerModules: the module lists must be at least as
                // many as the groups.
                for (int i = 0; i < groupList.size(); i++) {
                    addModuleTreeNodes("", groupList.elementAt(i),
                            FavouriteModules.getInstance().getFavouriteModulesBySpecialUser(ModuleList.get(i)));
                }
            } else {
                addModuleTreeNodes(userName, "",
                        FavouriteModules.getInstance().getLocalFavouriteModules(moduleDataSelector));
                addModuleTreeNodes(userName, "",
                        FavouriteModules.getInstance().getServerFavouriteModulesByUser(moduleDataSelector));
                addModuleTreeNodes("", userGroup,
                        FavouriteModules.getInstance().getServerFavouriteModulesByUserGroup(moduleDataSelector));
                addModuleTreeNodes("", superUserGroup,
                        FavouriteModules.getInstance().getServerFavouriteModulesBySuperUserGroup(moduleDataSelector));
            }

            getTreeModel().setRoot(mySuperUserGroupNode);

            if (CurrentUser.isUsingAdditionalUserGroup() && (myUserRootNode != null)) {
                myUserRootNode.removeFromParent();
            }

            getTreeModel().reload();
        }
        else { // reload only the favourite module
            if (moduleData != null) {
            	// The parent is read before removal because a detached node no longer has a
            	// parent.
            	ModuleTreeNode moduleTreeNode = findModuleTreeNode(moduleData.getModuleName());
            	TreeNode parent = moduleTreeNode != null ? moduleTreeNode.getParent() : null;
            	removeModuleTreeNode(moduleData.getModuleName());
            	deleteChildlessParent(parent);
            }
        }
    }
    
    private void deleteChildlessParent(TreeNode node) {
    	// Climbs upward, removing each parent left without children. The climb stops at a node
    	// that still has children, at a node whose label starts with "Modules of", or at a null
    	// parent. Removal goes through the model, so the view updates without a reload.
    	if ((node != null) && (node.getChildCount() == 0) && !node.toString().startsWith("Modules of")) {
    		TreeNode parent = node.getParent();
    		getTreeModel().removeNodeFromParent((MutableTreeNode) node);
    		deleteChildlessParent(parent);
    	}
    }

    /**
     * Initialize module tree.
     *
     * @param userName - The currrent user.
     * @param userGroup - The user's user group.
     * @param superUserGroup - The user's super user group.
     */
    private void initializeTree(String userName, String userGroup, String superUserGroup) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("initializeTree(userName=" + userName + ", userGroup="
                + userGroup + ", superUserGroup=" + superUserGroup + ")");
        }

	    // The local check comes first, so a local tree always has a single working root, even for
	    // a special user. In that case the root doubles as mySuperUserGroupNode.
	    if (isLocalModuleTree()) {
            myUserRootNode = new WorkingModulesTreeNode(userName);
            createInitialTree(myUserRootNode, userName, "");
            mySuperUserGroupNode = myUserRootNode;
        } else if (CurrentUser.isSpecialUser()) {
            Vector grouplist = ServerWorkflows.getInstance().getUserGroupsList();
            mySuperUserGroupNode = setSelectedNodes(null, grouplist);
        } else {
            myUserRootNode = new UserModulesTreeNode(userName);
            createInitialTree(myUserRootNode, userName, "");

            mySuperUserGroupNode = new UserGroupModulesTreeNode(superUserGroup);
            createInitialTree(mySuperUserGroupNode, "", superUserGroup);

            // When the user group equals the super user group, the user directory sits directly
            // under the super group (two levels). Otherwise there are three levels: super group >
            // user group > user. A null super group also takes the three-level path.
            if (superUserGroup != null && superUserGroup.equals(userGroup)) {
                getTM().insertNodeInto(myUserRootNode, mySuperUserGroupNode);
            }
            else {
                myUserGroupRootNode = new UserGroupModulesTreeNode(userGroup);
                createInitialTree(myUserGroupRootNode, "", userGroup);
                getTM().insertNodeInto(myUserGroupRootNode, mySuperUserGroupNode);
                getTM().insertNodeInto(myUserRootNode, myUserGroupRootNode);
            }
        }
    }

    /**
     * Builds the special user's group directories as a chain and returns its top node. For groups
     * [A, B, C] the result is A > B > C, each group holding its plugin group nodes first and the
     * next group last. addModuleTreeNode depends on the nested group being the last child. An
     * empty list returns null. The list is cloned so the caller's vector is not consumed.
     */
    private ModuleTreeNode setSelectedNodes(ModuleTreeNode treenode, Vector<String> groups) {
        ModuleTreeNode newUserGroupNode = null;
        Vector<String> groupList = (Vector) groups.clone();

        if (groupList.size() > 0) {
            String groupname = groupList.get(0);
            newUserGroupNode = new UserGroupModulesTreeNode(groupname);
            createInitialTree(newUserGroupNode, "", groupname);

            if (treenode != null) {
                getTM().insertNodeInto(newUserGroupNode, treenode);
            }

            // Removes the first element equal to groupname, which is the head just read, so each
            // recursion handles one group fewer.
            groupList.remove(groupname);

            if (groupList.size() > 0)
            newUserGroupNode.add(setSelectedNodes(newUserGroupNode, groupList));
        }

        return newUserGroupNode;
    }

    /**
     * Check whether the current user can see module tree nodes for the provided
     * workflow and module owner.
     *
     * @param moduleOwner - the workflow and module owner
     *
     * @return - true, if it can be seen, otherwise false
     */
    public static boolean canSeeModules(WorkflowAndModuleOwner moduleOwner) {
        // The owner checks are not exclusive; the first owner kind whose rights the user holds
        // grants visibility. For user directories only the edit and view rights count, not create
        // or delete. Additional user groups are visible to special users only.
        if (moduleOwner.isSuperUserGroup()) {
	        if (hasModuleSuperGroupEditRights()
	            || CurrentUser.hasUseRight("view_modules_in_supergroupdirectory")) {
	            return true;
	        }
        }
        if (moduleOwner.isUserGroup()) {
	        if (hasModuleUserGroupEditRights()
	            || CurrentUser.hasUseRight("view_modules_in_groupdirectory")) {
	            return true;
	        }
        }
        if (moduleOwner.isUser()) {
            if (CurrentUser.hasUseRight("edit_modules_in_userdirectory")
                || CurrentUser.hasUseRight("view_modules_in_userdirectory")) {
	            return true;
	        }
        }
        if (moduleOwner.isAdditionalUserGroup()) {
            if (CurrentUser.isSpecialUser()) {
	            return true;
	        }
        }

        return false;
    }

    private static boolean hasModuleUserGroupEditRights() {
        return CurrentUser.hasUseRight("edit_modules_in_groupdirectory")
            || CurrentUser.hasUseRight("create_modules_in_groupdirectory")
            || CurrentUser.hasUseRight("delete_modules_in_groupdirectory");
    }

    private static boolean hasModuleSuperGroupEditRights() {
        return CurrentUser.hasUseRight("edit_modules_in_supergroupdirectory")
            || CurrentUser.hasUseRight("create_modules_in_supergroupdirectory")
            || CurrentUser.hasUseRight("delete_modules_in_supergroupdirectory");
    }

    protected void createInitialTree(ModuleTreeNode rootNode, String userName,
            String userGroup) {
        // Without view rights the owner root gets no plugin skeleton. Modules can still be placed
        // under it later, because addModuleTreeNode creates missing directories.
        if (canSeeModules(WorkflowAndModuleOwner.getOwner(userName, userGroup))) {
            final PluginSelector selector = getPluginSelector();
            boolean pluginGroupTreeNodeAdded;

            for (String pluginGroupName : CurrentUser.getPluginGroups()) {
                // filter out directory nodes of the administration tools plugin
                if (!pluginGroupName.equalsIgnoreCase("Administration Tools")) {
	                PluginGroupTreeNode pluginGroupTreeNode =
	                    new PluginGroupTreeNode(userName, userGroup, pluginGroupName);

	                // A group node is inserted only once one of its plugins passes the selector,
	                // so the skeleton has no empty group directories.
	                pluginGroupTreeNodeAdded = false;

	                for (String pluginName : CurrentUser.getPluginNames(pluginGroupName)) {
	                    if (selector == null || selector.select(pluginName)) {
		                    if (!pluginGroupTreeNodeAdded) {
		                        pluginGroupTreeNodeAdded = true;
		                        getTM().insertNodeInto(pluginGroupTreeNode, rootNode);
		                    }

		                    PluginTreeNode pluginTreeNode =
		                        new PluginTreeNode(userName, userGroup, pluginGroupName,
		                                pluginName);
		                    getTM().insertNodeInto(pluginTreeNode, pluginGroupTreeNode);
	                    }
	                }
                }
            }
        }
    }

    /**
     * Add an array of module tree nodes.
     *
     * @param user - A user which owns the modules.
     * @param userGroup - A user group which owns the modules.
     * @param moduleDatas - An array list with modules.
     */
    public void addModuleTreeNodes(String user, String userGroup,
            ArrayList<ModuleData> moduleDatas) {
        // A null or empty list adds nothing.
        if (moduleDatas != null && !moduleDatas.isEmpty()) {
            for (ModuleData moduleData : moduleDatas) {
                addModuleTreeNode(user, userGroup, moduleData, false);
            }
        }
    }

    /**
     * Adds the given module as a module tree node to the tree, for which the plugin name
     * related to the module data will be determined. The module tree will be shown for
     * the node if the flag is set.
     *
     * @param user - a user which owns the modules
     * @param userGroup - a user group which owns the modules
     * @param moduleData - the module data for which the module tree node will be
     *                      added to the module tree
     * @param showAddedModuleTreeNode - show the module tree node after it has been added
     *
     * @return - the added module tree node
     */
    public ModuleTreeNode addModuleTreeNode(String user, String userGroup,
            ModuleData moduleData, boolean showAddedModuleTreeNode) {
        ModuleTreeNode moduleTreeNode = null;

        if (moduleData != null) {
            // Modules without plugin data are skipped and null is returned.
            PluginData pluginData = PluginManager.getInstance().getPluginData(moduleData);

            if (pluginData != null) {
                moduleTreeNode = addModuleTreeNode(user, userGroup, pluginData.getPluginGroup(),
                        pluginData.getPluginName(), moduleData);

                if (showAddedModuleTreeNode) {
                    showTreeNode(moduleTreeNode);
                }
            }
        }

        return moduleTreeNode;
    }

    /**
     * Add a module tree node.
     *
     * @param user - A user which owns the module.
     * @param userGroup - A user group which owns the module.
     * @param pluginGroup - The plugin group.
     * @param pluginName - The plugin.
     * @param moduleData - The module data.
     *
     * @return - the added module tree node
     */
    private ModuleTreeNode addModuleTreeNode(String user, String userGroup,
            String pluginGroup, String pluginName, ModuleData moduleData) {
        PluginGroupTreeNode pluginGroupTreeNode = null;
        PluginTreeNode pluginTreeNode = null;
        ModuleTreeNode moduleTreeNode = null;
        // Picks the owner directory in a fixed order. The default is the user root. A matching
        // user group root comes next, then a matching super group. For special users on a server
        // tree, the group chain is searched.
        ModuleTreeNode rootNode = myUserRootNode;

        if (myUserGroupRootNode != null
             && myUserGroupRootNode.getUserGroup().equals(userGroup)) {
            rootNode = myUserGroupRootNode;
        }
        else if (mySuperUserGroupNode.getUserGroup().equals(userGroup)) {
            rootNode = mySuperUserGroupNode;
        }
        else if(!isLocalModuleTree() // just for server side modules are additional user groups avaiable
        		&& CurrentUser.isSpecialUser()
        		&& mySuperUserGroupNode != null) {

            if (!userGroup.equals(mySuperUserGroupNode.getOwnerName())) {
                rootNode = mySuperUserGroupNode;

                // Walks down through last children, starting at the top group, and stops at the
                // first node whose owner name equals userGroup. This relies on setSelectedNodes
                // appending each nested group as the last child of the one above it.
                while (rootNode.getLastChild() instanceof ModuleTreeNode) {
                    rootNode = (ModuleTreeNode) rootNode.getLastChild();

                    if (userGroup.equals(rootNode.getOwnerName())) {
                        break;
                    }
                }
            }
            else {
                rootNode = mySuperUserGroupNode;
            }
        }

        // add modules folder in the correct user group directory if it does not exist
        int rootChildrensCnt = getTreeModel().getChildCount(rootNode);

        for (int cnt = 0; cnt < rootChildrensCnt; cnt++) {
            ModuleTreeNode childNode = (ModuleTreeNode) getTreeModel().getChild(rootNode, cnt);

            // Plugin groups are matched on the node label, case-sensitively.
            if ((childNode instanceof PluginGroupTreeNode)
                && childNode.toString().equals(pluginGroup)) {
                pluginGroupTreeNode = (PluginGroupTreeNode) childNode;
                break;
            }
        }

        if (pluginGroupTreeNode == null) {
            Tracer.debug("Create a new plugin group tree node-> " + pluginGroup);
            pluginGroupTreeNode = new PluginGroupTreeNode(user, userGroup, pluginGroup);
            getTM().insertNodeInto(pluginGroupTreeNode, rootNode);
        }

        // add plugin folder in the correct modules folder if it does not exist
        int typeChildrensCnt = getTreeModel().getChildCount(pluginGroupTreeNode);

        for (int cnt = 0; cnt < typeChildrensCnt; cnt++) {
            ModuleTreeNode childNode = (ModuleTreeNode) getTreeModel().getChild(pluginGroupTreeNode, cnt);

            if (childNode instanceof PluginTreeNode
                && childNode.isPlugin(pluginName)) {
                pluginTreeNode = (PluginTreeNode) childNode;
                break;
            }
        }

        if (pluginTreeNode == null) {
            Tracer.debug("Create a new plugin tree node -> " + pluginName);
            pluginTreeNode = new PluginTreeNode(user, userGroup, pluginGroup, pluginName);
            getTM().insertNodeInto(pluginTreeNode, pluginGroupTreeNode);
        }

        // add module node, if path is not already available
        int childrensCnt = getTreeModel().getChildCount(pluginTreeNode);

        for (int cnt = 0; cnt < childrensCnt; cnt++) {
            ModuleTreeNode childNode = (ModuleTreeNode) getTreeModel().getChild(pluginTreeNode, cnt);
            String childNodeIdentifier = childNode.toString();

            // Module nodes are matched by label against the module name, case-sensitively. A
            // second add with the same name therefore updates the existing node instead of adding
            // a duplicate.
            if (childNodeIdentifier != null &&
                    moduleData != null &&
                    childNodeIdentifier.equals(moduleData.getModuleName())) {
                moduleTreeNode = childNode;
                break;
            }
        }

        // Local trees hold plain ModuleTreeNodes. Server trees hold ServerModuleTreeNodes, which
        // can load version and tag children.
        if (moduleTreeNode == null) {
            if (isLocalModuleTree()) {
                moduleTreeNode = new ModuleTreeNode(user, userGroup, pluginGroup,
                        pluginName, moduleData);
            } else {
                moduleTreeNode = new ServerModuleTreeNode(user, userGroup, pluginGroup,
                    pluginName, moduleData);
            }

            getTM().insertNodeInto(moduleTreeNode, pluginTreeNode);
        }
        else {
            // The existing node object stays in the tree and its data is updated in place, so
            // selection and expansion paths to it remain valid. Server nodes then refresh their
            // version children from the new data.
            moduleTreeNode.setPluginName(pluginName);
            moduleTreeNode.getModuleData().setFromOther(moduleData);

            if (moduleTreeNode instanceof ServerModuleTreeNode) {
                ((ServerModuleTreeNode) moduleTreeNode).reloadChildren(this);
            }
        }

        return moduleTreeNode;
    }

    /**
     * Remove a module tree node with the given module name.
     *
     * @param moduleName - module name
     */
    protected void removeModuleTreeNode(String moduleName) {
        // Only the first node found with this name is removed.
        ModuleTreeNode moduleTreeNode = findModuleTreeNode(moduleName);

        if (moduleTreeNode != null) {
            getTreeModel().removeNodeFromParent(moduleTreeNode);
        }
    }

    /**
     * Removes all given module tree nodes from this tree. The nodes are looked up
     * by their module names.
     *
     * @param anyModuleTreeNodes - the module tree nodes, which will be removed from this tree
     */
    protected void removeModuleTreeNodes(ArrayList anyModuleTreeNodes) {
        // Nodes are removed by module name, so the node removed is the first one found with that
        // name. Entries that are not module nodes are skipped.
        for (Object anyModuleTreeNodeObject : anyModuleTreeNodes) {
            if (anyModuleTreeNodeObject instanceof ModuleTreeNode) {
                final ModuleTreeNode anyModuleTreeNode = (ModuleTreeNode) anyModuleTreeNodeObject;

                if (anyModuleTreeNode.isModule()) {
                    removeModuleTreeNode(anyModuleTreeNode.getModuleData().getModuleName());
                }
            }
        }
    }

    /**
     * Also calls the reload() method of this tree's model.
     *
     * @param moduleNode The node object which "gets notified" about the changes.
     */
    public void nodeChanged(ModuleTreeNode moduleNode) {
    	// The state is saved before reload, because reloading a node rebuilds its subtree and can
    	// drop the selection. The state is restored only when exactly one node was selected before
    	// and none is selected after.
    	TreeState treeState = TreeUIUtil.saveTreeState(this);
    	
    	final int oldSelectedNodeCount = getSelectedNodeCount();
    	
        // Server children are refreshed before the model reload, so the reload shows the new
        // version nodes.
        if (moduleNode instanceof ServerModuleTreeNode) {
            ((ServerModuleTreeNode) moduleNode).reloadAlreadyLoadedChildren(this);
        }

        getTreeModel().reload(moduleNode);
        
        if ((oldSelectedNodeCount == 1) && (getSelectedNodeCount() == 0))
        	TreeUIUtil.restoreTreeState(this, treeState);
    }

    /**
     * Returns the module tree node found by the given path array and shows it
     * in the tree viewer. If no module tree node was found at the given path array,
     * then the first module tree node below the user root node is returned.
     *
     * @param pathArray - The path array.
     *
     * @return - The module tree node found by the path array,
     *                                   or the first found module tree node.
     */
    public ModuleTreeNode getAndShowTreeNode(String[] pathArray) {
        Tracer.debug("getAndShowTreeNode(pathArray=...)");

        ModuleTreeNode moduleTreeNode = null;

        if (pathArray != null) {
            // A path that resolves to a non-module node is ignored. The method then falls back to
            // the first module node below the user root.
            ModuleTreeNode pathNode = (ModuleTreeNode) TreeUtil.findTreeNodeByNames(this, pathArray);

            if (pathNode != null && pathNode.isModule()) {
                moduleTreeNode = pathNode;
            }
        }

        if (moduleTreeNode == null) {
            moduleTreeNode = (ModuleTreeNode) TreeUtil.getNode(this, myUserRootNode, new TreeNodeProcessor<ModuleTreeNode>() {

                public boolean accepts(ModuleTreeNode treeNode) {
                    return treeNode.isModule();
                }
            });
        }

        if (moduleTreeNode != null) {
            showTreeNode(moduleTreeNode);
        }

        return moduleTreeNode;
    }

    /**
     * Find the module tree node by the given name and shows it in the tree viewer.
     *
     * @param moduleName - The module name.
     *
     * @return - The module tree node, or null if no node found.
     */
    public ModuleTreeNode showTreeNode(String moduleName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showTreeNode(moduleName=" + moduleName + ")");
        }

        ModuleTreeNode moduleTreeNode = findModuleTreeNode(moduleName);

        showTreeNode(moduleTreeNode);

        return moduleTreeNode;
    }

    /**
     * Finds the module tree node by the given name.
     *
     * @param moduleName - The module name.
     *
     * @return - The module tree node, or null if no node found.
     */
    public ModuleTreeNode findModuleTreeNode(String moduleName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("findModuleTreeNode(moduleName=" + moduleName + ")");
        }

        return (ModuleTreeNode) TreeUtil.getNode(this, ModuleSelectorFactory.findNodeByModuleNameProcessor(moduleName));
    }

    public ModuleTreeNode getModuleTreeNode(ModuleData moduleData) {
        // Null data gives null; otherwise the search uses the data's name and version.
        return moduleData == null ? null : getModuleTreeNode(moduleData.getModuleName(),
                moduleData.getVersion());
    }

    /**
     * Find the module tree node by the given module identifier.
     *
     * @param moduleIdentifier - The module indentifier object.
     *
     * @return - The module tree node.
     */
    public ModuleTreeNode getModuleTreeNode(ModuleIdentifier moduleIdentifier) {
        Tracer.debug("getModuleTreeNode(moduleIdentifier=" + moduleIdentifier + ")");

        ModuleTreeNode moduleTreeNode = (ModuleTreeNode) TreeUtil.getNode(this,
                ModuleSelectorFactory.findNodeByModuleNameProcessor(moduleIdentifier.getModuleName()));

        // When a tag is requested, the result is the matching tag node or null, never the module
        // node. Version nodes are loaded first if needed. Children are cast on the assumption that
        // a server module node holds only version nodes, and a version node only tag nodes.
        if (!StringUtil.isNotSet(moduleIdentifier.getModuleTag())) {
            if (moduleTreeNode instanceof ServerModuleTreeNode) {
                final ServerModuleTreeNode serverModuleTreeNode = (ServerModuleTreeNode) moduleTreeNode;

                if (!serverModuleTreeNode.isChildrenAlreadyLoaded()) {
                    serverModuleTreeNode.loadChildren(this);
                }

                final int numberOfVersionNodes = getTreeModel().getChildCount(serverModuleTreeNode);

                for (int i = 0; i < numberOfVersionNodes; i++) {
                    final ModuleVersionTreeNode versionNode =
                            (ModuleVersionTreeNode) getTreeModel().getChild(serverModuleTreeNode, i);

                    if (versionNode.getVersionData().hasTags()
                            && versionNode.getVersionData().getTags().contains(moduleIdentifier.getModuleTag())) {
                        final int numberOfTagNodes = getTreeModel().getChildCount(versionNode);

                        for (int j = 0; j < numberOfTagNodes; j++) {
                            final ModuleTagTreeNode tagNode =
                                    (ModuleTagTreeNode) getTreeModel().getChild(versionNode, j);

                            if (tagNode.getTagname().equals(moduleIdentifier.getModuleTag())) {
                                return tagNode;
                            }
                        }
                    }
                }
            }

            // no tag node found for the requested tag
            moduleTreeNode = null;
        }

        return moduleTreeNode;
    }

    /**
     * Find the module tree node with the given name and version.
     *
     * @param moduleName - A module name
     * @param moduleVersion - A module version
     *
     * @return - the found module tree node, null if no one is found
     */
    public ModuleTreeNode getModuleTreeNode(String moduleName, String moduleVersion) {
        ModuleTreeNode returnNode = null;

        if (getTreeModel() != null) {
            if (mySuperUserGroupNode != null) {
                // The search starts at the children of the super group root, not at the root, and
                // returns the first depth-first match.
                int rootChildrensCnt = getTreeModel().getChildCount(mySuperUserGroupNode);

                for (int cnt = 0; cnt < rootChildrensCnt; cnt++) {
                    ModuleTreeNode childNode = (ModuleTreeNode) getTreeModel().getChild(mySuperUserGroupNode, cnt);
                    returnNode = getModuleTreeNode(moduleName, moduleVersion, childNode);

                    if (returnNode != null) {
                        break;
                    }
                }
            } else {
                Tracer.debug("mySuperUserGroupNode == null");
            }
        } else {
            Tracer.debug("myTreeModel == null");
        }

        if (Tracer.isInfoEnabled() && returnNode == null) {
            Tracer.info(getClass().getSimpleName() + ": Could not find a module tree node for the module '"
                    + moduleName + "'"
                    + (moduleVersion != null ? " in the version " + moduleVersion : ""));
        }

        return returnNode;
    }

    protected ModuleTreeNode getModuleTreeNode(String moduleName, String moduleVersion,
            ModuleTreeNode rootNode) {
        ModuleTreeNode returnNode = null;

        if (rootNode != null) {
            // An unset version or "head" (any case) matches the module node itself by
            // case-insensitive name. Any other version first loads the version children of the
            // module node whose name matches exactly. The recursion then matches a version node
            // whose parent's name matches case-insensitively and whose version string matches
            // exactly. For example, ("Orders", "3") loads the versions under "Orders" and returns
            // the child whose version equals "3".
            if (StringUtil.isNotSet(moduleVersion)
                    || "head".equalsIgnoreCase(moduleVersion)) {
                if (rootNode.isModule() && rootNode.getModuleData().getModuleName().equalsIgnoreCase(moduleName)) {
                    return rootNode;
                }
            } else {
                if (rootNode instanceof ServerModuleTreeNode && rootNode.isModule()
                    && rootNode.getModuleData().getModuleName().equals(moduleName)) {
                    ((ServerModuleTreeNode) rootNode).loadChildren(this);
                } else if (rootNode instanceof ModuleVersionTreeNode) {
                    ModuleTreeNode parentNode = (ModuleTreeNode) rootNode.getParent();

                    if (parentNode.isModule() && parentNode.getModuleData().getModuleName().equalsIgnoreCase(moduleName)
                        && ((ModuleVersionTreeNode) rootNode).getVersionData().getVersion().equals(moduleVersion)) {
                        return rootNode;
                    }
                }
            }

            int childrensCnt = getTreeModel().getChildCount(rootNode);

            for (int cnt = 0; cnt < childrensCnt; cnt++) {
                ModuleTreeNode child = (ModuleTreeNode) getTreeModel().getChild(rootNode, cnt);

                if (child != null) {
                    returnNode = getModuleTreeNode(moduleName, moduleVersion, child);

                    if (returnNode != null) {
                        return returnNode;
                    }
                }
            }
        }

        return returnNode;
    }

    /**
     * This method returns a filtered list of module names by the plugin name, which is
     * related to the module data of each module.
     *
     * @param pluginName - the plugin name, which is related to all module names
     *                     of the returned list
     *
     * @return - a filtered list of module names for the given plugin name
     */
    public Vector<String> getModuleNamesOfPlugin(String pluginName) {
        final Vector<String> result = new Vector<String>();

        // The result may hold the same name more than once when it appears under several owners.
        for (DefaultMutableTreeNode moduleTreeNode :
                getAllModuleTreeNodes(ModuleSelectorFactory.moduleDatasOfPlugin(pluginName))) {
            result.add(((ModuleTreeNode) moduleTreeNode).getModuleData().getModuleName());
        }

        return result;
    }

    /**
     * This method returns a filtered list of module names by the head version and
     * the plugin name, which is related to the module data of each module.
     *
     * @param pluginName - the plugin name, which is related to all module names
     *                     of the returned list
     *
     * @return - a filtered list of module names for the given plugin name
     */
    public Vector<String> getModuleNamesOfPluginHeadVersion(String pluginName) {
        final Vector<String> result = new Vector<String>();

        for (DefaultMutableTreeNode moduleTreeNode :
                getAllModuleTreeNodes(ModuleSelectorFactory.moduleDatasOfPlugin(pluginName))) {
            if (((ModuleTreeNode) moduleTreeNode).getModuleData().isHeadVersion()) {
                result.add(((ModuleTreeNode) moduleTreeNode).getModuleData().getModuleName());
            }
        }

        return result;
    }

    /**
     * This method returns a filtered list of module names by the plugin names, which are
     * related to the module data of each module.
     *
     * @param pluginNames - the plugin name, which is related to all module names
     *                     of the returned list
     *
     * @return - a filtered list of module names for the given plugin name
     */
    public Vector<String> getModuleNamesOfPlugins(String... pluginNames) {
        // Case-insensitive sorted set: adding "b", "A", "a" yields ["A", "b"], and the first
        // spelling added wins.
        final TreeSet<String> moduleNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (DefaultMutableTreeNode moduleTreeNode :
                getAllModuleTreeNodes(ModuleSelectorFactory.moduleDatasOfPlugins(pluginNames))) {
            moduleNames.add(((ModuleTreeNode) moduleTreeNode).getModuleData().getModuleName());
        }

        final Vector<String> result = new Vector<String>();

        for (String moduleName : moduleNames) {
            result.add(moduleName);
        }

        return result;
    }

    /**
     * Iterate over each module tree node and add each to the result list if it is a module
     * and the selector accepts the module data connected to the module tree node.
     *
     * @param selector - (optional) a module data selector, which selects, which
     *                             module tree nodes will be returned
     *
     * @return - all module tree nodes, whose module data is accepted by the given selector
     */
    public List<DefaultMutableTreeNode> getAllModuleTreeNodes(final ModuleDataSelector selector) {
        return TreeUtil.getNodes(this, new TreeNodeProcessor<ModuleTreeNode>() {
            public boolean accepts(ModuleTreeNode treeNode) {
                final ModuleTreeNode moduleTreeNode = treeNode;

                // A null selector returns every module node.
                return moduleTreeNode.isModule()
                        && (selector == null || selector.accepts(moduleTreeNode.getModuleData()));
            }
        });
    }

    public ArrayList<ModuleTreeNode> getSelectedModuleNodes() {
        final ArrayList<ModuleTreeNode> selectedNodes = new ArrayList<ModuleTreeNode>();
        final TreePath[] paths = getSelectionPaths();
        ModuleTreeNode node;

        if (paths != null) {
            for (TreePath path : paths) {
                node = (ModuleTreeNode) path.getLastPathComponent();

                // Non-module nodes and modules without management rights are dropped, so the list
                // may be empty. getSelectionPaths is null when nothing is selected.
                if (node.isModule()
                        && ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
                    selectedNodes.add(node);
                }
            }
        }

        return selectedNodes;
    }

    /**
     * Tree action perfomed.
     */
    public void actionPerformed(ActionEvent e) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("actionPerformed(e=" + e + ")");
        }

        final String sourceText = BasePanel.getSourceText(e);

        IBISMessage.getInstance().showWarning(sourceText
                + " " + BasePanel.getLangString("IsNotYetImplemented"),
                BasePanel.getLangString("FeatureNotAvailable"));
    }

    public static JMenu getWorkflowMenu(ModuleTreeNode node) {
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowMenu(node=" + node + ")");
        }
    	
        // Returns null for null or non-module nodes, and the context menu then leaves the entry
        // out.
        return node != null && node.isModule() ? getWorkflowMenu(BasePanel.getLangString("ModuleEditorWorkflowMenu"), node.getModuleData().getModuleName()) : null;
    }

    public static JMenu getWorkflowMenu(String mainMenuTitle, String moduleName) {
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowMenu(mainMenuTitle=" + mainMenuTitle
            		+ ", moduleName=" + moduleName + ")");
        }
        if (moduleName == null) {
            return null;
        }

        // Both workflow trees are searched for workflows using this module as a technical module.
        // The last argument of ShowAnotherWorkflowAction is true for server entries and false for
        // local ones.
        List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));
        List<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));


        ISMenu menu = new ISMenu(mainMenuTitle);

        // The whole menu is disabled when neither tree has a match. Otherwise each submenu is
        // disabled on its own when its list is empty.
        if (serverWorkflows.isEmpty() && localWorkflows.isEmpty()) {
            menu.setEnabled(false);
        } else {
            IBISPagingMenu serverWorkflowsSubmenu = new IBISPagingMenu(BasePanel.getLangString("ModuleEditorWorkflowMenuServer"));
            menu.add(serverWorkflowsSubmenu);

            if (serverWorkflows.isEmpty()) {
                serverWorkflowsSubmenu.setEnabled(false);
            } else {
                serverWorkflowsSubmenu.setEnabled(true);
                for (I_Workflow workflow : serverWorkflows) {
                    serverWorkflowsSubmenu.add(new ShowAnotherWorkflowAction(workflow, null, null, moduleName, true));
                }
            }

            IBISPagingMenu localWorkflowsSubmenu = new IBISPagingMenu(BasePanel.getLangString("ModuleEditorWorkflowMenuLocal"));
            menu.add(localWorkflowsSubmenu);

            if (localWorkflows.isEmpty()) {
                localWorkflowsSubmenu.setEnabled(false);
            } else {
                localWorkflowsSubmenu.setEnabled(true);
                for (I_Workflow workflow : localWorkflows) {
                    localWorkflowsSubmenu.add(new ShowAnotherWorkflowAction(workflow, null, null, moduleName, false));
                }
            }
        }

        return menu;
    }

    /**
     * Subjects are compared with equals against the constants above, so at most one branch acts on
     * an event. The four tag events carry a String[] of {module name, version, tag name}, with a
     * fourth entry holding the new tag name for MODULE_TAG_MODIFIED_EVENT. The created and moved
     * branches cast without checking the payload type.
     */
    public void eventOccurred(String subject, Object object) {
        if (LOCAL_MODULES_PUBLISHED_EVENT.equals(subject)
                && (object instanceof ArrayList<?>)) {
            final ArrayList<?> publishedModules = (ArrayList<?>) object;

            // Published local modules leave the local tree only. Entries may be PublishModuleData
            // or ModuleTreeNode; anything else is ignored.
            if (!publishedModules.isEmpty() && isLocalModuleTree()) {
                final ArrayList<ModuleTreeNode> publishedModuleTreeNodes =
                        new ArrayList<ModuleTreeNode>(publishedModules.size());

                for (Object publishedModuleObject : publishedModules) {
                    if (publishedModuleObject instanceof PublishModuleData) {
                        publishedModuleTreeNodes.add(
                                ((PublishModuleData) publishedModuleObject).getModuleTreeNode());
                    }

                    if (publishedModuleObject instanceof ModuleTreeNode) {
                        publishedModuleTreeNodes.add((ModuleTreeNode) publishedModuleObject);
                    }
                }

                removeModuleTreeNodes(publishedModuleTreeNodes);
            }

        }

        if (LOCAL_MODULE_DELETED_EVENT.equals(subject)
                && (object instanceof String)) {
            removeModuleTreeNode((String) object);
        }
        if (SERVER_MODULE_ADDED_EVENT.equals(subject)
            && (object instanceof ModuleAddEventData)) {
            final ModuleAddEventData moduleAddEventData = (ModuleAddEventData) object;

            // The selector keeps added modules of other types out of this tree, just as when the
            // tree is opened.
            if (getModuleDataSelector().accepts(moduleAddEventData.getModuleData())) {
		        // A set user group makes the group the owner with an empty user name. Otherwise
		        // the current user owns the module with an empty group.
		        final String moduleUser = StringUtil.isSet(moduleAddEventData.getUserGroup()) ? "" : CurrentUser.getName();
	            final String moduleUserGroup = StringUtil.isNotSet(moduleAddEventData.getUserGroup()) ? "" : moduleAddEventData.getUserGroup();
	            final ModuleTreeNode moduleTreeNode = addModuleTreeNode(moduleUser,
	                    moduleUserGroup, moduleAddEventData.getModuleData(), false);

	            getTreeModel().reload(moduleTreeNode);

	            // if the tree is not active do not show module add created node
	            if (isShowing() && moduleAddEventData.isFromThisToolsetInitiated()) {
                    showTreeNode(moduleTreeNode);
                }
            }
        }
        if (SERVER_MODULE_UPDATED_EVENT.equals(subject)
                && (object instanceof ModuleUpdatedEventData)) {
            final ModuleUpdatedEventData moduleUpdatedEventData = (ModuleUpdatedEventData) object;
            final ModuleTreeNode moduleTreeNode =
                    findModuleTreeNode(moduleUpdatedEventData.getModuleName());

            if (moduleTreeNode != null && moduleTreeNode.isModule()) {
                nodeChanged(moduleTreeNode);

                // if the tree is not active do not show module updated node
                if (isShowing() && moduleUpdatedEventData.isFromThisToolsetInitiated()) {
                    showTreeNode(moduleTreeNode);
                }
            }
        }
        if (SERVER_MODULE_DELETED_EVENT.equals(subject)
                && (object instanceof ModuleDeletedEventData)) {
            final ModuleDeletedEventData moduleDeletedEventData =
                    (ModuleDeletedEventData) object;

            removeModuleTreeNode(moduleDeletedEventData.getModuleName());
        }
        // Note, this event is not related to server modules, if this tree is a local module tree
        if (SERVER_MODULE_RENAMED_EVENT.equals(subject)
                && (object instanceof ModuleRenamedEventData)) {
            final ModuleRenamedEventData moduleRenamedEventData =
                    (ModuleRenamedEventData) object;

            final ModuleData oldModuleData = moduleRenamedEventData.getOldModuleData();
            final ModuleData newModuleData = moduleRenamedEventData.getNewModuleData();

            // The local tree finds the node by its new name and keeps its data. The server tree
            // finds it by the old name and swaps in the new data. In both cases the parent is read
            // before removal, and the node is reinserted through the model into the same parent.
            if (isLocalModuleTree()) {
                final ModuleTreeNode moduleTreeNode =
                        getModuleTreeNode(newModuleData.getModuleName(), "head");
                
                if (moduleTreeNode != null) {
                    final ModuleTreeNode currentParentTreeNode = 
                    		(ModuleTreeNode) moduleTreeNode.getParent();
                    
					getTreeModel().removeNodeFromParent(moduleTreeNode);
                    ((ModuleTreeModel) getTreeModel()).insertNodeInto(moduleTreeNode, currentParentTreeNode);
                    
                    nodeChanged(moduleTreeNode);
                }
            }
            else {
                final ModuleTreeNode moduleTreeNode =
                        getModuleTreeNode(oldModuleData.getModuleName(), "head");

                if (moduleTreeNode != null) {
                    final ModuleTreeNode currentParentTreeNode = 
                            (ModuleTreeNode) moduleTreeNode.getParent();

                    getTreeModel().removeNodeFromParent(moduleTreeNode);
                    moduleTreeNode.setModuleData(newModuleData);

                    ((ModuleTreeModel) getTreeModel()).insertNodeInto(moduleTreeNode,
                            currentParentTreeNode);

                    nodeChanged(moduleTreeNode);
                }
            }
        }
        if (SERVER_MODULE_MOVED_EVENT.equals(subject)
                && (object instanceof ModuleMovedEventData)) {
            final ModuleMovedEventData moduleMovedEventData =
                    (ModuleMovedEventData) object;
            final ModuleData oldModuleData = moduleMovedEventData.getOldModuleData();
            final ModuleData newModuleData = moduleMovedEventData.getNewModuleData();
            final String targetGroup = moduleMovedEventData.getTargetGroup();

            // Move is handled only in server trees. The detached node is not reinserted;
            // addModuleTreeNode builds or updates a node under the target owner, and an empty
            // target group means the current user's directory.
            if (!isLocalModuleTree()) {
                final ModuleTreeNode moduleTreeNode =
                        getModuleTreeNode(oldModuleData.getModuleName(), "head");

                if (moduleTreeNode != null) {
                    getTreeModel().removeNodeFromParent(moduleTreeNode);
                    moduleTreeNode.setModuleData(newModuleData);
                    final String targetModuleUser =
                            StringUtil.isSet(targetGroup) ? "" : CurrentUser.getName();
                    final String targetModuleUserGroup =
                            StringUtil.isNotSet(targetGroup) ? "" : targetGroup;

                    addModuleTreeNode(targetModuleUser, targetModuleUserGroup,
                            newModuleData, false);
                }
            }
        }


        if (MODULE_TAG_CREATED_EVENT.equals(subject)) {
            final String[] parts = (String[]) object;
            final String moduleName = parts[0];
            final String moduleVersion = parts[1];
            final String createdTagName = parts[2];

            // Check if the module version nodes are already loaded.
            // If not, we do not need to add a tag node.
            final ModuleTreeNode moduleTreeNode = getModuleTreeNode(moduleName, null);

            if (moduleTreeNode instanceof ServerModuleTreeNode
                && ((ServerModuleTreeNode) moduleTreeNode).isChildrenAlreadyLoaded()) {
                final ServerModuleTreeNode serverModuleTreeNode =
                        (ServerModuleTreeNode) moduleTreeNode;

                final int n = serverModuleTreeNode.getChildCount();

                for (int i = 0; i < n; i++) {
                    final ModuleVersionTreeNode versionTreeNode =
                            (ModuleVersionTreeNode) serverModuleTreeNode.getChildAt(i);
                    final VersionData versionData = versionTreeNode.getVersionData();

                    if (versionData != null && versionData.isVersion(moduleVersion)) {
                        // A tag node is inserted only when addTag returns true, so tag nodes
                        // follow the version's tag list.
                        if (versionData.addTag(createdTagName)) {
                            final ModuleTagTreeNode tagTreeNode =
                                    new ModuleTagTreeNode(versionTreeNode, createdTagName);

                            getTM().insertNodeInto(tagTreeNode, versionTreeNode);
                            getTreeModel().nodeChanged(versionTreeNode);
                        }
                    }
                }
            }
        }

        if (MODULE_TAG_MOVED_EVENT.equals(subject)) {
            final String[] parts = (String[]) object;
            final String moduleName = parts[0];
            final String newModuleVersion = parts[1];
            final String movedTagName = parts[2];

            // Check if the module version nodes are already loaded.
            // If not, we do not need to do anything here.
            final ModuleTreeNode moduleTreeNode = getModuleTreeNode(moduleName, null);

            if (moduleTreeNode instanceof ServerModuleTreeNode
                && ((ServerModuleTreeNode) moduleTreeNode).isChildrenAlreadyLoaded()) {
                final ServerModuleTreeNode serverModuleTreeNode =
                        (ServerModuleTreeNode) moduleTreeNode;
                // A single pass takes the tag off whichever version held it and adds it to the
                // target version. The existing tag node object is then moved, not recreated. If no
                // tag node is found under the old version, the target's data gains the tag but no
                // node is inserted.
                ModuleVersionTreeNode oldNodeWithTag = null;
                ModuleVersionTreeNode newNodeWithTag = null;

                final int n = serverModuleTreeNode.getChildCount();

                for (int i = 0; i < n; i++) {
                    final ModuleVersionTreeNode versionTreeNode =
                            (ModuleVersionTreeNode) serverModuleTreeNode.getChildAt(i);
                    final VersionData versionData = versionTreeNode.getVersionData();

                    if (versionData != null) {
                        if (versionData.removeTag(movedTagName)) {
                            oldNodeWithTag = versionTreeNode;
                            getTreeModel().nodeChanged(versionTreeNode);
                        }

                        if (versionData.isVersion(newModuleVersion)
                            && versionData.addTag(movedTagName)) {
                            newNodeWithTag = versionTreeNode;
                            getTreeModel().nodeChanged(versionTreeNode);
                        }
                    }
                }

                ModuleTagTreeNode existingTagTreeNodeToMove = null;

                if (oldNodeWithTag != null) {
                    // Iterates backwards and stops at the first matching tag node.
                    for (int i = oldNodeWithTag.getChildCount() - 1; i >= 0; i--) {
                        final ModuleTagTreeNode tagTreeNode =
                                (ModuleTagTreeNode) oldNodeWithTag.getChildAt(i);

                        if (tagTreeNode.getTagname().equals(movedTagName)) {
                            existingTagTreeNodeToMove = tagTreeNode;
                            getTreeModel().removeNodeFromParent(tagTreeNode);

                            break;
                        }
                    }
                }

                if (newNodeWithTag != null && existingTagTreeNodeToMove != null) {
                    getTM().insertNodeInto(existingTagTreeNodeToMove, newNodeWithTag);
                }
            }
        }

        if (MODULE_TAG_DELETED_EVENT.equals(subject)
                && (object instanceof String[])) {
            final String[] parts = (String[]) object;
            final String moduleName = parts[0];
            final String deletedTagName = parts[2];

            // Check if the module version nodes are already loaded.
            // If not, we do not need to remove the tag node.
            final ModuleTreeNode moduleTreeNode = getModuleTreeNode(moduleName, null);

            if (moduleTreeNode instanceof ServerModuleTreeNode
                && ((ServerModuleTreeNode) moduleTreeNode).isChildrenAlreadyLoaded()) {
                final ServerModuleTreeNode serverModuleTreeNode =
                        (ServerModuleTreeNode) moduleTreeNode;

                final int n = serverModuleTreeNode.getChildCount();

                for (int i = 0; i < n; i++) {
                    final ModuleVersionTreeNode versionTreeNode =
                            (ModuleVersionTreeNode) serverModuleTreeNode.getChildAt(i);
                    final VersionData versionData = versionTreeNode.getVersionData();

                    if (versionData != null && versionData.removeTag(deletedTagName)) {
                        // Iterates backwards because removing a child shifts the indices of the
                        // ones after it. A forward loop would skip the next child.
                        for (int j = versionTreeNode.getChildCount() - 1; j >=0; j--) {
                            final ModuleTagTreeNode tagTreeNode =
                                    (ModuleTagTreeNode) versionTreeNode.getChildAt(j);

                            if (tagTreeNode.getTagname().equals(deletedTagName)) {
                                getTreeModel().removeNodeFromParent(tagTreeNode);
                            }
                        }

                        getTreeModel().nodeChanged(versionTreeNode);
                    }
                }
            }
        }

        if (MODULE_TAG_MODIFIED_EVENT.equals(subject)
                && (object instanceof String[])) {
            final String[] parts = (String[]) object;
            final String moduleName = parts[0];
            final String moduleVersion = parts[1];
            final String oldTagName = parts[2];
            final String newTagName = parts[3];

            // Check if the module version nodes are already loaded.
            // If not, we do not need to modify the tag node.
            final ModuleTreeNode moduleTreeNode = getModuleTreeNode(moduleName, null);

            if (moduleTreeNode instanceof ServerModuleTreeNode
                && ((ServerModuleTreeNode) moduleTreeNode).isChildrenAlreadyLoaded()) {
                final ServerModuleTreeNode serverModuleTreeNode =
                        (ServerModuleTreeNode) moduleTreeNode;

                for (int i = 0; i < serverModuleTreeNode.getChildCount(); i++) {
                    final ModuleVersionTreeNode versionTreeNode =
                            (ModuleVersionTreeNode) serverModuleTreeNode.getChildAt(i);
                    final VersionData versionData = versionTreeNode.getVersionData();

                    if (versionData != null && versionData.isVersion(moduleVersion)) {
                        // The new tag node is added before the old one is removed, and the version
                        // node is repainted once afterwards.
                        if (versionData.addTag(newTagName)) {
                            final ModuleTagTreeNode tagTreeNode =
                                    new ModuleTagTreeNode(versionTreeNode, newTagName);

                            getTreeModel().appendNode(versionTreeNode, tagTreeNode);
                        }

                        if (versionData.removeTag(oldTagName)) {
                            for (int j = versionTreeNode.getChildCount() - 1; j >=0; j--) {
                                final ModuleTagTreeNode tagTreeNode =
                                        (ModuleTagTreeNode) versionTreeNode.getChildAt(j);

                                if (tagTreeNode.getTagname().equals(oldTagName)) {
                                    getTreeModel().removeNodeFromParent(tagTreeNode);
                                }
                            }
                        }

                        getTreeModel().nodeChanged(versionTreeNode);
                    }
                }
            }
        }
    }

    /**
     * These edit actions return null here; subclasses that offer an action override the getter.
     */
    public AppendTreeNodeAction<ModuleTreeNode> getAppendNodeAction() {
        return null;
    }

    public DeleteTreeNodesAction<ModuleTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    public EditTreeNodeAction<ModuleTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    public CopyTreeNodesAction<ModuleTreeNode> getCopyAction() {
        return null;
    }

    public CutTreeNodesAction<ModuleTreeNode> getCutAction() {
        return null;
    }

    public PasteTreeNodesAction<ModuleTreeNode> getPasteAction() {
        return null;
    }

    public String getComponentName() {
        return "Modules";
    }

    public ModuleTreeModel getTM() {
        return (ModuleTreeModel) getTreeModel();
    }

    @Override
    protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
        // The separator is added even when no workflow menu follows.
        popupMenu.addSeparator();

        // The workflow menu is offered only for a single selection.
        if (getSelectedNodeCount() == 1) {
            final JMenu workflowsMenu = getWorkflowMenu(getSelectedNode());

            if (workflowsMenu != null) {
                popupMenu.add(workflowsMenu);
            }
        }
    }
}

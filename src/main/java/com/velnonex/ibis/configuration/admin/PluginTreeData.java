/*
 * Keeps plugins in a two-level tree: the root holds one group node per plugin group, and each
 * group node holds its plugin nodes. refresh clears the model, asks PluginManager to reload, and
 * feeds each plugin through addPlugin and addPluginTreeNode, which finds or creates its group
 * node. The tree's expansion and selection state is saved before this and restored afterwards. The
 * lookup methods walk the children of the root and of each group. The edit, delete, append and
 * create-group actions are created once on first request and each knows this tree through an
 * overridden getPluginTree. A selection listener renames the edit and delete actions to fit the
 * kind of node selected.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.actions.CreateNewPluginAction;
import com.velnonex.ibis.configuration.admin.actions.CreateNewPluginGroupAction;
import com.velnonex.ibis.configuration.admin.actions.DeletePluginOrGroupAction;
import com.velnonex.ibis.configuration.admin.actions.EditPluginOrGroupAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * 
 * Tree Data class, holding Plugin
 * information in hierarchical order.
 */
public class PluginTreeData extends AbstractBaseTree<PluginTreeNode> implements PluginCMDs {

  private static final IBISTracer Tracer = IBISTracer.getTracer(PluginTreeData.class);

  private AppendTreeNodeAction<PluginTreeNode> fAppendPluginOrGroupAction;
  private DeleteTreeNodesAction<PluginTreeNode> fDeletePluginOrGroupAction;
  private EditTreeNodeAction<PluginTreeNode> fEditPluginOrGroupAction;
  private CreateNewPluginGroupAction fCreateNewPluginGroupAction;
  
  /**
   * Starts false and is only ever set to true; nothing in this class resets it.
   */
  private boolean fTreeDataChanged = false;

  public PluginTreeData() {
    super(false, false, false, true);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("PluginTreeData(pluginConfigPanel=...)");
    }

    // create root node of tree to be set
    PluginTreeNode rootNode = new PluginTreeNode(BasePanel.getLangString("Plugins")); //$NON-NLS-1$

    setModel(new AbstractBaseTreeModel<PluginTreeNode>(rootNode) {
      @Override
      protected Class<PluginTreeNode> getNodeClass() {
        return PluginTreeNode.class;
      }
    });

    // prepare tree
    setCellRenderer(new PluginTreeNodeRenderer());

    // The same edit and delete action objects serve plugins and groups, so their names are swapped
    // on each selection. The root is neither a plugin nor a group, so selecting it keeps the
    // previous labels.
    addTreeSelectionListener(new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
        PluginTreeNode node = getSelectedNode();
        if (node != null) {
          if (node.isPlugin()) {
            getEditSelectedNodeAction().putValue(Action.NAME, BasePanel.getLangString("EditPlugin")); //$NON-NLS-1$
            getDeleteSelectedNodesAction().putValue(Action.NAME, BasePanel.getLangString("DeletePlugin")); //$NON-NLS-1$
          } else if (node.isPluginGroup()) {
            getEditSelectedNodeAction().putValue(Action.NAME, BasePanel.getLangString("RenamePluginGroup")); //$NON-NLS-1$
            getDeleteSelectedNodesAction().putValue(Action.NAME, BasePanel.getLangString("DeletePluginGroup")); //$NON-NLS-1$
          }
        }
      }
    }
          );
  }

  /**
   * Adds a key binding for the create-group action on top of the base tree's bindings.
   */
  @Override
	public void registerKeyBindings() {
    super.registerKeyBindings();
    registerKeyBinding(getAppendPluginGroupAction());
  }

  /**
   * check if the entered plugin group name already exists
   * @param pluginGroupName the entered plugin group name
   * @param caseSensitive  is case sensitivity needed
   * @return true if plugin group name already exists; otherwise false
   */
  public boolean checkIfPluginGroupExists(String pluginGroupName, boolean caseSensitive){
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkIfPluginGroupExists(pluginGroupName=" + pluginGroupName + ")");
    }
    
    // Only the root's direct children, which are the group nodes, are compared. With caseSensitive
    // false, "mail" matches an existing "Mail". A null name never matches.
    for (int i = 0; i < getRootNode().getChildCount(); i++) {
      PluginTreeNode pluginTreeNode = (PluginTreeNode) getRootNode().getChildAt(i);
      if (caseSensitive) {
        if (pluginTreeNode.getPluginGroup().equals(pluginGroupName)) {
          return true;
        }
      } else {
        if (pluginTreeNode.getPluginGroup().equalsIgnoreCase(pluginGroupName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return a PluginTreeNode, representing the first plugin found in the tree.
   */
  public PluginTreeNode getFirstPluginEntry() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getFirstPluginEntry");
    }
    // Looks only at the first child of the first group. If that group is empty, the result is null
    // even when later groups hold plugins. The node found is passed to showTreeNode before it is
    // returned.
    if (getRootNode().getChildCount() > 0) {
      PluginTreeNode treeNode = (PluginTreeNode) getRootNode().getChildAt(0);
      if (treeNode.getChildCount() > 0) {
        PluginTreeNode cNode = (PluginTreeNode) treeNode.getChildAt(0);
        showTreeNode(cNode);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("First entry found");
        }
        return cNode;
      }
    }
    return null;
  }

  public List<String> getAllPluginGroups() {

    List<String> pluginGroups = new ArrayList<String>();

    // The names come back in the same order as the group nodes under the root.
    for (int i = 0; i < getRootNode().getChildCount(); i++) {
      PluginTreeNode childNode = (PluginTreeNode) getRootNode().getChildAt(i);
      pluginGroups.add(childNode.getPluginGroup());
    }
    return pluginGroups;
  }
  
  /**
   * Shows the plugin with the given name in the tree. If no plugin name is given, the given plugin group is selected instead.
   *
   * @param pluginName the plugin name to search for
   * @param pluginGroupName the group to select in case no plugin name is given
   */
  public void showPluginNode(String pluginName, String pluginGroupName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("showPluginNode: pluginName=" + pluginName + ", pluginGroup=" +  pluginGroupName);
    }
    // An unset plugin name falls back to selecting the group. Otherwise the first plugin whose
    // name matches exactly, case included, is selected and scrolled into view. With no match,
    // nothing is selected.
    if (StringUtil.isNotSet(pluginName)) {
      showPluginGroupNode(pluginGroupName);
    } else {
      for (int i = 0; i < getRootNode().getChildCount(); i++) {
        PluginTreeNode childNode = (PluginTreeNode) getRootNode().getChildAt(i);
        for (int cCnt = 0; cCnt < childNode.getChildCount(); cCnt++) {
          PluginTreeNode pNode = (PluginTreeNode) childNode.getChildAt(cCnt);
          if (pNode.getPluginName().equals(pluginName)) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("showPluginNode(): show plugin=" + pluginName);
            }
            TreeUIUtil.selectAndScrollTo(this, pNode);
            return;
          }
        }
      }
    }
  }
  
  public void showPluginGroupNode(String pluginGroupName) {
    // An unset name, or a name with no exactly matching group, leaves the selection unchanged.
    if (StringUtil.isSet(pluginGroupName)) {
      for (int i = 0; i < getRootNode().getChildCount(); i++) {
        PluginTreeNode childNode = (PluginTreeNode) getRootNode().getChildAt(i);
        if (childNode.getPluginGroup().equals(pluginGroupName)) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("showPluginGroupNode(): show group=" + pluginGroupName);
          }
          TreeUIUtil.selectAndScrollTo(this, childNode);
          return;
        }
      }
    }
  }

  public void removePluginNode(PluginTreeNode selectedNode){
    getTreeModel().deleteNode(selectedNode);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#getAppendNodeAction
   * ()
   */
    @Override
	public AppendTreeNodeAction<PluginTreeNode> getAppendNodeAction() {
    // Created lazily and then reused, so the name that the selection listener puts on the action
    // stays on the instance that menus and key bindings use.
    if (fAppendPluginOrGroupAction == null) {
      fAppendPluginOrGroupAction = new CreateNewPluginAction() {
          @Override
		  public PluginTreeData getPluginTree() {
          return PluginTreeData.this;
        }
      };
    }
    return fAppendPluginOrGroupAction;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#
   * getDeleteSelectedNodesAction()
   */
    @Override
	public DeleteTreeNodesAction<PluginTreeNode> getDeleteSelectedNodesAction() {
    if (fDeletePluginOrGroupAction == null) {
      fDeletePluginOrGroupAction = new DeletePluginOrGroupAction() {
          @Override
		  public PluginTreeData getPluginTree() {
          return PluginTreeData.this;
        }
      };
    }
    return fDeletePluginOrGroupAction;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree#
   * getEditSelectedNodeAction()
   */
    @Override
	public EditTreeNodeAction<PluginTreeNode> getEditSelectedNodeAction() {
    if (fEditPluginOrGroupAction == null) {
      fEditPluginOrGroupAction = new EditPluginOrGroupAction() {
          @Override
		  public PluginTreeData getPluginTree() {
          return PluginTreeData.this;
        }
      };
    }
    return fEditPluginOrGroupAction;
  }

    @Override
	public String getComponentName() {
    return "PluginData";
  }

  /**
   * Adds the given plugin to the plugin tree.
   *
   * @param pluginData the plugin data
   */
  public void addPlugin(PluginData pluginData) {
    // Null data or an unset plugin name is skipped silently, so such entries never appear in the
    // tree.
    if (pluginData == null) {
      return;
    }
    String pluginName = pluginData.getPluginName();
    if(StringUtil.isNotSet(pluginName)) {
      return;
    }
    String pluginGroup = pluginData.getPluginGroup();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addPluginTreeNode ---> found plugin " + pluginName + " --- pluginGroup = " + pluginGroup);
    }
    PluginTreeNode newPluginNode = new PluginTreeNode(pluginName, pluginGroup, pluginData);
    addPluginTreeNode(newPluginNode);
  }

  protected void addPluginTreeNode(PluginTreeNode newPluginNode) {
    String pluginGroup = newPluginNode.getPluginGroup();
    // When no group node exists yet, one is created under the root first and the plugin is then
    // appended to it. findPluginGroupNode returns null for an unset group name, so each plugin
    // without a group gets a new group node of its own.
    PluginTreeNode groupNode = findPluginGroupNode(pluginGroup, getRootNode());
    if (groupNode == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addPluginTreeNode(): create a new pluginGroup node");
      }
      groupNode = new PluginTreeNode(pluginGroup);
      appendNode(groupNode);
    }
    appendNode(groupNode, newPluginNode);
  }

  private PluginTreeNode findPluginGroupNode(String pluginGroup, PluginTreeNode pluginTreeNode) {
    // Searches depth first, checking each child and then its subtree before the next sibling. A
    // null start node or an unset group name yields null.
    if (pluginTreeNode == null || StringUtil.isNotSet(pluginGroup)) {
      return null;
    }
    for (int i = 0; i < pluginTreeNode.getChildCount(); i++) {
      PluginTreeNode childNode = (PluginTreeNode) pluginTreeNode.getChildAt(i);
      if (childNode.getPluginGroup().equals(pluginGroup)) {
        return childNode;
      }
      PluginTreeNode groupNode = findPluginGroupNode(pluginGroup, childNode);
      if (groupNode != null) {
        return groupNode;
      }
    }
    return null;
  }

  @Override
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
    // The create-group action is the only create action this tree adds to the context menu.
    popupMenu.addActionMenuItem(getAppendPluginGroupAction());
  }

  @Override
	public void setTreeActionsEnabled() {
    super.setTreeActionsEnabled();
    // Keeps the create-group action's enabled state in step with the base tree's actions.
    setTreeActionEnabled(getAppendPluginGroupAction());
  }

  private CreateNewPluginGroupAction getAppendPluginGroupAction() {
    if (fCreateNewPluginGroupAction == null) {
      fCreateNewPluginGroupAction = new CreateNewPluginGroupAction() {
          @Override
		  public PluginTreeData getPluginTree() {
          return PluginTreeData.this;
        }
      };
    }
    return fCreateNewPluginGroupAction;
  }

  /**
   * Read the plugin image name from the client plugin instance.
   *
   * @param pluginClientClass the plugin client class name
   * @return the plugin image name, or an empty string if it could not be read
   */
  public static String readImageNameFormClientPlugin(String pluginClientClass) {
    // Loads the class by name, creates it with its no-arg constructor and asks it for its image
    // name. Any failure, such as a missing class, a missing constructor or a class that does not
    // implement I_IBISClientPluginInterface, is logged and yields "". An unset class name also
    // yields "".
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("readImageNameFormClientPlugin ---> pluginClientClass = " + pluginClientClass);
    }
    String imageName = ""; //$NON-NLS-1$
    if(StringUtil.isSet(pluginClientClass)) {
      try {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("Try to instantiate " + pluginClientClass);
        }
        Class<?> pClass = Class.forName(pluginClientClass);
        Object pObject = pClass.newInstance();
        imageName = ((I_IBISClientPluginInterface) pObject).getImageName();
      }
      catch (Exception ex) {
        // ignore this exception
        Tracer.error("Exception ignored, class not found ---> ", ex); //$NON-NLS-1$
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Return image name = " + imageName);
    }
    return imageName;
  }
  
  /**
   * Refreshes tree with current plugin data.
   */
  public void refresh() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("refresh()");
    }
    // The tree state is saved before the nodes are deleted so that the finally block can put back
    // the expansion and selection on every path.
    TreeState state = TreeUIUtil.saveTreeState(this);
    try {
      getTreeModel().deleteAllNodes();
  
      // trigger the reload cycle
      PluginManager.getInstance().refreshPlugins();
      
      // load plugins
      for (String pluginName: PluginManager.getInstance().getPluginNames()) {
        PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
        addPlugin(pluginData);
      }
      
      getTreeModel().reload();
    } catch (Exception ex) {
      // On failure the error is reported as a missing server connection, and the tree keeps only
      // the plugins added before the exception.
      Tracer.error("Exception caught ... ", ex); //$NON-NLS-1$
      IBISMessage.getInstance().showErrorByKey(
              BasePanel.getLangString("MissingIBISServerConnection"), "IBISServerNotAvailable", ex); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    } finally {
      TreeUIUtil.restoreTreeState(this, state);
    }
    
    
  }

  public boolean treeDataChanged() {
    return fTreeDataChanged;
  }

  public void setTreeDataChanged() {
    fTreeDataChanged = true;
  }

}

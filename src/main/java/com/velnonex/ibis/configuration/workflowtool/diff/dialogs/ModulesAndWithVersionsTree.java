package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleTreeModel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.actions.SelectAllNodesAction;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * module tree restricted to the plugin group and plugin of a given module node; server module nodes
 * load their children when they are expanded.
 */
public class ModulesAndWithVersionsTree extends BaseModuleTree implements TreeWillExpandListener {

  /**
   * Module tree that shows only the plugin group and plugin of one module node. Server module
   * nodes load their children just before they expand.
   */
  private static final long serialVersionUID = 1L;
  
  /**
   * constructor
   * @param theTreeName tree name, not used
   * @param moduleTreeNode node whose plugin group and plugin are shown
   */
  public ModulesAndWithVersionsTree(String theTreeName, final ModuleTreeNode moduleTreeNode) {
	
    // register this tree as its own listener to load module children on expansion
    addTreeWillExpandListener(this);
    
    // only accept the plugin group and plugin of the passed tree node, all other nodes pass
    ModuleTreeModel moduleTreeModel = (ModuleTreeModel) getModel();
    moduleTreeModel.setFilter(new TreeFilter() {
      @Override
      public boolean accepts(DefaultMutableTreeNode theTreeNode) {  	
    	// The node's values are read on every call, so the filter follows whatever the node
    	// reports at filter time.
    	String pluginGroup = moduleTreeNode.getPluginGroup();
      	String plugin = moduleTreeNode.getPluginName();
      	
      	// Only group and plugin nodes are matched by their display text. Every other node type
      	// passes, so nodes below the matching plugin stay visible.
      	if (theTreeNode instanceof PluginGroupTreeNode){
      		return theTreeNode.toString().equals(pluginGroup);
      	} else if (theTreeNode instanceof PluginTreeNode) {
      		return theTreeNode.toString().equals(plugin);
      	} else {
      		return true;
      	}
      	
      }
    });
    
    // open the server modules of the current user
    openServerModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
  }
  
  @Override
  public SelectAllNodesAction<ModuleTreeNode> getSelectAllAction() {
    // This tree offers no select-all action.
    return null;
  }

  @Override
  public final void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
    // Every node in this model must be a ModuleTreeNode; any other node type makes this cast
    // throw.
    ModuleTreeNode nodeToExpand = (ModuleTreeNode) event.getPath().getLastPathComponent();
    // Only server module nodes load children, and version nodes are excluded. Loading happens
    // before the expansion, so the new children are there when the node opens.
    if (nodeToExpand.isModule() && nodeToExpand instanceof ServerModuleTreeNode && !(nodeToExpand instanceof ModuleVersionTreeNode)) {
      // load the children of the module node being expanded
      ServerModuleTreeNode moduleNodeToExpand = (ServerModuleTreeNode) nodeToExpand;
      moduleNodeToExpand.loadChildren(this);
    }
  }

  @Override
  public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    //nothing to do
  }
  
  
  @Override
  public final int getToggleClickCount() {
    TreePath path = getLeadSelectionPath();
    if (path == null) {
      //no selection: default toggle behaviour
      return toggleClickCount;
    }
    // Same cast precondition as in treeWillExpand.
    ModuleTreeNode selectedNode = (ModuleTreeNode) path.getLastPathComponent();
    // A click count of -1 never matches a real click, so clicking a module node never toggles it.
    // Other nodes keep the normal count.
    return selectedNode.isModule() ? -1 : toggleClickCount;
  }
  
  @Override
  public String getComponentName() {
	return "ModuleVersions";
  }
}

/*
 * Sends selected server modules to the server for migration to Saxon 10. canPerform enables the
 * action only when the server module tree tab is selected. The selection must also be non-empty,
 * hold a module or a plugin with children, and its first node must belong to the "XSLT Converter"
 * plugin. perform narrows the selection to module nodes through ModuleHelper.getModuleNodes and
 * sends one blocking AdaptModulesToSaxon10ServerCall per module. After each call it fetches events
 * and refreshes the menu and tool bar. Subclasses supply the selection and the server tree.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.servercalls.AdaptModulesToSaxon10ServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Migrates the selected XSLT modules on the server to Saxon 10
 * 
 */
public abstract class ServerMigrationToSaxonAction extends AbstractToolsetAction {
  
  private static final IBISTracer TRACER = IBISTracer.getTracer(ServerMigrationToSaxonAction.class);
  
  private AbstractBaseTree<ModuleTreeNode> moduleTree;
  private final ServerModuleTree serverModuleTree;
  public ServerModuleTree getServerModuleTree;

  public ServerMigrationToSaxonAction() {
    super(BasePanel.getLangString("MigrationToSaxon"));
    // A fresh server tree is built for each action; it is separate from the one returned by the
    // abstract getServerModuleTree.
    serverModuleTree = new ServerModuleTree();
  }

  /**
   * Returns the module tree
   */
  public AbstractBaseTree<ModuleTreeNode> getModuleTree() {
	  return this.moduleTree;
  }
  
  @Override
  public boolean canPerform() {
      if(super.canPerform() && BasePanel.getModuleEditorPanel().isServerModuleTreeTabbedPaneSelected()){
      
    	// Only the first selected node's plugin is checked, so a mixed selection starting with an
    	// XSLT node passes.
    	return !getSelectedModuleNodes().isEmpty() && canPublish(getSelectedModuleNodes()) && checkIsXSLT();//return true only if XSLT is selected
      }
    
    return false;
  }
  
  private boolean checkIsXSLT()
  {
	  // With the literal on the left, a null plugin name gives false instead of an exception.
	  return "XSLT Converter".equals(getSelectedModuleNodes().get(0).getPluginName());
  }
  
// returns true if any selected node is a module or contains modules
  private boolean canPublish(List<ModuleTreeNode> selectedModule){
	  for (ModuleTreeNode node : selectedModule) {
		  if (node.isModule() || isHavingChildren(node)){
			  return true;
		  }
	  }
	  return false;
  }
  
  //iterates through the children and returns true if any plugin node below has children
  private boolean isHavingChildren(ModuleTreeNode moduleTreeNode){
	  //get the children which have module data
	  if (moduleTreeNode instanceof PluginTreeNode){
		  // A plugin node counts as soon as it has any child. Other nodes recurse until a plugin
		  // with children is found. For example, a folder holding a plugin with one module returns
		  // true, while a folder holding only an empty plugin returns false.
		  if (moduleTreeNode.getChildCount() > 0){
			  return true;
		  }
	  }
	  else {
		  for (int aChildNodeIndex = 0; aChildNodeIndex < moduleTreeNode.getChildCount(); aChildNodeIndex++){
			  ModuleTreeNode ModuleTreeNodeChild = (ModuleTreeNode)moduleTreeNode.getChildAt(aChildNodeIndex);
			  if (isHavingChildren(ModuleTreeNodeChild)){
				  return true;
			  }
		  }
	  }
	  return false;
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    
    List<ModuleTreeNode> moduleTreeNodes = ModuleHelper.getModuleNodes(getSelectedModuleNodes());
    // Nothing is sent when the selection contains no module nodes.
    if (moduleTreeNodes.isEmpty()) {
      return;
    }
    
    migrateXsltModulesToSaxon10(moduleTreeNodes);
  }
  
  
  private void migrateXsltModulesToSaxon10(List<ModuleTreeNode> moduleTreeNodes) {
    // Each module is migrated on its own. Failures are caught per node, so one failing module does
    // not stop the rest.
    for(ModuleTreeNode moduleTreeNode:moduleTreeNodes){
      saveModulePropertyHandler(moduleTreeNode);
    }
  }
  
  /**
   * Migrates the given XSLT module to Saxon10
   * 
   * @param moduleTreeNode
   */
  private void saveModulePropertyHandler(ModuleTreeNode moduleTreeNode) {
	  if(TRACER.isDebugEnabled()) {
		  TRACER.debug("migrateXsltModulesToSaxon10(node=" + moduleTreeNode + ")");  
	  }
    try {
      AdaptModulesToSaxon10ServerCall call = new AdaptModulesToSaxon10ServerCall(moduleTreeNode);
      // Blocks until the server call finishes, so the modules are migrated one after another.
      call.sendWithBlockingInstance();
    }
    catch (Exception ex) {
      // Any exception is logged and shown to the user instead of being rethrown.
      TRACER.error("Could not migrate the server workflows!", ex);
      IBISMessage.getInstance().showErrorByKey("MigrateWorkflowsFailed", ex);
    }
    finally {
      // Runs even after a failure, so the events are fetched for every node.
      IBISEventWorkerThread.getInstance().getEventsImmediately();
    }
    
    BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
  }

  /**
   * Returns the selected nodes
   */
  List<ModuleTreeNode> getSelectedNodes() {
    // Reads the selection from the moduleTree field, unlike getSelectedModuleNodes, which
    // subclasses supply.
    return this.getModuleTree().getSelectedNodes();
  }
  
  /**
   * @return the selected node in the ServerModuleTree
   */
  public abstract ServerModuleTreeNode getSelectedServerModuleTreeNode();
  
  /** Returns the server tree
   */
  public abstract ServerModuleTree getServerModuleTree();
  
  /**
   * Returns all selected module nodes
   */
  public abstract List<ModuleTreeNode> getSelectedModuleNodes();
	
}

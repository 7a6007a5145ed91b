/*
 * A Swing tree of local modules that opens the module editor for the selected node and supplies
 * context-menu and keyboard actions for it. Each action is created on first request, cached in a
 * field and bound back to this tree through an anonymous subclass. Many of the actions gate
 * canPerform on enableDisableLocalActions. That check walks the selected paths down to module
 * nodes and refuses when any of those modules has an open local wizard, looked up by module name
 * in BasePanel's map. activateAutomaticEditWizard records a module name, and the next
 * openModuleEditor call for that module launches the editor wizard once.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.actions.ChangeConnectorPasswordAction;
import com.velnonex.ibis.configuration.module.actions.LocalMigrationToSaxonAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleAddFavouriteAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCopyAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleDeleteAction;
import com.velnonex.ibis.configuration.module.actions.LocalModulePublishAction;
import com.velnonex.ibis.configuration.module.actions.LocalModuleRenameAction;
import com.velnonex.ibis.configuration.module.actions.ModuleSchedulerEditAction;
import com.velnonex.ibis.configuration.module.actions.OpenModuleEditorWizardAction;
import com.velnonex.ibis.configuration.module.actions.ShowModuleErrorsAction;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.diff.actions.CompareModuleWizardAction;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleInServerTreeAction;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.webservice.WebServiceClientPlugin;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverterClient;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class LocalModuleTree extends BaseModuleTree{
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(LocalModuleTree.class);

    /**
     * Name of the module whose editor wizard should open automatically. It is set by
     * activateAutomaticEditWizard and read and cleared by openModuleEditor, so each activation
     * opens the wizard at most once; null means nothing is pending.
     */
    protected String autoEditWizardModuleName = null;
    
	/**
	 * The action fields stay null until their getter first runs. After that, every later call
	 * returns the same instance.
	 */
	private AppendTreeNodeAction<ModuleTreeNode> createModuleTreeNodeAction;
	private OpenModuleEditorWizardAction editModulePropertiesAction;
	private DeleteTreeNodesAction<ModuleTreeNode> deleteModuleTreeNode;
	private AddFavouritesAction<ModuleTreeNode> addFavouritesAction;
	private AddFavouritesAction<ModuleTreeNode> addFavouritesListAction;
	private AddFavouritesAction<ModuleTreeNode> removeFavouritesListAction;
	private LocalModuleCopyAction copyModuleAction;
	private LocalModulePublishAction publishModuleAction;
	private ShowLocalModuleTreeErrorsAction showModuleErrorsAction;
	private ModuleSchedulerEditAction editModuleSchedulerAction;
	private ChangeConnectorPasswordAction changeConnectorPasswordAction;
	private LocalModuleRenameAction renameModuleAction;
	private CompareModuleWizardAction compareModulesAction;
	private LocalMigrationToSaxonAction migrationToSaxonAction;
	
	public LocalModuleTree(){
    	//ctrl + double click on a module node shows the module in the server tree
    	this.addMouseListener(new MouseAdapter(){
    		public void mouseClicked(MouseEvent e){
    			// Requires a left-button double (or more) click with exactly one node selected.
    			// The event is consumed only when Control is also held, so a plain double-click
    			// still reaches other listeners.
    			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2 && getSelectedNodeCount() == 1){
    				if (e.isControlDown()){
    					e.consume();
        				ModuleTreeNode moduleTreeNode = getSelectedNode();
        				// Nodes that are not modules, and modules whose data reports isNew, are
        				// ignored, so only such existing modules are looked up in the server tree.
        				if (moduleTreeNode.isModule() && !moduleTreeNode.getModuleData().isNew()){
        					ShowModuleInServerTreeAction.show(moduleTreeNode.getModuleData());
        				}        				
    				} 
    			}
    		}
    	});

    	
    	// Subscribes this tree to the deletion, publishing and server-rename notifications under
    	// these event names.
    	ObservationManager.register("LOCAL_MODULE_DELETED", this);
    	ObservationManager.register("LOCAL_MODULES_PUBLISHED", this);
    	ObservationManager.register("SERVER_MODULE_RENAMED", this);
    	
    	// Calling the getters here creates these eight actions during construction. Copy, delete,
    	// append and favourites actions are not bound to keys and are only created when first
    	// requested.
    	registerActionKeyBindings();
    }
    
	private void registerActionKeyBindings() {
	    registerKeyBinding(getEditModulePropertiesAction());
	    registerKeyBinding(getPublishLocalModuleAction());	  
	    registerKeyBinding(getShowModuleErrorsAction());
	    registerKeyBinding(getEditModuleSchedulerAction());
	    registerKeyBinding(getChangeConnectorPasswordAction());
	    registerKeyBinding(getModuleRenameAction());
	    registerKeyBinding(getCompareModulesAction());	    
	    registerKeyBinding(getMigrationToSaxonLocalModuleAction());
    }

    public boolean isLocalModuleTree() {
		return true;
	}

	/**
	 * Publishing is switched off and the module currently in the editor is saved before the new
	 * node is opened, so pending edits are stored before the editor panel changes to another
	 * module.
	 */
	public void showDetailsForSelectedNode(ModuleTreeNode selectedNode) {
    	BasePanel.getModuleEditorPanel().setPublish(false);
    	BasePanel.getModuleEditorPanel().saveCurrentModule();
    	openModuleEditor(selectedNode);
    	
    }

    /**
     * Only module nodes with a set plugin name are considered. Plugins whose client class is the
     * web service, XSLT converter or task generator client never get an automatic wizard.
     */
    public void activateAutomaticEditWizard(ModuleTreeNode moduleNode){
    	
    	
    	TRACER.debug("activateAutomaticEditWizard(moduleNode=" + moduleNode + ")");
    	if (moduleNode == null || !moduleNode.isModule()){
    		return;
    	}
    	
    	String pluginName = moduleNode.getPluginName();
    	TRACER.debug("pluginName:" + pluginName);
    	if (StringUtil.isSet(pluginName)){
    		I_ModulePlugin plugin = PluginManager.getInstance().getModulePlugin(pluginName);
    		PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
    		// The client class name decides the exclusions, so the returns below depend on this
    		// string matching a fully qualified class name exactly.
    		String clientPluginClass = pluginData.getClientJavaClass();
    		//web services
    		if (clientPluginClass.equals(WebServiceClientPlugin.class.getName())){
    			return;    				
    		}
    		//xslt config
    		else if (clientPluginClass.equals(IBISXMLXMLConverterClient.class.getName())){
    			return;
    		}
    		//task generator
    		else if (clientPluginClass.equals(TaskGeneratorClient.class.getName())){
    			return;
    		}
    		
    		// An IBISNoPropertiesPanel plugin is always marked, while other plugins are marked
    		// only when they provide a first wizard panel. A null plugin leaves any earlier
    		// pending name unchanged.
    		if (plugin instanceof IBISNoPropertiesPanel){
    			autoEditWizardModuleName = moduleNode.getModuleData().getModuleName();
    		}
    		else if (plugin != null){
    			if (plugin.getFirstWizardPanel() != null){
    				autoEditWizardModuleName = moduleNode.getModuleData().getModuleName();
    			}
    		}
    	}
    	    	
    }
    
    /**
     * Opens the editor for a node only if it is still the selected one. It then makes sure the
     * local-module inner tab is visible, updates the global menu and toolbar at most once, and
     * fires the pending automatic wizard if it belongs to this module.
     */
    public void openModuleEditor(ModuleTreeNode selectedNode){
    	if (TRACER.isDebugEnabled()){
    		TRACER.debug("openModuleEditor(selectedNode=" + selectedNode + ")");
    	}
    	
    	if (selectedNode == null) return;
		
		//check if the ModuleTreeNode on which the open wizard action was performed is the same as the selected node
		//when the action was performed the selected node in the module tree could be another one as the user could have switched the node
		if (!selectedNode.equals(getSelectedNode())){
			// Only makes the stale node visible in the tree; the editor is not opened for it in
			// this call.
			showTreeNode(selectedNode);
			return;
		}
		
    	// A null result means no details could be shown, so the menu update and the automatic
    	// wizard are skipped.
    	ModuleData moduleData = BasePanel.getModuleEditorPanel().showLocalModuleDetails(selectedNode);
    	
    	if (moduleData == null) return;
    	
    	// Read before the inner tab is switched, because switching it changes what has already
    	// been refreshed.
    	boolean moduleEditorTabSelected = 
    		BasePanel.myIBISConfigurationSuite.isTabbedPaneSelected(ModuleEditorPanel.class.getName());
    	
    	boolean globalMenuAndToolBarAlreadyUpdated = false;
    	
    	//show module editor panel local module tree tabbedPane
    	if (!BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected()){
    		BasePanel.getModuleEditorPanel().showLocalModuleTreeTabbedPane();
    		//since the module editor panel tab was already selected and the active tabbed pane 
    		//in the module editor panel has changed the global menu and toolbar has already updated 
    		//as well as the selection changed method
    		globalMenuAndToolBarAlreadyUpdated = moduleEditorTabSelected;
    	}
    	    	
    	// Example: outer editor tab selected and inner tab already local, so the menu is updated
    	// here. Outer tab selected but the inner tab had to switch, so the update is skipped as
    	// already done. Outer tab not selected, so there is no update at all.
    	if (!globalMenuAndToolBarAlreadyUpdated && moduleEditorTabSelected){
    		//update the global menu and toolbar
    		BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
    	}
    	
    	// equals with a null pending name is false. The name is cleared before the wizard runs, so
    	// a re-entrant open of the same module does not launch a second wizard.
    	if (moduleData.getModuleName().equals(autoEditWizardModuleName)){
    		autoEditWizardModuleName = null;
    		// A fresh wizard action is fired with a null event rather than the cached
    		// editModulePropertiesAction.
    		new OpenModuleEditorWizardAction().actionPerformed(null);
    	}
    	    	
    }
    
	/**
	 * Publish and rename are added through addActionMenuItem, while the remaining local actions go
	 * through addOrNotActionMenuItem.
	 */
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
	    super.appendEditActionsToContextMenu(popupMenu);
	    
	    popupMenu.addActionMenuItem(getPublishLocalModuleAction());
	    popupMenu.addActionMenuItem(getModuleRenameAction());
	    popupMenu.addOrNotActionMenuItem(getCompareModulesAction());
	    popupMenu.addOrNotActionMenuItem(getEditModuleSchedulerAction());
	    popupMenu.addOrNotActionMenuItem(getChangeConnectorPasswordAction());
	    popupMenu.addOrNotActionMenuItem(getShowModuleErrorsAction());
	    popupMenu.addOrNotActionMenuItem(getMigrationToSaxonLocalModuleAction());
    }
	
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
	    super.appendOtherActionsToContextMenu(popupMenu);
	    
	    popupMenu.addSeparator();
	    popupMenu.addActionMenuItem(getEditModulePropertiesAction());
    }
	
	/**
	 * Rename is allowed only for a single selected node that has no open wizard; only then is the
	 * decision passed on to the base action.
	 */
	private LocalModuleRenameAction getModuleRenameAction() {
		if (renameModuleAction == null){
			renameModuleAction = new LocalModuleRenameAction() {
				
				@Override
				public boolean canPerform() {
					if (LocalModuleTree.this.getSelectedNodeCount() == 1 && LocalModuleTree.this.enableDisableLocalActions()){						
						return super.canPerform();
					}
					return false;
				}
					
				@Override
				public ModuleTreeNode getModuleTreeNode() {					
					return LocalModuleTree.this.getSelectedNode();
				}
			};
		}
	    return renameModuleAction;
    }

	/**
	 * The create action receives this tree at construction and needs no overrides.
	 */
	public AppendTreeNodeAction<ModuleTreeNode> getAppendNodeAction() {
    	if (createModuleTreeNodeAction == null){
    		createModuleTreeNodeAction = new LocalModuleCreateAction(this);
    	}
    	return createModuleTreeNodeAction;
    }
    
    /**
     * The delete action's canPerform checks only open wizards and does not consult the base
     * action's own canPerform.
     */
    public DeleteTreeNodesAction<ModuleTreeNode> getDeleteSelectedNodesAction() {
    	if (deleteModuleTreeNode == null){
    		deleteModuleTreeNode = new LocalModuleDeleteAction(){
    			public AbstractBaseTree<ModuleTreeNode> getBaseTree(){
    	    		return LocalModuleTree.this;
    			}
    			
    			@Override
                public boolean canPerform() {
    				return LocalModuleTree.this.enableDisableLocalActions();
                }
    		};
    	}
    	return deleteModuleTreeNode;    
    }    
    
    /**
     * Returns true when nothing is selected or no local wizard is open. Otherwise each selected
     * path is resolved by its last node: a working-modules node descends through plugin groups and
     * plugins to modules, a plugin group through plugins, a plugin through its modules. The first
     * module with an open wizard yields false; other node types are skipped.
     */
    private boolean enableDisableLocalActions(){  
    	
    	TRACER.debug("enableDisableLocalActions()...");
    	    	
    	boolean enableLocalActions = true;
    	    	
    	Map<String, StandardPanelsModuleEditorWizard> openWizards = BasePanel.getOpenLocalWizardMap();
    	
    	if (selectionModel.getSelectionPath() == null || openWizards == null || openWizards.isEmpty()){
    		return enableLocalActions;  
    	}
    	    	
    	
    	// Example: the selection is a plugin group containing module "A", and the wizard map has
    	// an entry for "A", so the walk returns false for the whole selection.
    	TreePath[] treePaths = selectionModel.getSelectionPaths();
    	    	    	
    	for (TreePath treePath : treePaths) {  
    		
			PluginGroupTreeNode pluginGroupTreeNode;
			PluginTreeNode pluginTreeNode;
			ModuleTreeNode moduleTreeNode;
    		
    		if (treePath.getLastPathComponent() instanceof WorkingModulesTreeNode){
    			WorkingModulesTreeNode workingModulesTreeNode = (WorkingModulesTreeNode)treePath.getLastPathComponent();
    			
    			Enumeration<TreeNode> childWorkflowList = workingModulesTreeNode.children();
    			while (childWorkflowList.hasMoreElements()){
    				// The cast assumes every child of a working-modules node is a plugin group.
    				// Any other child type would throw ClassCastException.
    				if (!canPerformPluginGroupTreeAction((PluginGroupTreeNode)childWorkflowList.nextElement(), openWizards)){    				
    					enableLocalActions =  false;
    					return enableLocalActions;
    				}           				    			
    			}
    		}
    		else if (treePath.getLastPathComponent() instanceof PluginGroupTreeNode){
    			
    			pluginGroupTreeNode = (PluginGroupTreeNode)treePath.getLastPathComponent();
    		
	    		if (!canPerformPluginGroupTreeAction(pluginGroupTreeNode, openWizards)){
	    			enableLocalActions = false;
	    			return enableLocalActions;	    			
	    		}
    		}
	    	else if (treePath.getLastPathComponent() instanceof PluginTreeNode){
	    		
	    		pluginTreeNode = (PluginTreeNode)treePath.getLastPathComponent();
	    		
		    	if (!canPerformPluginTreeAction(pluginTreeNode, openWizards)){
		    		enableLocalActions = false;
		    		return enableLocalActions;
		    	}			    		
    		}
	    	else if (treePath.getLastPathComponent() instanceof ModuleTreeNode){
	    		
	    		moduleTreeNode = (ModuleTreeNode)treePath.getLastPathComponent();
			    		
	    		// A module node both decides the result and stops the loop on false; on true, the
	    		// remaining paths are still checked.
	    		enableLocalActions = canPerformModuleTreeAction(moduleTreeNode, openWizards); 	    			    		
	    		if (!enableLocalActions) return enableLocalActions;
			}
    	}
    	
    	return enableLocalActions;
    }
    
    /**
     * Looks up the module's name in the wizard map. A module with an unset name always passes, and
     * a name mapped to null also passes.
     */
    private boolean canPerformModuleTreeAction(ModuleTreeNode moduleTreeNode, 
    		Map<String, StandardPanelsModuleEditorWizard> openWizards){
    	
    	TRACER.debug("canPerformModuleTreeAction()...");
    	
    	String localModuleName = moduleTreeNode.getModuleData().getModuleName();
		
		if (!StringUtil.isSet(localModuleName)){
			return true;
		}
		
		if (openWizards.get(localModuleName) != null){
			return false;
		}	
  	
    	return true;
    }
        
    /**
     * Every child of a plugin node is cast to ModuleTreeNode. A plugin with no children passes.
     */
    private boolean canPerformPluginTreeAction(PluginTreeNode pluginTreeNode, 
    		Map<String, StandardPanelsModuleEditorWizard> openWizards){
    	
    	TRACER.debug("canPerformPluginTreeAction()...");
    	
    	Enumeration<TreeNode> childWorkflowList = pluginTreeNode.children();
		while (childWorkflowList.hasMoreElements()){			
			if (!canPerformModuleTreeAction((ModuleTreeNode)childWorkflowList.nextElement(), openWizards)){
				return false;				
			}
		}
    	
    	return true;
    }
    
    /**
     * Every child of a plugin-group node is cast to PluginTreeNode, and each is checked through
     * canPerformPluginTreeAction.
     */
    private boolean canPerformPluginGroupTreeAction(PluginGroupTreeNode pluginGroupTreeNode, 
    		Map<String, StandardPanelsModuleEditorWizard> openWizards){
    	
    	TRACER.debug("canPerformPluginGroupTreeAction()...");
    	
    	Enumeration<TreeNode> childWorkflowList = pluginGroupTreeNode.children();
		while (childWorkflowList.hasMoreElements()){			
			if (!canPerformPluginTreeAction((PluginTreeNode)childWorkflowList.nextElement(), openWizards)){
				return false;				
			}
		}
    	
    	return true;
    }
	
    /**
     * Unlike the other getters, this builds a new action on every call from the first selected
     * node's favourite state. It returns null when nothing is selected or that node has no module
     * data.
     */
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction(){
    	if (getSelectedNodeCount() < 1) return null;
    	ModuleData moduleData = getSelectedNodes().get(0).getModuleData();
    	if (moduleData != null){
    		addFavouritesAction = new LocalModuleAddFavouriteAction(this, moduleData.isFavourite()){
    			public List<ModuleTreeNode> getModuleTreeNodes(){
    				return LocalModuleTree.this.getSelectedNodes();
    			}
    		};
    		return addFavouritesAction;
    	}
    	return null;
    }
    
	/**
	 * This tree offers no edit-node action; editing goes through the module editor wizard instead.
	 */
	@Override
	public EditTreeNodeAction<ModuleTreeNode> getEditSelectedNodeAction() {
		return null;
	}
			
	private ChangeConnectorPasswordAction getChangeConnectorPasswordAction(){
		if (changeConnectorPasswordAction == null){
			changeConnectorPasswordAction = new ChangeConnectorPasswordAction(){
				public BaseModuleTree getModuleTree(){
					return LocalModuleTree.this;
				}
			};
		}
		return changeConnectorPasswordAction;
	}
	
	
	/**
	 * The canPerform override only delegates to the base action, so copying is not blocked by open
	 * wizards.
	 */
	public LocalModuleCopyAction getCopyAction(){
		if (copyModuleAction == null){
			copyModuleAction = new LocalModuleCopyAction(){
				public AbstractBaseTree<ModuleTreeNode> getBaseTree(){
		    		return LocalModuleTree.this;
				}
				
				@Override
                public boolean canPerform() {
					return super.canPerform();
                }
			};
		}
		return copyModuleAction;
	}
	
	/**
	 * Scheduler editing requires exactly one selected node but, unlike rename, ignores open
	 * wizards.
	 */
	private ModuleSchedulerEditAction getEditModuleSchedulerAction(){
		if (editModuleSchedulerAction == null){
			editModuleSchedulerAction = new ModuleSchedulerEditAction(){
				@Override
				public boolean canPerform() {
					if (LocalModuleTree.this.getSelectedNodeCount() == 1){						
						return super.canPerform();
					}
					return false;
				}
					
				@Override
				public ModuleTreeNode getModuleTreeNode() {					
					return LocalModuleTree.this.getSelectedNode();
				}
			};
		}
		return editModuleSchedulerAction;
	}
	
	private CompareModuleWizardAction getCompareModulesAction(){
		if (compareModulesAction == null){
			// Marks the comparison as a local one so the wizard treats both sides as local
			// modules.
			compareModulesAction = new CompareModuleWizardAction(this){
				public boolean isLocalCompare(){
					return true;
				}
			};
		}
		return compareModulesAction;
    }
	
	public LocalModulePublishAction getPublishLocalModuleAction(){
		if (publishModuleAction == null){
			publishModuleAction = new LocalModulePublishAction(this){
				@Override
				public boolean canPerform() {
					// The base check runs first, and && skips the tree walk whenever it already
					// refuses.
					return super.canPerform() && LocalModuleTree.this.enableDisableLocalActions();
				}
			};
		}
		return publishModuleAction;
	}
	
	private ShowLocalModuleTreeErrorsAction getShowModuleErrorsAction(){
		if (showModuleErrorsAction == null){
			showModuleErrorsAction = new ShowLocalModuleTreeErrorsAction(); 
		}
		return showModuleErrorsAction;
	}
	
	
	/**
	 * Error display for the local tree reads the errors from the selected node's module data.
	 */
	private class ShowLocalModuleTreeErrorsAction extends ShowModuleErrorsAction{
		@Override
		protected ModuleErrors getModuleErrors() {
			ModuleTreeNode node = LocalModuleTree.this.getSelectedNode();
			if (node != null){
				ModuleData data = node.getModuleData();
				if (data != null){
					return data.getModuleErrors();
				}
			}
			// Returns null when no node is selected or the node has no module data.
			return null;
		}
		public boolean canUseAction(){
			// Usable only with exactly one selected node that is a module and reports existing
			// errors.
			if (super.canUseAction() && LocalModuleTree.this.getSelectedNodeCount() == 1){
				ModuleTreeNode node = LocalModuleTree.this.getSelectedNode();
				return (node.isModule() && node.getModuleData().existModuleErrors());
			}
			return false;
		}
	}
	
	
	/**
	 * The shared instance is used for the key binding and the context menu; openModuleEditor
	 * creates its own.
	 */
	public OpenModuleEditorWizardAction getEditModulePropertiesAction(){
		if (editModulePropertiesAction == null){
			editModulePropertiesAction = new OpenModuleEditorWizardAction();
		}
		return editModulePropertiesAction;
	}


	public LocalMigrationToSaxonAction getMigrationToSaxonLocalModuleAction() {
	    if (migrationToSaxonAction == null){
	    	migrationToSaxonAction = new LocalMigrationToSaxonAction(this){
	    		@Override
				public boolean canPerform() {
					// As with publish, migration is refused while any selected module has an open
					// local wizard.
					return super.canPerform() && LocalModuleTree.this.enableDisableLocalActions();
				}
				
				public ModuleTreeNode getModuleTreeNode(){
					return LocalModuleTree.this.getSelectedNode();
				}
	    		
	    	};
	    }
	    return migrationToSaxonAction;
    }
	
	
	/**
	 * Every module node is cast to ModuleTreeNode and kept in tree order when its name occurs in a
	 * technical workflow. A null or empty workflow list yields an empty result.
	 */
	public List<ModuleTreeNode> getUsedModuleTreeNodes(List<I_Workflow> workflows){
		
		List<ModuleTreeNode> result = new ArrayList<ModuleTreeNode>();
		
		for (DefaultMutableTreeNode treeNode : getAllModuleTreeNodes(null)) {
			
			ModuleTreeNode moduleTreeNode = (ModuleTreeNode) treeNode;
			ModuleData moduleData = moduleTreeNode.getModuleData();
			String moduleName = moduleData.getModuleName();
			
			if (containsModule(workflows, moduleName)) {
				result.add(moduleTreeNode);
			}
		}
		
		return result;
		
	}	
	
	
	/**
	 * Only workflows of type "technical" are searched, and within them only modules of type
	 * "technical" match; each call scans the whole list.
	 */
	public boolean containsModule(List<I_Workflow> workflows,
			String moduleName) {
		
		if (workflows == null){
			return false;
		}
		
		for (I_Workflow wf : workflows) {				
			if (wf.isOfType("technical")){
				if (wf.containsModuleByNameAndTypes(moduleName, new String[] { "technical" })) {
					return true;
				}
			}
		}
		
		return false;
	}


	public String getComponentName() {		
		// Identifier returned by getComponentName for this tree.
		return "LocalModules";
	}

	@Override
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction() {
		if (addFavouritesListAction == null){		
			// The flag is false here and true in the remove variant; getAddFavouritesAction passes
			// the first node's current favourite state in the same position. Unlike that method,
			// this action is cached.
			addFavouritesListAction = new LocalModuleAddFavouriteAction(this, false){
				public List<ModuleTreeNode> getModuleTreeNodes(){
					return LocalModuleTree.this.getSelectedNodes();
				}
			};
		}

		return addFavouritesListAction;
    }
	
	@Override
    public AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction() {
		if (removeFavouritesListAction == null){
			// Applies to all selected nodes, as returned by getSelectedNodes at the time the
			// action runs.
			removeFavouritesListAction = new LocalModuleAddFavouriteAction(this, true){
				public List<ModuleTreeNode> getModuleTreeNodes(){
					return LocalModuleTree.this.getSelectedNodes();
				}
			};
		}
		return removeFavouritesListAction;
    }
	
	
}

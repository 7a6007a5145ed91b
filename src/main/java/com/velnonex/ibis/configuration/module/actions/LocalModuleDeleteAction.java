/*
 * Deletes local modules selected in a module tree. perform narrows the selection to module nodes,
 * lets the user confirm or reduce it in a DeleteModulesDialog, then runs DeleteModulesRunnable
 * inside a ProgressDialog, which deletes one module per progress step and afterwards saves the
 * local module list. Each deletion checks workflow usage, releases the server lock for modules
 * that are not new, removes plugin-specific global variables and working files, resets the module
 * editor if it shows the module, and broadcasts LOCAL_MODULE_DELETED. The static deleteModule
 * performs the same steps directly, and explore flattens folder nodes into the module nodes they
 * contain.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.DeleteModulesDialog;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.servercalls.ReleaseModuleServerCall;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Deletes modules from the local tree
 * Asks the user before deleting modified modules that are used in workflows
 */
public abstract class LocalModuleDeleteAction extends DeleteTreeNodesAction<ModuleTreeNode> {
	private static final IBISTracer TRACER = IBISTracer.getTracer(LocalModuleDeleteAction.class);


	/**
	 * @see com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction#canPerform()
	 */
	@Override
	public boolean canPerform()
	{
		// Besides the inherited conditions, the current user needs delete rights for the selected
		// nodes.
		return super.canPerform() && ModuleHelper.hasCurrentUserDeleteRightsFor(getBaseTree().getSelectedNodes());
	}

	public LocalModuleDeleteAction() {
		super(BasePanel.getLangString("DeleteModule"));
	}

	
	@Override
	public void perform(ActionEvent event)
			throws VelnonexException
	{
		// Only module nodes from the selection are kept; a selection with no module nodes ends
		// with a warning before any dialog opens.
		List<ModuleTreeNode> moduleTreeNodes = ModuleHelper.getModuleNodes(getBaseTree().getSelectedNodes());
		if (moduleTreeNodes.isEmpty())
		{
			IBISMessage.getInstance().showWarning(getLangString("NoModuleIsSelected"), getLangString("NoModuleSelected"));
			return;
		}
		
		// The dialog's mode is a static setting, so it is set to local before the dialog is built.
		DeleteModulesDialog.setServerMode(false);
		// The same list is passed twice to the dialog; the user can deselect modules there, and
		// only the remaining ones are deleted.
		DeleteModulesDialog dialog = new DeleteModulesDialog(getBaseTree(), moduleTreeNodes, moduleTreeNodes)
		{
			@Override
			protected String getDialogTitle()
			{
                return getLangString("module.delete.dialog.title");
			}
			
			@Override
			protected String getDialogDescription()
			{
				return getLangString("module.delete.dialog.description");
			}
			
			@Override
			public String getHelpIdentifier()
			{
				return "Deleting.Diagrams.and.Modules";
			}
		};
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);

		// Cancelling the dialog deletes nothing.
		if(dialog.isCanceled())
			return;
		
		// From here on, only the modules still selected in the dialog are processed.
		moduleTreeNodes = dialog.getSelectedModuleTreeNodes();
		
		// The progress dialog drives DeleteModulesRunnable, which reports one step per module.
		ProgressDialog progressDialog = new ProgressDialog(
				getBaseTree(), new DeleteModulesRunnable(moduleTreeNodes))
		{
            @Override
            public String getComponentName()
            {
                return "DeleteLocalModules";
            }
			
			@Override
			public String getDialogTitle()
			{
				return LocalModuleDeleteAction.this.getLangString("module.delete.dialog.title");
			}
		};
		
		progressDialog.pack();
		progressDialog.pack();
		
		progressDialog.setLocationRelativeToOwner();
		progressDialog.setVisible(true);		
	}
	
	/**
	 * Deletes the specified local module
	 *
	 * @param selectedNode
	 */
	public static boolean deleteModule(ModuleTreeNode selectedNode)
	{
		TRACER.debug("deleteModule(selectedNode=" + selectedNode + ")");
		
		// Null or folder nodes are rejected with a warning and false; true means the module went
		// through every deletion step.
		if (selectedNode != null && selectedNode.isModule())
		{
		    ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
			ModuleData moduleData = selectedNode.getModuleData();
	        String nameOfModuleToDelete = moduleData.getModuleName();
	        
	        // test if module is used in workflow
	        if (!BasePanel.getWorkflowPanel().getLocalWorkflowTree().moduleIsNotUsedInWorkflows(nameOfModuleToDelete, null, false))
	        {
	        	// For a module used in workflows, a new module cannot be deleted, a modified one
	        	// needs a yes answer, and one that is neither new nor modified is deleted without
	        	// asking.
	        	if (moduleData.isNew())
	        	{
		        	IBISMessage.getInstance().showWarning(
		        			BasePanel.getLangString("DeleteNotPossible", moduleData.getModuleName()),
                			BasePanel.getLangString("ModuleUsedInWorkflows"));
		        	return false;
	        	}
	        	
	        	if (moduleData.isModified())
	        	{
		        	// ask if module should be deleted
	                int deleteModule = IBISMessage.getInstance().showQuestion(
	                		BasePanel.getLangString("LocalModifiedModuleDeleteQuestion"),
	                		JOptionPane.YES_NO_OPTION);
	                
	                if (deleteModule != JOptionPane.YES_OPTION)
	                	return false;
	        	}
	        }
	        
			/*
			 * Releases a locked module 
			 */
			if (!moduleData.isNew())
			{
				try
				{
					// Modules that are not new exist on the server, so their lock is released
					// there before the local copy is removed.
					ReleaseModuleServerCall call = new ReleaseModuleServerCall(moduleData);
					call.sendWithBlockingInstance();
				}
				catch (VelnonexException e)
				{
					// Check for a locked exception
					if (e.getErrorKey().startsWith("InternalErrorLocked"))
					{
						// Only lock errors are logged; other release failures are not reported,
						// and in both cases deletion continues.
						TRACER.error("Releasing the module "+nameOfModuleToDelete+" failed: ", e);
					}
				}
			}
			
	        // New modules of these three plugin types own global variables, which are removed
	        // under the key user name, then @, then module name; for example, user U and module M
	        // give U@M.
	        if (moduleData.isNew() && 
	          ("XSLT Converter".equals(moduleData.getPluginName()) ||
	           "Execution Connector".equals(moduleData.getPluginName()) ||
	           "XML Diff".equals(moduleData.getPluginName())))
	        {
	          GlobalVariableUtil.deleteGlobalVariableFromModule(
	                  CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
	        }
	        
	        // close local modules tabbed pane if opened one refers the module to delete
	        String nameOfModuleInEditMode = moduleEditorPanel.getLocalModulePropertyPanel().getCurrentModuleName();
            // If the deleted module is open in the editor, its tabs and properties are cleared,
            // and the menu and toolbar are refreshed when the editor tab is selected; otherwise
            // the module being edited is shown in the local tree again.
            if (nameOfModuleToDelete.equals(nameOfModuleInEditMode))
            {
            	moduleEditorPanel.removeAllLocalTabbedPanesExceptPropertiesPane();
            	moduleEditorPanel.getLocalModulePropertyPanel().clearModuleProperties();

            	if (BasePanel.myIBISConfigurationSuite.isTabbedPaneSelected(moduleEditorPanel.getClass().getName()))
                	BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(moduleEditorPanel.getClass().getName());
            }
            else if (StringUtil.isSet(nameOfModuleInEditMode))
            {
            	moduleEditorPanel.getLocalModuleTree().showTreeNode(nameOfModuleInEditMode);
            }

	        // Working files are removed before the notification, so observers see the module
	        // already gone from disk.
	        deleteLocalWorkingModuleFiles(selectedNode);
	        
			ObservationManager.notifySync("LOCAL_MODULE_DELETED", nameOfModuleToDelete);
		}
		else
		{
			IBISMessage.getInstance().showWarning(
					BasePanel.getLangString("NoModuleIsSelected"),
					BasePanel.getLangString("NoModuleSelected"));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Deletes the module's working files through the editor plugin registered for its plugin name;
	 * if no plugin is registered for that name, no files are touched.
	 */
	public static void deleteLocalWorkingModuleFiles(ModuleTreeNode moduleTreeNode)
	{
		TRACER.debug("deleteLocalWorkingModuleFiles(moduleTreeNode=" + moduleTreeNode + ")");

		I_IBISModuleEditorPlugin moduleEditorPlugin = 
		    BasePanel.getModuleEditorPanel().getModuleEditorPlugin(moduleTreeNode.getPluginName());
    if (moduleEditorPlugin != null)
    {
      moduleEditorPlugin.deleteLocalWorkingFiles(moduleTreeNode);
    }
  }
	
	/**
	 * Runs the deletions for the progress dialog; it uses the outer action's language strings and
	 * reports errors through setException.
	 */
	private class DeleteModulesRunnable extends ProgressDialogRunnable
	{
		private List<ModuleTreeNode> moduleTreeNodes;
		/**
		 * @param moduleTreeNodes will be iterated and deleted
		 */
		public DeleteModulesRunnable(List<ModuleTreeNode> moduleTreeNodes)
		{
			this.moduleTreeNodes = moduleTreeNodes;
		}
		
		/**
		 * @see com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable#getMaximumStepSize()
		 */
		@Override
		public int getMaximumStepSize()
		{
			// One progress step per module, so the bar reaches its maximum after the last node.
			return moduleTreeNodes.size();
		}
		
		/**
		 * @see com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable#startProgress()
		 */
		@Override
		public void startProgress()
		{
			// The result of deleteModule is ignored, so a skipped or refused module still counts
			// as a finished step.
			for (ModuleTreeNode moduleTreeNode : moduleTreeNodes)
			{
				setNextStep(moduleTreeNode.getModuleData().getModuleName());
				
				deleteModule(moduleTreeNode);
				
				setNextStepFinished();
			}
			
			// The save is queued after the loop; invokeLater runs tasks in order, so it runs after
			// the UI updates each deleteModule has already posted.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
			    //save the local modules in the list
			    BasePanel.getModuleEditorPanel().saveLocalModules();
				}
			});
		}
		
		/**
		 * Deletes the specified local module, updating the UI on the event dispatch thread
		 *
		 * @param selectedNode
		 */
		private boolean deleteModule(ModuleTreeNode selectedNode)
		{
			if (TRACER.isDebugEnabled())
				TRACER.debug("deleteModule(selectedNode=" + selectedNode + ")");
			
			// Matches the static deleteModule, except that null or folder nodes return false
			// without a warning and all UI updates are posted to the event dispatch thread.
			if (selectedNode != null && selectedNode.isModule())
			{
			    final ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
				ModuleData moduleData = selectedNode.getModuleData();
		        // Declared final so that the UI task posted below can use them.
		        final String nameOfModuleToDelete = moduleData.getModuleName();
		        
		        // test if module is used in workflow
		        if (!BasePanel.getWorkflowPanel().getLocalWorkflowTree().moduleIsNotUsedInWorkflows(nameOfModuleToDelete, null, false))
		        {
		        	if (moduleData.isNew())
		        	{
			        	IBISMessage.getInstance().showWarning(
			        			LocalModuleDeleteAction.this.getLangString("DeleteNotPossible", new String[]{moduleData.getModuleName()}),
	                			LocalModuleDeleteAction.this.getLangString("ModuleUsedInWorkflows"));
			        	return false;
		        	}
		        	
		        	if (moduleData.isModified())
		        	{
			        	// ask if module should be deleted
		                int deleteModule = IBISMessage.getInstance().showQuestion(
		                		LocalModuleDeleteAction.this.getLangString("LocalModifiedModuleDeleteQuestion"),
		                		JOptionPane.YES_NO_OPTION);
		                
		                if (deleteModule != JOptionPane.YES_OPTION)
		                	return false;
		        	}
		        }
		        
				/*
				 * Releases a locked module 
				 */
				if (!moduleData.isNew())
				{
					try
					{
						ReleaseModuleServerCall call = new ReleaseModuleServerCall(moduleData);
						call.sendWithBlockingInstance();
					}
					catch (VelnonexException e)
					{
						// Check for a locked exception
						VelnonexException exception = e.getExceptionFromEncodedMessage();
						try
						{
							// If the nested exception is missing or of another type, this throws,
							// and the catch below records the original exception instead.
							VelnonexException nestedException = (VelnonexException) exception.getNestedException(); 
							if (nestedException.getErrorKey().startsWith("InternalErrorLocked"))
							{
								if (TRACER.isInfoEnabled())
									TRACER.info("Releasing the module "+nameOfModuleToDelete+" failed: ", e);
							}
							else
							{
								// Other release failures are recorded on the progress runnable,
								// but the local deletion still goes ahead.
								setException(e);
							}
						}
						catch (Exception ex2)
						{
							setException(e);
						}
					}
				}
				
		        if (moduleData.isNew() && 
		          ("XSLT Converter".equals(moduleData.getPluginName()) ||
		           "Execution Connector".equals(moduleData.getPluginName()) ||
		           "XML Diff".equals(moduleData.getPluginName())))
		        {
		          GlobalVariableUtil.deleteGlobalVariableFromModule(
		                  CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
		        }
		        
				// Editor panes, working files, the toolbar and the notification are handled on the
				// event dispatch thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					
					public void run()
					{
				        // close local modules tabbed pane if opened one refers the module to delete
				        String nameOfModuleInEditMode = moduleEditorPanel.getLocalModulePropertyPanel().getCurrentModuleName();
			            if (nameOfModuleToDelete.equals(nameOfModuleInEditMode))
			            {
			            	moduleEditorPanel.removeAllLocalTabbedPanesExceptPropertiesPane();
			            	moduleEditorPanel.getLocalModulePropertyPanel().clearModuleProperties();

			            	if (BasePanel.myIBISConfigurationSuite.isTabbedPaneSelected(moduleEditorPanel.getClass().getName()))
			                	BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(moduleEditorPanel.getClass().getName());
			            }
			            else if (StringUtil.isSet(nameOfModuleInEditMode))
			            {
			            	moduleEditorPanel.getLocalModuleTree().showTreeNode(nameOfModuleInEditMode);
			            }

				        deleteLocalWorkingModuleFiles(selectedNode);
				        
				        // The Copy toolbar button is disabled because the module it would have
				        // acted on is gone.
				        BasePanel.setToolbarButtonEnabled(false, BasePanel.myIBISConfigurationSuite.getCurrentToolBar(), new String[]{"Copy"});
				        
						ObservationManager.notifySync("LOCAL_MODULE_DELETED", nameOfModuleToDelete);
					}
				});
			}
			else
			{
				return false;
			}
			
			return true;
		}
	}

	public static void explore(List<ModuleTreeNode> moduleTreeNodes, List<ModuleTreeNode> targetModuleTrees) {
		
		// Depth-first flattening: for example, folder F holding module A and subfolder G with
		// module B adds A and then B to targetModuleTrees. A null or empty list adds nothing.
		if(moduleTreeNodes!=null&&!moduleTreeNodes.isEmpty()){
			
			for(ModuleTreeNode mTreeNode:moduleTreeNodes){
				
				if(mTreeNode.isModule()){
					LocalModuleDeleteAction.add(mTreeNode,targetModuleTrees);
				}
				else{
					// Each child is wrapped in a one-element list so that the same method handles
					// modules and deeper folders alike.
					Enumeration<TreeNode> enumeration = mTreeNode.children();
					while(enumeration.hasMoreElements()){
						// Children of a folder node are assumed to be ModuleTreeNode instances;
						// any other node type fails this cast.
						ModuleTreeNode node = (ModuleTreeNode)enumeration.nextElement();
						ArrayList<ModuleTreeNode> childNodes = new ArrayList<ModuleTreeNode>();
						childNodes.add(node);
						LocalModuleDeleteAction.explore(childNodes,targetModuleTrees);
					}
				}
				
			}
			
		}
		
	}

	private static void add(ModuleTreeNode moduleTreeNode,
			List<ModuleTreeNode> targetContainer) {
		
		// Null nodes and nodes already present, as judged by contains, are skipped, so a module
		// reached twice appears only once.
		if(moduleTreeNode!=null&&targetContainer!=null&&!targetContainer.contains(moduleTreeNode))
			targetContainer.add(moduleTreeNode);
		
	}
	
	
}

package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.module.AbstractModuleListDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This action edits server modules.
 */
public class ServerModuleEditAction extends AbstractServerModuleEditAction {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerModuleEditAction.class);
	private final AbstractBaseTree<ModuleTreeNode> moduleTree;
	private final boolean askSwitchToModuleEditor;
	
	public ServerModuleEditAction(AbstractBaseTree<ModuleTreeNode> moduleTree, boolean askSwitchToModuleEditor) {
		super(BasePanel.getLangString("EditModule"));
		this.moduleTree = moduleTree;
		this.askSwitchToModuleEditor = askSwitchToModuleEditor;
	}
	
	@Override
	public AbstractBaseTree<ModuleTreeNode> getBaseTree() {
		return moduleTree;
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// check if a protected Module is selected
		if(this.isProtectedModuleSelected()) {
			IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoEdit"));
			return;
		}
		
		// A module checked out by another user blocks editing only while the server's block-module
		// option is on; otherwise the user is warned later per module.
		if(this.isAtLeastOneModuleCheckedOutByDifferentUser() && isServerBlockModuleOptionEnabled()) {
			String message = getLangString("Module.AlreadyCheckedOut.Error", new String[] { this.getFirstDifferentCheckoutUser() });
			IBISMessage.getInstance().showError(this.getBaseTree(), message);
			return;
		}
		
		List<ModuleTreeNode> serverModuleTreeNodesToEdit = this.getSelectedModuleTreeNodes();
		List<ModuleTreeNode> serverModuleTreeNodesToOverwrite = this.getNodesToOverwrite(serverModuleTreeNodesToEdit);
		// Null here means the user cancelled, and nothing is edited.
		serverModuleTreeNodesToOverwrite = this.askToOverwrite(serverModuleTreeNodesToOverwrite);
		if(serverModuleTreeNodesToOverwrite == null) {
			return;
		}
		editModuleTreeNodes(serverModuleTreeNodesToEdit, serverModuleTreeNodesToOverwrite);
	}

	/**
	 * Returns null when the user cancels, an empty list when nothing is to be overwritten,
	 * otherwise the nodes whose local copy gets replaced. Callers must stop on null.
	 */
	private List<ModuleTreeNode> askToOverwrite(List<ModuleTreeNode> serverModuleTreeNodesExistingOnLocalSide) {
		if(serverModuleTreeNodesExistingOnLocalSide.isEmpty()) {
			return Collections.emptyList();
		}
		if(serverModuleTreeNodesExistingOnLocalSide.size() == 1) {
			return askToOverwriteSingleNode(serverModuleTreeNodesExistingOnLocalSide.get(0));
		}
		return this.askToOverwriteMultipleNodes(serverModuleTreeNodesExistingOnLocalSide);
	}

	private List<ModuleTreeNode> askToOverwriteMultipleNodes(List<ModuleTreeNode> serverModuleTreeNodesExistingOnLocalSide) {
		// Sorts the caller's list in place; perform passes the fresh list from
		// getNodesToOverwrite, so the selection order used for editing stays as it was. Null nodes
		// sort first and names compare case-insensitively.
		Collections.sort(serverModuleTreeNodesExistingOnLocalSide, new Comparator<ModuleTreeNode>() {
			@Override
			public int compare(ModuleTreeNode module1, ModuleTreeNode module2) {
				if (module1 == null && module2 == null) {
					return 0;
				} else if (module1 == null) {
					return -1;
				} else if (module2 == null) {
					return 1;
				}
				return module1.getModuleData().getModuleName().compareToIgnoreCase(module2.getModuleData().getModuleName());
			}
		});
		OverwriteLocalModulesDialog dialog = new OverwriteLocalModulesDialog(getBaseTree(), serverModuleTreeNodesExistingOnLocalSide);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		// Cancelling the dialog aborts the whole edit, unlike deselecting every row, which edits
		// without overwriting.
		if(dialog.isCanceled()) {
			return null;
		}
		return dialog.getSelectedModuleTreeNodes();
	}

	private static List<ModuleTreeNode> askToOverwriteSingleNode(ModuleTreeNode serverModuleTreeNodeExistingOnLocalSide) {
		String question = BasePanel.getLangString("EditModuleWarningOverwrite", serverModuleTreeNodeExistingOnLocalSide.getModuleData()
			.getModuleName());
		// show the question with 3 buttons: yes, no, cancel.
		int result = IBISMessage.getInstance().showQuestion(question, JOptionPane.YES_NO_CANCEL_OPTION);
		// Every result other than cancel and no leads to overwriting the local module.
		if(result == JOptionPane.CANCEL_OPTION) {
			return null;
		} else if(result == JOptionPane.NO_OPTION) {
			return Collections.emptyList();
		}
		ArrayList<ModuleTreeNode> nodesToOverwrite = new ArrayList<ModuleTreeNode>(1);
		nodesToOverwrite.add(serverModuleTreeNodeExistingOnLocalSide);
		return nodesToOverwrite;
	}

	private void editModuleTreeNodes(List<ModuleTreeNode> nodesToEdit, List<ModuleTreeNode> nodesToOverwrite) {
		EditTechnicalModuleRunnable editTechnicalModuleRunnable = new EditTechnicalModuleRunnable(nodesToEdit, nodesToOverwrite);
		ProgressDialog dialog = new ProgressDialog(getBaseTree(), editTechnicalModuleRunnable) {
			@Override
			protected String getDialogTitle() {
				return ServerModuleEditAction.this.getLangString("EditTechnicalModule.Dialog.Title");
			}
			@Override
			public String getComponentName() {
				return "EditModules";
			}
		};
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
	}
	
	private List<ModuleTreeNode> getNodesToOverwrite(List<ModuleTreeNode> nodesToEdit) {
		List<ModuleTreeNode> nodesToOverwrite = new ArrayList<ModuleTreeNode>();
		for(ModuleTreeNode node : nodesToEdit) {
			if(existsLocalNode(node)) {
				nodesToOverwrite.add(node);
			}
		}
		return nodesToOverwrite;
	}

	private static boolean existsLocalNode(ModuleTreeNode moduleTreeNode) {
		ModuleData moduleData = moduleTreeNode.getModuleData();
		// A new module counts as existing locally whether or not the local tree holds a node for
		// it.
		return moduleData.isNew() || getLocalModuleTreeNode(moduleData) != null;
	}

	private static ModuleTreeNode getLocalModuleTreeNode(ModuleData moduleData) {
		return BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData.getModuleName(), null);
	}
	
	/**
	 * method determines if a protected Module is selected
	 */
	private boolean isProtectedModuleSelected() {
		for(ModuleTreeNode moduleNode : getSelectedModuleTreeNodes()) {
			if(isProtectedModuleSelected(moduleNode)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isProtectedModuleSelected(ModuleTreeNode moduleNode) {
		ModuleData moduleData = moduleNode.getModuleData();
		return moduleData.isProtected();
	}
	
	@Override
	public boolean canUseAction() {
		if(super.canUseAction()) {
			// Check(s) for the selected modules!
			List<ModuleTreeNode> nodes = this.getSelectedModuleTreeNodes();
			for (ModuleTreeNode node : nodes) {
				// A single selected node without management rights disables the action for the
				// whole selection.
				if (!ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean canPerform() {
		// edit modules can only be called when the selected nodes are editable and the action is not blocked
		return canEditSelectedNodes() && isNotBlocked();
	}
	
	protected boolean canEditSelectedNodes() {
		// An empty selection can never be edited.
		return !getSelectedModuleTreeNodes().isEmpty() && canEditNodes(this.getSelectedModuleTreeNodes());
	}

	private boolean canEditNodes(List<ModuleTreeNode> nodes) {
		if(nodes == null || nodes.isEmpty()) {
			return false;
		}
		for(ModuleTreeNode node : nodes) {
			if(canNotEditNode(node)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean canNotEditNode(ModuleTreeNode moduleNode) {
		if(moduleNode.isModule()) {
			// A Module is selected
			ModuleTreeNode node = moduleNode;
			// If this element is a version node, we have to get the belonging module node!
			if(moduleNode instanceof ModuleVersionTreeNode) {
				// A version node hangs directly under its module node, so the blocked and rights
				// checks must run on the parent.
				node = (ModuleTreeNode) moduleNode.getParent();
			}
			// If this element is a tag node, we have to get the belonging module node!
			else if(moduleNode instanceof ModuleTagTreeNode) {
				// A tag node sits two levels below its module node.
				node = (ModuleTreeNode) moduleNode.getParent().getParent();
			}
			ModuleBlockedDetector detector = new ModuleBlockedDetector(node.getModuleData());
			return detector.isBlocked()
					|| !ModuleHelper.hasCurrentUserManagementRightsFor(node);
		}
		// All other tree node classes are not available for module editing
		return true;
	}
	
	/**
	 * This method displays a query which asks the user whether to leave the current window.
	 * The method returns the value <code>true</code> if the window can be switched!  
	 */
	public static boolean showSwitchToModuleEditorQuestion() {
		int mode = JOptionPane.YES_NO_OPTION;
		// Only a yes answer allows the switch.
		return JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(BasePanel.getLangString("LeaveWindowAndChange"), 
						BasePanel.getLangString("Question"), mode);
	}
	
	private void switchToModuleEditor(ModuleTreeNode serverModuleTreeNode) {
		if(Tracer.isInfoEnabled()) {
			Tracer.info("Switch to module editor ...");
		}
		ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
		LocalModuleTree localModuleTree = moduleEditorPanel.getLocalModuleTree();
		ModuleTreeNode localModuleTreeNode = ServerModuleEditAction.getLocalModuleTreeNode(serverModuleTreeNode.getModuleData());
		localModuleTree.activateAutomaticEditWizard(localModuleTreeNode);
		BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
		moduleEditorPanel.showLocalModuleTreeTabbedPane();
		localModuleTree.openModuleEditor(localModuleTreeNode);
		if(Tracer.isInfoEnabled()) {
			Tracer.info("Local module editor opened.");
		}
	}

	/**
	 * this method sets the given module in the edit mode. 
	 *  - checks if the current user has management rights and the module is accessible
	 *  - asks the user whether an already existing local module should be overwritten
	 *  - downloads the module in the local section and call its editor plugin
	 *  - set the checkout user on the server
	 * @param moduleTreeNode
	 */
	public static boolean setModuleInEditMode(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("setModuleInEditMode(moduleTreeNode=" + moduleTreeNode + ")");
		}
				
		// if the node isn't a module or not accessible return
		if(moduleTreeNode == null || !moduleTreeNode.isModule() || 
				!moduleTreeNode.getModuleData().isAccessibleByUser() || 
				(!ModuleHelper.hasCurrentUserManagementRightsFor(moduleTreeNode))) {
			return false;
		}
		
		if(isProtectedModuleSelected(moduleTreeNode)) {
			return false;
		}
		
		ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleTreeNode.getModuleData());
		if(detector.isBlocked()) {
			return false;
		}
		
		ModuleData moduleData = moduleTreeNode.getModuleData();
		// Stays empty unless the user is asked, so shouldOverwriteLocalModule then decides only by
		// whether a local copy exists.
		List<ModuleTreeNode> nodesToOverwrite = new ArrayList<ModuleTreeNode>();
		
		//if the module isn't new -> ask to overwrite local one 
		if(!moduleData.isNew() && getLocalModuleTreeNode(moduleData) != null) {
			nodesToOverwrite = askToOverwriteSingleNode(moduleTreeNode);
			if(nodesToOverwrite == null) {
				// the user clicked on canceled
				return false;
			}
		}
		// now set the module in the edit mode with the ask answer
		return setModuleInEditMode(moduleTreeNode, shouldOverwriteLocalModule(moduleTreeNode, nodesToOverwrite));
	}
	
	/**
	 * True when the user chose to overwrite this node, or when no local copy exists and the module
	 * must be downloaded. A new module is never overwritten: the server holds no data for it, and
	 * existsLocalNode treats it as present.
	 */
	private static boolean shouldOverwriteLocalModule(ModuleTreeNode serverModuleTreeNode, List<ModuleTreeNode> nodeToOverwrite) {
		// The server module is available in the nodeToOverwrite list!
		if(nodeToOverwrite.contains(serverModuleTreeNode)) {
			return !serverModuleTreeNode.getModuleData().isNew();
		}
		// We have to check if the local module data is available or not!
		return !existsLocalNode(serverModuleTreeNode);
	}
		
	private static boolean setModuleInEditMode(ModuleTreeNode moduleTreeNode, boolean overwriteLocalModule) {
		ModuleData moduleData = moduleTreeNode.getModuleData();
		
		// Only modules already on the server get a checkout user.
		if(!moduleData.isNew()) {
			String checkoutUserName;
			try {
				checkoutUserName = setModuleCheckoutUser(moduleTreeNode);
			} catch (VelnonexException e) {
				IBISMessage.getInstance().showError(e);
				return false;
			}
			if (!CurrentUser.getName().equals(checkoutUserName) && !StringUtil.isNotSet(checkoutUserName)) {
				int res = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("EditModuleWarningAlreadyCheckedOut", checkoutUserName));
				// no is clicked -> leave the method
				if(res != JOptionPane.OK_OPTION) {
					return false;
				}
			}
		}
	
		// Saves pending local edits before the download can replace the local module data.
		BasePanel.getModuleEditorPanel().saveCurrentModule();
		BasePanel.getModuleEditorPanel().saveLocalModules();
		if(overwriteLocalModule && !overwriteLocalModule(moduleTreeNode)) {
			return false;
		}
		// Saves again so the downloaded data is persisted.
		BasePanel.getModuleEditorPanel().saveLocalModules();
		return true;
	}

	/**
	 * Download the server module data in the local modules trees. Execute the module editor plugin with download
	 * operation.
	 */
	private static boolean overwriteLocalModule(ModuleTreeNode moduleTreeNode) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("overwriteLocalModule()");
		}
		ModuleData moduleData = moduleTreeNode.getModuleData();
		ModuleData serverModuleData = ServerModules.getInstance().getModuleData(moduleData.getModuleKey());
		// The plugin is chosen from the server copy of the module data, not from the tree node's
		// data.
		I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(serverModuleData);
		
		if (moduleEditorPlugin != null) {
			if(!moduleEditorPlugin.download(moduleTreeNode)) {
				Tracer.error("Could not get the module editor plugin.");
				return false;
			}
			// The checkout user is cleared before the data is copied, so the local copy carries no
			// checkout user.
			serverModuleData.setCheckoutUser("");
			// we add the module to the local side
			ModuleData localModuleData = LocalModules.getInstance().getModuleData(serverModuleData.getModuleKey());
			// Existing local data is updated in place so references to it stay valid; otherwise a
			// clone is added so local and server data are separate objects.
			if (localModuleData != null) {
				localModuleData.setFromOther(serverModuleData);
			} else {
				localModuleData = (ModuleData) serverModuleData.clone();
				LocalModules.getInstance().addModuleData(localModuleData);
			}
			// refresh the local modules tree of the workflowtab
			WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
			// Both the workflow tab's drag-and-drop tree and the module editor's local tree must
			// show the module.
			workflowPanel.getLocalModulesTreeForDragAndDrop()
					.addModuleTreeNode(moduleTreeNode.getUser(), moduleTreeNode.getUserGroup(), localModuleData, false);
			
			LocalModuleTree localModuleTree = BasePanel.getModuleEditorPanel().getLocalModuleTree();
			localModuleTree.addModuleTreeNode(moduleTreeNode.getUser(), moduleTreeNode.getUserGroup(), localModuleData, false);
			return true;
		} else {
			Tracer.error("Could not get the module editor plugin.");
			return false;
		}		
	}
	
	/**
	 * This method returns a different check out user for any selected module in the current base tree.
	 * An empty string is returned if currently no different user can be found.
	 * 
	 */
	private String getFirstDifferentCheckoutUser() {
		ModuleBlockedDetector detector = this.getDetector();
		List<String> checkoutUsers = detector.getSelectedCheckoutUsers();
		for(String checkoutUser : checkoutUsers) {
			if(detector.isDifferentUser(checkoutUser)) {
				return checkoutUser;
			}
		}
		// Empty string when no selected module is checked out by a different user.
		return "";
	}

	private class EditTechnicalModuleRunnable extends ProgressDialogRunnable {
		
		private final List<ModuleTreeNode> serverModuleTreeNodes;
		private final List<ModuleTreeNode> nodeToOverwrite;

		public EditTechnicalModuleRunnable(List<ModuleTreeNode> serverModuleTreeNodes, List<ModuleTreeNode> nodeToOverwrite) {
			this.serverModuleTreeNodes = serverModuleTreeNodes;
			this.nodeToOverwrite = nodeToOverwrite;
		}
		
		@Override
		public int getMaximumStepSize() {
			// One progress step per module to edit.
			return serverModuleTreeNodes.size();
		}
		
		@Override
		public void startProgress() {
			boolean moduleSetInEditMode = false;
			// Each module is handled on its own, so a failure or refusal for one does not stop the
			// rest.
			for(ModuleTreeNode serverModuleTreeNode : serverModuleTreeNodes) {
				setNextStep(serverModuleTreeNode.getModuleData().getModuleName());
				if(setModuleInEditMode(serverModuleTreeNode, shouldOverwriteLocalModule(serverModuleTreeNode, nodeToOverwrite))) {
					moduleSetInEditMode = true;
				}
				setNextStepFinished();
			}
			// The question and editor switch happen only if at least one module went into edit
			// mode.
			if(moduleSetInEditMode) {
				// Queued on the Swing event thread because it opens dialogs and changes panels.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if(askSwitchToModuleEditor && !showSwitchToModuleEditorQuestion()) {
							return;
						}
						// Always opens the first module of the selection.
						switchToModuleEditor(serverModuleTreeNodes.get(0));
					}
				});
			}
		}
	}

	private static class OverwriteLocalModulesDialog extends AbstractModuleListDialog {

		public OverwriteLocalModulesDialog(Component owner, List<ModuleTreeNode> moduleTreeNodes) {
			super(owner, moduleTreeNodes);
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("OverwriteLocalModulesDialog.Description");
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("OverwriteLocalModulesDialog.Title");
		}

		@Override
		protected String getTableColumnSelectionName() {
			return getLangString("OverwriteLocalWorkflowsDialog.ColumnTitle.Selection");
		}

	}

}

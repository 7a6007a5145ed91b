/*
 * Activates the technical workflows selected in the server workflow tree, and any workflows inside
 * selected group or type folders. canUseAction enables the action only when the user has
 * management rights for every selected workflow. canPerform also requires that no workflow is
 * blocked and that at least one is inactive. perform shows a ProgressDialog that runs
 * ActivateWorkflowsRunnable; for each workflow it finds inactive "System Connector" technical
 * modules, can ask through SelectModulesToActivateDialog which of them to activate, activates
 * those on the server and then activates the workflow through the static activateWorkflow. The
 * cached technicalWorkflowNodes list is cleared in canUseAction and filled lazily, so canPerform
 * and perform reuse the selection computed there.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.actions.ServerModuleActivateAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ServerWorkflowActivateAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowActivateAction.class);

	private final ServerWorkflowTree workflowTree;
	/**
	 * Technical workflow nodes taken from the tree selection; null means not computed yet. Only
	 * canUseAction clears it, so canPerform and perform use whatever list was cached last.
	 */
	private List<WorkflowTreeNode> technicalWorkflowNodes;

	//Constants for return values of askAndSetModulesToActivate
	private static final int YES = 0;
	/**
	 * YES_ALL activates the chosen modules and stops asking for the remaining workflows; NO skips
	 * modules for this workflow only; NO_ALL skips modules for this and every later workflow;
	 * CANCEL stops the run before this workflow is activated.
	 */
	private static final int YES_ALL = 1;
	private static final int NO = 2;
	private static final int NO_ALL = 3;
	private static final int CANCEL = 4;

	public ServerWorkflowActivateAction(ServerWorkflowTree workflowTree) {
		super(BasePanel.getLangString("ActivateWorkflow"));		//$NON-NLS-1$

		this.workflowTree = workflowTree;
	}

	public ServerWorkflowTree getWorkflowTree() {
		return this.workflowTree;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Uses the cached selection, which holds only technical workflow nodes with folders
		// already expanded.
		activateWorkflows(getSelectedTechnicalWorkflowNodes());
	}

	private void activateWorkflows(List<WorkflowTreeNode> selectedNodes) {
		// An empty or null selection returns without opening any dialog.
		if ((selectedNodes == null) || selectedNodes.isEmpty()) {
			return;
		} else {
			// The title counts workflows after folder expansion, so one selected folder holding
			// three workflows gets the plural title.
			ProgressDialog progressDialog = new ProgressDialog(getWorkflowTree(), new ActivateWorkflowsRunnable(selectedNodes)) {

				@Override
				protected String getDialogTitle() {
					if (selectedNodes.size() == 1) {
						return ServerWorkflowActivateAction.this.getLangString("ActivateWorkflow.ProgressDialog.Title");
					}
					return ServerWorkflowActivateAction.this.getLangString("ActivateWorkflows.ProgressDialog.Title");
				}
			};
			progressDialog.pack();
			progressDialog.pack();
			progressDialog.setLocationRelativeToOwner();
			progressDialog.setVisible(true);
		}
	}

	@Override
	public boolean canUseAction() {
		// Clearing the cache here makes the selection get recomputed whenever the action is
		// re-evaluated.
		technicalWorkflowNodes = null;	// reset
		if (super.canUseAction()) {
			List<WorkflowTreeNode> nodes = getSelectedTechnicalWorkflowNodes();
			// An empty expansion disables the action, and a single node without management rights
			// is enough to disable it.
			if (!nodes.isEmpty()) {
				for (WorkflowTreeNode node : nodes) {
					if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			List<WorkflowTreeNode> nodes = getSelectedTechnicalWorkflowNodes();
			if (!nodes.isEmpty()) {
				for (WorkflowTreeNode node : nodes) {
					// A single blocked workflow disables the whole action.
					if (isBlocked(node)) {
						return false;
					}
				}
				// Example: with two active workflows and one inactive one this returns true, and
				// the runnable then activates all three, including the ones already active.
				return isAtLeastOneNodeDeActivated(nodes);
			}
		}
		return false;
	}

	boolean isBlocked(WorkflowTreeNode node) {
		DiagramBlockedDetector detector = new DiagramBlockedDetector(node.getWorkflow());
		return detector.isBlocked();
	}

	boolean isAtLeastOneNodeDeActivated(List<WorkflowTreeNode> nodes) {
		for (WorkflowTreeNode node : nodes) {
			if (!node.getWorkflow().isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recurses into both group folders and type folders and ignores every other node kind; unlike
	 * extractTWFNodes, it does not drop duplicates.
	 */
	private List<WorkflowTreeNode> getSelectedTechnicalWorkflowNodes(List<WorkflowTreeNode> nodes) {
		List<WorkflowTreeNode> twfNodes = new ArrayList<WorkflowTreeNode>();
		for (WorkflowTreeNode node : nodes) {
			if (BaseWorkflowTree.isTechnicalWorkflow(node)) {
				twfNodes.add(node);
			} else if (BaseWorkflowTree.isTechnicalWorkflowGroupFolder(node)) {
				List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(node);
				twfNodes.addAll(getSelectedTechnicalWorkflowNodes(childNodes));
			} else if (BaseWorkflowTree.isTechnicalWorkflowTypeFolder(node)) {
				List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(node);
				twfNodes.addAll(getSelectedTechnicalWorkflowNodes(childNodes));
			}
		}
		return twfNodes;
	}

	List<WorkflowTreeNode> getSelectedTechnicalWorkflowNodes() {
		if (technicalWorkflowNodes == null) {
			// Computed only once per cache reset, from the tree's current selection.
			this.technicalWorkflowNodes = getSelectedTechnicalWorkflowNodes(getWorkflowTree().getSelectedNodes());
		}
		return this.technicalWorkflowNodes;
	}

	/**
	 * Runs inside the progress dialog, with one progress step per workflow. Its two flags keep the
	 * user's "for all" answers from one workflow to the next.
	 */
	private class ActivateWorkflowsRunnable extends ProgressDialogRunnable {

		private final List<WorkflowTreeNode> twfNodes;
		/**
		 * Becomes false after YES_ALL or NO_ALL, so the module dialog is shown no more than once
		 * after either answer.
		 */
		private boolean askToActivateModules = true;
		/**
		 * Becomes false only after NO_ALL, which skips module activation for all remaining
		 * workflows.
		 */
		private boolean activateModules = true;

		public ActivateWorkflowsRunnable(List<WorkflowTreeNode> selectedNodes) {
			this.twfNodes = new ArrayList<WorkflowTreeNode>();
			// The passed list already holds only workflows, so this mainly removes duplicates:
			// selecting a folder and a workflow inside it gives that workflow only once here.
			extractTWFNodes(selectedNodes, this.twfNodes);
		}

		@Override
		public int getMaximumStepSize() {
			return this.twfNodes.size();
		}

		@Override
		public void startProgress() {
			// Saves the tree state before any server update so the previous selection can be
			// restored afterwards.
			final TreeState state = TreeUIUtil.saveTreeState(getWorkflowTree());
			try {
				activateWorkflowNodes(this.twfNodes);
			} finally {
				// Runs in finally so the selection is restored even when activation throws; the
				// restore is queued onto the Swing event thread.
				IBISEventWorkerThread.getInstance().getEventsImmediately();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						TreeUIUtil.selectAndScrollToSelectNodePaths(getWorkflowTree(), state.getSelectedNodePaths());
					}
				});
			}
		}

		private void activateWorkflowNodes(List<WorkflowTreeNode> nodes) {
			for (WorkflowTreeNode twfNode : nodes) {
				// The total count goes to the module dialog, which shows its "yes for all"
				// checkbox only when it is greater than one. After a cancel, workflows already
				// processed stay active.
				if (!activateWorkflowAndModules(twfNode, nodes.size())) {
					break;	// cancelled!
				}
			}
		}

		private void extractTWFNodes(List<WorkflowTreeNode> nodesToCheck, List<WorkflowTreeNode> twfNodes) {
			for (WorkflowTreeNode nodeToCheck : nodesToCheck) {
				if (BaseWorkflowTree.isTechnicalWorkflow(nodeToCheck)) {
					if (!twfNodes.contains(nodeToCheck)) {
						twfNodes.add(nodeToCheck);
					}
				} else if (BaseWorkflowTree.isTechnicalWorkflowGroupFolder(nodeToCheck)) {
					List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
					extractTWFNodes(childNodes, twfNodes);
				} else if (BaseWorkflowTree.isTechnicalWorkflowTypeFolder(nodeToCheck)) {
					List<WorkflowTreeNode> childNodes = TreeUtil.getChildNodes(nodeToCheck);
					extractTWFNodes(childNodes, twfNodes);
				}
			}
		}

		/**
		 * Returns false only when the module dialog was cancelled; in that case this workflow is
		 * not activated.
		 */
		private boolean activateWorkflowAndModules(final WorkflowTreeNode node, int numberOfWorkflows) {
			final I_Workflow workflow = node.getWorkflow();
			setNextStep(ServerWorkflowActivateAction.this.getLangString("ActivateWorkflow.ProgressDialog.Action.ActivateWorkflow", new String[] { workflow.getName() }));
			// Skipped entirely once NO_ALL has cleared activateModules.
			if (activateModules) {
				if (!activateModules(workflow, numberOfWorkflows)) {
					return false;
				}
			}
			activateWorkflowNode(node);
			// The workflow step is marked finished even if some module activations failed.
			setNextStepFinished();
			return true;
		}

		private void activateWorkflowNode(WorkflowTreeNode node) {
			setNextInnerStep(ServerWorkflowActivateAction.this.getLangString("ActivateWorkflow.ProgressDialog.Action.ActivateWorkflow", new String[] { node.getWorkflow().getName() }));
			// Activates through the static helper, which restores the workflow's fields if the
			// server update fails.
			ServerWorkflowActivateAction.activateWorkflow(node);
		}

		private boolean activateModules(final I_Workflow workflow, int numberOfWorkflows) {
			try {
				// Collects the list before asking; the dialog can narrow it in place to the user's
				// selection.
				List<String> inactiveModules = getInactiveModules(workflow);
				if (askToActivateModules) {
					int result = askAndSetModulesToActivate(workflow, inactiveModules, numberOfWorkflows);
					if (result == CANCEL) {
						return false;
					} else if (result == NO) {
						return true;
					} else if (result == NO_ALL) {
						activateModules = false;
						askToActivateModules = false;
						return true;
					} else if (result == YES_ALL) {
						// YES_ALL stops later dialogs and falls through to activate the selected
						// modules. For later workflows, every inactive module is then activated
						// without filtering.
						askToActivateModules = false;
					}
				}
				// A failure on one module is logged and shown, then the loop continues, and the
				// workflow is still activated afterwards.
				for (String inactiveModuleName : inactiveModules) {
					try {
						setNextInnerStep(ServerWorkflowActivateAction.this.getLangString("ActivateWorkflow.ProgressDialog.Action.ActivateModule", new String[] { inactiveModuleName }));
						// Looks the module up by name in version "head", not in the version the
						// workflow references.
						ModuleData moduleData = ServerModules.getInstance().getModuleData(inactiveModuleName, "head");	//$NON-NLS-1$
						ServerModuleActivateAction.activateModuleOnServer(moduleData);
					} catch (VelnonexException e) {
						TRACER.error("activateModules()", e);	//$NON-NLS-1$
						String message = IBISUtilsHandler.getErrorLangString("InternalErrorActivateModule", inactiveModuleName);
						IBISMessage.getInstance().showError(getWorkflowTree(), message, e.getFormattedMessageForLog());
					}
				}
				return true;
			} finally {
				IBISEventWorkerThread.getInstance().getEventsImmediately();
			}
		}

		private int askAndSetModulesToActivate(I_Workflow workflow, List<String> inactiveModules, int numberOfWorkflows) {
			// With no inactive modules the dialog is skipped and YES is returned, so the
			// activation loop has nothing to do.
			if ((inactiveModules != null) && (!inactiveModules.isEmpty())) {
				SelectModulesToActivateDialog dialog = new SelectModulesToActivateDialog(getWorkflowTree(), workflow, inactiveModules,
					numberOfWorkflows);
				dialog.pack();
				dialog.pack();
				dialog.setLocationRelativeToOwner();
				dialog.setVisible(true);
				// Cancel is checked first. No combined with the checkbox gives NO_ALL, and No
				// alone gives NO.
				if (dialog.isCanceled()) {
					return CANCEL;
				} else if (dialog.isNoButtonClicked()) {
					if (dialog.isYesAllButtonClicked()) {
						return NO_ALL;
					} else {
						return NO;
					}
				} else {
					// Replaces the caller's list in place with the user's selection. If the user
					// deselects everything and presses Yes, no modules are activated but the
					// workflow still is.
					inactiveModules.clear();
					inactiveModules.addAll(dialog.getSelectModuleNames());
					if (dialog.isYesAllButtonClicked()) {
						return YES_ALL;
					} else {
						return YES;
					}
				}
			}
			return YES;
		}

		/**
		 * Returns the names of the workflow's technical modules that are found as modules in the
		 * module editor's server tree, belong to the "System Connector" plugin group and are
		 * inactive. When no module editor panel exists, the list is empty.
		 */
		private List<String> getInactiveModules(I_Workflow workflow) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("getInactiveModules(workflow=" + workflow + ")");	//$NON-NLS-1$	//$NON-NLS-2$
			}
			List<String> inactiveModules = new ArrayList<String>();
			Collection<I_WorkflowModule> technicalModules = workflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));	//$NON-NLS-1$
			for (I_WorkflowModule technicalModule : technicalModules) {
				if (BasePanel.getModuleEditorPanel() != null) {
					ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
						.getModuleTreeNode(technicalModule.getName(), technicalModule.getVersion());
					if ((moduleTreeNode != null) && moduleTreeNode.isModule()) {
						ModuleData moduleData = moduleTreeNode.getModuleData();
						if (moduleTreeNode.isPluginGroup("System Connector") && !moduleData.isActive()) {	//$NON-NLS-1$
							inactiveModules.add(technicalModule.getName());
						}
					}
				}
			}
			return inactiveModules;
		}
	}

	/**
	 * Modal choice of which inactive modules to activate before one workflow is activated. The
	 * caller reads isCanceled, isNoButtonClicked, isYesAllButtonClicked and getSelectModuleNames
	 * after it closes.
	 */
	private class SelectModulesToActivateDialog extends AbstractDialog {

		private final List<String> inactiveModules;
		private final I_Workflow workflow;
		private AbstractBaseList<String> inactiveModuleList;
		private boolean noClicked = false;
		private int numberOfWorkflows = -1;
		private IBISJCheckBox ckbActivateRemainingWorkflows;

		public SelectModulesToActivateDialog(Component owner, I_Workflow workflow, List<String> inactiveModules, int numberOfWorkflows) {
			super(owner);
			this.workflow = workflow;
			this.inactiveModules = inactiveModules;
			this.numberOfWorkflows = numberOfWorkflows;
			buildDialog();
			// Uses inactiveModuleList, which createInputPane creates, so this call must stay after
			// buildDialog.
			prepareComponents();
		}

		public boolean isNoButtonClicked() {
			return this.noClicked;
		}

		public boolean isYesAllButtonClicked() {
			// The checkbox is added to the panel only when more than one workflow is being
			// activated; otherwise it stays unselected and this returns false.
			return this.ckbActivateRemainingWorkflows.isSelected();
		}

		@Override
		protected String getOkButtonLabelKey() {
			// Shows the OK button as "Yes", so OK means activate the selected modules.
			return "Yes";
		}

		@Override
		protected JComponent createButtonPane() {
			this.okAction = new AbstractDialog.OkAction();
			this.okButton = IBISComponentFactory.createButton(this.okAction).withName("Ok");

			// Sets noClicked and then completes the dialog through the OK action, so the caller
			// tells No from Yes by this flag, not by cancellation.
			AbstractToolsetAction noAction = new AbstractToolsetAction(getLangString("No")) {	//$NON-NLS-1$
				@Override
				public void perform(ActionEvent event) throws VelnonexException {
					SelectModulesToActivateDialog.this.noClicked = true;
					SelectModulesToActivateDialog.this.okAction.actionPerformed(event);
				}
			};
			IBISJButton noButton = IBISComponentFactory.createButton(noAction).withName("No");
			noButton.setToolTipText(getLangString("ActivateWorkflow.ActivateModules.Question.NoButton.Tooltip"));

			this.cancelAction = new AbstractDialog.CancelAction();
			this.cancelButton = IBISComponentFactory.createButton(this.cancelAction).withName("Cancel");

			return new DialogButtonsPanel(this.okButton, noButton, this.cancelButton);
		}

		@Override
		protected JComponent createInputPane() {
			// Editing, deleting and appending are disabled by returning null actions, which leaves
			// the list for selection only.
			this.inactiveModuleList = new AbstractBaseList<String>(false, false) {
				@Override
				public EditListEntryAction<String> getEditSelectedEntryAction() {
					return null;
				}

				@Override
				public DeleteListEntriesAction<String> getDeleteSelectedEntriesAction() {
					return null;
				}

				@Override
				public AppendListEntryAction<String> getAppendEntryAction() {
					return null;	// not used
				}
			};
			this.inactiveModuleList.setListModel(new AbstractBaseListModel<String>() {
				@Override
				public Class<String> getEntryClass() {
					return String.class;
				}
			});
			// Multiple selection lets the user activate only a subset of the listed modules.
			this.inactiveModuleList.setMultipleSelection();

			JPanel panel = (JPanel) IBISComponentFactory.createPanel(new BorderLayout(10, 6)).withName("ModulesToActivate");
			panel.setBorder(INPUT_PANE_BORDER);

			String ckbText = getLangString("ActivateWorkflow.ActivateModules.CheckBox.YesForAllRemainingWorkflows");
			this.ckbActivateRemainingWorkflows = IBISComponentFactory.createCheckBox(ckbText)
				.withName("ActivateRemainingWorkflows");
			this.ckbActivateRemainingWorkflows.setSelected(false);

			JPanel southPanel = new JPanel(new PropertyLayout());
			southPanel.add(new JLabel(getLangString("ActivateWorkflow.ActivateModules.Question")), "FullRow");
			// The "yes for all remaining" choice makes sense only when more workflows follow.
			if (this.numberOfWorkflows > 1) {
				southPanel.add(this.ckbActivateRemainingWorkflows, "FullRow");	//$NON-NLS-1$
			}

			panel.add(new JLabel(getDialogDescription()), "North");
			panel.add(new ListDecorator(this.inactiveModuleList), "Center");
			panel.add(southPanel, "South");
			return panel;
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("ActivateWorkflow.ActivateModules.Description", new String[] { this.workflow.getName() });
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("ActivateWorkflow.ActivateModules.Title");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return this.inactiveModuleList;
		}

		@Override
		protected boolean validateDialog() {
			return true;// nothing to check
		}

		public List<String> getSelectModuleNames() {
			return this.inactiveModuleList.getSelectedEntries();
		}

		private void prepareComponents() {
			for (String inactiveModule : this.inactiveModules) {
				this.inactiveModuleList.getListModel().appendEntry(inactiveModule);
			}
			// Every module starts selected, so pressing Yes without changes activates all listed
			// modules.
			this.inactiveModuleList.selectAll();
		}
	}

	/**
	 * Marks the workflow active, sets a check-in comment, clears the checkout user, removes all
	 * debug start, break and watch points, then saves it to the server.
	 */
	public static void activateWorkflow(WorkflowTreeNode node) {
		I_Workflow workflow = node.getWorkflow();

		// These three values are captured so they can be restored if the server update fails.
		final boolean oldActive = workflow.isActive();
		final String oldCheckInComment = workflow.getCheckinComment();
		final String oldCheckoutUser = workflow.getCheckoutUser();

		workflow.setActive(true);
		workflow.setCheckinComment("DefaultCommitCommentActivated");
		workflow.setCheckoutUser("");
		workflow.removeDebugStartPoints();
		workflow.removeDebugBreakPoints();
		workflow.removeDebugWatchPoints();
		// On failure only the active flag, the comment and the checkout user are restored; the
		// removed debug points are not.
		if (!ServerWorkflows.updateWorkflowOnServer(node)) {
			workflow.setActive(oldActive);
			workflow.setCheckinComment(oldCheckInComment);
			workflow.setCheckoutUser(oldCheckoutUser);

		}
	}

}

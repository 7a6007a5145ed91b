/*
 * A wizard page where the user picks the target workflow of a workflow connector from a server
 * tree or a local tree, or keeps a stored target that neither tree contains, and sets the
 * synchronous or asynchronous options. initializePanel builds three stacked sections and must run
 * before any other method, since all of them use the fields it creates. Each
 * prepareElementsForMode* method first calls setFields, which loads model properties into the
 * controls and records a stored workflow name missing from both trees in notVisibleWorkflow. That
 * field then decides which section is shown, whether validatePanel requires a tree selection,
 * whether savePanel overwrites WorkflowName, and which page setNextPanel chooses next.
 */
package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * 
 * Graphical user interface component of the workflow connector
 * for the wizard mode.
 * 
 */
public class WorkflowConnectorPanel extends WorkflowConnectorWizardBasePanel
{
	/**
	 * These indices follow the order of the addTab calls in createSelectWorkflowPanel, where the
	 * server tree is added first. validatePanel and savePanel use the literals 0 and 1 with the
	 * same meaning.
	 */
	protected static final int SERVER_TAB_IDX = 0;
	protected static final int LOCAL_TAB_IDX = 1;
	
	private JPanel selectWorkflowPanel;
	private JPanel existingTargetPanel;	  
	private JPanel communicationModePanel;
	
	/**
	 * Read-only fields showing the stored workflow name and module of an existing target; they are
	 * visible only through existingTargetPanel.
	 */
	private IBISJTextField notVisibleWorkflowField;
	private IBISJTextField notVisibleModuleNameAndIdField;

	
	protected IBISJTabbedPane workflowTreesTabbedPane;
		protected WorkflowConnectorTree serverWorkflowsTree;
		protected WorkflowConnectorTree localWorkflowsTree;
	
	// stores the old workflow name, if the old workflow is not visible
	// in the trees
	protected String notVisibleWorkflow = null;

	/**
	 * The indentation mirrors the layout: each options panel belongs to the radio button above it,
	 * and the priority panel stays visible in both modes.
	 */
	private IBISJRadioButton synchronButton;
		private DialogPanel synchronOptionsPanel;
			private IBISJCheckBox enableErrorHandling;
			private IBISJCheckBox ignoreWaitingAndError;
			private IBISJCheckBox useWFCInputMessageInErrorBranch;
		private IBISJRadioButton asynchronButton;
		private DialogPanel asynchronOptionsPanel;
			private IBISJCheckBox createNewProcessId;
		private IBISJCheckBox overrideWorkflowPriorityId;
		private DialogPanel workflowPriority;
		
	public WorkflowConnectorPanel()
	{
		// These are the defaults; initializePanel replaces them when refactoring mode is active.
		setTitle(getLangString("WorkflowConnectorDialogTitle"));
		setDescription(getLangString("WorkflowConnectorDialogDescription"));
		
	}
	  
	/**
	 * In this method, all components for this panel are added in a central
	 * JPanel, that is added to this panel via addCentered().
	 */
	@Override
	public void initializePanel()
	{
		//change the title and description if we are in RefactoringMode!
		if(isRefactoringMode())
		{
			setTitle(getLangString("Refactoring.wfc.panel1.title"));
			setDescription(getLangString("Refactoring.wfc.panel1.description"));
		}
		
		// add all parts for the controls of this panel
		JPanel wizardPanel = new JPanel(new RowLayout());
		      // The assignments inside the add calls keep references to the sections, so the
		      // prepare methods can later show or hide each one. Only the tree section is added
		      // with the "fill" constraint.
		      wizardPanel.add(selectWorkflowPanel = createSelectWorkflowPanel(),"fill");
		      wizardPanel.add(existingTargetPanel = createExistingTargetPanel());
		      wizardPanel.add(communicationModePanel = createCommunicationModePanel());
		addCentered(wizardPanel); 
	}

	private JPanel createSelectWorkflowPanel() 
	{
		// The server tree's root caption joins a localized prefix with the current user name, and
		// it is filled with workflows for that user, the user's group and the supergroup.
		serverWorkflowsTree = new WorkflowConnectorTree(getLangString("WorkflowFromUser")
																								+ CurrentUser.getName());
		serverWorkflowsTree.setServerWorkflowsToTree(
														CurrentUser.getName(),
														CurrentUser.getGroup(),
														CurrentUser.getSuperGroup());
		
		localWorkflowsTree = new WorkflowConnectorTree(getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
		localWorkflowsTree.setLocalWorkflowsToTree();
		
		// The order of the two addTab calls below defines SERVER_TAB_IDX and LOCAL_TAB_IDX;
		// swapping them would make validation, saving and setFields read the wrong tree.
		workflowTreesTabbedPane 
			= IBISComponentFactory.createTabbedPane(
																	JTabbedPane.TOP,
																	JTabbedPane.SCROLL_TAB_LAYOUT
																 ).withName("WorkflowTrees");
		
		workflowTreesTabbedPane.addTab( 
								getLangString("ServerWorkflowTree"),
								ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER),
								ScrollPaneFactory.createScrollPane(serverWorkflowsTree));
		
		workflowTreesTabbedPane.addTab( 
								getLangString("LocalWorkflowTree"),
								ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL),
								ScrollPaneFactory.createScrollPane(localWorkflowsTree));
		
		JPanel panel 
			= new DialogGroupPanel(	getLangString("WorkflowConnectorTargetWorkflow"),
									new BorderLayout());
		
		panel.add(workflowTreesTabbedPane, BorderLayout.CENTER);
		
		return panel;
	}
	
	private JPanel createExistingTargetPanel()
	{
		// The "-" text is only a placeholder until setFields writes the model's WorkflowName and
		// ModuleNameAndId.
		notVisibleWorkflowField 
			= IBISComponentFactory.createTextField("-")
											.withName("NotVisibleWorkflow");
		notVisibleWorkflowField.setEditable(false);
		
		notVisibleModuleNameAndIdField 
			= IBISComponentFactory.createTextField("-")
											.withName("NotVisibleModuleNameAndId");notVisibleModuleNameAndIdField.setEditable(false);
		
		DialogGroupPanel panel 
			= new DialogGroupPanel(	getLangString("WorkflowConnectorTarget"));
		
		panel.addAsRow(	"WorkflowConnectorTarget.workflow", 
						notVisibleWorkflowField);
		
		panel.addAsRow(	"WorkflowConnectorTarget.module",
						notVisibleModuleNameAndIdField);
		
		
		return panel;
	}
	
	/**
	 * Passing true hides the communication section and false shows it. This must only be called
	 * after initializePanel, because communicationModePanel is null before then.
	 */
	public void hideCommunicationModePanel(boolean flag)
	{
		communicationModePanel.setVisible(!flag);
	}
	
	private JPanel createCommunicationModePanel()
	{
		synchronButton 
			= IBISComponentFactory.createRadioButton(
									getLangString("WorkflowConnectorSynchronous")
								).withName("Synchronous");
		
		asynchronButton 
			= IBISComponentFactory.createRadioButton(
									getLangString("WorkflowConnectorAsynchronous")
	                        ).withName("Asynchronous");
		
		ComponentUtils.group(synchronButton, asynchronButton);

		// A single listener serves both radio buttons, so whichever button changes state, each
		// options panel is shown only while its own mode is selected.
		ItemListener prepareComponentsListener = new ItemListener() 
		{
			@Override
			public void itemStateChanged(ItemEvent e) 
			{
				synchronOptionsPanel.setVisible(synchronButton.isSelected());
				asynchronOptionsPanel.setVisible(asynchronButton.isSelected());
			}
		};
		synchronButton.addItemListener(prepareComponentsListener);
		asynchronButton.addItemListener(prepareComponentsListener);
	
		enableErrorHandling 
			= IBISComponentFactory.createCheckBox(
								getLangString("WorkflowConnectorEnableErrorHandling")
									).withName("EnableErrorHandling");
		// The listener refers to ignoreWaitingAndError, which is created further down; this works
		// because item events fire only after construction is done. Unchecking error handling
		// disables the ignore option and clears it, so it is never saved as true while disabled
		// through this path.
		enableErrorHandling.addItemListener(new ItemListener() 
		{
			@Override
			public void itemStateChanged(ItemEvent e) 
			{
				ignoreWaitingAndError.setEnabled(enableErrorHandling.isSelected());
				if(!enableErrorHandling.isSelected()) 
				{
					ignoreWaitingAndError.setSelected(false);
				}
			}
		});
		
		ignoreWaitingAndError 
			=  IBISComponentFactory.createCheckBox(
								getLangString("WorkflowConnectorIgnoreWaitingAndError")
									).withName( "IgnoreWaitingAndError");

		// Starts disabled to match the initially unchecked error-handling box; only the listener
		// above enables it.
		ignoreWaitingAndError.setEnabled(false);
		
		useWFCInputMessageInErrorBranch
			= IBISComponentFactory.createCheckBox(
								getLangString("workflowConnectorUseWFCInputMessageInErrorBranch")
								).withName("UseWFCInputMessageInErrorBranch");
		useWFCInputMessageInErrorBranch.setEnabled(true);
		
		synchronOptionsPanel = new DialogPanel();
		synchronOptionsPanel.setIndentingBorder();
		synchronOptionsPanel.addAsRow(enableErrorHandling);
		synchronOptionsPanel.addAsRow(ignoreWaitingAndError);
		synchronOptionsPanel.addAsRow(useWFCInputMessageInErrorBranch);
		

		createNewProcessId 
			= IBISComponentFactory.createCheckBox(
								getLangString("WorkflowConnectorCreateNewProcessId")
								).withName("CreateNewProcessId");
		
		asynchronOptionsPanel = new DialogPanel();
		asynchronOptionsPanel.setIndentingBorder();
		asynchronOptionsPanel.addAsRow(createNewProcessId);
		
		overrideWorkflowPriorityId 
			= IBISComponentFactory.createCheckBox(
										getLangString("WorkflowConnector.OverwriteSubWorkflowPriority")
								).withName("overrideWorkflowPriorityId");
		
		workflowPriority = new DialogPanel();
		workflowPriority.setIndentingBorder(); 
	    workflowPriority.addAsRow(overrideWorkflowPriorityId);	
		
		DialogGroupPanel panel 
			= new DialogGroupPanel(getLangString("WorkflowConnectorCommunicationMode"));
		// The two radio buttons share one row; the options panels follow as separate rows, and
		// their visibility is toggled by the shared listener.
		panel.addAsRow(DialogGroupPanel.createBoxLayoutPanel(new Component[]{
				synchronButton,
				asynchronButton}));
		panel.addAsRow(synchronOptionsPanel);
		panel.addAsRow(asynchronOptionsPanel);
		panel.addAsRow(workflowPriority);
		
		return panel;
	}
	
	
	
	/**
	 * Prepares all components for this panel.
	 * It is empty because for this Panel the ItemListeners to prepare
	 * the components are created directly in initializePanel()
	 */
	@Override
	public void prepareComponents()
	{
	}
	
	/**
	 * Validates the input of this panel.
	 * 
	 * @return a list of errors in this panel
	 */
	@Override
	public WizardErrors validatePanel()
	{
		// Errors collect under the "missing input" heading; if nothing is added, the wizard has no
		// error to report.
		WizardErrors errors =
			new WizardErrors(getLangString("MissingInput"));
		
		// When a hidden stored workflow is kept, the trees are not shown and no selection is
		// required.
		if(StringUtil.isNotSet(this.notVisibleWorkflow))
		{
			WorkflowTreeNode selectedWorkflowTreeNode = null;
				// Only the tree in the active tab counts. For example, selecting a server workflow
				// and then switching to an empty local tab still reports a missing target.
				if(workflowTreesTabbedPane.getSelectedIndex() == 0)
				{
					selectedWorkflowTreeNode = serverWorkflowsTree.getSelectedWorkflowTreeNode();
				}
				else if(workflowTreesTabbedPane.getSelectedIndex() == 1)
				{
					selectedWorkflowTreeNode = localWorkflowsTree.getSelectedWorkflowTreeNode();
				}
							
				// A null node covers both an empty selection and a selected folder, because
				// getSelectedWorkflowTreeNode returns only workflow nodes.
				if(selectedWorkflowTreeNode == null)
				{
					errors.addError(getLangString("WorkflowConnectorTargetWorkflow.missing"));
				}
		}
		 
		return errors;
	}
	  
	/**
	 * Saves the settings of this panel into the model.
	 */
	@Override
	public void savePanel()
	{
		// if a not visible workflow is kept, its old name stays in the model
		if(StringUtil.isNotSet(this.notVisibleWorkflow))
		{
			// This assumes validatePanel passed; with no workflow selected in the active tab,
			// getWorkflow() would be called on null.
			if(workflowTreesTabbedPane.getSelectedIndex() == 0)
			{
				WorkflowTreeNode serverWorkflowTreeNode = null;
				serverWorkflowTreeNode = serverWorkflowsTree.getSelectedWorkflowTreeNode();
				// Stores the chosen name together with its source, "server" or "local", so later
				// steps know which tree it came from.
				getModel().setProperty("WorkflowName", serverWorkflowTreeNode.getWorkflow().getName());
				getModel().setProperty("LocalOrServerWorkflowSelected", "server");
			}
			
			if(workflowTreesTabbedPane.getSelectedIndex() == 1)
			{
				WorkflowTreeNode localWorkflowTreeNode = null;
				localWorkflowTreeNode = localWorkflowsTree.getSelectedWorkflowTreeNode();
				getModel().setProperty("WorkflowName", localWorkflowTreeNode.getWorkflow().getName());
				getModel().setProperty("LocalOrServerWorkflowSelected", "local");
			}
		}
		
		getModel().setProperty("SynchronousMode", synchronButton.isSelected());
		getModel().setProperty("CreateNewProcessId", createNewProcessId.isSelected());
		getModel().setProperty("ErrorHandling", enableErrorHandling.isSelected());
		getModel().setProperty("IgnoreWaitingAndError", ignoreWaitingAndError.isSelected());
		getModel().setProperty("UseWFCInputMessageInErrorBranch", useWFCInputMessageInErrorBranch.isSelected());
		// TagName is only initialised to an empty string when absent, so a value already in the
		// model is kept.
		if(!getModel().containsProperty("TagName")) getModel().setProperty("TagName", "");
		getModel().setProperty("OverwriteSubworkflowPriority", overrideWorkflowPriorityId.isSelected());		
		//This is always false
		getModel().setProperty("SubWorkflowIsNotActiveError", "false");
	}
	
	/**
	 * Prepares this dialog for the Dialog-Mode 'new'.
	 * 
	 * The workflow-tree(s) are visible, except in refactoring mode.
	 */
	@Override
	public void prepareElementsForModeNew()
	{
		// setFields runs first so the controls hold the model values before visibility and the
		// ignore default are set. In refactoring mode, both the tree and existing-target sections
		// stay hidden.
		setFields();

		if(isRefactoringMode())
		{
			selectWorkflowPanel.setVisible(false);
			existingTargetPanel.setVisible(false);	
		}
		else
		{
			selectWorkflowPanel.setVisible(true);
			existingTargetPanel.setVisible(false);
		}
		
		// Overrides the value loaded by setFields. With an empty model, ErrorHandling defaults to
		// true, so the option is enabled when it is checked here.
		ignoreWaitingAndError.setSelected(true);
	}
	
	/**
	 * Prepares this dialog for the Dialog-Mode 'edit'.
	 * 
	 * If the stored workflow is not visible in the trees, the user is asked
	 * whether it shall be kept. If so, the existing target is shown,
	 * otherwise the trees are shown.
	 */
	@Override
	public void prepareElementsForModeEdit()
	{
		// for edit an old workflow connector, the stored workflow
		// is searched in the tree(s)
		setFields();
		
		// Non-null only if setFields found the stored name in neither tree.
		if(this.notVisibleWorkflow != null)
		{
			String question 
				= getLangString("WorkflowConnectorWorkflowNotVisibleQuestion",
						new String[]{notVisibleWorkflow});
			
			int result = IBISMessage.getInstance(
												).showQuestion( 
														question, 
														JOptionPane.YES_NO_OPTION
																);
			
			// Any answer other than YES, including closing the dialog, drops the old name, so the
			// trees are shown and validatePanel and savePanel again require a selection.
			if(result != JOptionPane.YES_OPTION)
			{
				this.notVisibleWorkflow = null;
				selectWorkflowPanel.setVisible(true);
				existingTargetPanel.setVisible(false);
			}
			else
			{
				selectWorkflowPanel.setVisible(false);
				existingTargetPanel.setVisible(true);
			}
		}
		else
		{
			selectWorkflowPanel.setVisible(true);
			existingTargetPanel.setVisible(false);
		}
	}
	
	/**
	 * Prepares this dialog for the Dialog-Mode 'view'.
	 * 
	 * If the stored workflow is not visible in the trees, the existing target
	 * is shown, otherwise the trees are shown.
	 */
	@Override
	public void prepareElementsForModeView()
	{
		setFields();
		
		// View mode asks no question; a hidden stored workflow is simply shown read-only.
		if(this.notVisibleWorkflow != null)
		{
			selectWorkflowPanel.setVisible(false);
			existingTargetPanel.setVisible(true);
		}
		else
		{
			selectWorkflowPanel.setVisible(true);
			existingTargetPanel.setVisible(false);
		}
	}
	
	/**
	 * Fills the controls from the model, using an empty name and module when they are absent, and
	 * tries to select the stored workflow in the trees.
	 */
	private void setFields()
	{
		// set fields with old data
		String workflowName=	getModel().getProperty("WorkflowName","");
		String moduleNameAndId=	getModel().getProperty("ModuleNameAndId","");

		notVisibleWorkflowField.setText(workflowName);
		notVisibleModuleNameAndIdField.setText(moduleNameAndId);
		
		if(StringUtil.isSet(workflowName))
		{
			WorkflowTreeNode localWorkflowTreeNode = null;
			// The local tree is searched only while its tab is enabled, and a local match wins the
			// tab choice. For example, a name found in both trees selects the local tab, yet the
			// server tree still reveals its node.
			if(workflowTreesTabbedPane.isEnabledAt(LOCAL_TAB_IDX))
			{
				localWorkflowTreeNode = localWorkflowsTree.getWorkflowTreeNode(workflowName);
				if(localWorkflowTreeNode != null)
				{
					workflowTreesTabbedPane.setSelectedIndex(LOCAL_TAB_IDX);
					localWorkflowsTree.showTreeNode(localWorkflowTreeNode);
				}
			}
			
			WorkflowTreeNode serverWorkflowTreeNode = null;
			serverWorkflowTreeNode = serverWorkflowsTree.getWorkflowTreeNode(workflowName);
			if(serverWorkflowTreeNode != null)
			{
				if (localWorkflowTreeNode == null)
					{
						workflowTreesTabbedPane.setSelectedIndex(SERVER_TAB_IDX);
					}
				serverWorkflowsTree.showTreeNode(serverWorkflowTreeNode);
			}

			// An empty name is never recorded; only a set name found in neither tree marks the
			// target as not visible.
			if(localWorkflowTreeNode == null && serverWorkflowTreeNode == null)
			{
				this.notVisibleWorkflow = workflowName;
			}
		}
		
		// SynchronousMode defaults to true, so a connector without this property opens in
		// synchronous mode with its options panel shown.
		if(getModel().getBoolProperty("SynchronousMode", true))
		{
			synchronButton.setSelected(true);
			asynchronButton.setSelected(false);
		}
		else
		{
			synchronButton.setSelected(false);
			asynchronButton.setSelected(true);
		} 
		
		createNewProcessId.setSelected(
				getModel().getBoolProperty("CreateNewProcessId", false));
		
		enableErrorHandling.setSelected(
				getModel().getBoolProperty("ErrorHandling", true));
		
		ignoreWaitingAndError.setSelected(
				getModel().getBoolProperty("IgnoreWaitingAndError", false));
		
		useWFCInputMessageInErrorBranch.setSelected(
				getModel().getBoolProperty("UseWFCInputMessageInErrorBranch", false));

		overrideWorkflowPriorityId.setSelected(
				getModel().getBoolProperty("OverwriteSubworkflowPriority", false));
			
	}

	@Override
	protected void setNextPanel()
	{
		// The module-choice page follows whenever a workflow comes from the trees, or in
		// refactoring mode; a kept hidden workflow outside refactoring gets an empty successor
		// instead.
		if(StringUtil.isNotSet(this.notVisibleWorkflow) || isRefactoringMode())
		{
			getSequenceManager().setNext(WorkflowConnectorPanel.class.getName(), WorkflowConnectorChooseModulePanel.class.getName());
		}
		else
		{
			getSequenceManager().setNext(WorkflowConnectorPanel.class.getName(), "");
		}
	}
	

	@Override
	public String getComponentName() 
	{
		return "WorkflowConnectorSettings";
	}

}

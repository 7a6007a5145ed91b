/*
 * A wizard page where the user picks items from a server workflow tree and collects them in a
 * list: workflows, workflow versions, user or group root folders, workflow type folders and
 * workflow group folders. Each item can carry the tag chosen in a combo box. initializePanel
 * builds the combo box, the tree and the list, and its add and remove buttons move tree selections
 * into and out of the list. Adding goes through addSelectedItem, which skips entries whose text
 * equals one already listed. setFields loads saved items from model properties named by
 * "Selected...." prefixes, savePanel rewrites them from the list, and validatePanel requires a
 * non-empty list with at most one distinct tag.
 */
package com.velnonex.ibis.plugins.reportdatacollector.ui;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedItem;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedUser;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedUserGroup;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflow;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflowGroup;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflowType;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportDataCollectorPanel extends ModuleEditorWizardBasePanel {

	/**
	 * Tree of the current user's server workflows, filtered by the tag chosen in
	 * myTaglistComboBox.
	 */
	private WorkflowTree myWorkflowTree;
	/**
	 * Backing model of the selected-items list, read and written by the add/remove slots,
	 * setFields, savePanel and validatePanel.
	 */
	private DefaultListModel mySelectedItemsListModel;
	private JList mySelectedItemsList;
	/**
	 * Its first entry has an empty tag name and means no tag filter; addTagInfo and the tree
	 * filter both read its selected entry.
	 */
	private IBISJComboBox<TagNamesComboBoxObject> myTaglistComboBox;

	public ReportDataCollectorPanel() {
		setTitle(getLangString("ReportDataCollectorDialogTitle"));
		setDescription(getLangString("ReportDataCollectorDialogInfoText"));
	}

	/**
	 * Reloads the tree for the current user, group and supergroup; the filter set on the tree
	 * model is left as it is.
	 */
	public void refreshWorkflowTree() {
		myWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
	}

	@Override
	public void initializePanel() {
		// Built first, because the tree filter listener and addTagInfo read the selected entry,
		// and its model starts with the empty entry selected.
		myTaglistComboBox = IBISComponentFactory.createComboBox(createComboBoxModel()).withName("AllAvaliableTagsCombo");

		DialogPanel panel = new DialogPanel();

		myWorkflowTree = new WorkflowTree(getLangString("WorkflowFromUser") + CurrentUser.getName());
		myWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
		// Makes server workflow nodes count as leaves.
		myWorkflowTree.getTM().setLeafFilter(new WorkflowsTagLeafFilter());
		// Starts with an empty tag and owner name, matching the empty first combo entry.
		myWorkflowTree.getTM().setFilter(new WorkflowTagDiagramFilter("", "", myWorkflowTree));

		myTaglistComboBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				// A selection change fires DESELECTED for the old entry and SELECTED for the new
				// one, so reacting only to SELECTED reloads the tree once per change, then filters
				// it by the chosen tag and its owner.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					myWorkflowTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
					myWorkflowTree.getTM().setFilter(
							new WorkflowTagDiagramFilter(myTaglistComboBox.getSelectedItem().getTagName(), 
								myTaglistComboBox.getSelectedItem().getUserOrGroupName(), myWorkflowTree));
				}				
			}
		});
		// Without a versioning licence the box stays on the empty entry, so addTagInfo never tags
		// an item.
		myTaglistComboBox.setEnabled(CurrentUser.hasVersioningLicensed());
		panel.addAsRow(new JLabel(getLangString("ReportDataCollectorShowDiagramsWithThisTags")), myTaglistComboBox);

		JScrollPane workflowTreeScrollPane = ScrollPaneFactory.createScrollPane(myWorkflowTree);
		JPanel workflowTreePanel = new JPanel(new BorderLayout());
		workflowTreePanel.add(new JLabel(getLangString("ReportDataCollectorAvailableWorkflows")), BorderLayout.NORTH);
		workflowTreePanel.add(workflowTreeScrollPane, BorderLayout.CENTER);

		mySelectedItemsList = new JList<SelectedItem>();
		mySelectedItemsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mySelectedItemsListModel = new DefaultListModel<SelectedItem>();
		mySelectedItemsList.setModel(mySelectedItemsListModel);
		JScrollPane selectedWorkflowsScrollPane = ScrollPaneFactory
		.createScrollPane(mySelectedItemsList);
		JPanel selectedWorkflowsPanel = new JPanel(new BorderLayout());
		selectedWorkflowsPanel.add(new JLabel(getLangString("ReportDataCollectorSelectedWorkflowsAndGroups")), BorderLayout.NORTH);
		selectedWorkflowsPanel.add(selectedWorkflowsScrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		// Null layout, so the buttons sit at the absolute bounds set below; the fixed 60x300 size
		// keeps the GridBag button column at that width.
		buttonPanel.setLayout(null);
		buttonPanel.setBounds(0, 0, 60, 300);
		buttonPanel.setPreferredSize(new Dimension(60, 300));
		buttonPanel.setMaximumSize(new Dimension(60, 300));
		buttonPanel.setMinimumSize(new Dimension(60, 300));
		buttonPanel.setSize(60, 300);
		IBISJButton addButton = IBISComponentFactory.createButton(
				ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST)).withName("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addWorkflowToListSlot();
			}
		});
		IBISJButton removeButton = IBISComponentFactory.createButton(
				ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_WEST)).withName("Remove");
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeWorkflowFromListSlot();
			}
		});
		addButton.setBounds(7, 210, 45, 30);
		removeButton.setBounds(7, 250, 45, 30);
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);

		JPanel wizardPanel = new JPanel(new GridBagLayout());
		// Row 0 spans all three columns for the tag row; row 2 holds tree, buttons and list, and
		// the button column has weightx 0 so the tree and list share any extra width.
		wizardPanel.add(panel, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		wizardPanel.add(workflowTreePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		wizardPanel.add(buttonPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		wizardPanel.add(selectedWorkflowsPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		addCentered(wizardPanel);
	}

	/**
	 * Collects the tag names of the user's, the group's and the supergroup's tag lists, each
	 * paired with the name it came from, behind an empty entry.
	 */
	private DefaultComboBoxModel<TagNamesComboBoxObject> createComboBoxModel() {
		// get all taglists for the current user and group. Maybe he has the
		// supergroup role, too.
		String strSelectedUser = CurrentUser.getName();
		String strSelectedUserGroup = CurrentUser.getGroup();
		String strSelectedSuperGroup = CurrentUser.getSuperGroup();
		TagList userTags = ServerTaglists.getInstance().getTaglist(strSelectedUser);
		TagList groupTags = ServerTaglists.getInstance().getTaglist(strSelectedUserGroup);
		TagList suTags = ServerTaglists.getInstance().getTaglist(strSelectedSuperGroup);

		List<TagNamesComboBoxObject> tagNames = new Vector<TagNamesComboBoxObject>();

		// add all tags of the user, the group and maybe the supergroup
		if (userTags != null)
			addAllTagNames(userTags.getTagNames(), strSelectedUser, tagNames);
		if (groupTags != null)
			addAllTagNames(groupTags.getTagNames(), strSelectedUserGroup, tagNames);
		// add supergroup tags only when is different from normal group
		if (!strSelectedSuperGroup.equals(strSelectedUserGroup) && suTags != null) {
			addAllTagNames(suTags.getTagNames(), strSelectedSuperGroup, tagNames);

		}

		DefaultComboBoxModel<TagNamesComboBoxObject> model = new DefaultComboBoxModel<TagNamesComboBoxObject>();
		// DefaultComboBoxModel selects the first element added, so this empty entry is the initial
		// selection.
		model.addElement(new TagNamesComboBoxObject("", ""));
		for (TagNamesComboBoxObject currentObject : tagNames)
			model.addElement(currentObject);
		return model;
	}

	/**
	 * Appends one entry per tag name, with the given owner name, to the target list; if any
	 * argument is null it adds nothing, and it returns the target list it was given.
	 */
	private List<TagNamesComboBoxObject> addAllTagNames(List<String> currentTagNames, String userOrGroupName, List<TagNamesComboBoxObject> targetListOfTagNames) {
		if (currentTagNames != null && userOrGroupName != null && targetListOfTagNames != null)
			for (String tagName : currentTagNames)
				targetListOfTagNames.add(new TagNamesComboBoxObject(tagName, userOrGroupName));
		return targetListOfTagNames;
	}

	/**
	 * Turns each selected tree node into one SelectedItem subtype, tags it, and adds it unless an
	 * equal entry is already listed; nodes of any other kind are skipped.
	 */
	public void addWorkflowToListSlot() {
		if (myWorkflowTree.isSelectionEmpty())
			return;

		List<WorkflowTreeNode> nodes = myWorkflowTree.getSelectedNodes();
		for (WorkflowTreeNode node : nodes) {
			if (node.isNodeWithWorkflowData()) {
				SelectedWorkflow workflow;
				if (node instanceof WorkflowVersionTreeNode) {
					// A version node takes the workflow name from its parent and the version from
					// itself.
					WorkflowTreeNode parent = (WorkflowTreeNode) node.getParent();
					workflow = new SelectedWorkflow(parent.getWorkflow().getName(), node.getVersion());
				} else {
					I_Workflow i_workflow = node.getWorkflow();
					workflow = new SelectedWorkflow(i_workflow.getName(), node
							.getVersion());
				}
				addTagInfo(workflow);
				addSelectedItem(workflow);
			} else if (node.isRootUserOrUsergroupFolder()) {
				// A root folder becomes a SelectedUser when its owner is a user, otherwise a
				// SelectedUserGroup.
				if (node.getOwner().isUser()) {
					SelectedUser user = new SelectedUser(node.getUser());
					addTagInfo(user);
					addSelectedItem(user);

				} else {
					SelectedUserGroup group = new SelectedUserGroup(node.getUserGroup());
					addTagInfo(group);
					addSelectedItem(group);

				}
			} else if (node.isWorkflowTypeFolder()) {
				String type = node.getFolderType();
				String owner = node.getOwnerName();
				SelectedWorkflowType st = new SelectedWorkflowType(type, owner);
				addTagInfo(st);
				addSelectedItem(st);
			} else if (node.isWorkflowGroupFolder()) {
				String type = node.getFolderType();
				String owner = node.getOwnerName();
				SelectedWorkflowGroup wg = new SelectedWorkflowGroup(node.getFolderName(), type, owner);
				addTagInfo(wg);
				addSelectedItem(wg);
			}
		}
	}

	/**
	 * adds the essential tag information from the filter to the selected item
	 *
	 * @param item
	 */
	private void addTagInfo(SelectedItem item) {
		String tagName = myTaglistComboBox.getSelectedItem().getTagName();
		if (!tagName.equals(""))
			item.setTag(tagName);
	}

	/**
	 * Removes every selected row from the list.
	 */
	public void removeWorkflowFromListSlot() {
		if (mySelectedItemsList.isSelectionEmpty())
			return;
		int[] selectedElements = mySelectedItemsList.getSelectedIndices();
		// getSelectedIndices is ascending, and each removal shifts later rows up by one, so i is
		// subtracted: with rows 1 and 3 selected, row 1 goes first and the old row 3 is then
		// removed at index 2.
		for (int i = 0; i < selectedElements.length; ++i) {
			mySelectedItemsListModel.removeElementAt(selectedElements[i] - i);
		}
	}

	/*
	 * here the render order is configured: after this panel the workflow options panel follows
	 */
	@Override
	public void prepareComponents() {
		// Names the workflow options panel as the page that follows this one in the wizard.
		getSequenceManager().setNext(
				ReportDataCollectorPanel.class.getName(),
				ReportDataCollectorWorkflowOptionsPanel.class.getName());
	}

	@Override
	public WizardErrors validatePanel() {
		// An empty list is an error because there is nothing to collect.
		if (mySelectedItemsList.getModel().getSize() == 0) {
			WizardErrors e = new WizardErrors(getLangString("Error"));
			e
					.addError(BasePanel.getLangString("ReportDataCollectorPleaseChooseDiagram"));
			return e;
		}
		
		//only one tag is supported currently; so the selected diagrams must all have one tag
		HashSet<String> tags = new HashSet<String>();
		for(int i = 0; i < mySelectedItemsListModel.getSize(); i++) {
			SelectedItem item = (SelectedItem)mySelectedItemsListModel.get(i);
			tags.add(item.getTag());			
		}		
		if(tags.size() > 1) {
			WizardErrors e = new WizardErrors(getLangString("Error"));
			e
					.addError(BasePanel.getLangString("ReportDataCollectorDifferentTagsNotSupported"));
			return e;			
		}
		// Null means the page passed validation.
		return null;
	}

	@Override
	public void prepareElementsForModeEdit() {
		// Edit mode fills the list from the saved model, like view mode.
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	/**
	 *  Here the (saved) selected items get assigned to the List
	 */ 
	private void setFields() {
		// Names come from toProperties, but each value is read back from the model as an
		// IBISProperty so the item constructors get the typed property.
		Properties props = getModel().toProperties();
		Enumeration<String> e = (Enumeration<String>) props.propertyNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			IBISProperty property = getModel().get(name);
			// The trailing dot keeps prefixes apart: "SelectedUserGroup.0" does not start with
			// "SelectedUser.", and "SelectedWorkflowGroup.0" does not start with
			// "SelectedWorkflow.".
			if (name.startsWith("SelectedUser.")) {
				mySelectedItemsListModel.addElement(new SelectedUser(property));
			}
			if (name.startsWith("SelectedUserGroup.")) {
				mySelectedItemsListModel.addElement(new SelectedUserGroup(property));
			}
			if (name.startsWith("SelectedWorkflow.")) {
				mySelectedItemsListModel.addElement(new SelectedWorkflow(property));
			}
			if (name.startsWith("SelectedWorkflowGroup.")) {
				mySelectedItemsListModel.addElement(new SelectedWorkflowGroup(property));
			}
			if (name.startsWith("SelectedWorkflowType.")) {
				mySelectedItemsListModel.addElement(new SelectedWorkflowType(property));
			}
		}
	}

	/**
	 * Two items count as equal when their toString texts are identical; the second is then
	 * ignored.
	 */
	public void addSelectedItem(SelectedItem item) {
		// Check if item is already in the list
		boolean alreadySelected = false;
		for (int i = 0; i < mySelectedItemsListModel.getSize(); i++) {
			if (mySelectedItemsListModel.get(i).toString().compareTo(item.toString()) == 0) {
				alreadySelected = true;
			}
		}
		if (alreadySelected == false) {
			mySelectedItemsListModel.addElement(item);
		}
	}

	/**
	 * Fields get saved here
	 */
	@Override
	public void savePanel() {
		
		// Every property whose name starts with "Selected" is removed first, so items taken off
		// the list do not stay in the saved model.
		Properties props = getModel().toProperties();		
		Enumeration<String> e = (Enumeration<String>) props.propertyNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			if (name.startsWith("Selected")) {
				getModel().removeProperty(name);
			}
		}
				
		// Each kind has its own counter starting at 0, so the list [workflow, user, workflow] is
		// saved as SelectedWorkflow.0, SelectedUser.0 and SelectedWorkflow.1, the names setFields
		// reads back.
		int workflowTypeCount = 0;
		int userGroupCount = 0;
		int userCount = 0;
		int workflowGroupCount = 0;
		int workflowCount = 0;
		for (int i = 0; i < mySelectedItemsListModel.getSize(); i++) {
			Object item = mySelectedItemsListModel.get(i);

			if (item instanceof SelectedUser) {
				MapProperty mapProperty = new MapProperty("SelectedUser." + String.valueOf(userCount));
				((SelectedUser) item).saveToProperty(mapProperty);
				getModel().setProperty(mapProperty);
				userCount++;
			}
			if (item instanceof SelectedUserGroup) {
				MapProperty mapProperty = new MapProperty("SelectedUserGroup." + String.valueOf(userGroupCount));
				((SelectedUserGroup) item).saveToProperty(mapProperty);
				getModel().setProperty(mapProperty);
				userGroupCount++;
			}
			if (item instanceof SelectedWorkflow) {
				MapProperty mapProperty = new MapProperty("SelectedWorkflow." + String.valueOf(workflowCount));
				((SelectedWorkflow) item).saveToProperty(mapProperty);
				getModel().setProperty(mapProperty);
				workflowCount++;
			}
			if (item instanceof SelectedWorkflowGroup) {
				MapProperty mapProperty = new MapProperty("SelectedWorkflowGroup." + String.valueOf(workflowGroupCount));
				((SelectedWorkflowGroup) item).saveToProperty(mapProperty);
				getModel().setProperty(mapProperty);
				workflowGroupCount++;
			}
			if (item instanceof SelectedWorkflowType) {
				MapProperty mapProperty = new MapProperty("SelectedWorkflowType." + String.valueOf(workflowTypeCount));
				((SelectedWorkflowType) item).saveToProperty(mapProperty);
				getModel().setProperty(mapProperty);
				workflowTypeCount++;
			}
		}
	}

	/**
	 * Tree leaf rule: a server node is a leaf when it is a workflow or is already a leaf, so
	 * workflows are shown without child nodes; any other node keeps its own leaf answer.
	 */
	private static class WorkflowsTagLeafFilter implements TreeLeafFilter {

		@Override
		public boolean isLeaf(TreeNode treeNode) {
			if (treeNode instanceof ServerWorkflowTreeNode) {
				// this node is a leaf if it is a real workflow, or actually 
				// should be a leaf from the super implementation.
				return (((ServerWorkflowTreeNode) treeNode).isWorkflow() || treeNode.isLeaf());
			}
			// This is not a server workflow node, so use super's result
			return treeNode.isLeaf();
		}
	}
	
	/**
	 * Server workflow tree used only for picking: its workflow panel listeners are removed, it
	 * shows no details panel and it has no workflow panel.
	 */
	private static class WorkflowTree extends ServerWorkflowTree {
		public WorkflowTree(String treeName) {
			super(treeName);
			removeWorkflowPanelRelatedListeners();
		}

		/**
		 * do not show any details panel
		 */
		@Override
		public void showDetailsForSelectedNode(WorkflowTreeNode selectedNode) {
		}

		@Override
		public WorkflowPanel getWorkflowPanel() {
			return null;
		}

		/**
		 * returns the node at the lead selection path of this tree.
		 */
		@Override
		public WorkflowTreeNode getSelectedNode() {
			// Returns the last node on the lead selection path, or null when nothing is selected.
			TreePath path = getLeadSelectionPath();
			if (path == null)
				return null;
			return (WorkflowTreeNode) path.getLastPathComponent();
		}
	}

}

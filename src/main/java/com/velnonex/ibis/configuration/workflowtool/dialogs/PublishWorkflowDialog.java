/*
 * Builds the publish dialog, where the user reviews the workflows and used local modules about to
 * be published, picks a target owner for each new workflow, writes a check-in comment and sets two
 * options. The constructor stores the caller's lists and then builds and fills the dialog;
 * prepareDialog reads components that createInputPane assigns, so those must exist before it runs.
 * The workflows table's target column shows a localized owner name, which setValueAt maps back to
 * a WorkflowAndModuleOwner on the row, and validateDialog checks that owner on every row. Callers
 * read the outcome through getWorkflowsToPublish, getComment, isOnlyMinorModifications and
 * isReinitializeExistingTask.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.workflowtool.PublishWorkflowData;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * dialog for initial publish to target system
 * 
 * 
 */
public class PublishWorkflowDialog extends AbstractDialog {

  /**
   * Serves both as the key of the map built by isTaskGeneratorPresent and as the module property
   * name read from a Task Generator module's property handler.
   */
  public static final String IS_REINITIALIZE = "IsReinitialize";
	private WorkflowsTable workflowsTable;
	private JPanel modulesPanel;
	private ModulesTable modulesTable;
	private IBISJCheckBox onlyMinorModifications;
	private IBISJCheckBox reinitializeExistingTask;
	private IBISJTextArea checkinComment;
	/**
	 * Given by the caller and iterated in prepareDialog to fill the workflows table and to decide
	 * the state of both checkboxes.
	 */
	private List<PublishWorkflowData> initialPublishWorkflowData;
	/**
	 * An empty list hides the modules panel; a null list would throw a NullPointerException at the
	 * isEmpty call in prepareDialog.
	 */
	private List<ModuleData> usedLocalModules;

	/**
	 * creates a new dialog instance
	 * @param parent
	 * @param initialPublishWorkflowData
	 * @param localUsedModules
	 */
	public PublishWorkflowDialog(Component parent, List<PublishWorkflowData> initialPublishWorkflowData, List<ModuleData> localUsedModules) {
		super(getTopParentFrame(parent));
		this.initialPublishWorkflowData = initialPublishWorkflowData;
		this.usedLocalModules = localUsedModules;
		// Building must come first because prepareDialog works on the tables, checkboxes and
		// comment area created during the build.
		buildDialog();
		prepareDialog();
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("PublishWorkflows.dialog.title");
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	/**
	 * get the given checkin comment
	 * 
	 * @return the trimmed checkin comment text
	 */
	public String getComment() {
		// The trimmed text is also what validateDialog stores as the last used comment.
		return checkinComment.getText().trim();
	}
	
	/**
	 * @return all workflows that are requested to be published to the target
	 */
	public List<PublishWorkflowData> getWorkflowsToPublish() {
		// The rows are the PublishWorkflowData objects appended in prepareDialog, whose target
		// owner may have been changed through the target column editor.
		return ((WorkflowsTableModel)workflowsTable.getModel()).getRows();
	}
	

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		
		this.onlyMinorModifications = IBISComponentFactory
			.createCheckBox(getLangString("PublishWorkflows.dialog.OnlySmallModifications"))
			.withName("MinorModificationsOnly");
		this.reinitializeExistingTask = IBISComponentFactory
			.createCheckBox(getLangString("PublishWorkflows.dialog.ReinitializeExistingTasks"))
			.withName("ReinitializeExistingTasks");
		
		// Every part is added with "fix" except the comment panel, which is the only one added
		// with "fill".
		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// add diagrams
		panel.add(createWorkflowsPanel(), "fix");
		// add modules
		this.modulesPanel = createModulesPanel();
		panel.add(this.modulesPanel, "fix");
		// add the comment panel
		panel.add(createCommentPanel(), "fill");
		// add checkboxes
		panel.add(this.onlyMinorModifications, "fix");
		panel.add(this.reinitializeExistingTask, "fix");

		return panel;
	}

	private JPanel createWorkflowsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.workflows"));
		this.workflowsTable = new WorkflowsTable();
		panel.addAsRow(new TableDecorator(this.workflowsTable, 5));
		return panel;
	}

	/**
	 * creates the panel with the modules table
	 * 
	 * @return the modules panel
	 */
	private JPanel createModulesPanel() {

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.modules"));
		this.modulesTable = new ModulesTable();
		panel.addAsRow(new TableDecorator(this.modulesTable, 5));
		return panel;
	}

	private JPanel createCommentPanel() {
		// create a checkin comment field
		this.checkinComment = IBISComponentFactory.createTabTextArea(5, 40)
			.withName("CheckinComment");
		JScrollPane checkinCommentScrollPane = new JScrollPane(this.checkinComment);
		checkinCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Keeps the layout from shrinking the scroll pane below the preferred size of the 5 by 40
		// text area.
		checkinCommentScrollPane.setMinimumSize(this.checkinComment.getPreferredSize());
		// add the comment field to a panel
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PublishWorkflows.dialog.group.comment"));
		panel.setLayout(new BorderLayout());
		panel.add(checkinCommentScrollPane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		// Focus starts in the comment field rather than in either table.
		return this.checkinComment;
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		
		// Rows are checked in table order and the first failing row ends validation with its
		// error, so later rows are not reported.
		List<PublishWorkflowData> rows = ((WorkflowsTableModel)this.workflowsTable.getBaseTableModel()).getRows();
		
		for (PublishWorkflowData row : rows) {
			
			if (!hasRightsToPublish(row)) {
				String workflowName = row.getWorkflowTreeNode().getWorkflow().getName();
				return showError(this.workflowsTable, "PublishDiagramNoRights", new String[] {workflowName});
			} 
			else if (!isPublishTargetSelected(row)) {
				String workflowName = row.getWorkflowTreeNode().getWorkflow().getName();
				return showError(this.workflowsTable, "PublishDiagramNoTargetSelected", new String[] {workflowName});
			}
		}
		
		// Save the check-in comment if everything is ok 
		WorkSpace.setStringProperty(WorkbenchOptions.LastUsedCheckinComment, getComment());
		return true;
	}

	/**
	 * True only when the row has an owner and that owner is a superuser group, a user group or a
	 * user; a null row or null owner gives false.
	 */
	private boolean hasRightsToPublish(PublishWorkflowData row) {
		
		if (row != null) {
			WorkflowAndModuleOwner owner = row.getTargetOwner();
			return (owner != null 
					&& (owner.isSuperUserGroup() || owner.isUserGroup() || owner.isUser()));
		}
		else {
			return false;
		}
	}
	
	/**
	 * Only checks that an owner is set, not which kind it is.
	 */
	private boolean isPublishTargetSelected(PublishWorkflowData row) {

		if (row != null) {
			return (row.getTargetOwner() != null);
		}
		else {
			return false;
		}
	}

	/**
	 * fill the panel with content
	 */
	private void prepareDialog() {
		// With no local modules the modules panel is hidden, leaving only the workflows table, the
		// comment and the checkboxes.
		if (this.usedLocalModules.isEmpty()) {
			this.modulesPanel.setVisible(false);
		}
		
		// The checkbox is enabled when at least one workflow is of type "bpd" or "technical"; it
		// is visible only if, in addition, the server configuration turns on link change
		// visualization.
		this.onlyMinorModifications.setEnabled(containsLinkChangesSupportingDiagrams(this.initialPublishWorkflowData));
		this.onlyMinorModifications.setVisible(ServerConfiguration.isVisualizeLinkChanges() && containsLinkChangesSupportingDiagrams(this.initialPublishWorkflowData)); 
		
		//Check if we need to set the IsReinitializeExistingTasks checkBox
		HashMap<String, String> isTaskGeneratorPresent = isTaskGeneratorPresent(this.initialPublishWorkflowData); 
	  // The map is non-empty only when a Task Generator module was found, and its stored value
	  // decides whether the checkbox starts ticked; any value other than "true" leaves it
	  // unticked.
	  if(!isTaskGeneratorPresent.isEmpty()) {
	    reinitializeExistingTask.setVisible(true);
	    reinitializeExistingTask.setEnabled(true);
	    String isInitialized = isTaskGeneratorPresent.get(IS_REINITIALIZE);
	    if(("true").equals(isInitialized)) {
	      reinitializeExistingTask.setSelected(true);
	    }
	    else {
        reinitializeExistingTask.setSelected(false);
	    }
	  }
	  else {
	    reinitializeExistingTask.setVisible(false);
	  }
		
		// add all diagrams to the table
		for (PublishWorkflowData publishWorkflowData : initialPublishWorkflowData) {
			
			((WorkflowsTableModel)this.workflowsTable.getBaseTableModel()).appendRow(publishWorkflowData);
		}
		
		// add all modules to the table
		for (ModuleData data : this.usedLocalModules) {
			((ModulesTableModel)this.modulesTable.getBaseTableModel()).appendRow(data);
		}

		List<PublishWorkflowData> wfs = getWorkflowsToPublish();
		if (wfs != null) {
			for (PublishWorkflowData wd : wfs) {
				wd.getWorkflowTreeNode().getWorkflow();
			}
		}
		
		// add the last used check-in comment 
		this.checkinComment.setText(WorkSpace.getStringProperty(WorkbenchOptions.LastUsedCheckinComment));
		this.checkinComment.setCaretPosition(0);
	}
	
	/**
	 * Returns at the first workflow whose type matches "bpd" or "technical"; a null or empty list
	 * gives false.
	 */
	private boolean containsLinkChangesSupportingDiagrams(List<PublishWorkflowData> diagrams) {
		
		if (diagrams != null) {
			for (PublishWorkflowData publishWorkflowData : diagrams) {
				if (publishWorkflowData.getWorkflowTreeNode().getWorkflow().isOfType("bpd", "technical")) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * returns if only the minor modifications checkbox is selected
	 *  
	 * @return true if minor modifications only is checked otherwise false
	 */
	public boolean isOnlyMinorModifications() {
		return this.onlyMinorModifications.isSelected();
	}
	
	/**
	 * returns if the reinitializeExistingTasks checkbox is selected
	 *  
	 * @return true if reinitializeExistingTasks is checked otherwise false
	 */
	
	public boolean isReinitializeExistingTask() {
	  return this.reinitializeExistingTask.isSelected();
	}

	
	/**
	 * Workflows table whose target column gets the editor and renderer below; the row set comes
	 * only from prepareDialog.
	 */
	private class WorkflowsTable extends BaseTable {
		
		public WorkflowsTable() {
			super(false, false);
			
			setModel(new WorkflowsTableModel());
			getColumnModel().getColumn(WorkflowsTableModel.TARGET_DIRECTORY_COLUMN).setCellEditor(new TargetDirectoryTableCellEditor());
			getColumnModel().getColumn(WorkflowsTableModel.TARGET_DIRECTORY_COLUMN).setCellRenderer(new TargetDirectoryTableCellRenderer());
		}

		/**
		 * Modified takes precedence over new, so a workflow that is both gets the modified colour;
		 * other rows get the table foreground back, since Swing reuses renderer components across
		 * cells.
		 */
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {

			Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
			
			// get the required objects
			PublishWorkflowData publishWorkflowData = ((WorkflowsTableModel)getModel()).getRow(rowIndex);
			I_Workflow workflow = publishWorkflowData.getWorkflowTreeNode().getWorkflow();
    		
    		if (workflow.isModified()) {
	    		component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
    		}
    		else if (workflow.isNew()) {
	    		component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
    		}
    		else {
	    		component.setForeground(getForeground());
    		}
    		
			return component;
		}

		/**
		 * No append, delete or edit action is supplied for this table.
		 */
		@Override
		public AppendRowsAction getAppendRowAction() {
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public EditRowAction<?> getEditSelectedRowAction() {
			return null;
		}

		@Override
		public String getComponentName() {
			return "PublishWorkflows";
		}
	}
	
	/**
	 * Each row is one PublishWorkflowData; the three column indexes are used by both the model and
	 * the table's column setup.
	 */
	private class WorkflowsTableModel extends AbstractBaseTableModel<PublishWorkflowData> {
		
		public static final int WORKFLOW_NAME_COLUMN = 0;
		public static final int WORKFLOW_TYPE_COLUMN = 1;
		public static final int TARGET_DIRECTORY_COLUMN = 2;
		
		public WorkflowsTableModel() {
			super(new String[] { 
					BasePanel.getLangString("PublishWorkflows.dialog.targetTable.column.workflowName"),
					BasePanel.getLangString("PublishWorkflows.dialog.targetTable.column.workflowType"),
					BasePanel.getLangString("PublishWorkflows.dialog.targetTable.column.target") 
			});
		}

		@Override
		public Class<PublishWorkflowData> getRowClass() {
			return PublishWorkflowData.class;
		}
		
		/**
		 * Only the target column of a new workflow can be edited; the targets of existing
		 * workflows are shown read-only.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			
			if (columnIndex == TARGET_DIRECTORY_COLUMN) {
				PublishWorkflowData publishWorkflowData = getRow(rowIndex);
				return publishWorkflowData.isNewWorkflow();
			}
			else {
				return false;
			}
		}

		@Override
		public Object getValueAt(PublishWorkflowData row, int columnIndex) {

			switch(columnIndex) {
			

				case WORKFLOW_NAME_COLUMN:
					return row.getWorkflowTreeNode().getWorkflow().getName();
					
				case WORKFLOW_TYPE_COLUMN:
					return BasePanel.getLangString(row.getWorkflowTreeNode().getWorkflow().getType());
	
				// Maps the row's owner to its localized name, then shows it only if it is allowed
				// for this workflow type. For example, with allowed targets [user, user group] and
				// no owner yet, the cell shows the user string; this shown value is not written
				// back to the row, only setValueAt changes the owner.
				case TARGET_DIRECTORY_COLUMN: {
					String targetDirectoryName = null;
					WorkflowAndModuleOwner owner = row.getTargetOwner();
					// no target may be selected yet
					if (owner != null) {
						if (owner.isUser()) {
							targetDirectoryName = getUserString();
						} else if (owner.isUserGroup()) {
							targetDirectoryName = getUserGroupString();
						} else if (owner.isSuperUserGroup()) {
							targetDirectoryName = getSuperUserGroupString();
						}
					}
					
					Vector<String> possibleTargetDirectories = getTargetDirectories(row.getWorkflowTreeNode().getWorkflow().getType());
					if (possibleTargetDirectories.contains(targetDirectoryName)) {
						return targetDirectoryName;
					}
					else if (!possibleTargetDirectories.isEmpty()) {
						return possibleTargetDirectories.get(0);
					}
					else {
						return null;
					}
				}
				default:
					return null;
			}
		}
		
		/**
		 * Only the target column is handled; the string chosen in the editor is compared with the
		 * same localized keys as getTargetDirectories, and anything unrecognized, including null,
		 * clears the owner so validateDialog will reject the row.
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int colIndex) {
			if (colIndex == TARGET_DIRECTORY_COLUMN) {
	            PublishWorkflowData row = getRow(rowIndex);
				String targetDirectory = (String) value;
	            if (BasePanel.getLangString("publish.target.user").equals(targetDirectory)) {
	            	row.setTargetOwner(WorkflowAndModuleOwner.USER);
	            } else if (BasePanel.getLangString("publish.target.usergroup").equals(targetDirectory)) {
	            	row.setTargetOwner(WorkflowAndModuleOwner.USER_GROUP);
	            } else if (BasePanel.getLangString("publish.target.superusergroup").equals(targetDirectory)) {
	            	row.setTargetOwner(WorkflowAndModuleOwner.SUPERUSER_GROUP);
	            }
	            else {
	            	row.setTargetOwner(null);
	            }
	            
	            // Tells the table the cell changed so it repaints with the new owner's name.
	            fireTableCellUpdated(rowIndex, colIndex);
			}
		}
	}
	
	/**
	 * Chooses a combo-box look for editable cells (new workflows) and a plain label for the rest;
	 * WorkflowsTable.prepareRenderer then overrides the foreground set here with the modified or
	 * new colour.
	 */
	public static class TargetDirectoryTableCellRenderer extends DefaultTableCellRenderer {
		
		/**
		 * Each instance holds its own two delegates, reused for every cell it renders.
		 */
		protected TableCellRenderer viewRenderer = new PublishTableCellRenderer();
		protected TableCellRenderer editRenderer = new ComboBoxTableCellRenderer();

	 	@Override
	 	public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	 		
	 		TableCellRenderer currentRenderer = (table.getModel().isCellEditable(row, column)) ? editRenderer : viewRenderer;
	 		
	 		Component comp = currentRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	 		comp.setForeground(getForeground());
	 		
	 		return comp;
	 	}
	}
	
	/**
	 * A single label reused for every cell; a null value is shown as empty text.
	 */
	static class PublishTableCellRenderer extends JLabel implements TableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			setBackground(table.getBackground());
			setBorder(null);
			setText(value == null ? "" : value.toString());
			return this;
		}
	}
	
	/**
	 * Refills itself with only the cell's value so the cell looks like a closed combo box showing
	 * the current target.
	 */
	static class ComboBoxTableCellRenderer extends IBISJComboBox implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			removeAllItems();
			addItem(value);
			setBorder(null);
			return this;
		}
	}
	
	/**
	 * Can only be used on a WorkflowsTable, because it casts the table to read the row's workflow
	 * type.
	 */
	private class TargetDirectoryTableCellEditor extends DefaultCellEditor {
		
		public TargetDirectoryTableCellEditor() {
			super((JComboBox)IBISComponentFactory.createComboBox().withName("TargetDirectory"));
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

			WorkflowsTable wfTable = (WorkflowsTable) table;
			WorkflowsTableModel workflowTableModel = (WorkflowsTableModel)wfTable.getModel();
			PublishWorkflowData publishWorkflowData = workflowTableModel.getRow(row);
			String diagramType = publishWorkflowData.getWorkflowTreeNode().getWorkflow().getType();
			

			// The item list is rebuilt on each edit from the targets allowed for this row's
			// workflow type, so rows of different types offer different choices.
			IBISJComboBox comboBox = (IBISJComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			comboBox.removeAllItems();
			for (String targetDirectory : getTargetDirectories(diagramType)) {
				comboBox.addItem(targetDirectory);
			}

            // The current value is selected if it is in the list; otherwise the first allowed
            // target is used, matching what getValueAt shows. When editing stops, JTable passes
            // the selected item to the model's setValueAt.
            comboBox.setSelectedItem(value);

			if (comboBox.getSelectedIndex() == -1 && comboBox.getModel().getSize() > 0) {
				comboBox.setSelectedIndex(0);
			}

			comboBox.setBackground(table.getBackground());
			comboBox.setBorder(null);

			return comboBox;
		}
	}
	
	/**
	 * Builds the allowed targets in the fixed order user, user group, superuser group; index 0 is
	 * the default used by getValueAt and by the editor. The user target is left out while an
	 * additional user group is in use.
	 */
	Vector<String> getTargetDirectories(String diagramType) {
		boolean publishToUserFlag = CurrentUser.canEditWorkflowsInHisUser(diagramType) && !CurrentUser.isUsingAdditionalUserGroup();
		boolean publishToGroupFlag = CurrentUser.canEditWorkflowsInHisUserGroup(diagramType);
		boolean publishToSuperGroupFlag = CurrentUser.canEditWorkflowsInHisSuperUserGroup(diagramType);
		
		//the super user group is no separate target if it is the user's own group
		if(CurrentUser.getGroup().equals(CurrentUser.getSuperGroup())) {
		  // For example, a user whose group equals the super group and who may edit in both gets
		  // only [user group].
		  publishToSuperGroupFlag = false;
		}
		
		Vector<String> targetDirectories = new Vector<String>();
		if (publishToUserFlag)
			targetDirectories.add(getUserString());
		if (publishToGroupFlag)
			targetDirectories.add(getUserGroupString());
		if (publishToSuperGroupFlag)
			targetDirectories.add(getSuperUserGroupString());
		return targetDirectories;
	}

	/**
	 * These localized strings are also compared in setValueAt, so the keys here and there must
	 * stay the same.
	 */
	String getSuperUserGroupString() {
		return getLangString("publish.target.superusergroup");
	}

	String getUserGroupString() {
		return getLangString("publish.target.usergroup");
	}

	String getUserString() {
		return getLangString("publish.target.user");
	}

	/**
	 * Read-only modules table with the same modified/new colouring as the workflows table and no
	 * append, delete or edit action.
	 */
	private class ModulesTable extends BaseTable {
		
		public ModulesTable() {
			super(false, false);
			this.setModel(new ModulesTableModel());
		}
		
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {

			Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
			ModuleData moduleData = ((ModulesTableModel)getModel()).getRow(rowIndex);
    		
    		if (moduleData.isModified()) {
	    		component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
    		}
    		else if (moduleData.isNew()) {
	    		component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
    		}
    		else {
	    		component.setForeground(getForeground());
    		}
    		
			return component;
		}
		
		@Override
		public AppendRowsAction getAppendRowAction() {
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public EditRowAction<?> getEditSelectedRowAction() {
			return null;
		}

		@Override
		public String getComponentName() {
			return "PublishModules";
		}
	}
	
	/**
	 * Each row is one ModuleData, shown by module name, plugin name and last update.
	 */
	private class ModulesTableModel extends AbstractBaseTableModel<ModuleData> {
		
		public static final int MODULE_NAME_COLUMN = 0;
		public static final int PLUGIN_TYPE_COLUMN = 1;
		public static final int LAST_UPDATE_COLUMN = 2;
		
		public ModulesTableModel() {
			super(new String[] { 
					BasePanel.getLangString("PublishWorkflows.dialog.modulesTable.column.moduleName"),
					BasePanel.getLangString("PublishWorkflows.dialog.modulesTable.column.pluginType"),
					BasePanel.getLangString("PublishWorkflows.dialog.modulesTable.column.lastUpdate")
			});
		}

		@Override
		public Class<ModuleData> getRowClass() {
			return ModuleData.class;
		}

		@Override
		public Object getValueAt(ModuleData row, int columnIndex) {
			
			if (columnIndex == MODULE_NAME_COLUMN) {
				return row.getModuleName();
			}
			else if (columnIndex == PLUGIN_TYPE_COLUMN) {
				return row.getPluginName();
			}
			else if (columnIndex == LAST_UPDATE_COLUMN) {
				return row.getLastUpdate();
			}
			else {
				return null;
			}
		}
	}

	@Override
	public String getComponentName() {
		return "PublishWorkflow";
	}
	
	@Override
  public String getHelpIdentifier() {
    return "Publishing.Modules.and.Diagrams";
  }
	
	/**
	 * Walks every workflow node that is a technical workflow and looks up each of its technical
	 * modules, locally first and then on the server. For each module whose plugin is "Task
	 * Generator", a new module stores "false", and an existing one stores its IS_REINITIALIZE
	 * property or "false" if the property is absent. All entries use the same key, so the last
	 * such module visited decides the value: a first module with "true" followed by a new one
	 * leaves "false". No such module leaves the map empty.
	 */
	private HashMap<String,String> isTaskGeneratorPresent(List<PublishWorkflowData> initialPublishWorkflowData) {
	  HashMap<String, String> isReinitPresent = new HashMap<String,String>();
	  for(PublishWorkflowData publishWorkflowData : initialPublishWorkflowData) {
	    WorkflowTreeNode workflowTreeNode = publishWorkflowData.getWorkflowTreeNode();
      if (workflowTreeNode != null
                && workflowTreeNode.isWorkflow()) {
        I_Workflow workflow = workflowTreeNode.getWorkflow();
        if(BaseWorkflowTree.isTechnicalWorkflow(workflowTreeNode)) {
          Collection<I_WorkflowModule> technicalModules = workflow
                  .getModules(ModuleSelectorFactory.onlyOfType("technical"));
          //Look up the module data of all technical modules used in this workflow
          for (I_WorkflowModule technicalModule : technicalModules) {
            // Local module data is preferred so that modules changed in the workspace are judged
            // by their local state.
            ModuleData moduleData = LocalModules.getInstance().getModuleData(technicalModule);
            if (moduleData == null) {
                moduleData = ServerModules.getInstance().getModuleData(technicalModule);
            }
            if(null != moduleData 
                && "Task Generator".equals(moduleData.getPluginName())) {
              if(moduleData.isNew()) {
                isReinitPresent.put(IS_REINITIALIZE, "false");
              }
              else {
                ModulePropertyHandler propertyHandler;
                propertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleData);
                if(propertyHandler.containsProperty(IS_REINITIALIZE)) {
                  String isReinitialize = propertyHandler.getProperty(IS_REINITIALIZE);
                  isReinitPresent.put(IS_REINITIALIZE, isReinitialize);
                }
                else {
                  isReinitPresent.put(IS_REINITIALIZE, "false");
                }
              }
            }
          }
        }
      }
	  }
    return isReinitPresent;
	}
}

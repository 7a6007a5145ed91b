/*
 * Shows a workflow's variable definitions in a Swing table and routes add, edit, delete, cut, copy
 * and paste through dialogs and usage checks before the model is changed. setData loads the
 * definitions into a VariableDefinitionsTableModel, merging in the current global variables for
 * technical workflows. Each change ends with refreshFromGivenVariables so that row indexes match
 * the model again. Deletion runs the per-row checks in getSelectedVariablesForDeletion, then a
 * module usage check, then a user confirmation, and only then removes global variables on the
 * server and WFC input variables. Copy carries the schemas and WSDLs used by the copied variables
 * so that a paste into another workflow can add them. VariableCellRenderer draws group header rows
 * and type icons, and it marks default values that don't fit their variable type.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.dialogs.RenameVarDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableRowTransferable;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class VariableDefinitionsTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	/**
	 * Icons picked by VariableCellRenderer for the type column: schema-type variables get
	 * TYPE_ICON, or PART_TYPE_ICON when they are message parts.
	 */
	public static final Icon ELEMENT_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/workflow-variable_letter-E_14.png");

	public static final Icon TYPE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/workflow-variable_letter-T_14.png");

	public static final Icon MESSAGE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/message_14.png");

	/**
	 * PART_TYPE_ICON and PART_ICON load the same image file.
	 */
	public static final Icon PART_TYPE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/message-part_14.png");

	public static final Icon PART_ELEMENT_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/message-part_element_14.png");

	public static final Icon PART_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/message-part_14.png");

	/**
	 * the data model for this table
	 */
	protected VariableDefinitionsTableModel tableModel = null;

	/**
	 * the component to use when default component operation should be used (e.g.
	 * as parent component while showing dialogs)
	 */
	protected final Component parentComponent;

	/**
	 * Used to build WorkflowVariableUsageLocator instances, to select modules that use a variable,
	 * and to reach the current workflow tree node; setData tolerates a null value here.
	 */
	protected final DrawPanelTechnicalWorkflowBase drawSurface;

	/**
	 * the current workflow
	 */
	protected I_Workflow workflow;

	/**
	 * create a new instance
	 * 
	 * @param parentComponent
	 *            the component to use when default component operation should be used (e.g. as
	 *            parent component while showing dialogs)
	 * @param drawSurface
	 *            the draw surface of the current workflow
	 */
	public VariableDefinitionsTable(Component parentComponent, DrawPanelTechnicalWorkflowBase drawSurface) {
		super(false,true);
		this.parentComponent = parentComponent;
		this.drawSurface = drawSurface;
		// The default color set is off here because prepareRenderer applies it itself, and only to
		// cells whose renderer left the background unset.
		setDefaultTableColorSetEnabled(false);
		tableModel = new VariableDefinitionsTableModel();
		setModel(tableModel);
		// One renderer instance serves all three columns, so it resets font, background and icon
		// on every call rather than keeping state per column.
		VariableCellRenderer cellRenderer = new VariableCellRenderer();
		getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
		getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
		getColumnModel().getColumn(2).setCellRenderer(cellRenderer);
	}

	/**
	 * Returns the definitions held by the model; add, edit and paste change this same object
	 * before the model is refreshed.
	 */
	public VariableDefinitions getVariables() {
		return (this.tableModel.getVariables());
	}

	@Override
	public VariableDefinitionsTableModel getBaseTableModel() {
		return (VariableDefinitionsTableModel) super.getBaseTableModel();
	}

	public void setData(I_Workflow workflow) {
		// A null workflow goes on to setData(null, null), which makes the table show only the
		// global variable definitions.
		if (workflow != null) {
			setData(workflow, workflow.getVariableDefinitions());
		} else {
			setData(null, null);
		}
	}

	public void setData(I_Workflow workflow, VariableDefinitions variableDefinitions) {
		// The workflow is stored first because the dialogs, the usage checks and the copy/paste
		// helpers read it later; those paths need a non-null workflow.
		this.workflow = workflow;
		// With no definitions to show, the table falls back to the global variable definitions
		// alone.
		if (variableDefinitions == null) {
			variableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
		} else {
			// Global variables saved inside the workflow are dropped first, so that the merge
			// below puts in the current global definitions instead of the stored copies.
			removeExistingGlobalVariables(variableDefinitions);
			// The merge happens only for workflows of type "technical" whose metadata has no "BPD
			// companion" property; other workflows keep just their own definitions.
			if ("technical".equals(this.workflow.getType()) && this.workflow.getMetadata().getProperty("BPD companion") == null) {
				WorkflowVariableDefinitions globalVariableDefinitions = GlobalVariableUtil.getGlobalVariableDefinitions();
				// Each step of the tree-node chain is checked for null before the root's label is
				// compared with the localized name of the local diagrams directory.
				if (null != drawSurface && null != drawSurface.getCurrentWorkflowTreeNode()&& null != drawSurface.getCurrentWorkflowTreeNode().getRoot()
						&& null != drawSurface.getCurrentWorkflowTreeNode().getRoot().toString()
						&& drawSurface.getCurrentWorkflowTreeNode().getRoot().toString().equals(BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS))) {
					// Only diagrams under that local directory get the chance to rename local
					// variables whose names clash with global ones, and this happens before the
					// merge below.
					showRenameVariableDialog(variableDefinitions, globalVariableDefinitions);
				}
				// After the optional renaming, all global definitions are added to the workflow's
				// definitions.
				variableDefinitions.putAll(globalVariableDefinitions);
			}
		}
		this.tableModel.setData(variableDefinitions);
	}

	/**
	 * For each local definition whose name also exists among the global definitions, opens a
	 * rename dialog; the dialog's result is read right after setVisible, so the dialog is expected
	 * to block until it is closed.
	 */
	private void showRenameVariableDialog(VariableDefinitions variableDefinitions, WorkflowVariableDefinitions globalVariableDefinitions) {
		for (VariableDefinition vdef : variableDefinitions.getVariableDefinitionsList()) {
			if (globalVariableDefinitions.containsVariableDefinition(vdef.getName())) {
				RenameVarDialog renameVarDialog = new RenameVarDialog(BasePanel.myIBISConfigurationSuite, vdef.getName(), vdef, variableDefinitions, globalVariableDefinitions);
				renameVarDialog.pack();
				renameVarDialog.pack();
				renameVarDialog.setLocationRelativeToOwner();
				renameVarDialog.setVisible(true);
				// On cancel the definition keeps its clashing name; on confirm it is renamed and
				// put back into the same definitions.
				if (!renameVarDialog.isCanceled()) {
					vdef.setName(renameVarDialog.getNewName());
					variableDefinitions.put(vdef);
				}
			}
		}
		
	}

	/**
	 * Removes every definition flagged as global, looking each one up by name, so only the
	 * workflow's own and other non-global definitions remain.
	 */
	private void removeExistingGlobalVariables(VariableDefinitions variableDefinitions){
		for(VariableDefinition vdef : variableDefinitions.getVariableDefinitionsList()){
			if(vdef.isGlobalVariable()){
				variableDefinitions.removeVariableDefinition(vdef.getName());
			}
		}
	}
	
	/**
	 * @return a decorated table panel
	 */
	public JComponent getPanel() {
		// Wraps the table in a TableDecorator with an empty border and places it in the centre of
		// a BorderLayout panel.
		JPanel mainPanel = new JPanel(new BorderLayout());
		TableDecorator tableDec = new TableDecorator(this);
		tableDec.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		mainPanel.add(tableDec, BorderLayout.CENTER);
		return (mainPanel);
	}

	// =========================================================================
	// "add"/"delete" logic
	// =========================================================================

	/**
	 * add a new variable definition
	 */
	protected void addVariable() {
		// The dialog gets the current variables, the workflow's schemas and the draw surface, so
		// this method needs a non-null workflow.
		VariableDefinitionDialog dialog = new VariableDefinitionDialog(this.parentComponent, this.tableModel.getVariables(), this.workflow.getSchemas(), this.workflow,this.drawSurface);
		setVariableDefinitionDialogOptions(dialog);
		// Inside a dialog the new dialog is placed next to the table; otherwise it is centred on
		// the main configuration window.
		if(ComponentUtils.getDialog(this) != null){
			dialog.setLocationRelativeTo(this);
		}
		else{
			dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		}
		dialog.setVisible(true);

		// saveData is only called on confirm, so a cancelled dialog leaves the model untouched.
		if (!dialog.isCanceled()) {
			VariableDefinition addedVarDef = dialog.saveData();
			// A global variable is marked as global, sent to the server as "New", and observers
			// get the selected server tree node so that workflow properties can refresh.
			if (addedVarDef.isGlobalVariable()) {
				addedVarDef.setAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.getInstance());
				GlobalVariableUtil.updateGlobalVariable(addedVarDef, "New");
				ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode());
			} else {
				addedVarDef.removeAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class);
			}
			// A variable that ends up neither global nor module-scoped gets the workflow
			// attribute, so every saved variable carries a scope attribute.
			if (!addedVarDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class) && !addedVarDef.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class)) {
				addedVarDef.setAttribute(WorkflowVariableDefinition.WorkflowVariableAttribute.getInstance());
			}
			// The rows are rebuilt from the variables before the new definition is looked up by
			// equals and selected.
			this.tableModel.refreshFromGivenVariables();
			selectRow(addedVarDef);
		}
	}

	/**
	 * default: does nothing
	 * 
	 * @param dialog
	 */
	protected void setVariableDefinitionDialogOptions(VariableDefinitionDialog dialog) {
		// does nothing
	}

	/**
	 * override for example to show different message in case of WFC-Input variable editing
	 * 
	 * @return true if the variable gets edited otherwise false
	 */
	protected boolean canEditVariable(VariableDefinition variableDefinition) {
		// Applies the same refusals as editVariable (header rows, system variables, message parts,
		// message-kind types, transient variables), but without any message;
		// EditVariableAction.canPerform uses it to enable the action.
		return variableDefinition != null && !variableDefinition.hasAttribute(VariableDefinitionsTableModel.TableHeaderVariableAttribute.class) && !variableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class) && !(variableDefinition.getVariableType() instanceof MessagePartType) && !variableDefinition.getVariableType().isOfMessageKind() && !variableDefinition.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class);
	}

	/**
	 * edit the given variable
	 * 
	 * @param variableDefinition
	 *            the variable that should be edited
	 */
	protected void editVariable(VariableDefinition variableDefinition) {
		// Header rows are ignored silently; the other refusals show a hint. The transient case
		// passes true to showCannotDeletePopUp, so it always warns.
		if (variableDefinition.hasAttribute(VariableDefinitionsTableModel.TableHeaderVariableAttribute.class)) {
			return;
		} else if (variableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
			IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotEditSystemVariable"), BasePanel.getLangString("Hint"));
			return;
		} else if (variableDefinition.getVariableType() instanceof MessagePartType || variableDefinition.getVariableType().isOfMessageKind()) {
			IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotEditMessageVariable"), BasePanel.getLangString("Hint"));
			return;
		} else if (variableDefinition.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class)) {
			showCannotDeletePopUp(true, "VariableDialog.hint.canNotEditTransientVariable");
			return;
		}

		// This is the same dialog flow as addVariable, but the dialog is first filled with the
		// variable and is always positioned relative to this table.
		VariableDefinitionDialog dialog = new VariableDefinitionDialog(this.parentComponent, this.tableModel.getVariables(), this.workflow.getSchemas(), this.workflow, this.drawSurface);
		setVariableDefinitionDialogOptions(dialog);
		dialog.displayVariable(variableDefinition);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			VariableDefinition savedVarDef = dialog.saveData();
			// Unlike addVariable, an edit sends the global variable to the server as "Update"
			// before the global attribute is set on the saved definition.
			if (savedVarDef.isGlobalVariable()) {
				GlobalVariableUtil.updateGlobalVariable(savedVarDef, "Update");
				savedVarDef.setAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.getInstance());
				ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode());
			} else {
				savedVarDef.removeAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class);
			}
			// As in addVariable, a definition that is neither global nor module-scoped is marked
			// as a workflow variable.
			if (!savedVarDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class) && !savedVarDef.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class)) {
				savedVarDef.setAttribute(WorkflowVariableDefinition.WorkflowVariableAttribute.getInstance());
			}
			this.tableModel.refreshFromGivenVariables();
			selectRow(savedVarDef);
		}

	}

	/**
	 * delete the selected variables
	 */
	protected void deleteVariables() {
		// check for selected rows -> quick exit if nothing is selected
		int[] selectedRows = getSelectedRows();
		// With nothing selected, deletion ends before any check or dialog runs.
		if (selectedRows.length == 0) {
			return;
		}
		// get the selected varNames without a TableHeaderVariableAttribute 
		List<String> selectedVarNamesList = getSelectedVariablesForDeletion(true);
		// An empty list means either only header rows were selected or a per-row check refused the
		// whole selection and has already shown its hint.
		if (selectedVarNamesList.isEmpty()) {
			return;
		}				

		// check if one of the variables is used; if so, quick exit with hint
		List<I_WorkflowModule> modulesWithVariableUsage = getModulesWithVariableUsage(selectedVarNamesList);
		// Modules that use any of the variables are selected on the draw surface so the user can
		// see why the deletion was refused.
		if (!modulesWithVariableUsage.isEmpty()) {
			VariableHelper.selectModules(drawSurface, modulesWithVariableUsage);			
			// The plural text depends on the raw selection count, header rows included; for
			// example, a header row plus one variable gives 2 and so the "multiple" text.
			String cannotDeleteIsUsedTextKey = (selectedRows.length > 1) ? "VariableDialog.hint.cannotDeleteIsUsed.multiple" : "VariableDialog.hint.cannotDeleteIsUsed.single";
			IBISMessage.getInstance().showWarning(BasePanel.getLangString(cannotDeleteIsUsedTextKey), BasePanel.getLangString("Hint"));
			return;
		}				

		// check with the user
		String reallyDeleteTextKey = (selectedRows.length > 1) ? "VariableDialog.question.delete.multiple" : "VariableDialog.question.delete.single";
		// Any answer other than YES, including closing the dialog, cancels the deletion.
		if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString(reallyDeleteTextKey), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		// Global variables are deleted on the server before the table rows are removed.
		deleteGlobalVariables(selectedVarNamesList);

		// remove variables from input-docked variable list
		updateWFCInpVariables(selectedVarNamesList);			
		// The original selected indexes are passed on, so header rows in the selection are handed
		// to deleteRows as well.
		this.tableModel.deleteRows(selectedRows);
		/**
		 * refresh from data model to refresh row indexes
		 */
		this.tableModel.refreshFromGivenVariables();
	}

	/**
	 * For each name, scans the current variables for the first global definition with that name,
	 * deletes it on the server, notifies observers and refreshes the model; break stops the scan
	 * once that name is handled.
	 */
	private void deleteGlobalVariables(List<String> selectedVarNamesList) {
		for (String globalVarName : selectedVarNamesList) {
			for (VariableDefinition varDef : getVariables()) {
				if (varDef.isGlobalVariable() && varDef.getName().equals(globalVarName)) {
					(new DeleteVariableAction()).deleteGlobalVariable(varDef);
					ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode());
					tableModel.refreshFromGivenVariables();
					break;
				}
			}
		}
	}

	protected boolean canCutWithUsageCheck(int[] selectedVariables, boolean originalSelectionIsMultiple) {
		// The caller passes its selection count separately because the rows checked here come from
		// getSelectedRowsForCopy, whose length can differ from what the user selected.
		List<I_WorkflowModule> modulesWithVariableUsage = getModulesWithVariableUsage(getVariableNames(selectedVariables));
		if (!modulesWithVariableUsage.isEmpty()) {
			VariableHelper.selectModules(drawSurface, modulesWithVariableUsage);

			String cannotDeleteIsUsedTextKey = (originalSelectionIsMultiple) ? "VariableDialog.hint.cannotCutIsUsed.multiple" : "VariableDialog.hint.cannotCutIsUsed.single";
			IBISMessage.getInstance().showWarning(BasePanel.getLangString(cannotDeleteIsUsedTextKey), BasePanel.getLangString("Hint"));

			// Returning false makes VariablesCutAction cut nothing; the modules that use the
			// variables are already selected and the warning shown.
			return (false);
		}
		return (true);
	}

	/**
	 * get the selected variables that can be deleted
	 * 
	 * @param showPopupIfCannotDelete
	 *            whether to show a popup when the selection cannot be deleted
	 */
	protected List<String> getSelectedVariablesForDeletion(boolean showPopupIfCannotDelete) {
		// check for selected rows -> quick exit if nothing is selected
		int[] selectedRows = getSelectedRows();
		// An empty selection gives an empty list with no popup.
		if (selectedRows.length == 0) {
			return Collections.emptyList();
		}

		// check if one of the variables is not allowed to be deleted; if so, quick exit with hint
		List<String> selectedVarNamesList = new ArrayList<String>(selectedRows.length);
		// The selected indexes are boxed into a list so that checkIfMessagePartTypeVarForDeletion
		// can test whether a message row is also selected.
		List<Integer> selectedRowsList = populatedSelectedRowList(selectedRows);
		for (int i = 0; i < selectedRows.length; i++) {
			VariableDefinition variableDefinition = this.tableModel.getRow(selectedRows[i]);
			/*
				Getting global variable Definition as it is 
				storing list of packages for using it inside 
				local workflows and packages.
			*/
			variableDefinition = updateGlobalVariableData(variableDefinition);
			// Header rows are skipped. Any refusal returns an empty list for the whole selection,
			// so a name added just before a refusal is never used.
			if (!variableDefinition.hasAttribute(VariableDefinitionsTableModel.TableHeaderVariableAttribute.class)) {
				selectedVarNamesList.add(variableDefinition.getName());
				if (variableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
					showCannotDeletePopUp(showPopupIfCannotDelete, "VariableDialog.hint.canNotDeleteSystemVariable");
					return Collections.emptyList();
				} else if (variableDefinition.getVariableType() instanceof MessagePartType) {
					if(checkIfMessagePartTypeVarForDeletion(showPopupIfCannotDelete, selectedRowsList, variableDefinition)){
						return Collections.emptyList();
					}
				} else if (variableDefinition.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class)) {
					showCannotDeletePopUp(showPopupIfCannotDelete, "VariableDialog.hint.canNotDeleteTransientVariable");
					return Collections.emptyList();
				} else if (variableDefinition.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
					// A global variable is refused when it is still in use; that check only runs
					// when popups are enabled.
					if(isGlobalVariableUsed(variableDefinition, showPopupIfCannotDelete)){
						return Collections.emptyList();
					}
				}
			}
		}
		return selectedVarNamesList;
	}
	
	/**
	 * Runs only when popups may be shown, so the silent check in DeleteVariableAction.canPerform
	 * never refuses a global variable for being in use. The order of checks is: use in modules,
	 * then the server head version if a workflow of the same name is in the server tree, otherwise
	 * use in local workflows.
	 */
	private boolean isGlobalVariableUsed(VariableDefinition variableDefinition, boolean showPopupIfCannotDelete) {
		if(showPopupIfCannotDelete) {
			if(checkIfUsedInWFModule((WorkflowVariableDefinition) variableDefinition)) {
				IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotDeleteGlobalVariableWFModule"), BasePanel.getLangString("Hint"));
				return true;
			}
			// Whether the current workflow's name is found in the server workflow tree decides
			// between the server check and the local-only check.
			if (BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName()) != null) {
				if(showGlobalVarUsedInServerWFMessage(variableDefinition))
					return true;
			} else {
				// A non-empty local-usage string means at least one local workflow still uses the
				// global variable.
				if(!((WorkflowVariableDefinition) variableDefinition).getisUsedInLocalWorkflow().isEmpty()) {
					showGlobalVarUsedInLocalWFMessage((WorkflowVariableDefinition) variableDefinition);
					return true;
				}
			}
		}
		return false;
	}

	private List<Integer> populatedSelectedRowList(int[] selectedRows) {
		List<Integer> selectedRowsList = new ArrayList<Integer>(selectedRows.length);
		for(int i=0; i<selectedRows.length; i++) {
			selectedRowsList.add(selectedRows[i]);
		}
		return selectedRowsList;
	}

	private boolean showGlobalVarUsedInServerWFMessage(VariableDefinition variableDefinition) {
		// Looks up the server workflow with the current workflow's name; a null result skips both
		// checks, so nothing is refused.
		I_Workflow serverWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName()).getWorkflow();
		if(serverWorkflow != null) {
			for (I_WorkflowModule module : serverWorkflow.getModules()) {
				// Each module is checked against two sets of names: those used in its workflow
				// properties and those used in its module properties on the server.
				Set<String> usedVariableListInWFProperties = module.getUsedVariableNames();
				Set<String> usedVariableListInModulePropertiesFromServer = module.getUsedVarNamesInServerModuleProperties();
				if(checkIfUsedInHeadVerson(variableDefinition, usedVariableListInWFProperties, usedVariableListInModulePropertiesFromServer))	{
					IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotDeleteGlobalVariableHeadVersion", serverWorkflow.getName()), BasePanel.getLangString("Hint"));
					return true;
				}
			}
			
			// Even when no server module uses the variable, use in local workflows still blocks
			// the deletion.
			if(!((WorkflowVariableDefinition) variableDefinition).getisUsedInLocalWorkflow().isEmpty()) {
				showGlobalVarUsedInLocalWFMessage((WorkflowVariableDefinition) variableDefinition);
				return true;
			}
		}
		return false;
	}

	private boolean checkIfUsedInWFModule(WorkflowVariableDefinition variableDefinition) {
		// The variable counts as used when either of its two module usage collections is
		// non-empty.
		return !variableDefinition.getUsedInModulesNames().isEmpty() || !variableDefinition.getUsedWithInModules().isEmpty(); 
	}

	private boolean checkIfUsedInHeadVerson(VariableDefinition variableDefinition, Set<String> usedVariableListInWFProperties, Set<String> usedVariableListInModulePropertiesFromServer) {
		// A name found in either set marks the variable as used in the head version.
		return (!usedVariableListInWFProperties.isEmpty() && usedVariableListInWFProperties.contains(variableDefinition.getName())) || (!usedVariableListInModulePropertiesFromServer.isEmpty() && usedVariableListInModulePropertiesFromServer.contains(variableDefinition.getName())); 
	}

	/**
	 * Callers only get here with a non-empty string, so the substring end never drops below zero.
	 */
	private void showGlobalVarUsedInLocalWFMessage(WorkflowVariableDefinition variableDefinition) {
		String usedLocallyInWorkflow = variableDefinition.getisUsedInLocalWorkflow();
		// The usage string separates workflow names with "^", and the last character is dropped
		// after replacement; for example, "A^B^" becomes "A,B," and then "A,B".
		String localWorkflows = usedLocallyInWorkflow.replace("^", ",");
		localWorkflows = localWorkflows.substring(0, localWorkflows.length()-1);
		// The localized text is fetched with an empty parameter and the list of workflow names is
		// appended after it.
		IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotDeleteGlobalVariableUsedInLocal", "") + localWorkflows, BasePanel.getLangString("Hint"));
	}

	private void showCannotDeletePopUp(boolean showPopupIfCannotDelete, String keyString) {
		// Warnings appear only when the caller asked for them, which keeps the enable checks in
		// the actions silent.
		if (showPopupIfCannotDelete) {
			IBISMessage.getInstance().showWarning(BasePanel.getLangString(keyString), BasePanel.getLangString("Hint"));
		}
	}

	private boolean checkIfMessagePartTypeVarForDeletion(boolean showPopupIfCannotDelete, List<Integer> selectedRowsList, VariableDefinition variableDefinition) { 
		// The message variable's name is derived from the part variable and found by its column-0
		// value; -1 means the message is not in the table.
		int rowWithMsgVariable = getRowWithVariable(VariableUtil.getMessageVariableNameForPartVariable(variableDefinition));
		// Returns true (refuse) only when the message variable is in the table but not selected; a
		// part whose message is not in the table can be deleted.
		if (rowWithMsgVariable != -1 && !selectedRowsList.contains(rowWithMsgVariable)) {
			showCannotDeletePopUp(showPopupIfCannotDelete, "VariableDialog.hint.canNotDeleteMessagePartVariable");
			return true;
		}
		return false;
	}

	/**
	 * Replaces a global row with the definition of the same name from the global variable
	 * definitions, because that copy carries the usage data read by isGlobalVariableUsed; with no
	 * match, the row's own definition is kept.
	 */
	private VariableDefinition updateGlobalVariableData(VariableDefinition variableDefinition) {
		if(variableDefinition.isGlobalVariable()) {
			VariableDefinitions globalVariables = GlobalVariableUtil.getGlobalVariableDefinitions();
			if (!globalVariables.isEmpty() && globalVariables.containsVariableDefinition(variableDefinition.getName())) {
				variableDefinition = globalVariables.getVariableDefinition(variableDefinition.getName());
			}
		}
		return variableDefinition;
	}

	protected List<String> getVariableNames(int[] selectedVariables) {
		// Maps each selected index to the name of that row, header rows included; an empty
		// selection gives an empty list.
		if (selectedVariables.length == 0) {
			return Collections.emptyList();
		}
		List<String> variableNames = new ArrayList<String>(selectedVariables.length);
		for (int i = 0; i < selectedVariables.length; i++) {
			variableNames.add(this.tableModel.getRow(selectedVariables[i]).getName());
		}
		return variableNames;
	}

	/**
	 * @param selectedVarNamesList
	 *            the variables to check
	 * @return the modules (worker tasks in case of a technical workflow) that use at least one of the given variables
	 */
	protected List<I_WorkflowModule> getModulesWithVariableUsage(List<String> selectedVarNamesList) {
		// A new locator is built on each call, so it always works on the current draw surface and
		// workflow.
		WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator(drawSurface, this.workflow);
		return (usageLocator.getModulesWithVariableUsage(selectedVarNamesList));
	}

	/**
	 * @param variableName
	 * @return returns the row index, or -1 if the variable is not found or the variable name is null
	 */
	protected int getRowWithVariable(String variableName) {
		// Null or unset names give -1 at once; otherwise the first row whose column-0 value equals
		// the name is returned.
		if (StringUtil.isNotSet(variableName)) {
			return (-1);
		}
		for (int i = 0; i < getRowCount(); i++) {
			if (variableName.equals(this.tableModel.getValueAt(i, 0))) {
				return (i);
			}
		}
		return (-1);
	}



	/**
	 * remove local exit-input variable from Variable List if exist in Variables using in WFC
	 */
	protected boolean updateWFCInpVariables(List<String> selectedVarNamesList) {
		// Delegates the removal of the named variables from the WFC input variable list to the
		// locator; deleteVariables ignores the returned flag.
		WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator(drawSurface, this.workflow);
		return (usageLocator.deleteWFCInpVariables(selectedVarNamesList));
	}

	// =========================================================================
	// GUI related -> actions
	// =========================================================================

	/**
	 * add a new variable definition
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		// A new AddVariableAction is made on each call, unlike the delete and edit actions below,
		// which are created once and reused.
		return new AddVariableAction();
	}

	private DeleteVariableAction deleteVariableAction;

	/**
	 * delete the currently selected rows
	 */
	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		// Created on first use and then reused for later menus and enable checks.
		if(deleteVariableAction == null){
			deleteVariableAction = new DeleteVariableAction();
		}
		return deleteVariableAction;
	}

	private EditVariableAction editVariableAction;
	/**
	 * edit the selected row
	 */
	@Override
	public EditRowAction getEditSelectedRowAction() {
		if(editVariableAction == null){
			editVariableAction = new EditVariableAction();
		}
		return editVariableAction;
	}



	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.BaseTable#createNewCopyAction()
	 */
	@Override
	public CopyRowsAction createNewCopyAction() {
		// The copy action limits the copied rows to those returned by getSelectedRowsForCopy.
		return new VariablesCopyAction(this);
	}

	private CutRowsAction variablesCutAction;
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getCutAction()
	 */
	@Override
	public CutRowsAction getCutAction() {
		// The first action returned by the base class is cached, so every later context menu gets
		// the same cut action instance.
		if(variablesCutAction == null){
			variablesCutAction = super.getCutAction();
		}
		return variablesCutAction;
	}

	private CopyRowsAction variablesCopyAction;

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getCopyAction()
	 */
	@Override
	public CopyRowsAction getCopyAction() {
		// Cached in the same way as the cut action.
		if(variablesCopyAction == null){
			variablesCopyAction = super.getCopyAction();
		}
		return variablesCopyAction;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.BaseTable#createNewCutAction()
	 */
	@Override
	public CutRowsAction createNewCutAction() {
		return new VariablesCutAction(this);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.BaseTable#createNewPasteAction()
	 */
	@Override
	public PasteRowsAction createNewPasteAction() {
		return new VariablesPasteAction(this);
	}
	
	/* To check unused variable in the workflow
	 * (non-Javadoc)
	 * @return the newly created Action
	 */
	public SelectUnUsedVariableAction getUnUsedVariableAction() {
		// A new action is made on each call, so the null check in getContextMenu always passes.
		return new SelectUnUsedVariableAction();
	}


	/**
	 * the additional data used when copying the value object
	 */
	@Override
	public Object getCopyActionAdditionalData(int[] selectedRows) {
		// With no rows selected, no extra data is attached to the copy.
		if (selectedRows.length == 0) {
			return null;
		}
		List<VariableDefinition> varDefsToCopy = this.tableModel.getRows(selectedRows);
		// Only the schemas and WSDLs of the source workflow that the copied variables use are
		// collected, together with the source workflow's name for the paste-time comparison.
		List<WorkflowSchema> usedSchemas = VariableUtil.getSchemasForVariables(varDefsToCopy, this.workflow.getSchemas());
		List<WorkflowWSDL> usedWSDLs = VariableUtil.getWSDLsForVariables(varDefsToCopy, this.workflow.getWsdls());
		return (new CopyActionAdditionalData(this.workflow.getName(), usedSchemas, usedWSDLs));
	}

	/**
	 * paste the given schemas (if any)
	 * 
	 * @param additionalData
	 *            the schemas/wsdls that must get added
	 */
	@Override
	public void pasteAdditionalData(Object additionalData) {
		// Data of any other type, or a null value, is ignored.
		if (!(additionalData instanceof CopyActionAdditionalData)) {
			return;
		}
		CopyActionAdditionalData additionalDataValueObject = (CopyActionAdditionalData) additionalData;
		// A paste back into the same workflow adds nothing, since its schemas and WSDLs are
		// already there.
		if (this.workflow.getName().equals(additionalDataValueObject.getWorkflowName())) {
			return;
		}
		// add the workflow-local schemas/wsdls that are used by the new variables
		if (!additionalDataValueObject.getWorkflowSchemas().isEmpty()) {
			// The copies made by DeepCopy.copy are appended to the target workflow's schema and
			// WSDL lists.
			this.workflow.getSchemas().addAll(DeepCopy.copy(additionalDataValueObject.getWorkflowSchemas()));
		}
		if (!additionalDataValueObject.getWorkflowWSDLs().isEmpty()) {
			this.workflow.getWsdls().addAll(DeepCopy.copy(additionalDataValueObject.getWorkflowWSDLs()));
		}
	}
	
	/**
	 * exclude the transient variables
	 */
	protected int[] getSelectedRowsForCopy() {
		// Builds the rows that copy and cut act on from the current selection.
		int[] selectedRows = getSelectedRows();
		if (selectedRows.length == 0) {
			return new int[0];
		}
		SortedSet<Integer> newSelectionSet = new TreeSet<Integer>();
		for (int i = 0; i < selectedRows.length; i++) {
			VariableDefinition variableDefinition = this.tableModel.getRow(selectedRows[i]);
			// Transient and global variables are never copied; a message-part row also pulls in
			// its message variable's row, even when the part itself was dropped.
			if (!variableDefinition.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class) && !variableDefinition.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
				newSelectionSet.add(selectedRows[i]);
			}
			if (variableDefinition.getVariableType() instanceof MessagePartType) {
				int rowWithMsgVariable = getRowWithVariable(VariableUtil.getMessageVariableNameForPartVariable(variableDefinition));
				if (rowWithMsgVariable != -1) {
					newSelectionSet.add(rowWithMsgVariable);
				}
			}
		}
		// The TreeSet gives ascending, duplicate-free indexes; for example, a selection of part
		// row 5 (its message at row 3) and transient row 7 becomes {3, 5}.
		int[] newSelectedRows = new int[newSelectionSet.size()];
		int i = 0;
		for (Integer row : newSelectionSet) {
			newSelectedRows[i++] = row;
		}
		return newSelectedRows;
	}

	/**
	 * select the row containing the given variable
	 * 
	 * @param variableDefinition
	 */
	private void selectRow(VariableDefinition variableDefinition) {
		// Scans the rows and selects the first one equal to the given definition; with no match
		// the selection is left as it was.
		for (int i = 0; i < this.tableModel.getRowCount(); i++) {
			if (this.tableModel.getRow(i).equals(variableDefinition)) {
				setRowSelectionInterval(i, i);
				break;
			}
		}
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
		// A tooltip with the cell's text is set only when the rendered content is wider than the
		// cell or its text contains "<br>"; otherwise the tooltip is cleared to null.
		Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
		if (c instanceof JComponent) {
			String tooltipText = null;
			String cellText = ((VariableCellRenderer) c).getText();
			if(c.getPreferredSize().width > getCellRect(rowIndex, colIndex, false).width) {
				tooltipText = getToolTipText(c, tooltipText);
			} else if(cellText.contains("<br>")) {
				tooltipText = getToolTipText(c, tooltipText);
			}
			((JComponent) c).setToolTipText(tooltipText);
		}
		// Cells whose renderer set no background get the table's alternating default colors, while
		// header rows and yellow default-value warnings keep their own.
		if (!c.isBackgroundSet()){
			TableColors.applyDefaultTableColorSet(c, rowIndex, isCellSelected(rowIndex, colIndex));
		}
		return c;
	}

	/**
	 * Takes the text from a JLabel or a JTextField and otherwise returns the value it was given,
	 * which is null here.
	 */
	private String getToolTipText(Component c, String tooltipText) {
		if (c instanceof JLabel) {
			tooltipText = ((JLabel)c).getText();
		}else if(c instanceof JTextField){
			tooltipText = ((JTextField)c).getText();
		}
		return tooltipText;
	}

	@Override
	public String getComponentName() {
		return "VariableDefinitionsTable";
	}
	

	// =========================================================================
	// inner classes
	// =========================================================================

	/**
	 * adds a new variable definition
	 */
	private class AddVariableAction extends AppendRowsAction {

		private static final long serialVersionUID = 1L;

		public AddVariableAction() {
			// The action's label comes from the localized "VariableDialog.AddVariable" text.
			super(BasePanel.getLangString("VariableDialog.AddVariable"));
		}

		@Override
		public void appendTableRow() {
			// Appending a row opens the add-variable dialog instead of inserting an empty row.
			addVariable();
		}

	}

	/**
	 * edits a given variable definition
	 */
	private class EditVariableAction extends EditRowAction<VariableDefinition> {

		private static final long serialVersionUID = 1L;

		public EditVariableAction() {
			super(BasePanel.getLangString("VariableDialog.EditVariable"));
		}

		@Override
		public void editRow(VariableDefinition rowToEdit) throws VelnonexException {
			// The row goes through editVariable, which shows hints for variables that can't be
			// edited.
			editVariable(rowToEdit);
		}

		@Override
		public VariableDefinitionsTable getTable() {
			return (VariableDefinitionsTable.this);
		}

		@Override
		public boolean canPerform() {
			// The base checks run first; then the first selected row must pass canEditVariable.
			if (super.canPerform()) {
				return (canEditVariable(getTable().getBaseTableModel().getRow(getTable().getSelectedRow())));
			}
			return (false);
		}

	}

	/**
	 * deletes a selection variable definitions
	 */
	private class DeleteVariableAction extends DeleteRowsAction {

		private static final long serialVersionUID = 1L;
		

		public DeleteVariableAction() {
			super(BasePanel.getLangString("VariableDialog.DeleteVariable"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The event is ignored; deleteVariables reads the current selection itself.
			deleteVariables();
		}

		@Override
		public boolean canPerform() {
			// Runs the deletion checks without popups, so the action is disabled whenever the
			// selection holds no deletable variable.
			return !getSelectedVariablesForDeletion(false).isEmpty();
		}

		@Override
		protected BaseTable getTable() {
			return VariableDefinitionsTable.this;
		}
		
		public void deleteGlobalVariable(VariableDefinition variableDefinition){
			// An VelnonexException is only printed, not rethrown, so the caller carries on either
			// way.
			I_IBISClientInterface client;
			try {
				// The blocking client waits for the server's reply before deleteObject returns.
				client = IBISClient.getBlockingInstance();
				// The server call names the current user, the variable's name and the
				// "deleteGlobalVariables" operation.
				client.deleteObject(CurrentUser.getName(), variableDefinition.getName(), "deleteGlobalVariables");
			} catch (VelnonexException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * select the unused variable
	 */
	private class SelectUnUsedVariableAction extends AbstractToolsetAction {

		private static final long serialVersionUID = 1L;

		public SelectUnUsedVariableAction() {
			super(BasePanel.getLangString("VariableDialog.ShowUsage.VariableUsed"));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			// Despite the variable name, this list holds unused variable names, which are turned
			// into row indexes and replace the current selection.
			List<String> modulesWithVariableUsage = getAllUnsedVariables();
			int[] selectedRows = getSelectedRowsVal(modulesWithVariableUsage);
			clearSelection();
			setSelectedRows(selectedRows);
		}
	}

	/**
	 * @return the names of all non-system variables that are not used in the workflow
	 */
	protected List<String> getAllUnsedVariables() {
		// System variables are left out; every other variable name is passed to the locator, which
		// returns those not used in the workflow.
		VariableDefinitions vDef = getVariables();
		List<String> variableNames = new ArrayList<String>();
		for (VariableDefinition variableDefinition : vDef.getVariableDefinitionsList()) {
			if (!variableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)){
				variableNames.add(variableDefinition.getName());
			}
		}
		WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator(drawSurface, this.workflow);
		return (usageLocator.getAllUnUSedVariableFromWorkFlow(variableNames));
	}
	
	public int[] getSelectedRowsVal(List<String> modulesWithVariableUsage) {
		// Matches each row's column-0 value, read as a String from the table's data model, against
		// the given names and collects the matching indexes in table order.
		List<Integer> row = new ArrayList<Integer>();
		for (int i = 0; i < dataModel.getRowCount(); i++) {
			String value = (String) dataModel.getValueAt(i, 0);
			if (modulesWithVariableUsage.contains(value)) {
				row.add(i);
			}
		}
		int[] intArray = new int[row.size()];
		for (int j = 0; j < row.size(); j++) {
			intArray[j] = row.get(j);
		}
		return intArray;
	}

	/**
	 * additional data used when copying variable definitions via the copy action <br/>
	 * this data contains:
	 * <ul>
	 * <li>the source workflow name (destination is known at paste time)</li>
	 * <li>the schemas that are used by the copied variables (NOT required for Strings)</li>
	 * <li>the WSDL's that are used by the copied variables</li>
	 * </ul>
	 */
	private static class CopyActionAdditionalData implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * the name of the workflow that contains the variables
		 */
		private final String workflowName;

		/**
		 * the workflow-local schemas that are used by the given variables
		 */
		private final List<WorkflowSchema> workflowSchemas;

		/**
		 * the WSDLs that are used by the given variables
		 */
		private final List<WorkflowWSDL> workflowWSDLs;

		/**
		 * create a new instance
		 * 
		 * @param workflowName
		 *            the name of the workflow that contains the variables
		 * @param workflowSchemas
		 *            the workflow-local schemas that are used by the given variables
		 * @param workflowWSDLs
		 *            the WSDLs that are used by the given variables
		 */
		public CopyActionAdditionalData(String workflowName, List<WorkflowSchema> workflowSchemas, List<WorkflowWSDL> workflowWSDLs) {
			this.workflowName = workflowName;
			this.workflowSchemas = workflowSchemas;
			this.workflowWSDLs = workflowWSDLs;
		}

		/**
		 * @return the name of the workflow that contains the variables
		 */
		public String getWorkflowName() {
			return workflowName;
		}

		/**
		 * @return the workflow-local schemas that are used by the given variables
		 */
		public List<WorkflowSchema> getWorkflowSchemas() {
			// A null list is returned as an empty list, so the isEmpty checks in
			// pasteAdditionalData never see null.
			if (this.workflowSchemas == null) {
				return Collections.emptyList();
			}
			return (this.workflowSchemas);
		}

		/**
		 * @return the WSDLs that are used by the given variables
		 */
		public List<WorkflowWSDL> getWorkflowWSDLs() {
			// The same null-to-empty rule applies to the WSDL list.
			if (this.workflowWSDLs == null) {
				return Collections.emptyList();
			}
			return (this.workflowWSDLs);
		}

	}

	/**
	 * transferable for transferring variable definitions <br/>
	 * uses the standard copy/paste action behavior; on paste copies replace existing variable definitions (after asking
	 * the user to prevent unintentional modifications)
	 */
	protected class VariablesCopyAction extends CopyRowsAction {

		private static final long serialVersionUID = 1L;

		public VariablesCopyAction(BaseTable baseTable) {
			super(baseTable);
		}

		/**
		 * exclude the transient variables
		 */
		@Override
		protected int[] getSelectedTableRows() {
			// Copy uses the filtered rows, so transient and global variables are left out and
			// message parts bring their message variable.
			return VariableDefinitionsTable.this.getSelectedRowsForCopy();
		}

		/**
		 * exclude the transient variables
		 */
		@Override
		public boolean canPerform() {
			// The action is disabled when the filtered selection is empty, for example when only
			// global variables are selected.
			return (VariableDefinitionsTable.this.getSelectedRowsForCopy().length > 0);
		}
	}

	/**
	 * transferable for transferring variable definitions <br/>
	 * uses the standard cut/paste action behavior; on paste cut copies replace existing variable definitions (after
	 * asking the user to prevent unintentional modifications)
	 */
	protected class VariablesCutAction extends CutRowsAction {

		private static final long serialVersionUID = 1L;

		public VariablesCutAction(BaseTable baseTable) {
			super(baseTable);
		}

		/**
		 * exclude the transient variables
		 */
		@Override
		protected int[] getSelectedTableRows() {
			// Cut copies the same filtered rows, but refuses everything when any of them is used
			// by a module.
			int[] selectedRowsForCopy = VariableDefinitionsTable.this.getSelectedRowsForCopy();
			// The singular or plural warning follows the user's own selection count, not the
			// filtered one.
			if (!VariableDefinitionsTable.this.canCutWithUsageCheck(selectedRowsForCopy, VariableDefinitionsTable.this.getSelectedRows().length > 1)) {
				return (new int[0]);
			}
			return selectedRowsForCopy;
		}

		/**
		 * exclude the transient variables
		 */
		@Override
		public boolean canPerform() {
			return (VariableDefinitionsTable.this.getSelectedRowsForCopy().length > 0);
		}
	}

	/**
	 * transferable for transferring variable definitions <br/>
	 * uses the standard copy/paste action behavior; on paste copies replace existing variable definitions (after asking
	 * the user to prevent unintentional modifications)
	 */
	protected class VariablesPasteAction extends PasteRowsAction {

		private static final long serialVersionUID = 1L;

		public VariablesPasteAction(BaseTable baseTable) {
			super(baseTable);
		}

		/**
		 * check if to-add variable exists already; if so, ask if to replace it
		 */
		@Override
		protected void pasteData(BaseTableRowTransferable.TransferData transferData) {
			VariableDefinitions variables = VariableDefinitionsTable.this.tableModel.getVariables();
			// Each pasted row is added when its name is new, overwrites silently when the existing
			// variable has the same type name, and asks first when the type names differ.
			List<VariableDefinition> pastedRows = transferData.getRows();
			for (VariableDefinition pastedRow : pastedRows) {
				VariableDefinition existingVarDef = variables.getVariableDefinition(pastedRow.getName());
				if (existingVarDef != null) {
					if ((pastedRow.getVariableType().getTypeName().equals(existingVarDef.getVariableType().getTypeName()))) {
						variables.put(pastedRow);// the variable type is the same, just override
					} else {
						// The question shows the variable's name, the existing type and the pasted
						// type, each as a QName string.
						String[] questionParams = new String[] { existingVarDef.getName(), XmlUtil.getQNameString(existingVarDef.getVariableType().getTypeName()), XmlUtil.getQNameString(pastedRow.getVariableType().getTypeName()) };
						if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("VariableDialog.question.paste.replaceExisting", questionParams), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							variables.put(pastedRow);
						}
					}
				} else {
					variables.put(pastedRow);
				}
			}
			// The model is reloaded from the same changed definitions so that new and replaced
			// rows appear.
			VariableDefinitionsTable.this.tableModel.setData(variables);
		}

		/**
		 * paste is allowed if nothing is selected or only transient, non-global, non-system variables are selected;
		 * otherwise the selection must contain copyable rows
		 */
		@Override
		public boolean canPerform() {
			// check for selected rows -> quick exit if nothing is selected
			int[] selectedRows = VariableDefinitionsTable.this.getSelectedRows();
			// With nothing selected, paste is always allowed.
			if (selectedRows.length == 0) {
				return (true);
			}
			for (int i = 0; i < selectedRows.length; i++) {
				VariableDefinition variableDefinition = VariableDefinitionsTable.this.tableModel.getRow(selectedRows[i]);
				// A selected row that is not transient, or is global or system, makes the result
				// depend on whether the filtered copy selection is non-empty; if only plain
				// transient rows are selected, paste is allowed.
				if (!variableDefinition.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class) || variableDefinition.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class) || variableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
					return ((VariableDefinitionsTable.this.getSelectedRowsForCopy().length > 0));
				}
			}
			return (true);
		}
	}



	@Override
	public ISPopupMenu getContextMenu() {
		// Builds the menu in groups: edit, append, then select-all/copy/cut/paste/search/delete,
		// then unused-variable selection, then row movement, with subclass hooks after each group.
		ISPopupMenu popupMenu = new ISPopupMenu();

		popupMenu.addActionMenuItem(getEditSelectedRowAction());
		appendEditActionsToContextMenu(popupMenu);
		
		if (getAppendRowAction() != null) {
			popupMenu.addSeparator();
			popupMenu.addActionMenuItem(getAppendRowAction());
		}
		appendCreateActionsToContextMenu(popupMenu);

		// The separator and this group appear only when at least one of its actions is available.
		if (getSelectAllAction() != null || isCopyPasteEnabled() || getDeleteSelectedRowsAction() != null) {
			popupMenu.addSeparator();

			if (getSelectAllAction() != null) {
				// Select-all is added or left out according to its own state.
				popupMenu.addOrNotActionMenuItem(getSelectAllAction(), getSelectAllAction().canUseSelection(), getSelectAllAction().canSelect());
			}
			if (isCopyPasteEnabled()) {
				popupMenu.addActionMenuItem(getCopyAction());
				popupMenu.addActionMenuItem(getCutAction());
				popupMenu.addActionMenuItem(getPasteAction());
			}
			appendCutCopyPasteActionsToContextMenu(popupMenu);
			
			popupMenu.addActionMenuItem(getSearchRowsAction());
			popupMenu.addActionMenuItem(getDeleteSelectedRowsAction());
			appendDeleteActionsToContextMenu(popupMenu);
		}
		if (getUnUsedVariableAction() != null) {
			popupMenu.addSeparator();
			popupMenu.addActionMenuItem(getUnUsedVariableAction());
		}
		if (isRowMovementEnabled()) {
			popupMenu.addSeparator();
			popupMenu.addActionMenuItem(getMoveRowUpAction());
			popupMenu.addActionMenuItem(getMoveRowDownAction());
		}
		appendOtherActionsToContextMenu(popupMenu);
		return popupMenu;
	}
	
	// =========================================================================
	// inner classes - cell renderer
	// =========================================================================

	/**
	 * renderer for the variable definitions
	 */
	static class VariableCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * the default font to use for rendering
		 */
		private Font defaultFont = new JLabel("").getFont();

		public VariableCellRenderer() {
			super();
		}

		/**
		 * render a single table cell with the given settings
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// super-class does some magic concerning focus etc.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The row's definition is read straight from the model, so this renderer only works on
			// tables backed by VariableDefinitionsTableModel.
			VariableDefinition varDef = ((VariableDefinitionsTableModel) table.getModel()).getVariableAt(row);
			// In header rows only column 0 shows text: the localized group name, indented by four
			// spaces and in bold. The other columns stay blank, and the background is the panel
			// color, darker when the row is selected.
			if (varDef.hasAttribute(VariableDefinitionsTableModel.TableHeaderVariableAttribute.class)) {// header line -> special way of rendering
				String text = "";			
				if (column == 0) {
					String key = getHeaderRowNameKey(varDef);					
					text = "    " + BasePanel.getLangString(key);

					setFont(this.defaultFont.deriveFont(Font.BOLD));
				}
				setText(text);
				setIcon(null);
				setBackground((isSelected ? UIManager.getColor("Panel.background").darker() : UIManager.getColor("Panel.background")));
			} else {
				// Font and background are reset because the single renderer instance is reused for
				// every cell.
				setFont(this.defaultFont);
				setBackground(null);

				// A default value that doesn't fit the variable's type is marked in yellow.
				if (!isDefaultValueFittingVariableType(varDef)) {
					setBackground(VirtimoColors.SECONDARY_YELLOW);
				}
				// Column 0 shows the variable's icon, column 1 the type icon, and column 2 no
				// icon.
				if (column == 0) {
					setIcon(VariableDefinitionsListCellRenderer.getVariableIcon(varDef));
				} else if (column == 1) {
					setIconForTypeColumn(varDef);
				} else if (column == 2) {
					setIcon(null);
				}
			}
			return this;
		}

		
		/**
		 * With no default value the result is true. Otherwise the value's own string form is set
		 * back into the property, and an exception marks it as not fitting the type.
		 */
		private boolean isDefaultValueFittingVariableType(VariableDefinition variableDefinition) {
			Optional<IBISProperty> defaultValueProperty = getVariableDefaultValue(variableDefinition);
			if (defaultValueProperty.isEmpty()) {
				return true;
			}
			try {
				IBISProperty property = defaultValueProperty.get();
				property.setValue(property.getStringValue()); // test if value has the correct type
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		private Optional<IBISProperty> getVariableDefaultValue(VariableDefinition variableDefinition) {
			// Only WorkflowVariableDefinition instances carry a default value; any other
			// definition, or a null default, gives an empty Optional.
			if (variableDefinition instanceof WorkflowVariableDefinition) {
				IBISProperty property = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue();
				return Optional.ofNullable(property);
			}
			return Optional.empty();
		}


		private void setIconForTypeColumn(VariableDefinition varDef) {
			// Schema types and schema elements get separate icons, with a part variant for message
			// parts; message-kind types get the message icon.
			if (varDef.getVariableType().isOfSchemaTypeKind()) {
				setIcon((varDef.getVariableType() instanceof MessagePartType) ? PART_TYPE_ICON : TYPE_ICON);
			} else if (varDef.getVariableType().isOfSchemaElementKind()) {
				setIcon((varDef.getVariableType() instanceof MessagePartType) ? PART_ELEMENT_ICON : ELEMENT_ICON);
			} else if (varDef.getVariableType().isOfMessageKind()) {
				setIcon(MESSAGE_ICON);
			} 
		}

		/**
		 * Picks the header text key by attribute in a fixed order (module, system, global), and
		 * falls back to workflow variables.
		 */
		private String getHeaderRowNameKey(VariableDefinition varDef) {
			String key = "";
			if (varDef.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class)) {
				key = "VariablePanel.ModuleVariables";
			} else if (varDef.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
				key = "VariablePanel.SystemVariables";
			} else if(varDef.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
				key = "VariablePanel.GlobalVariables";
			} else {
				key = "VariablePanel.WorkflowVariables";
			}
			return key;
		}
	}

}

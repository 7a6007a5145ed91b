package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.SingleBpmRulesTableModel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.xml.namespace.QName;

/**
 * Dialog for selecting BPM rules to add to a rule set.
 */
public class BpmRuleSetAddRuleDialog
extends AbstractDialog
{

	/** Implementation specific value. */
	private static final long serialVersionUID = 1L;

	/** Tracer for log messages. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleSetAddRuleDialog.class);

	/** Displays the rules that may be selected to add them to the current context. */
	private RulesToAddTable rulesToAddTable;

	private final RuleData.Type ruleType;
	private final String schemaPath;
	private final QName schemaElement;
	private final WorkflowUID organigramUID;

	/**
	 * Constructor.
	 *
	 * @param parentDialog The parent dialog.
	 * @param repositoryPath The repository path for reading the rules.
	 * @param ruleType The rule type.
	 * @param uuidsToExclude The UUIDs of rules that may not be added.
	 * @param schemaPath The schema path.
	 * @param schemaElement The schema element name.
	 * @param organigramUID The organigram UID.
	 */
	public BpmRuleSetAddRuleDialog(
		Dialog parentDialog,
		String repositoryPath,
		RuleData.Type ruleType,
		Set<String> uuidsToExclude,
		String schemaPath,
		QName schemaElement,
		WorkflowUID organigramUID)
	{
		super(parentDialog);
		// The fields must be set before buildDialog(). The table model reads ruleType, and the
		// cell renderer reads organigramUID and schemaElement, from this outer instance.
		this.ruleType = ruleType;
		this.schemaPath = schemaPath;
		this.schemaElement = schemaElement;
		this.organigramUID = organigramUID;
		buildDialog();
		// This runs after buildDialog() because setData appends to rulesToAddTable, which is only
		// assigned in createInputPane().
		setData(repositoryPath, ruleType, uuidsToExclude);
	}

	/**
	 * Constructor.
	 *
	 * @param parentFrame The parent frame
	 * @param repositoryPath The repository path for reading the rules.
	 * @param ruleType The rule type.
	 * @param uuidsToExclude The UUIDs of rules that may not be added.
	 * @param schemaPath The schema path.
	 * @param schemaElement The schema element name.
	 * @param organigramUID The organigram UID.
	 */
	public BpmRuleSetAddRuleDialog(
		Frame parentFrame,
		String repositoryPath,
		RuleData.Type ruleType,
		Set<String> uuidsToExclude,
		String schemaPath,
		QName schemaElement,
		WorkflowUID organigramUID)
	{
		super(parentFrame);
		// The fields are assigned before buildDialog() for the same reason as in the other
		// constructor.
		this.ruleType = ruleType;
		this.schemaPath = schemaPath;
		this.schemaElement = schemaElement;
		this.organigramUID = organigramUID;
		buildDialog();
		setData(repositoryPath, ruleType, uuidsToExclude);
	}

	/**
	 * Reads the BPM rules of the given repository path and adds the single rules of the given type to the table.
	 *
	 * @param repositoryPath The repository path for reading the rules.
	 * @param ruleType The rule type.
	 * @param uuidsToExclude The UUIDs of rules that may not be added.
	 */
	private void setData(
		String repositoryPath,
		RuleData.Type ruleType,
		Set<String> uuidsToExclude)
	{
		// Read the list of repository objects from the repository
		List<RepositoryObject> repositoryObjects = getRepositoryObjects(repositoryPath, uuidsToExclude);

		if (repositoryObjects == null) {
			return;
		}

		// Add the BPM rules to the list
		for (RepositoryObject repositoryObject : repositoryObjects) {
			// Objects that are not RepositoryRule instances are skipped.
			if (repositoryObject instanceof RepositoryRule) {
				BpmRule bpmRule = null;
				try {
					String tagName = null;
					bpmRule = BpmRule.Factory.newInstance((RepositoryRule)repositoryObject, tagName, (String)null);
				}
				catch (VelnonexException ex) {
					// A rule that cannot be created is logged and skipped. The remaining rules
					// still load.
					Tracer.error(ex);
				}
				// Only single rules whose type equals the dialog's rule type are listed. The cast
				// relies on isSingleRule() being true.
				if (bpmRule != null && bpmRule.isSingleRule() && bpmRule.getRuleData().getRuleType() == ruleType) {
					rulesToAddTable.getTM().appendRow((SingleBpmRule)bpmRule);
				}
			}
		}
	}

	/**
	 * Read the list of repository objects from the repository.
	 *
	 * @param repositoryPath The repository path for reading the rules.
	 * @param uuidsToExclude The UUIDs of rules that may not be added.
	 *
	 * @return The list of repository objects.
	 */
	private List<RepositoryObject> getRepositoryObjects(
		String repositoryPath,
		Set<String> uuidsToExclude)
	{
		Tracer.debug("reading files in " + repositoryPath);

		List<RepositoryObject> repositoryObjects = null;
		try {
			RepositoryClient client = new RepositoryClient(
				IBISClient.getNonBlockingInstance(),
				CurrentUser.getName(),
				CurrentUser.getClientUID(),
				CurrentUser.getUsedAdditionalUserGroup()
			);
			ListProperty filter = new ListProperty("filter");
			filter.addProperty(new StringProperty("type", "RepositoryRule"));
			// The filter restricts the result to objects of type RepositoryRule.
			repositoryObjects = client.getObjects(repositoryPath, filter);
		}
		catch (VelnonexException ex) {
			Tracer.error("Could not read the BPM rules for " + repositoryPath + ".", ex);
			// After a read failure the error is shown and null is returned. setData then leaves
			// the table empty.
			IBISMessage.getInstance().showError(ex);
		}

		if( repositoryObjects != null ){
			// Remove rules that may not be added.
			Iterator<RepositoryObject> iterator = repositoryObjects.iterator();
			while(iterator.hasNext()) {
				RepositoryObject repositoryObject = iterator.next();
				// uuidsToExclude must not be null once objects were read, or contains() throws.
				// iterator.remove() also requires the list returned by the client to be
				// modifiable.
				if( uuidsToExclude.contains(repositoryObject.getUUID())) {
					iterator.remove();
				}
			}
		}

		return repositoryObjects;
	}

	/**
	 * Returns all rules the user selected.
	 *
	 * @return the list of selected rules
	 */
	public List<SingleBpmRule> getSelectedRules() {
		int[] selectedRows = rulesToAddTable.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			selectedRows[i] = rulesToAddTable.convertRowIndexToModel(selectedRows[i]);
		}
		return rulesToAddTable.getTM().getRows(selectedRows);
	}

	/**
	 * Creates the input pane with properties.
	 * @return the initialized JComponent
	 */
	@Override
	protected JComponent createInputPane() {
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);

		rulesToAddTable = new RulesToAddTable();
		TableDecorator rulesToAddTableDec = new TableDecorator(rulesToAddTable);
		panel.addAsRow(rulesToAddTableDec);
		return panel;
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("Repository.businessRuleSets.addRuleDialog.description");
	}
	@Override
	protected String getDialogTitle() {
		return getLangString("Repository.businessRuleSets.addRuleDialog.title");
	}
	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}
	@Override
	protected boolean validateDialog() {
		// With no selected row the error message is shown, and its result decides validity.
		if( rulesToAddTable.getSelectedRows().length == 0 ){
			return showError(null, "Repository.businessRuleSets.addRuleDialog.error.selectRows");
		}
		return true;
	}

	/**
	 * Displays the rules that may be selected to add them to the current context.
	 */
	public class RulesToAddTable
	extends BaseTable
	{
		/** Implementation specific value. */
		private static final long serialVersionUID = 1L;

		private final TableColorSet defaultTableColorSet;

		public RulesToAddTable() {
			super(false);
			setModel(new RulesToAddTableModel(ruleType));
			// The default color set is switched off here. The even/odd backgrounds are applied in
			// prepareRenderer instead, so selected rows get their own colors.
			setDefaultTableColorSetEnabled(false);
			defaultTableColorSet = TableColors.getDefaultTableColorSet();

			setDefaultRenderer(String.class, new DefaultTableCellRenderer(){
				/** Implementation specific value. */
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column)
				{
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					StringBuilder tooltipSB = new StringBuilder();

					// The row index is a view index. Converting it to a model index keeps the rule
					// and the row matched when the view is sorted or filtered.
					SingleBpmRule rule = getTM().getRow(convertRowIndexToModel(row));

					// Task rules are compared by organigram and all other types by schema element.
					// A mismatch only greys the row and adds a tooltip. It does not stop the rule
					// from being selected.
					if( rule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE ) {
						// No mismatch is reported if either UID is null.
						if( organigramUID != null &&
							rule.getRuleData().getOrganigramUID() != null &&
							!organigramUID.equals(rule.getRuleData().getOrganigramUID()))
						{
							if(tooltipSB.length() > 0 ) {
								tooltipSB.append("\n");
							}
							tooltipSB.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.taskType.wrongOrganigram"));
						}
					}
					else {
						if( schemaElement != null &&
							rule.getRuleData().getSchemaElementName() != null &&
							!schemaElement.equals(rule.getRuleData().getSchemaElementName()))
						{
							if(tooltipSB.length() > 0 ) {
								tooltipSB.append("\n");
							}
							tooltipSB.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.wrongSchemaElement"));
						}
					}

					// The renderer component is reused for every cell, so the foreground and
					// tooltip are reset on each call. Otherwise values from a previous cell would
					// remain.
					if( tooltipSB.length() > 0 ) {
						setForeground(Color.GRAY);
						setToolTipText(tooltipSB.toString());
					}
					else {
						setForeground(Color.BLACK);
						setToolTipText(null);
					}
					return this;
				}
			});
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
			Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
			boolean cellSelected = isCellSelected(rowIndex, colIndex);
			// Stripes follow the view row index. For example, view rows 0 and 2 use the even
			// colors and row 1 uses the odd ones.
			if(rowIndex % 2 == 0) {
				c.setBackground(cellSelected ? defaultTableColorSet.getSelectedEven() : defaultTableColorSet.getEven());
			}
			else {
				c.setBackground(cellSelected ? defaultTableColorSet.getSelectedOdd() : defaultTableColorSet.getOdd());
			}
			return c;
		}

		public RulesToAddTableModel getTM() {
			return (RulesToAddTableModel) getModel();
		}

		@Override
		public AppendRowsAction getAppendRowAction() {
			return null; // disabled function
		}
		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null; // disabled function
		}
		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null; // disabled function
		}
		@Override
		public String getComponentName() { return "RuleToAdd"; }
	}

	/**
	 * The table model for the BPM rules.
	 */
	public static class RulesToAddTableModel
	extends SingleBpmRulesTableModel
	{
		/** Implementation specific value. */
		private static final long serialVersionUID = 1L;

		/** Column number of the name. */
		public static final int COL_NAME = 0;
		/** Column number of the schema or organigram. */
		public static final int COL_SCHEMA = 1;
		/** Column number of the XPath. */
		public static final int COL_XPATH = 2;

		public RulesToAddTableModel(RuleData.Type ruleType) {
			// The header of the second column depends on the dialog's rule type: organigram for
			// task rules, schema otherwise.
			columnNames = new String[] {
				BasePanel.getLangString("Repository.table.businessRules.col.name"),
				(ruleType == RuleData.Type.TASK_RULE) ?
					BasePanel.getLangString("Repository.table.businessRules.col.organigram") :
					BasePanel.getLangString("Repository.table.businessRules.col.schema"),
				BasePanel.getLangString("Repository.table.businessRules.col.xpath")
			};
		}

		@Override
		public Object getValueAt(SingleBpmRule bpmRuleObject, int columnIndex) {

			if( columnIndex == COL_NAME ) {
				return bpmRuleObject.getRuleData().getName();
			}
			if( columnIndex == COL_SCHEMA ) {

				String value;
				// Each row picks its value by the rule's own type. setData only adds rules of the
				// dialog's type, so this matches the header.
				if( bpmRuleObject.getRuleData().getRuleType() == RuleData.Type.TASK_RULE ) {
					value = BasePanel.getWorkflowPanel().getWorkflowNameByUID(bpmRuleObject.getRuleData().getOrganigramUID());
				}
				else {
					value = bpmRuleObject.getRuleData().getSchemaFilePath();
				}
				// A missing organigram name or schema path is shown as an empty string.
				return (value != null) ? value : "";
			}
			if( columnIndex == COL_XPATH ) {
				return bpmRuleObject.getActualXPath();
			}
			return null; // invalid column
		}
	}

	@Override
	public String getComponentName() {
		return "BpmRuleSetAddRule";
	}
}

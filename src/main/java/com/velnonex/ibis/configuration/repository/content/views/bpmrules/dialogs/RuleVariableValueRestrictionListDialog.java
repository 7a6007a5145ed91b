/*
 * Edits a list of string values in a one-column table and hands back the edited list through
 * getValues. Each value typed into a cell is first set on a property built from the given property
 * type. When that call throws, an error message is shown and the row keeps its previous value. The
 * append action adds an empty row and starts editing it. The delete action works on the selected
 * rows, and editing through an action is switched off, so values are changed only in place in the
 * cell.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog for editing a value restriction list of a rule variable.
 */
public class RuleVariableValueRestrictionListDialog
extends AbstractDialog
{
	/** Implementation specific value. */
	private static final long serialVersionUID = 1L;

	private ValuesTable valuesTable;
	/**
	 * Serves only as a target for trial assignments of edited values; when it is null, every edit
	 * is stored without a check.
	 */
	private IBISProperty valueTypeValidityTestProperty;

	/**
	 * Constructor.
	 *
	 * @param parent The parent component.
	 * @param valueRestrictionList The value restriction list.
	 * @param ruleVariablePropertyType The IBIS property type of the rule variable.
	 */
	public RuleVariableValueRestrictionListDialog(
		Component parent,
		List<String> valueRestrictionList,
		String ruleVariablePropertyType)
	{
		super(parent);
		valueTypeValidityTestProperty = PropertyFactory.createProperty(ruleVariablePropertyType);
		buildDialog();
		// setData reads valuesTable, which is assigned in createInputPane, so buildDialog has to
		// run before this call.
		setData(valueRestrictionList);
	}

	private void setData(List<String> valueRestrictionList) {
		valuesTable.getTM().appendRows(valueRestrictionList);
	}

	/**
	 * Returns the changed value restriction list.
	 *
	 * @return the changed value restriction list
	 */
	public List<String> getValues() {
		// Returns the rows as they are at the time of the call, so values appended but never
		// edited are returned as empty strings.
		return valuesTable.getTM().getRows();
	}

	/**
	 * Creates the input pane with properties.
	 * @return the initialized JComponent
	 */
	@Override
	protected JComponent createInputPane() {

		valuesTable = new ValuesTable();
		TableDecorator valuesTableDec = new TableDecorator(valuesTable, 5);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(valuesTableDec, BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}
	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("Repository.businessRules.variablesTable.editValueListDialog.title");
	}
	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}
	@Override
	protected boolean validateDialog() {
		return true;
	}

	/**
	 * Displays the values of the value restriction list.
	 */
	public class ValuesTable
	extends BaseTable
	{
		/** Implementation specific value. */
		private static final long serialVersionUID = 1L;

		private ValuesTableModel tm;

		public ValuesTable() {
			super(false);
			tm = new ValuesTableModel();
			setModel(tm);
		}

		public ValuesTableModel getTM() {
			return tm;
		}

		@Override
		public AppendRowsAction getAppendRowAction() {
			return new AppendNewAction();
		}
		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null; // disable this feature
		}
		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return new DeleteSelectedAction();
		}

		private class AppendNewAction
		extends AppendRowsAction
		{
			/** Implementation specific value. */
			private static final long serialVersionUID = 1L;

			public AppendNewAction() {
				super(BasePanel.getLangString("Repository.businessRules.variablesTable.editValueListDialog.addValue"));
			}
			@Override
			public void appendTableRow() {
				// The row count taken before appending is the index of the new row: with 3 rows,
				// the empty value lands at index 3, and that cell is selected and opened for
				// editing.
				final int rowCount = getRowCount();
				tm.appendRow("");
				changeSelection(rowCount, 0, false, false);
				// Focus is passed on only if editCellAt reports that editing actually started.
				if( editCellAt(rowCount, 0) ) {
					transferFocus();
				}
			}
		}

		private class DeleteSelectedAction
		extends DeleteRowsAction
		{
			public DeleteSelectedAction() {
				// The label is fixed once, from the selection at the time the action is created:
				// exactly one selected row gives the singular text, and any other count, zero
				// included, gives the plural.
				final int[] selectedRows = getSelectedRows();
				putValue(
					Action.NAME,
					(selectedRows.length == 1) ?
						getLangString("Repository.businessRules.variablesTable.editValueListDialog.removeValue") :
						getLangString("Repository.businessRules.variablesTable.editValueListDialog.removeValues"));
			}
			@Override
			protected BaseTable getTable() {
				return ValuesTable.this;
			}
		}

		@Override
		public String getComponentName() { return "Values"; }
	}

	private class ValuesTableModel
	extends AbstractBaseTableModel<String>
	{
		/** Implementation specific value. */
		private static final long serialVersionUID = 1L;

		public ValuesTableModel() {
			super(new String[]{
				BasePanel.getLangString("Repository.businessRules.variablesTable.editValueListDialog.value")
			});
		}

		@Override
		public Class<String> getRowClass() {
			return String.class;
		}

		@Override
		public Object getValueAt(String row, int columnIndex) {
			return row;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {

			// The column index is ignored because the model has a single column.
			boolean valueIsValid = true;
			if( RuleVariableValueRestrictionListDialog.this.valueTypeValidityTestProperty != null ) {
				// Any exception thrown by the trial assignment counts as an invalid value. A valid
				// value stays set on the test property, which is shared by all rows.
				try {
					// Check if the value is valid by setting it at the IBIS property temporarily.
					RuleVariableValueRestrictionListDialog.this.valueTypeValidityTestProperty.
						setValue(value);
				}
				catch (Exception ex) {
					IBISMessage.getInstance().showError(
						BasePanel.myIBISConfigurationSuite,
						BasePanel.getLangString("Repository.businessRules.variablesTable.warning.invalidValue"));
					valueIsValid = false;
				}
			}

			// After a rejected edit the row is left unchanged, so the cell shows its old value
			// again.
			if( valueIsValid ) {
				// the check did not show any problems - store the new value in the row.
				rows.set(rowIndex, (String)value);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every cell can be edited, so any value, including a newly appended empty one, can be
			// changed in place.
			return true; // all cells are editable
		}
	}

	@Override
	public String getComponentName() {
		return "RuleVariableValueRestrictionList";
	}
}

/*
 * Shows and edits a rule's variables in a Swing table backed by a RuleVariablesTableModel, whose
 * rows are RuleVariable objects. The per-row value restriction option decides which editor the
 * value and criteria columns get: a combo box of computed choices, a read-only list field with a
 * dialog button, or a text field that may carry an XPath assistant button. The organigram
 * document, XPath version and rule type are kept on the table and read lazily by those editors and
 * by the XPath dialog, so they should be set before editing begins. Append and delete actions
 * exist only after setReadOnly(false).
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.renderers.ComboBoxTableCellRenderer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariables;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.xml.namespace.QName;

import org.dom4j.Document;

public class RuleVariablesTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer
	.getTracer(RuleVariablesTable.class);

	/**
	 * Null until setReadOnly(false) has run, and reset to null in read-only mode; callers of
	 * getDeleteSelectedRowsAction must handle null.
	 */
	private DeleteRowsAction deleteAction;

	/**
	 * Same lifecycle as deleteAction: created only when the table is made editable.
	 */
	private AppendRowsAction addAction;

	// Cell editors

	private TableCellEditor valueForXPathOrListRestrictionCellEditor = new ValueComboBoxCellEditor();

	/**
	 * Shared by all rows of the criteria column except LIST rows; it decides per row whether to
	 * show the XPath button.
	 */
	private TableCellEditor valueRestrictionXPathOrRegexpCellEditor = new ValueRestrictionXPathOrRegexpCellEditor();

	/**
	 * Used for the criteria column of rows whose restriction option is LIST.
	 */
	private TableCellEditor valueRestrictionListCellEditor = new ValueRestrictionListCellEditor();

	/**
	 * Optional source document; may stay null, in which case the XPath dialog gets no source
	 * document and value choices are computed with null.
	 */
	private Document organigramDocument;

	/**
	 * Filters the restriction options offered (XPATH only for TASK_RULE) and builds the XPath
	 * dialog; setData and setRuleType overwrite it.
	 */
	private RuleData.Type ruleType = RuleData.Type.DECISION_RULE;

	/**
	 * Passed to value-choice computation and to the XPath assistant dialog until setXPathVersion
	 * replaces it.
	 */
	private String xPathVersion = "1.0";

	/**
	 * Sets only the given model; unlike the no-argument constructor it installs no type or option
	 * editors, renderers or column widths.
	 */
	protected RuleVariablesTable(RuleVariablesTableModel model) {
		super(false);
		setModel(model);
	}

	/**
	 * Installs the custom editors and renderers for the type and restriction-option columns; the
	 * value and criteria editors are instead chosen per row in getCellEditor.
	 */
	public RuleVariablesTable() {
		super(false);

		setModel(new RuleVariablesTableModel(false));

		getColumnModel().getColumn(getTM().COL_TYPE)
		.setCellEditor(new TypeComboBoxCellEditor());
		getColumnModel().getColumn(getTM().COL_TYPE)
		.setCellRenderer(new TypeCellRenderer());

		getColumnModel().getColumn(getTM().COL_VALUE_RESTRICTION_OPTION)
		.setCellRenderer(new ComboBoxTableCellRenderer());
		getColumnModel().getColumn(getTM().COL_VALUE_RESTRICTION_OPTION)
		.setCellEditor(new ValueRestrictionOptionCellEditor());

		// Set initial column widths:

		getColumnModel().getColumn(getTM().COL_NAME).setPreferredWidth(150);

		getColumnModel().getColumn(getTM().COL_TYPE).setPreferredWidth(190);

		getColumnModel().getColumn(getTM().COL_VALUE).setPreferredWidth(220);

		getColumnModel().getColumn(getTM().COL_VALUE_RESTRICTION_OPTION)
		.setPreferredWidth(260);

		getColumnModel().getColumn(getTM().COL_VALUE_RESTRICTION_CRITERIA)
		.setPreferredWidth(340);

	}

	/**
	 * Read-only mode is passed to the model and also drops both actions, so toolbars or menus
	 * built from the getters get null.
	 */
	public void setReadOnly(boolean readOnly) {
		// Pass on to table model
		getTM().setReadOnly(readOnly);

		if (readOnly) {
			deleteAction = null;
			addAction = null;
		}
		else {
			deleteAction = new DeleteRowsAction() {
				protected BaseTable getTable() {
					return RuleVariablesTable.this;
				}
			};
			deleteAction.putValue(AbstractAction.NAME, BasePanel
					.getLangString("Repository.businessRules.removeParameter"));
			deleteAction.putValue(
					AbstractAction.SMALL_ICON,
					ImageServer.getInstance().getImageIcon(
							IconConstants.CONTEXT_MENU_DELETE_16));

			addAction = new AppendRowsAction() {
				private static final long serialVersionUID = 1L;

				// rowCount is read before the append, so it equals the new row's index; with 3
				// rows the new row lands at index 3, which is then selected and opened for editing
				// in column 0.
				public void appendTableRow() {
					int rowCount = RuleVariablesTable.this.getRowCount();
					RuleVariablesTable.this.getTM().appendRow(
							RuleVariable.createNewInstance());

					RuleVariablesTable.this.changeSelection(rowCount, 0, false,
							false);
					// Focus is moved only when editCellAt actually started an editor, for example
					// not when the model marks the cell read-only.
					if (RuleVariablesTable.this.editCellAt(rowCount, 0)) {
						RuleVariablesTable.this.transferFocus();
					}
				}
			};
			addAction.putValue(AbstractAction.NAME, BasePanel
					.getLangString("Repository.businessRules.addParameter"));
			addAction.putValue(AbstractAction.SMALL_ICON,
					ImageServer.getInstance().getImageIcon(
							IconConstants.CONTEXT_MENU_NEW));
		}
	}

	/**
	 * Starts from full read-only mode (no actions) and then lets the model re-enable changes to
	 * variable data only.
	 */
	public void setAllowOnlyVariableDataChange() {
		setReadOnly(true);
		getTM().setAllowOnlyVariableDataChange();
	}

	/**
	 * For COL_VALUE, LIST and XPATH rows get the choice combo box while other options fall back to
	 * the column's default editor. For the criteria column, LIST rows get the list editor and
	 * every other option, including NONE, gets the XPath/regexp editor.
	 */
	public TableCellEditor getCellEditor(int row, int column) {

		if (column == getTM().COL_VALUE) {
			RuleVariable ruleVariable = getTM().getRow(row);

			if (ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.LIST
					|| ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.XPATH) {
				return valueForXPathOrListRestrictionCellEditor;
			}
		} else if (column == getTM().COL_VALUE_RESTRICTION_CRITERIA) {
			RuleVariable ruleVariable = getTM().getRow(row);
			if (ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.LIST) {
				return valueRestrictionListCellEditor;
			} else {
				return valueRestrictionXPathOrRegexpCellEditor;
			}
		}
		return super.getCellEditor(row, column);
	}

	/**
	 * Replaces all rows rather than merging; the rule type is updated after the rows so the option
	 * editor filters for the new rule on its next use.
	 */
	public void setData(List<RuleVariable> variables, RuleData.Type rTypeIn) {
		Tracer.debug("setData: variables: " + variables);

		getTM().deleteAllRows();
		getTM().appendRows(variables);
		this.ruleType = rTypeIn;
	}

	public void clear() {
		getTM().deleteAllRows();
	}

	public void setRuleType(RuleData.Type ruleTypeIn) {
		this.ruleType = ruleTypeIn;
	}

	public void setXPathVersion(String version) {
		this.xPathVersion = version;
	}

	private String getXPathVersion() {
		return xPathVersion;
	}

	public void setOrganigramDocument(Document orgDoc) {
		this.organigramDocument = orgDoc;
	}

	private Document getOrganigramDocument() {
		return this.organigramDocument;
	}

	/**
	 * Returns the model's rows, which are the same RuleVariable objects the editors modify in
	 * place.
	 */
	public List<RuleVariable> getData() {
		return getTM().getRows();
	}

	public RuleVariablesTableModel getTM() {
		return (RuleVariablesTableModel) getModel();
	}

	public AppendRowsAction getAppendRowAction() {
		return addAction;
	}

	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return deleteAction;
	}

	/**
	 * This table offers no edit-row action; callers always receive null.
	 */
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	/**
	 * Builds a fresh property handler holding a copy of each variable's property value, skipping
	 * rows that only wrap a workflow variable.
	 */
	public IBISPropertyHandler getVariableValues() {
		IBISPropertyHandler ph = new IBISPropertyHandler();

		for (RuleVariable variable : getTM().getRows()) {
			if (variable.isWorkflowVariableWrapper()) {
				continue;
			}
			ph.setProperty(variable.getPropertyValue().copy());
		}
		return ph;
	}

	/**
	 * This class provides a combo box editor for selecting the value of the rule variable.
	 */
	private class ValueComboBoxCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID = 1L;

		private JComboBox comboBox;

		public ValueComboBoxCellEditor() {

			super(new JComboBox());

			comboBox = (JComboBox) getComponent();
		}

		/**
		 * The items are rebuilt on every edit because the choices depend on the row, the
		 * organigram document and the XPath version.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {

			comboBox.removeAllItems();

			RuleVariable ruleVariable = ((RuleVariablesTable) table).getTM()
					.getRow(row);

			List<String> choices = ruleVariable.getValueChoices(
					getOrganigramDocument(), getXPathVersion());

			for (String choice : choices) {
				comboBox.addItem(choice);
			}

			comboBox.setSelectedItem(value);

			// An editable LIST row with no choices cannot get a value, so a warning is shown and
			// editing is ended. invokeLater lets the editor start first, so stopCellEditing runs
			// on an active edit.
			if (choices.size() == 0
					&& ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.LIST
					&& getTM().isCellEditable(row, column)) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						IBISMessage
								.getInstance()
								.showWarning(
										BasePanel
												.getLangString("Repository.businessRules.variablesTable.warning.firstAddListItem"));
						ValueComboBoxCellEditor.this.stopCellEditing();
					}
				});
			}

			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);

		}

	}
	
	/**
	 * This class provides combo box cell editor for selecting variable type.
	 */
	private class TypeComboBoxCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID = 1L;
		
		private JComboBox comboBox;
		
		/**
		 * Items are the QNames from RuleVariable.getAvailableTypeNames, fixed once at
		 * construction; the renderer displays each as a QName string with the type icon.
		 */
		public TypeComboBoxCellEditor() {
			
			super(new JComboBox());
			
			comboBox = (JComboBox) getComponent();
			
			comboBox.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
					QName qNameValue = (QName)value;
					setIcon(VariableDefinitionsTable.TYPE_ICON);
					setText(XmlUtil.getQNameString(qNameValue));
					return this;
				}
			});
			
			for (QName typeName : RuleVariable.getAvailableTypeNames()) {
				comboBox.addItem(typeName);
			}
			
		}
		
		/**
		 * Selection comes from the row's variable type name, not from the value passed in by the
		 * table.
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {

			RuleVariable ruleVariable = ((RuleVariablesTable) table).getTM()
					.getRow(row);

			comboBox.setSelectedItem(ruleVariable
					.getVariableType().getTypeName());

			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}
		
	}

	/**
	 * This class provides a custom cell renderer for the rule variable's type name.
	 */
	private class TypeCellRenderer extends DefaultTableCellRenderer {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			QName qNameValue = (QName)value;
			setIcon(VariableDefinitionsTable.TYPE_ICON);
			setText(XmlUtil.getQNameString(qNameValue));
			return this;
		}
		
	}
	
	/**
	 * This class provides a combo box cell editor for editing the value
	 * restriction option of a rule variable.
	 */
	private class ValueRestrictionOptionCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID = 1L;

		private JComboBox comboBox;
		
		private boolean hasXPathItem;

		/**
		 * All four options start in the list with XPATH present, so hasXPathItem is true after
		 * construction. REGEXP is never added here, although
		 * getValueRestrictionOptionFromLocalizedText can map it.
		 */
		public ValueRestrictionOptionCellEditor() {

			super(new JComboBox());
			
			hasXPathItem = false;

			comboBox = (JComboBox) getComponent();

			comboBox.addItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.NONE));
			comboBox.addItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.LIST));
			comboBox.addItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.XPATH));
			comboBox.addItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.WORKFLOW_VAR));

			hasXPathItem = true;
		}

		public Component getTableCellEditorComponent(
				JTable table,
				Object value,
				boolean isSelected,
				int row,
				int column) {
			// XPATH is offered only for TASK_RULE. When re-added it is appended after
			// WORKFLOW_VAR, so its position can differ from the initial order.
			if(ruleType == RuleData.Type.TASK_RULE) {
				if(!hasXPathItem) {
					comboBox.addItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.XPATH));
					hasXPathItem = true;
				}
			} else {
				if(hasXPathItem) {
					comboBox.removeItem(getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption.XPATH));
					hasXPathItem = false;
				}
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}

	}

	
	/**
	 * Shows the restriction list as a read-only, comma-joined text with a browse button; the list
	 * is changed only through the dialog.
	 */
	private class ValueRestrictionListCellEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private JTextField textField;

		private Component listComponent;

		private RuleVariable currentRow;

		public ValueRestrictionListCellEditor() {

			super(new JTextField());

			textField = (JTextField) getComponent();

			textField.setEditable(false);

			listComponent = new BrowsableTextComponent(
					textField,
					BasePanel
							.getLangString("Repository.businessRules.variablesTable.editValueList"),
					new AbstractAction() {

						private static final long serialVersionUID = 1L;

						public void actionPerformed(ActionEvent e) {
							// currentRow is null until the first getTableCellEditorComponent call,
							// so the button does nothing before an edit has begun.
							if (currentRow != null) {
								String ruleVariablePropertyType = PropertyFactory.getInstance().
									getTypeForClass(currentRow.getPropertyValue().getClass());
								RuleVariableValueRestrictionListDialog dialog = new RuleVariableValueRestrictionListDialog(
										RuleVariablesTable.this.getParent(),
										currentRow
												.getValueRestrictionList(),
										ruleVariablePropertyType);

								dialog.pack();
								dialog
										.setLocationRelativeTo(dialog.getOwner());
								dialog.setVisible(true);

								// On OK the new list is written straight into the row object and
								// editing is stopped; on cancel the row stays unchanged and
								// editing continues.
								if (!dialog.isCanceled()) {
									currentRow.setValueRestrictionList(dialog
											.getValues());
									stopCellEditing();
								}
							}

						}
					});

		}

		public Component getTableCellEditorComponent(
				JTable table,
				Object value,
				boolean isSelected,
				int row,
				int column) {

			super.getTableCellEditorComponent(table, value, isSelected, row,
					column);

			// Remembers the row so the dialog button, which has no row argument, can read and
			// update its list.
			currentRow = ((RuleVariablesTable) table).getTM().getRow(row);

			String valuesString = StringUtil.serializeList(currentRow
					.getValueRestrictionList(), ',');

			// Overrides the value set by super so the field shows the row's list, for example
			// "a,b,c", rather than the cell value.
			this.delegate.setValue(valuesString);

			return listComponent;
		}

	}


	/**
	 * This class provides an XPath cell editor (little button and dialog)
	 * for editing the value restriction of a rule variable.
	 */
	private class ValueRestrictionXPathOrRegexpCellEditor extends
			DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		private JTextField textField;

		private Component xPathComponent;

		/**
		 * Set on each edit; getTableCellEditorComponent chooses the component by this row's
		 * option.
		 */
		private RuleVariable currentRow;

		public ValueRestrictionXPathOrRegexpCellEditor() {

			super(new JTextField());

			textField = (JTextField) getComponent();

			xPathComponent = new BrowsableTextComponent(textField, BasePanel
					.getLangString("XMLModuleBtn"), new AbstractAction() {

				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// get the current XPath text
					String currentXPath = textField.getText();

					// open XPath dialog and get the new XPath
					String newXPath = openXPathSelector(currentXPath);
					// if different from old one, set it in the text box and
					// stop cell editing
					// (otherwise do nothing)
					if (!currentXPath.equals(newXPath)) {
						// openXPathSelector returns the unchanged text on cancel, so a differing
						// result means a new XPath was accepted and is committed at once.
						textField.setText(newXPath);
						stopCellEditing();
					}
				}
			});

		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {

			super.getTableCellEditorComponent(table, value, isSelected, row,
					column);

			currentRow = ((RuleVariablesTable) table).getTM().getRow(row);

			// Only XPATH rows get the browse button; other options edit the text field directly.
			if (currentRow.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.XPATH) {
				return xPathComponent;
			} else {
				return textField;
			}

		}

	}

	/**
	 * Builds a BpmRuleXPathAssistantDialog from the rule type, the XPath version and, if set, the
	 * organigram document, shows it, and returns its XPath. A null result or a cancelled dialog
	 * yields currentXPath, which lets the caller detect "no change" by equality.
	 */
	private String openXPathSelector(String currentXPath) {

		// Set old Xpath in Dialog
		String xPathForDialog = currentXPath;

		RuleVariables currentRuleVariables = new RuleVariables();

		BpmRuleXPathAssistantDialog.Builder dialogBuilder =
				new BpmRuleXPathAssistantDialog.Builder(ruleType);
		dialogBuilder.setXPath(xPathForDialog);
		dialogBuilder.setXPathVersion(getXPathVersion());

		// Set rule variables and their values if context present
		if (!(currentRuleVariables.isEmpty())) {
			dialogBuilder.setVariables(currentRuleVariables);
			dialogBuilder
					.setVariableValues(currentRuleVariables
							.getValuesAsPropertyHandler());
		}

		if (getOrganigramDocument() != null) {
			dialogBuilder.setSrcDocument(getOrganigramDocument());
		}

		final XPathAssistantDialog selector = dialogBuilder
				.build(this.getParent(), true);

		selector.pack();
		selector.setLocationRelativeTo(selector.getOwner());
		selector.saveAndShowFrame();

		// Get resulting XPath
		String newXPath = selector.getXPath();
		if (newXPath == null || selector.isCanceled()) {
			newXPath = currentXPath;
		}

		return newXPath;
	}

	@Override
	public String getComponentName() {
		return "RuleVariable";
	}

	/**
	 * The resource key is the fixed prefix plus the enum name, for example
	 * "...valueRestrictionOption.LIST".
	 */
	public static String getLocalizedValueRestrictionOptionText(RuleVariable.ValueRestrictionOption valueRestrictionOption) {
		return BasePanel.getLangString(
				"Repository.businessRules.variablesTable.valueRestrictionOption." + valueRestrictionOption.toString());
	}

	/**
	 * Reverses getLocalizedValueRestrictionOptionText by comparing against the same resource keys,
	 * so both must use matching keys. Unknown text falls back to NONE, and a null argument throws
	 * NullPointerException.
	 */
	public static RuleVariable.ValueRestrictionOption getValueRestrictionOptionFromLocalizedText(String
			optionText) {
		if (optionText.equals(
				BasePanel.getLangString("Repository.businessRules.variablesTable.valueRestrictionOption.NONE"))) {
			return RuleVariable.ValueRestrictionOption.NONE;
		}
		else if (optionText.equals(
				BasePanel.getLangString("Repository.businessRules.variablesTable.valueRestrictionOption.LIST"))) {
			return RuleVariable.ValueRestrictionOption.LIST;
		}
		else if (optionText.equals(
				BasePanel.getLangString("Repository.businessRules.variablesTable.valueRestrictionOption.XPATH"))) {
			return RuleVariable.ValueRestrictionOption.XPATH;
		}
		else if (optionText.equals(
				BasePanel.getLangString("Repository.businessRules.variablesTable.valueRestrictionOption.REGEXP"))) {
			return RuleVariable.ValueRestrictionOption.REGEXP;
		}
		else if (optionText.equals(
				BasePanel.getLangString("Repository.businessRules.variablesTable.valueRestrictionOption.WORKFLOW_VAR"))) {
			return RuleVariable.ValueRestrictionOption.WORKFLOW_VAR;
		}

		return RuleVariable.ValueRestrictionOption.NONE;
	}
}

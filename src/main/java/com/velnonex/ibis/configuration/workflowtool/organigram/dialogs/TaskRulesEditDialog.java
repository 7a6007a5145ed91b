/*
 * Shows a dialog that edits a RulesConfiguration for an organigram document, with one tab for a
 * table of rules (name, XPath, comment) and one for a table of rule sets. The two table models
 * take the lists returned by rulesConfiguration as their rows, and setValueAt writes edits
 * straight into those RuleData and RuleSetData objects. Selecting exactly one rule set row shows a
 * crumb pane of its assigned rules, and adding or removing crumbs writes the crumb names back to
 * that rule set through currentRuleSetData. Opening the rule sets tab rebuilds the
 * assignable-rules combo box from the current rule names, leaving out those already assigned. The
 * XPath column opens a nested XPathDialog that shows the organigram tree, and propertyChange
 * passes rule renames on to the configuration and the crumb pane.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.configuration.ui.SortedComboBoxModel;
import com.velnonex.ibis.configuration.ui.border.ComponentTitledBorder;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.AbstractCrumbPane;
import com.velnonex.ibis.configuration.ui.crumbcomponent.Crumb;
import com.velnonex.ibis.configuration.ui.crumbcomponent.CrumbListener;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextAreaCellEditorWithButton;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditor;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditorWithButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

import org.dom4j.Document;
import org.dom4j.InvalidXPathException;

/**
 * A dialog for editing all task rules in an organigram.
 */
public class TaskRulesEditDialog extends AbstractDialog implements PropertyChangeListener {

	/**
	 * Document given to each XPathDialog's XmlPanel, so XPaths are picked from the organigram's
	 * own tree.
	 */
	protected Document organigram;

	/**
	 * Configuration being edited; getRulesConfiguration returns this same reference, so the caller
	 * sees edits made to its objects.
	 */
	protected RulesConfiguration rulesConfiguration;

	// Organigram tab

	protected IBISJTabbedPane tabbedPane;

	// Rules tab

	protected JPanel rulesPanel;

	/**
	 * Rules tab table; its model reads rows from rulesConfiguration.getRules().
	 */
	protected RulesTable rulesTable;

	/**
	 * Wrapper placed in the rules panel instead of the bare table.
	 */
	protected TableDecorator ruleTableDecorator;

	// Rule Sets tab

	protected JPanel ruleSetsPanel;

	/**
	 * Rule set whose rules the crumb pane shows and whose rule list the crumb listener rewrites;
	 * null means crumb changes are written to no rule set.
	 */
	protected RuleSetData currentRuleSetData;

	/**
	 * Wrapper placed in the centre of the rule sets panel, with 10 pixels of empty space below it.
	 */
	protected TableDecorator ruleSetsTableDecorator;

	/**
	 * Rule sets tab table; its selection decides what the rules management panel shows.
	 */
	protected RuleSetsTable ruleSetsTable;

	/**
	 * Crumb pane plus combo box for assigning rules to the selected rule set; shown only while
	 * exactly one rule set row is selected.
	 */
	protected RulesManagementPanel rulesManagementPanel;

	/**
	 * Returned by isCellEditable in both table models; nothing in this file changes it, so every
	 * cell stays editable.
	 */
	protected boolean editMode = true;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            The parent of the dialog.
	 * @param organigram
	 *            The organigram to display.
	 * @param rulesConfiguration
	 *            The rules configuration to edit.
	 */
	public TaskRulesEditDialog(final Component parent, final Document organigram,
			final RulesConfiguration rulesConfiguration) {
		// Passes the parent to the base dialog before the fields below are set.
		super(parent);
		// Both fields are set before buildDialog so that anything it builds can read organigram
		// and rulesConfiguration.
		this.organigram = organigram;
		this.rulesConfiguration = rulesConfiguration;

		// Builds the dialog's content after the fields it depends on are set.
		buildDialog();
	}

	/**
	 * Returns the current rules configuration.
	 * 
	 * @return The current rules configuration.
	 */
	public RulesConfiguration getRulesConfiguration() {
		// The same object given to the constructor, so it holds every change made through the
		// tables and crumbs.
		return rulesConfiguration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		// Dialog title read from the language resources.
		return getLangString("organigram.task.rules.edit.dialog.title");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#
	 * getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		// Dialog description read from the language resources.
		return getLangString("organigram.task.rules.edit.dialog.description");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#
	 * getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		// Don't use focus
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {

		// Rules table: Check if all rules have names

		ArrayList<RuleData> rules = rulesConfiguration.getRules();
		// Rules are checked first: the first rule with no name set switches to tab 0 (Rules),
		// shows an error and returns the result of showError. For names ["A", ""], tab 0 is
		// selected and the rule sets are never checked.
		for (RuleData ruleData : rules) {
			if (StringUtil.isNotSet(ruleData.getName())) {
				if (tabbedPane.getSelectedIndex() != 0) {
					tabbedPane.setSelectedIndex(0);
				}
				return showError(null, "organigram.task.rules.dialog.rulestable.noRuleNames");
			}
		}

		// RuleSets table: Check if all rule sets have names

		ArrayList<RuleSetData> ruleSets = rulesConfiguration.getRuleSets();
		// Reached only when every rule has a name; the first unnamed rule set selects tab 1 (Rule
		// Sets) before the error.
		for (RuleSetData ruleSetData : ruleSets) {
			if (StringUtil.isNotSet(ruleSetData.getName())) {
				if (tabbedPane.getSelectedIndex() != 1) {
					tabbedPane.setSelectedIndex(1);
				}
				return showError(null, "organigram.task.rules.dialog.rulesetstable.noRulesetNames");
			}
		}

		// Reached only when every rule and every rule set has a name set.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		// Tab index 0 is Rules and 1 is Rule Sets because of the order of the addTab calls;
		// validateDialog and the change listener depend on these indices.
		tabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP,
				JTabbedPane.SCROLL_TAB_LAYOUT).withName("TaskRules");
		// Gives the tabbed pane the dialog's standard input-pane border.
		tabbedPane.setBorder(INPUT_PANE_BORDER);

		// Rules tab
		tabbedPane.addTab(getLangString("organigram.task.rules.dialog.tab.rules"), rulesPanel = createRulesPanel());

		// RuleSets tab
		tabbedPane
				.addTab(getLangString("organigram.task.rules.dialog.tab.rulesets"), ruleSetsPanel = createRuleSetsPanel());

		// RuleSets tab listener to correctly set the assignable rules combo box
		// model
		tabbedPane.addChangeListener(new ChangeListener() {

			// Fires on every tab switch but does work only for the rule sets tab.
			@Override
			public void stateChanged(ChangeEvent e) {
				// The combo box gets a fresh model from the current rule names, because rules may
				// have been added, renamed or deleted on tab 0 since it was last built; assigned
				// names are then removed. With rules A, B, C and B assigned, the combo box offers
				// A and C.
				if (tabbedPane.getSelectedIndex() == 1) {
					rulesManagementPanel.assignableRulesComboBox.setModel(new SortedComboBoxModel(rulesConfiguration
							.getRuleNames()));

					// Remove all assigned rules from assignable rules combo box

					ArrayList<String> assignedRules = rulesManagementPanel.assignedRulesPanel.getRuleNames();
					// Names come from the crumb texts, so only rules shown in the crumb pane are
					// removed from the combo box.
					for (String assignedRule : assignedRules) {
						rulesManagementPanel.assignableRulesComboBox.removeItem(assignedRule);
					}
				}
			}
		});

		// This pane is the dialog's input component.
		return tabbedPane;
	}

	/**
	 * Builds the Rules tab: the rules table in its decorator, centred in a bordered panel.
	 */
	private JPanel createRulesPanel() {
		rulesTable = new RulesTable();
		ruleTableDecorator = new TableDecorator(rulesTable);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(ruleTableDecorator, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Builds the Rule Sets tab: the table on top and the rules management panel below it, hidden
	 * until a rule set is selected.
	 */
	private JPanel createRuleSetsPanel() {
		ruleSetsTable = new RuleSetsTable();
		ruleSetsTableDecorator = new TableDecorator(ruleSetsTable);
		ruleSetsTableDecorator.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		rulesManagementPanel = new RulesManagementPanel();
		rulesManagementPanel.setVisible(false);

		// Keeps the crumb pane and currentRuleSetData in step with the rule set selection.
		ruleSetsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events while a selection is still being dragged are ignored; only
				// the final selection is handled.
				if (!e.getValueIsAdjusting()) {
					int selectedRow = ruleSetsTable.getSelectedRow();
					// With several rows selected the panel is hidden, yet getSelectedRow gives the
					// first selected row, so the crumbs still load that row's rules.
					rulesManagementPanel.setVisible(ruleSetsTable.getSelectedRowCount() == 1);

					if (selectedRow >= 0) {
						RuleSetData ruleSetData = ruleSetsTable.getTM().getRow(selectedRow);
						// Cleared before the crumbs are rebuilt, so the crumb listener doesn't
						// write the cleared or half-filled crumb list into any rule set while
						// removeAllCrumbs and addRules run.
						currentRuleSetData = null;

						rulesManagementPanel.assignedRulesPanel.removeAllCrumbs();
						rulesManagementPanel.assignedRulesPanel.addRules(ruleSetData.getRules());

						// Set only once the crumb pane matches this rule set, so later crumb
						// changes are written to it.
						currentRuleSetData = ruleSetData;
					} else {
						// With no selection, crumb changes are written to no rule set.
						currentRuleSetData = null;
					}
				}
			}
		});

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(ruleSetsTableDecorator, BorderLayout.CENTER);
		panel.add(rulesManagementPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * A panel for managing assigned rules for rule sets.
	 */
	public class RulesManagementPanel extends JPanel {

		/**
		 * Crumbs for the rules assigned to currentRuleSetData.
		 */
		public AssignedRulesPane assignedRulesPanel;

		/**
		 * Rule names that can still be assigned; its model is replaced whenever the rule sets tab
		 * is opened.
		 */
		public IBISJComboBox assignableRulesComboBox;

		/**
		 * Assigns the combo box's selected rule to the current rule set.
		 */
		public IBISJButton assignRuleButton;

		/**
		 * Lays out the crumb pane in the centre and the combo box with the "+" button below it,
		 * under a titled border.
		 */
		public RulesManagementPanel() {
			super(new BorderLayout());

			// Create border

			JLabel titleComponent = new JLabel(getLangString("organigram.task.rules.dialog.tab.rules"));
			titleComponent.setFont(UIManager.getFont("TitledBorder.font"));
			setBorder(new CompoundBorder(new ComponentTitledBorder(titleComponent, this),
					BorderFactory.createEmptyBorder(5, 0, 5, 0)));

			// Create components

			assignedRulesPanel = new AssignedRulesPane();
			assignedRulesPanel.setPreferredSize(new Dimension(400, 55));
			// The first model lists every rule name; the tab change listener later replaces it and
			// removes assigned names.
			assignableRulesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(new SortedComboBoxModel(
					rulesConfiguration.getRuleNames())).withName("AssignableRules");

			assignRuleButton = IBISComponentFactory.createButton("+").withName("AssignRule");
			assignRuleButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The selected name is resolved to a RuleData; a crumb is added only when such
					// a rule exists and no crumb already carries its name, compared without case.
					String newRule = (String) assignableRulesComboBox.getSelectedItem();
					RuleData newRuleData = rulesConfiguration.getRuleDataByName(newRule);

					if (newRuleData != null && !assignedRulesPanel.containsRule(newRuleData)) {
						assignedRulesPanel.addRule(newRuleData);
					}
				}
			});

			assignedRulesPanel.addCrumbListener(new CrumbListener() {

				@Override
				public void crumbAdded(final AbstractCrumbPane crumbPane, final Crumb crumb) {
					// A newly added crumb's name leaves the combo box so it can't be picked twice;
					// the rule set's list is then rebuilt from all crumb names, so it follows
					// crumb order.
					String addedCrumbName = crumb.getText();
					assignableRulesComboBox.removeItem(addedCrumbName);

					if (currentRuleSetData != null) {
						currentRuleSetData
								.setRules(rulesConfiguration
										.getRuleDatasByNames(assignedRulesPanel.getRuleNames()));
					}
				}

				@Override
				public void crumbRemoved(final AbstractCrumbPane crumbPane, final Crumb crumb) {
					// A removed crumb's name goes back into the combo box, and the rule set's list
					// is rebuilt from the crumbs that are left.
					String removedCrumbName = crumb.getText();
					assignableRulesComboBox.addItem(removedCrumbName);

					if (currentRuleSetData != null) {
						currentRuleSetData
								.setRules(rulesConfiguration
										.getRuleDatasByNames(assignedRulesPanel.getRuleNames()));
					}
				}
			});

			// Combo box fills the width and the assign button sits at its right.
			JPanel inputPanel = new JPanel(new BorderLayout());
			inputPanel.add(assignableRulesComboBox, BorderLayout.CENTER);
			inputPanel.add(assignRuleButton, BorderLayout.EAST);

			// Add components

			add(assignedRulesPanel, BorderLayout.CENTER);
			add(inputPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * The crumb pane for assigned rules.
	 */
	private class AssignedRulesPane extends AbstractCrumbPane {

		/**
		 * Crumb pane that holds one crumb per assigned rule, with the rule name as crumb text.
		 */
		public AssignedRulesPane() {
			super(false);
		}

		/**
		 * Crumb texts in crumb order; callers use them as the assigned rule names.
		 */
		public ArrayList<String> getRuleNames() {
			ArrayList<String> result = new ArrayList<String>();

			for (Crumb crumb : getCrumbs()) {
				result.add(crumb.getText());
			}

			return result;
		}

		/**
		 * Compares crumb texts with the rule name ignoring case, so "Alpha" counts as already
		 * assigned when "alpha" is present.
		 */
		public boolean containsRule(final RuleData ruleData) {
			for (Crumb crumb : getCrumbs()) {
				if (crumb.getText().equalsIgnoreCase(ruleData.getName())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Adds one crumb per rule, in list order.
		 */
		public void addRules(final ArrayList<RuleData> rules) {
			for (RuleData ruleData : rules) {
				addRule(ruleData);
			}
		}

		/**
		 * Null rules are skipped; each crumb gets the base pane's default mouse and key listeners,
		 * and its tooltip shows the rule's comment.
		 */
		public void addRule(final RuleData ruleData) {
			if (ruleData != null) {
				Crumb newCrumb = createCrumb(ruleData.getName());
				newCrumb.addMouseListener(getDefaultMouseListener(newCrumb));
				newCrumb.addKeyListener(getDefaultKeyListener(newCrumb));
				newCrumb.setToolTipText(ruleData.getComment());

				addCrumb(newCrumb);
			}
		}

		/**
		 * Removes every crumb whose text matches ruleName ignoring case, not just the first.
		 */
		public void removeRule(final String ruleName) {
			for (Crumb crumb : getCrumbs()) {
				if (crumb.getText().equalsIgnoreCase(ruleName)) {
					removeCrumb(crumb);
				}
			}
		}
	}

	/**
	 * Table for editing all rules.
	 */
	protected class RulesTable extends BaseTable {

		/**
		 * Members
		 */
		private RulesTableModel tm;

		/**
		 * Constructor
		 */
		public RulesTable() {
			// The model is built from the configuration's rule list and kept in tm for typed
			// access.
			setModel(tm = new RulesTableModel(rulesConfiguration.getRules()));
		}

		/**
		 * returns the table model with cast to RulesTableModel
		 * 
		 * @return The rules table model.
		 */
		public RulesTableModel getTM() {
			// Gives the model as RulesTableModel so callers can use getRow, getRows and
			// isRuleNameAlreadyUsed.
			return tm;
		}

		/**
		 * A new editor is made on each call: column 0 is a validated name field, column 1 an XPath
		 * field with a picker button, column 2 the default text area editor; other columns use the
		 * base editor.
		 */
		@Override
		public TableCellEditor getCellEditor(final int row, final int column) {
			// Text field for rule name
			if (column == 0) {
				return new TextFieldCellEditor() {

					@Override
					public boolean isValid(final String value) {
						// Rejects an empty name with an error message and keeps the editor open.
						if (StringUtil.isNotSet(value)) {
							IBISMessage.getInstance().showError(TaskRulesEditDialog.this,
									TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulestable.noRuleName"));
							return false;
						}

						// The edited row is passed so its own current name doesn't count as a
						// clash. With rows "A" and "B", typing "A" into row 1 is rejected, while
						// typing "A" into row 0 is accepted.
						if (tm.isRuleNameAlreadyUsed(value, row)) {
							IBISMessage.getInstance().showError(TaskRulesEditDialog.this,
									TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulestable.ruleNameNotUnique"));
							return false;
						}

						return true;
					}
				};
			}

			// Text field with button for XPath
			if (column == 1) {
				// Kept final because the button's listener reads its text field.
				final TextFieldCellEditorWithButton editor = new TextFieldCellEditorWithButton();

				// Add action listener for editor button

				JButton button = editor.getButtonComponent();
				// The button opens an XPathDialog preloaded with the organigram and the text
				// currently in the field.
				button.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(final ActionEvent e) {
						// The field's current text is both the search field text and the first
						// search.
						JTextField editorComponent = editor.getComponent();
						String currentXPath = editorComponent.getText();

						XPathDialog xPathDialog = new XPathDialog(TaskRulesEditDialog.this);
						xPathDialog.getXmlPanel().setDocument(organigram);
						xPathDialog.setSelectionXpath(currentXPath);
						try {
							// An invalid starting XPath only skips the first search; the dialog
							// still opens with the text in its search field.
							xPathDialog.getXmlPanel().search(currentXPath);
						} catch (InvalidXPathException e1) {
							// do nothing
						}
						// Fixed 600 by 500 size, placed relative to this dialog.
						xPathDialog.setSize(600, 500);
						xPathDialog.setLocationRelativeToOwner();
						xPathDialog.setVisible(true);

						// The result is read after setVisible returns and is written back only if
						// the dialog wasn't canceled; caret 0 makes the start of a long path
						// visible.
						if (!xPathDialog.isCanceled()) {
							editorComponent.setText(xPathDialog.getSelectionXpath());
							editorComponent.setCaretPosition(0);
						}
					}
				});

				return editor;
			}

			if (column == 2) {
				// Comment column uses the default text area editor, attached to this dialog.
				return TextAreaCellEditorWithButton.createDefaultEditor(TaskRulesEditDialog.this);
			}

			return super.getCellEditor(row, column);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.velnonex.ibis.configuration.ui.table.BaseTable#
		 * getAppendRowAction()
		 */
		@Override
		public AppendRowsAction
				getAppendRowAction() {
			// Appends a blank rule row.
			return new AppendNewAction();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction
		 * ()
		 */
		@Override
		public EditRowAction
				getEditSelectedRowAction() {
			// No separate edit action; cells are edited in place.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.velnonex.ibis.configuration.ui.table.BaseTable#
		 * getDeleteSelectedRowsAction()
		 */
		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			// Delete action that asks for confirmation first.
			return new DeleteSelectedAction();
		}

		/**
		 * The append action.
		 */
		private class AppendNewAction extends AppendRowsAction {

			/**
			 * Constructor.
			 */
			public AppendNewAction() {
				// Menu text for appending a rule, read from the language resources.
				super(BasePanel.getLangString("organigram.task.rules.dialog.appendRule"));
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @seecom.velnonex.ibis.configuration.ui.table.actions.
			 * AppendRowsAction#appendTableRow()
			 */
			@Override
			public void appendTableRow() {
				// The new rule has no name yet; if it stays unnamed, validateDialog rejects the
				// dialog.
				tm.appendRow(new RuleData());
			}
		}

		/**
		 * The delete selected action.
		 */
		private class DeleteSelectedAction extends DeleteRowsAction {

			/**
			 * Constructor.
			 */
			public DeleteSelectedAction() {
				// The label is fixed when the action is created: the singular text for exactly one
				// selected row, the plural text otherwise, including zero.
				int[] selectedRows = getSelectedRows();
				putValue(NAME, selectedRows.length == 1 ? getLangString("organigram.task.rules.dialog.deleteRule")
						: getLangString("organigram.task.rules.dialog.deleteRules"));
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
			 * )
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Nothing happens without a selection; the question text is singular for one row
				// and plural for more.
				int[] selectedRows = getSelectedRows();

				if (selectedRows.length > 0) {
					String question = selectedRows.length == 1 ? getLangString("organigram.task.rules.dialog.deleteRuleQuestion")
							: getLangString("organigram.task.rules.dialog.deleteRulesQuestion");

					// After a Yes, the RuleData objects are collected before deleting, because the
					// row indices are no longer valid afterwards; then the configuration is told
					// which rules were deleted.
					if (IBISMessage.getInstance().showQuestion(RulesTable.this, question) == JOptionPane.YES_OPTION) {

						// Get all rule datas which will be deleted

						List<RuleData> deletedRows = getTM().getRows(selectedRows);

						// Delete rows from table

						getBaseTableModel().deleteRows(selectedRows);

						// Inform rules configuration about the deleted rules

						rulesConfiguration.rulesDeleted(deletedRows);
					}
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @seecom.velnonex.ibis.configuration.ui.table.actions.
			 * DeleteRowsAction#getTable()
			 */
			@Override
			protected BaseTable getTable() {
				// Table the base delete action works on.
				return RulesTable.this;
			}
		}

		@Override
		public String getComponentName() {
			// Component name for this table.
			return "Rules";
		}
	}

	/**
	 * Table model for editing all rules.
	 */
	private class RulesTableModel extends AbstractBaseTableModel<RuleData> {

		/**
		 * Header order matches the column indices in getValueAt and setValueAt: 0 name, 1 XPath, 2
		 * comment.
		 */
		public RulesTableModel(final List<RuleData> rules) {
			super(new String[] { TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulestable.column.rule"),
					TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulestable.column.xpath"),
					TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulestable.column.comment") });

			// The list from the configuration becomes this model's row list.
			this.rows = rules;
		}

		@Override
		public Class<RuleData> getRowClass() {
			return RuleData.class;
		}

		@Override
		public Object getValueAt(final RuleData row, final int columnIndex) {
			switch (columnIndex) {
			case 0:
				return row.getName();
			case 1:
				return row.getXpath();
			case 2:
				return row.getComment();
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			// Casts the value to String and writes it into the RuleData at that row; other column
			// indices change nothing.
			RuleData ruleData = getRow(rowIndex);

			if (columnIndex == 0) {
				ruleData.setName((String) aValue);
			}

			if (columnIndex == 1) {
				ruleData.setXpath((String) aValue);
			}

			if (columnIndex == 2) {
				ruleData.setComment((String) aValue);
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Every cell's editability depends only on editMode.
			return editMode;
		}

		/**
		 * Returns <code>true</code> if a rule with the given name exists.
		 * 
		 * @param ruleName
		 *            The name of the rule to find.
		 * @param ignoreRow
		 *            The row to ignore while finding duplicate names.
		 * @return <code>true</code> if a rule with the given name exists,
		 *         otherwise <code>false</code>.
		 */
		public boolean isRuleNameAlreadyUsed(final String ruleName, final int ignoreRow) {
			// Checks every row except ignoreRow with case-sensitive equals, so "Rule" and "rule"
			// are not counted as the same name here.
			for (int row = 0; row < getRowCount(); row++) {
				if (row != ignoreRow) {
					RuleData ruleData = getRow(row);
					if (ruleData.getName().equals(ruleName)) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Dialog for selecting an 'Xpath'.
	 */
	public class XPathDialog extends AbstractDialog {

		/**
		 * Tree and search panel for the organigram; set to null in destruct.
		 */
		private XmlPanel xmlPanel;

		/**
		 * Snapshot of the search field text taken in validateDialog; stays null while the dialog
		 * hasn't been validated.
		 */
		private String selectionXPathAfterValidate;

		/**
		 * Constructor.
		 * 
		 * @param owner
		 *            The owner of the dialog.
		 */
		public XPathDialog(final Dialog owner) {
			// Builds its content after the base dialog is set up with this owner.
			super(owner);

			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			// Dialog title read from the language resources.
			return getLangString("organigram.task.rules.dialog.selectxpath");
		}

		@Override
		protected String getDialogDescription() {
			// No description and no first focus component.
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return null;
		}

		@Override
		protected boolean validateDialog() {
			// Always accepts the dialog; it only saves the search field text as the result.
			selectionXPathAfterValidate = xmlPanel.getSearchFieldComponent().getText();
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			// Read-only XML view whose loading runs in the foreground.
			xmlPanel = new XmlPanel(BasePanel.getLangString("XMLSourceWindow"), Colors.SOURCE_TREE,
					Colors.backgroundColor, Colors.SOURCE_TREE_BACKGROUND);
			xmlPanel.setIOInBackground(false);
			xmlPanel.setEditable(false);

			// Enable xpath search and enable xpath search item

			xmlPanel.setXPathSearchItemEnable(true);
			xmlPanel.setXPathSearchItemSelected(true);

			// Configure tree

			xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);
			xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(false);
			xmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(true);
			xmlPanel.getTreeComponent().setDrag(false);

			// Remove unnecessary menu items

			xmlPanel.setSaveItemEnable(false);
			xmlPanel.setEditableItemEnable(false);

			// The panel to return

			JPanel panel = new JPanel(new BorderLayout());
			// The XML panel fills the returned panel.
			panel.add(xmlPanel, BorderLayout.CENTER);
			return panel;
		}

		/**
		 * Returns the xml panel.
		 * 
		 * @return The xml panel.
		 */
		public XmlPanel getXmlPanel() {
			// Callers use it to set the document and run searches.
			return xmlPanel;
		}

		/**
		 * Sets the xpath to immediately search for.
		 * 
		 * @param xpath
		 *            The xpath to search for.
		 */
		public void setSelectionXpath(final String xpath) {
			// Shows the search field if it is hidden; a null or empty xpath leaves its current
			// text as it is.
			if (!xmlPanel.getSearchFieldComponent().isVisible()) {
				xmlPanel.toggleSearchField();
			}

			if (StringUtil.isSet(xpath)) {
				xmlPanel.getSearchFieldComponent().setText(xpath);
			}
		}

		/**
		 * Returns the selection xpath after this dialog has been validated (only
		 * if the dialog wasn't canceled).
		 * 
		 * @return The xpath search term.
		 */
		public String getSelectionXpath() {
			// Null unless validateDialog has run.
			return selectionXPathAfterValidate;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#destruct()
		 */
		@Override
		protected void destruct() {
			// Base cleanup runs first; then the XML panel is released and the field cleared.
			super.destruct();

			xmlPanel.destruct();
			xmlPanel = null;
		}

		@Override
		public String getComponentName() {
			// Component name for this dialog.
			return "XPath";
		}
	}

	/**
	 * Table for editing all rule sets with their rules.
	 */
	protected class RuleSetsTable extends BaseTable {

		/**
		 * Members
		 */
		private RuleSetsTableModel tm;

		/**
		 * Constructor
		 */
		public RuleSetsTable() {
			// The model is built from the configuration's rule set list and kept in tm for typed
			// access.
			setModel(tm = new RuleSetsTableModel(rulesConfiguration.getRuleSets()));
		}

		/**
		 * returns the table model with cast to RuleSetsTableModel
		 * 
		 * @return The rule sets table model.
		 */
		public RuleSetsTableModel getTM() {
			// Gives the model as RuleSetsTableModel so the selection listener can read the
			// RuleSetData of a row.
			return tm;
		}

		/**
		 * A new editor is made on each call: column 0 is a validated name field and column 1 the
		 * comment text area; other columns use the base editor.
		 */
		@Override
		public TableCellEditor getCellEditor(final int row, final int column) {
			// Text field for rule set name
			if (column == 0) {
				return new TextFieldCellEditor() {

					@Override
					public boolean isValid(final String value) {
						// Rejects an empty rule set name with an error message and keeps the
						// editor open.
						if (StringUtil.isNotSet(value)) {
							IBISMessage.getInstance().showError(TaskRulesEditDialog.this,
									TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulesetstable.noRulesetName"));
							return false;
						}

						// Same duplicate check as for rules: the edited row is skipped and names
						// are compared case-sensitively.
						if (tm.isRuleSetNameAlreadyUsed(value, row)) {
							IBISMessage.getInstance().showError(TaskRulesEditDialog.this,
									TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulesetstable.rulesetNameNotUnique"));
							return false;
						}

						return true;
					}
				};
			}

			if (column == 1) {
				// Comment column uses the default text area editor, attached to this dialog.
				return TextAreaCellEditorWithButton.createDefaultEditor(TaskRulesEditDialog.this);
			}

			return super.getCellEditor(row, column);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.velnonex.ibis.configuration.ui.table.BaseTable#
		 * getAppendRowAction()
		 */
		@Override
		public AppendRowsAction
				getAppendRowAction() {
			// Appends a blank rule set row.
			return new AppendNewAction();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction
		 * ()
		 */
		@Override
		public EditRowAction
				getEditSelectedRowAction() {
			// No separate edit action; cells are edited in place.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seecom.velnonex.ibis.configuration.ui.table.BaseTable#
		 * getDeleteSelectedRowsAction()
		 */
		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			// Delete action that asks for confirmation first.
			return new DeleteSelectedAction();
		}

		/**
		 * The append action.
		 */
		private class AppendNewAction extends AppendRowsAction {

			/**
			 * Constructor.
			 */
			public AppendNewAction() {
				// Menu text for appending a rule set, read from the language resources.
				super(BasePanel.getLangString("organigram.task.rules.dialog.appendRuleSet"));
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @seecom.velnonex.ibis.configuration.ui.table.actions.
			 * AppendRowsAction#appendTableRow()
			 */
			@Override
			public void appendTableRow() {
				// The new rule set has no name yet and no rules; validateDialog rejects it while
				// it stays unnamed.
				tm.appendRow(new RuleSetData());
			}
		}

		/**
		 * The delete selected action.
		 */
		private class DeleteSelectedAction extends DeleteRowsAction {

			/**
			 * Constructor.
			 */
			public DeleteSelectedAction() {
				// Singular label for exactly one selected row, plural otherwise, fixed when the
				// action is created.
				int[] selectedRows = getSelectedRows();
				putValue(NAME, selectedRows.length == 1 ? getLangString("organigram.task.rules.dialog.deleteRuleSet")
						: getLangString("organigram.task.rules.dialog.deleteRuleSets"));
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
			 * )
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Taken again at run time, since the selection may differ from when the label was
				// chosen.
				final int[] selectedRows = getSelectedRows();

				// Return if no row selected

				if (selectedRows.length == 0) {
					return;
				}

				// Show question for deleting selected rule sets

				String question = selectedRows.length == 1 ? getLangString("organigram.task.rules.dialog.deleteRuleSetQuestion")
						: getLangString("organigram.task.rules.dialog.deleteRuleSetsQuestion");

				// Deletes the rows only after a Yes; unlike rule deletion, the configuration gets
				// no separate notice.
				if (IBISMessage.getInstance().showQuestion(RuleSetsTable.this, question) == JOptionPane.YES_OPTION) {
					getBaseTableModel().deleteRows(selectedRows);
				}
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @seecom.velnonex.ibis.configuration.ui.table.actions.
			 * DeleteRowsAction#getTable()
			 */
			@Override
			protected BaseTable getTable() {
				// Table the base delete action works on.
				return RuleSetsTable.this;
			}
		}

		@Override
		public String getComponentName() {
			// Component name for this table.
			return "RuleSets";
		}
	}

	/**
	 * Table model for editing all rule sets with their rules.
	 */
	private class RuleSetsTableModel extends AbstractBaseTableModel<RuleSetData> {

		/**
		 * Two columns: 0 name and 1 comment; the configuration's list becomes the row list.
		 */
		public RuleSetsTableModel(final ArrayList<RuleSetData> rules) {
			super(new String[] { TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulesetstable.column.name"),
					TaskRulesEditDialog.this.getLangString("organigram.task.rules.dialog.rulesetstable.column.comment") });

			this.rows = rules;
		}

		/**
		 * Row type is RuleSetData.
		 */
		@Override
		public Class<RuleSetData> getRowClass() {
			return RuleSetData.class;
		}

		@Override
		public Object getValueAt(final RuleSetData row, final int columnIndex) {
			// Column 0 is the name and column 1 the comment; any other column gives null.
			if (columnIndex == 0) {
				return row.getName();
			}

			if (columnIndex == 1) {
				return row.getComment();
			}

			return null;
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			// Writes the cast String into the rule set at that row; other column indices change
			// nothing.
			RuleSetData ruleData = getRow(rowIndex);

			if (columnIndex == 0) {
				ruleData.setName((String) aValue);
			}

			if (columnIndex == 1) {
				ruleData.setComment((String) aValue);
			}
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {
			// Every cell's editability depends only on editMode.
			return editMode;
		}

		/**
		 * Returns <code>true</code> if a rule set with the given name exists.
		 * 
		 * @param ruleSetName
		 *            The name of the rule set to find.
		 * @param ignoreRow
		 *            The row to ignore while finding duplicate names.
		 * @return <code>true</code> if a rule set with the given name exists,
		 *         otherwise <code>false</code>.
		 */
		public boolean isRuleSetNameAlreadyUsed(final String ruleSetName, final int ignoreRow) {
			// Scans every row except ignoreRow, comparing names with case-sensitive equals.
			for (int row = 0; row < getRowCount(); row++) {
				if (row != ignoreRow) {
					RuleSetData ruleSetData = getRow(row);
					if (ruleSetData.getName().equals(ruleSetName)) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Reacts only to "name" changes whose source is a RuleData; all other events are ignored.
		if (evt.getSource() instanceof RuleData) {
			RuleData ruleData = (RuleData) evt.getSource();

			if (evt.getPropertyName().equals("name")) {
				String oldName = (String) evt.getOldValue();
				String newName = (String) evt.getNewValue();

				// Inform rules configuration about the rule which has been renamed

				rulesConfiguration.ruleRenamed(ruleData, oldName, newName);

				// Replace rule name in crumb in the rules management panel

				rulesManagementPanel.assignedRulesPanel.removeRule(oldName);
				rulesManagementPanel.assignedRulesPanel.addRule(ruleData);
			}
		}
	}

	@Override
	public String getComponentName() {
		// Component name for this dialog.
		return "EditTaskRules";
	}
}

/*
 * Shows each validated EDI rule file as a row in a RuleTable and hands back the files the user
 * ticks through getSelectedRuleFiles. The table field is assigned only in createInputPane.
 * prepareComponents, which fills the table and enables OK only when some file is valid, therefore
 * depends on that pane existing. validRuleFilesFound also picks the description text.
 * validateDialog shows a warning and returns false when nothing is ticked.
 */
package com.velnonex.ibis.configuration.utils.edi;

import com.velnonex.ibis.configuration.admin.monitor.edi.ValidatedEDIRuleFile;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.EDIRuleEditorDialogOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog to display the results of validating EDI rule files
 *
 */
public class RuleValidationResultsDialog extends AbstractDialog {

	private final List<ValidatedEDIRuleFile> ediRuleFileList;
	private final ResourceManager bundle;
	private RuleTable table;

	/**
	 * @param owner the owner of this dialog
	 * @param ediRuleFileList a list of all validated rule files
	 */
	public RuleValidationResultsDialog(final Component owner, final List<ValidatedEDIRuleFile> ediRuleFileList) {
		super(owner);
		this.ediRuleFileList = ediRuleFileList;
		bundle = ResourceManager.getInstance(RuleValidationResultsDialog.class, "bundle");

		// prepareComponents reads table, which stays null until createInputPane has assigned it,
		// so it must come after the dialog is built.
		buildDialog();
		prepareComponents();
		setPersistableDialogBounds(EDIRuleEditorDialogOptions.EDIRuleValidationResultsDialogOptions.Bounds);

	}

	@Override
	public String getDialogTitle() {
		return getLangString("RuleValidationDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		if (validRuleFilesFound()) {
			return getLangString("RuleValidationDialog.Description");
		} else {
			return getLangString("RuleValidationDialog.Description.invalid.file");
		}

	}

	@Override
	protected JComponent createInputPane() {
		// "#" titles the checkbox column. The last header becomes the status column that RuleTable
		// caps at 60 pixels.
		table = new RuleTable(new String[]{
				"#",
				getLangString("RuleTable.Column.PublishRuleFileName"),
				getLangString("RuleTable.Column.ErrorMessage")
		});

		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(new TableDecorator(table), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * fill dialog components.
	 */
	private void prepareComponents() {

		for (ValidatedEDIRuleFile ediRuleFile : ediRuleFileList) {
			// Validity is passed twice, as the starting tick and as the fixed status. Valid files
			// therefore start selected, and invalid ones start unticked and stay locked.
			RuleTableRow row = new RuleTableRow(ediRuleFile.valid(), ediRuleFile.file(), ediRuleFile.valid());
			table.getBaseTableModel().appendRow(row);
		}

		// Without a valid file no row can ever be ticked, so OK stays disabled.
		getOkButton().setEnabled(validRuleFilesFound());
	}

	/**
	 * Checks if at least one file could be validated
	 *
	 * @return {@code true} if there is at least one valid rule file found, {@code false} otherwise
	 */
	private boolean validRuleFilesFound() {
		boolean containsAtLeastOneValidRuleFile = false;
		for (ValidatedEDIRuleFile ediRuleFile : ediRuleFileList) {
			if (ediRuleFile.valid()) {
				containsAtLeastOneValidRuleFile = true;
				break;
			}
		}
		// An empty list yields false, which selects the invalid-file description.
		return !ediRuleFileList.isEmpty() && containsAtLeastOneValidRuleFile;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return table;
	}

	public List<File> getSelectedRuleFiles() {
		// getCheckedRows already keeps only selected rows, so the filter passes them all through.
		// toList returns an unmodifiable list.
		return table.getCheckedRows().stream().filter(RuleTableRow::isSelected).map(this::convertRowFile).toList();

	}

	private File convertRowFile(RuleTableRow ruleTableRow) {
		return ruleTableRow.getFile();
	}

	@Override
	protected boolean validateDialog() {
		// The selection is rebuilt on each call. An empty one shows the Error.EmptySelection
		// warning and blocks acceptance by returning false.
		if (getSelectedRuleFiles().isEmpty()) {
			IBISMessage.getInstance().showWarning(getLangString("Error.EmptySelection"));
			return false;
		}

		return true;
	}

	@Override
	public String getComponentName() {
		return "EDIRulePublishFolderDialog";
	}

	@Override
	protected String getLangString(String key) {
		return bundle.getString(key);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return bundle.getMessage(keyString, params);
	}
}

/*
 * Lets the user edit one processing rule's fail-fast flag and the set of data sources it uses.
 * createInputPane creates the read-only name field, the fail-fast checkbox and a
 * ProcessingRulePropertiesTable bound to the module model. setProcessingRule relies on those
 * fields, so it must follow construction. It loads the rule and adds one table row per data
 * source, each starting ticked. validateDialog requires at least one ticked row and only then
 * writes the flag, plus one DatasourceReference per ticked row, back into the same rule object.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog for editing processing rules.
 */
public class ProcessingRulePropertiesDialog extends AbstractDialog {
	/**
	 * Shows the rule's toString; created disabled, so the name can be seen but not changed here.
	 */
	private IBISJTextField fTxtProcessingRuleName;

	private IBISJCheckBox fCkbFailFast;
	

	/**
	 * Holds one row per data source; its ticked rows decide which data sources the rule keeps.
	 */
	private ProcessingRulePropertiesTable fProcessingRulePropertiesTable;
	/**
	 * The rule being edited; saveProcessingRule writes into this object in place.
	 */
	private ProcessingRule fProcessingRule;

	// the IB-IS module model instance
	private LookupTableModel fModuleModel;

	/**
	 * Create a new processing rule properties dialog.
	 * 
	 * @param parent the parent component
	 * @param moduleModel the current module model
	 */
	public ProcessingRulePropertiesDialog(Component parent, LookupTableModel moduleModel) {
		// The module model is stored before the dialog is built so that the data source table
		// created in createInputPane receives it rather than null.
		super(parent);

		// the module model
		this.fModuleModel = moduleModel;

		// build the dialog
		buildDialog();

		// prepare the components
		prepareComponents();
	}

	@Override
	protected JComponent createInputPane() {
		// -- create main panel ---------------------------------
		final JPanel panel = new JPanel(new PropertyLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);
		// -- create group panels -------------------------------
		final DialogGroupPanel namePanel = new DialogGroupPanel(
				IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Group.ProcessingRule"));
		// -- create labels and fields ----------------------
		// name
		final JLabel lblProcessingRuleName = new JLabel(IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Label.ProcessingRuleName")
				+ ":");
		// Disabled at creation; this field only displays the rule name.
		fTxtProcessingRuleName = IBISComponentFactory.createTextField().withName("ProcessingRuleName");
		fTxtProcessingRuleName.setEnabled(false);
		namePanel.addAsRow(lblProcessingRuleName, fTxtProcessingRuleName);
		// -- add component groups ---------------------
		DialogGroupPanel settingsPanel = createProcessingRuleSettingsPanel();
		DialogGroupPanel tablePanel = new DialogGroupPanel(
				IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Group.UsedDataSources"),
				new BorderLayout());
		// The table gets the module model so that its append action can list existing names and
		// register new data sources there.
		fProcessingRulePropertiesTable = new ProcessingRulePropertiesTable(fModuleModel);
		tablePanel.add(new TableDecorator(fProcessingRulePropertiesTable, 5), BorderLayout.CENTER);

		// Each group spans the full width, so the name, settings and table groups stack top to
		// bottom in that order.
		panel.add(namePanel, "FullRow");
		panel.add(settingsPanel, "FullRow");
		panel.add(tablePanel, "FullRow");

		return panel;
	}

    /**
     * Assigns fCkbFailFast, which setProcessingRule and saveProcessingRule both use, so this must
     * run during input pane creation.
     */
    private DialogGroupPanel createProcessingRuleSettingsPanel() {
        DialogGroupPanel fBackgroundPanel = new DialogGroupPanel(
                IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Group.ProcessingRuleSettings"));
        fCkbFailFast = IBISComponentFactory.createCheckBox(
                IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Checkbox.LookupFailFast")).withName("FailFast");
        fBackgroundPanel.addAsRow(fCkbFailFast);
        return fBackgroundPanel;
    }

	@Override
	protected String getDialogDescription() {
		return IBISLookupClient
				.getLangString("ProcessingRulePropertiesDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return IBISLookupClient
				.getLangString("ProcessingRulePropertiesDialog.Title");
	}

	/**
	 * The checkbox gets first focus because the name field is disabled.
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return fCkbFailFast;
	}

	@Override
	public String getComponentName() {
		return "ProcessingRuleProperties";
	}

	/**
	 * Prepare the components.
	 */
	private void prepareComponents() {
	}

	/**
	 * Set the currently edited processing rule.
	 * 
	 * @param processingRule the processing rule to edit
	 * @param allDatasourcesList the current list of all datasources
	 */
	public void setProcessingRule(ProcessingRule processingRule, List<AbstractDataSource> allDatasourcesList) {
		// save processing rule
		this.fProcessingRule = processingRule;

		// set the processing rule name
		this.fTxtProcessingRuleName.setText(processingRule.toString());

		// set the fail fast setting
		fCkbFailFast.setSelected(processingRule.getIsFailFast());
			
		
		// Every data source in the given list gets a row, and each row starts ticked whatever the
		// rule held before.
		for (AbstractDataSource datasource : allDatasourcesList) {
			ProcessingRulePropertiesTableRow row = new ProcessingRulePropertiesTableRow(datasource);
			row.setUseTable(Boolean.TRUE);
			((ProcessingRulePropertiesTableModel)fProcessingRulePropertiesTable.getBaseTableModel()).appendRow(row);
		}
	}

	@Override
	protected boolean validateDialog() {
		
		//at least one datasource must be selected
		boolean oneDatasourceSelected = false;
		// Example: with three rows and only the second ticked, the loop stops at the second row
		// and passes. Three unticked rows, or no rows at all, show the error and return false.
		List<ProcessingRulePropertiesTableRow> rows = getDatasourceTableRows();
		for (ProcessingRulePropertiesTableRow row : rows) {
			if (row.getUseTable()) {
				oneDatasourceSelected = true;
				break;
			}
		}
		if (!oneDatasourceSelected) {
			String message = IBISLookupClient.getLangString("ProcessingRulePropertiesDialog.Error.ChooseDataSource");
			IBISMessage.getInstance().showError(this, message);
			return false;
		}
		
		// Reached only after the check passes, so a rejected dialog leaves the rule unchanged.
		saveProcessingRule();
		return true;
	}

	/**
	 * Save the current set data to the processing rule.
	 */
	private void saveProcessingRule() {
		// save settings
		fProcessingRule.setIsFailFast(fCkbFailFast.isSelected());

		
		// save used datasources
		List<DatasourceReference> columnList = new ArrayList<DatasourceReference>();
		// Rows are read from the table model, so ticks the user changed are included.
		List<ProcessingRulePropertiesTableRow> tableRows = getDatasourceTableRows();
		for (ProcessingRulePropertiesTableRow row : tableRows) {
			// Boolean.TRUE.equals treats a null flag the same as unticked.
			if (Boolean.TRUE.equals(row.getUseTable())) {
				// Each reference holds only the data source name; the list order follows the table
				// rows.
				DatasourceReference col = new DatasourceReference(row.getTableName());
				columnList.add(col);
			}
		}
		// Replaces the rule's whole list, so sources left unticked are dropped from it.
		fProcessingRule.setColumList(columnList);
	}
	
	/**
	 * @return the names of the selected datasources.
	 */
	public List<String> getSelectedDataSourceNames() {
		// Uses the same filter as saveProcessingRule but only returns names, leaving the rule
		// untouched; it can be read before or after confirmation.
		List<String> dataSources = new ArrayList<String>();
		List<ProcessingRulePropertiesTableRow> rows = getDatasourceTableRows();
		for (ProcessingRulePropertiesTableRow row : rows) {
			if (Boolean.TRUE.equals(row.getUseTable())) {
				dataSources.add(row.getTableName());
			}
		}
		return dataSources;
	}


	/**
	 * Both readers go through the table's base model, which is the
	 * ProcessingRulePropertiesTableModel set in the table constructor.
	 */
	private List<ProcessingRulePropertiesTableRow> getDatasourceTableRows() {
		return ((ProcessingRulePropertiesTableModel) fProcessingRulePropertiesTable
				.getBaseTableModel()).getRows();
	}

}

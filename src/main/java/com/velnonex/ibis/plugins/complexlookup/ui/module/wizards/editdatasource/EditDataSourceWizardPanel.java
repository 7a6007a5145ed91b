/*
 * Provides the first page of the data source wizard, where the name and description are edited.
 * prepareComponents fills the fields from the constructor values. validatePanel rejects an empty
 * name or one already used by another data source. savePanel writes both values under
 * PROPERTY_KEY_NAME and PROPERTY_KEY_DESCRIPTION for EditDataSourceWizard.finishWizard.
 * setNextPanel makes this page able to finish and links it to the database page only for database
 * data sources.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditDataSourceWizardPanel extends DefaultWizardBasePanel {

	public static final String PROPERTY_KEY_NAME = "datasource_name";
	public static final String PROPERTY_KEY_DESCRIPTION = "datasource_description";

	private IBISJTextField fTxtDatasourceName;
	private IBISJTextArea fTxtDatasourceDescription;
	/**
	 * Names of existing data sources; the duplicate check compares against them ignoring case and
	 * needs the list to be non-null.
	 */
	private List<String> fDatasourceNameList;
	/**
	 * The name being edited; it is excluded from the duplicate check, so keeping the name or only
	 * changing its case is accepted.
	 */
	private String fOldDataSourceName;
	private boolean fIsDBDatasource = false;
	private String fComment = "";

	/**
	 * Starts with an empty name and comment, no database page, and no original name to exclude.
	 */
	public EditDataSourceWizardPanel(List<String> datasourceNameList) {
		this(datasourceNameList, "", "", false);
	}

	public EditDataSourceWizardPanel(List<String> datasourceNameList,
			String dataSourceName, String dataSourceComment,
			boolean isDBDatasource) {

		fDatasourceNameList = datasourceNameList;
		fOldDataSourceName = dataSourceName;
		fComment = dataSourceComment;
		fIsDBDatasource = isDBDatasource;
	}

	@Override
	public String getDescription() {
		return IBISComplexLookupClient
				.getLangString("EditDatasourceWizardPanel.Description");
	}

	@Override
	protected void initializePanel() {
		addCentered(createPanel());
	}

	protected JPanel createPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(createDatasourceGeneralInfoPanel(), BorderLayout.CENTER);
		return panel;
	}

	private JPanel createDatasourceGeneralInfoPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				IBISComplexLookupClient
						.getLangString("EditDatasourceWizardPanel.Group.DataSource"),
				new BorderLayout(5, 5));
		JLabel lblDatasourceName = new JLabel(
				IBISComplexLookupClient
						.getLangString("EditDatasourceWizardPanel.Label.DataSourceName")
						+ ":");
		fTxtDatasourceName = IBISComponentFactory.createTextField()
				.withName("DatasourceName");
		fTxtDatasourceName.setAllowWhitespaces(false);
		// The filter pattern targets a leading dot or characters other than letters, digits,
		// hyphen, underscore, dot and space, with the given message as the filter's text.
		fTxtDatasourceName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		JPanel namePanel = new JPanel(new PropertyLayout(5, 5));
		namePanel.add(lblDatasourceName);
		namePanel.add(fTxtDatasourceName);

		JLabel lblDatasourceDescription = new JLabel(
				getLangString("Description") + ":");
		fTxtDatasourceDescription = IBISComponentFactory
				.createTextArea(5, 20).withName("DatasourceDescription");
		fTxtDatasourceDescription.setWrapStyleWord(true);
		JPanel descriptionPanel = new JPanel(new BorderLayout(5, 5));
		descriptionPanel.add(lblDatasourceDescription, BorderLayout.NORTH);
		descriptionPanel.add(
				ScrollPaneFactory.createScrollPane(fTxtDatasourceDescription),
				BorderLayout.CENTER);

		panel.add(namePanel, BorderLayout.NORTH);
		panel.add(descriptionPanel, BorderLayout.CENTER);

		return panel;
	}

	@Override
	protected void prepareComponents() {

		// The fields are refilled from the constructor values each time the page is prepared.
		fTxtDatasourceName.setText(fOldDataSourceName);
		fTxtDatasourceDescription.setText(fComment);

		ComponentUtils.requestFocus(fTxtDatasourceName);
		setNextPanel();
	}

	@Override
	public void savePanel() {
		getModel().setProperty(PROPERTY_KEY_DESCRIPTION,
				fTxtDatasourceDescription.getText());
		getModel().setProperty(PROPERTY_KEY_NAME, fTxtDatasourceName.getText());
	}

	@Override
	protected void setNextPanel() {
		// This page is first marked as able to finish the wizard, and the database page is then
		// added as its successor only for database sources.
		getSequenceManager().setNextFinish(
				EditDataSourceWizard.PANEL_EDIT_DATA_SOURCE);
		if (isDBDatasource()) {
			getSequenceManager().setNext(
					EditDataSourceWizard.PANEL_EDIT_DATA_SOURCE,
					EditDataSourceWizard.PANEL_EDIT_DB_DATA_SOURCE);
		}
	}

	private boolean isDBDatasource() {
		return fIsDBDatasource;
	}

	/**
	 * Returns null when the page is valid, otherwise an error for the first failed check only. For
	 * example, with original name "Orders" and the list ["orders", "Items"], "ORDERS" passes
	 * because it matches the original, while "items" fails as in use.
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		String name = fTxtDatasourceName.getText();
		if (StringUtil.isNotSet(name)) {
			errors.addError(
					IBISComplexLookupClient
							.getLangString("EditDatasourceWizardPanel.Error.DataSourceNameNotSet"),
					fTxtDatasourceName);
			return errors;
		}
		if (existDataSource(name)) {
			errors.addError(
					IBISComplexLookupClient
							.getLangString(
									"EditDatasourceWizardPanel.Error.DataSourceNameInUse",
									new String[] { name }),
					fTxtDatasourceName);
			return errors;
		}
		return null;
	}

	private boolean existDataSource(String newDataSourceName) {
		// An empty name is not a duplicate; validatePanel reports it earlier as not set.
		if (StringUtil.isNotSet(newDataSourceName)) {
			return false;
		}
		if (newDataSourceName.equalsIgnoreCase(fOldDataSourceName)) {
			return false;
		}
		return existDataSourceWithName(newDataSourceName);
	}

	private boolean existDataSourceWithName(String name) {
		// Linear scan that stops at the first name matching regardless of case.
		for (String datasourceName : fDatasourceNameList) {
			if (datasourceName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getComponentName() {
		return "EditDatasource";
	}

}

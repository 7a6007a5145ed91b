/*
 * A wizard page that edits a database connector's settings. Connection details go through an
 * embedded DBConnectionPanel, a radio choice selects plain query, static query or metadata
 * processing, and check boxes hold the remaining options. initializePanel builds the components,
 * prepareComponents loads them from the wizard's module model through setFields, and savePanel
 * writes them back and removes properties that no longer apply. The selected radio button decides
 * which wizard page follows, and validation and the connection test are handed to the embedded
 * connection panel.
 */
package com.velnonex.ibis.plugins.db.ui.module;

import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.db.DBConnectionPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ItemEvent;

public class DBConnectionSettingsModuleWizardPanel extends ConnectorWizardBasePanel {

	private IBISJCheckBox ckbAutoObjTypes, ckbCacheAutoObjTypes;

	private IBISJCheckBox ckbAutoCommit, ckbIgnoreErrors, ckbTrimQueryValue;

	/**
	 * Grouped in createFunctionPanel. The selected button determines the stored "metadata"
	 * property, the static query flag and the next page chosen in setNextPanel.
	 */
	private IBISJRadioButton rBtnProcessMetaDataQuery, rBtnProcessQuery, rBtnProcessStaticQuery;

	private DBConnectionPanel dbConnectionPanel;

	public DBConnectionSettingsModuleWizardPanel() {
		setTitle(getTitle());
	}

	private Component createFunctionPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("DBConnectionSettingsModuleWizardPanel.FunctionPanel.Title"));

		this.rBtnProcessMetaDataQuery = IBISComponentFactory.createRadioButton(getLangString("DBMetaData")).withName("ProcessMetaDataQuery");
		// Each listener acts only on SELECTED, so the deselect event of the previously chosen
		// button changes nothing. Every selection recomputes the following page.
		this.rBtnProcessMetaDataQuery.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// ckbAutoObjTypes is created later, in createSettingsPanel, so none of these
				// listeners may fire before initializePanel has built both group panels. Only the
				// plain query button re-enables the box.
				this.ckbAutoObjTypes.setEnabled(false);
				setNextPanel();
			}
		});

		this.rBtnProcessQuery = IBISComponentFactory.createRadioButton(getLangString("DBConnectorQuery")).withName("ProcessQuery");
		this.rBtnProcessQuery.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				this.ckbAutoObjTypes.setEnabled(true);
				setNextPanel();
			}
		});

		this.rBtnProcessStaticQuery = IBISComponentFactory.createRadioButton(getLangString("DBConnectionSettingsModuleWizardPanel.Button.ProcessStaticQuery")).withName("ProcessStaticQuery");
		this.rBtnProcessStaticQuery.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				this.ckbAutoObjTypes.setEnabled(false);
				setNextPanel();
			}
		});

		// Grouping order differs from display order, where plain query is listed first and
		// metadata last.
		ComponentUtils.group(this.rBtnProcessMetaDataQuery, this.rBtnProcessQuery, this.rBtnProcessStaticQuery);

		panel.addAsRow(this.rBtnProcessQuery);
		panel.addAsRow(this.rBtnProcessStaticQuery);
		panel.addAsRow(this.rBtnProcessMetaDataQuery);

		return panel;
	}

	private Component createSettingsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("DBConnectionSettingsModuleWizardPanel.SettingsPanel.Title"));

		this.ckbAutoObjTypes = IBISComponentFactory.createCheckBox(getLangString("DBConnectorAutoTypeRecognition")).withName("AutoObjTypes");
		// Default before setFields, which replaces it with the stored property and falls back to
		// true.
		this.ckbAutoObjTypes.setSelected(true);

		this.ckbCacheAutoObjTypes = IBISComponentFactory.createCheckBox(getLangString("DBConnectorCacheAutoTypeRecognition")).withName("CacheAutoObjTypes");

		this.ckbAutoCommit = IBISComponentFactory.createCheckBox(getLangString("DBConnectorAutoCommit")).withName("AutoCommit");
		// Ignore errors is enabled only while auto commit is selected. This listener reads
		// ckbIgnoreErrors, which is assigned a few lines below, so it must not fire before then.
		this.ckbAutoCommit.addItemListener(e -> {
			this.ckbIgnoreErrors.setEnabled(this.ckbAutoCommit.isSelected());
		});

		this.ckbIgnoreErrors = IBISComponentFactory.createCheckBox(getLangString("DBConnectorIgnoreErros")).withName("IgnoreErrors");

		this.ckbTrimQueryValue = IBISComponentFactory.createCheckBox(getLangString("DBTrimQuery")).withName("TrimQueryValue");

		panel.addAsRow(this.ckbAutoObjTypes, this.ckbCacheAutoObjTypes);
		panel.addAsRow(this.ckbAutoCommit);
		ComponentUtils.addComponentRelative(panel, this.ckbIgnoreErrors);
		panel.addAsRow(this.ckbTrimQueryValue);

		return panel;
	}

	@Override
	public String getDescription() {
		return getLangString("DBConnectionSettingsModuleWizardPanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("DBConnectionSettingsModuleWizardPanel.Title");
	}

	@Override
	public TestCase getTestCase() {
		// The test runs against whatever the embedded connection panel currently holds, not
		// against the saved model.
		return new TestCase(this) {

			@Override
			public void runTest() throws Exception {
				dbConnectionPanel.testConnection();
			}

		};
	}

	@Override
	public String getWarning() {
		String standardWarning = super.getWarning();
		ModulePropertyHandler mph = getModuleEditorWizard().getModel();
		// Without a module model there is no useISLogDB property to check, so the standard warning
		// is returned unchanged.
		if (mph == null)
			return standardWarning;
		boolean useIsLogDb = mph.getBoolProperty("useISLogDB");

		if (useIsLogDb) {
			return StringUtil.isNotSet(standardWarning) ? standardWarning : getLangString("ModulePropertiesConfiguredInSDUseISLogDB");
		}
		else {
			return standardWarning;
		}
	}

	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();

		this.dbConnectionPanel = new DBConnectionPanel(getWizard(), "DBConnector");
		this.dbConnectionPanel.hideTrimOutputValues(true);

		TestConnectionPanel testPanel = new TestConnectionPanel(this);

		panel.addAsRow(this.dbConnectionPanel);
		panel.addAsRow(testPanel);

		panel.addAsRow(createFunctionPanel());
		panel.addAsRow(createSettingsPanel());

		addScrollable(panel);
	}

	@Override
	protected void prepareComponents() {
		setFields();
	}

	@Override
	protected void disableComponentsInModeView() {
		super.disableComponentsInModeView();
		// The embedded connection panel is switched to view mode separately, in addition to
		// whatever the superclass disables.
		this.dbConnectionPanel.setViewMode();
	}

	private void setFields() {
		// A new DBConnectionModel is wrapped around the module model and handed to the connection
		// panel. savePanel later reads that same object back from the panel.
		DBConnectionModel model = new DBConnectionModel(getModel());

		this.dbConnectionPanel.setModel(model);

		//model has no auto recognition
		this.ckbAutoObjTypes.setSelected(getModel().getBoolProperty("autoTypeRecognition", true));

		//model has no cache auto recognition
		this.ckbCacheAutoObjTypes.setSelected(getModel().getBoolProperty("cacheAutoTypeRecognition", false));

		// The check box is reset first and then set, so its listener sees a change whenever the
		// stored value is true.
		this.ckbAutoCommit.setSelected(false);
		if (model.useAutoCommit()) {
			this.ckbAutoCommit.setSelected(true);
		}
		// Recomputed explicitly because the auto commit listener fires only on an actual change,
		// for example when the box was already false.
		this.ckbIgnoreErrors.setEnabled(this.ckbAutoCommit.isSelected());

		this.ckbIgnoreErrors.setSelected(false);
		if (model.getIgnoreErrors()) {
			this.ckbIgnoreErrors.setSelected(true);
		}

		this.ckbTrimQueryValue.setSelected(model.getTrimQueryValue());

		// Selection is applied in steps, and later steps that select a button take precedence. For
		// an input connector, plain query is disabled and static query is chosen first. Then a
		// true "metadata" property selects metadata, and finally a true useStaticQuery selects
		// static query again.
		this.rBtnProcessQuery.setEnabled(true);
		this.rBtnProcessQuery.setSelected(true);

		if (getModel().isInputConnector()) {
			this.rBtnProcessQuery.setEnabled(false);
			this.rBtnProcessStaticQuery.setSelected(true);
		}

		this.rBtnProcessMetaDataQuery.setSelected(getModel().getBoolProperty("metadata", false));

		this.rBtnProcessStaticQuery.setSelected(model.useStaticQuery());
	}

	@Override
	public void savePanel() {
		DBConnectionModel model = this.dbConnectionPanel.getModel();
		model.setAutoCommit(this.ckbAutoCommit.isSelected());
		model.setIgnoreErrors(this.ckbIgnoreErrors.isSelected());
		model.setTrimQueryValue(this.ckbTrimQueryValue.isSelected());

		getModel().setProperty("metadata", this.rBtnProcessMetaDataQuery.isSelected());
		model.setUseStaticQuery(this.rBtnProcessStaticQuery.isSelected());

		// Connection model properties are merged into the module model before the removals below,
		// so those removals act on the merged set.
		getModel().setProperties(model.getPropertyHandler());

		if (this.rBtnProcessQuery.isSelected()) {
			// When plain query is chosen, a leftover MetaDataToXml output class is dropped and any
			// other output class is kept. The "" default avoids calling equalsIgnoreCase on null.
			if (getModel().getProperty("outputClass", "").equalsIgnoreCase("com.velnonex.ibis.utils.query.MetaDataToXml")) {
				getModel().removeProperty("outputClass");
			}
		}

		if (StringUtil.isNotSet(model.getOutputEncoding())) {
			getModel().removeProperty("encoding");
		}

		// Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
		// a missing property skips this cleanup.
		boolean serverAuthentication = Boolean.parseBoolean(getModel().getProperty("SSLAuthServer"));
		if (serverAuthentication) {
			/**
			 * server authentication = yes, truststore option: aliasText;
			 * Therefore, the keyFile-values are removed
			 */
			if ("aliasText".equalsIgnoreCase(getModel().getProperty("SSLServerAuthOption"))) {
				getModel().removeProperty("SSLTrustStore");
				getModel().removeProperty("SSLTrustStorePass");
			}
			/**
			 * truststore option: keyFile; the aliasText-value is removed
			 */
			else if ("keyFile".equalsIgnoreCase(getModel().getProperty("SSLServerAuthOption"))) {
				getModel().removeProperty("SSLTruststoreAlias");
			}
		}
		boolean clinetAuthentication = Boolean.parseBoolean(getModel().getProperty("SSLAuthClient"));
		if (clinetAuthentication) {
			/**
			 * client authentication = yes, keystore option: aliasText;
			 * Therefore, the keyFile-values are removed
			 */
			if ("aliasText".equalsIgnoreCase(getModel().getProperty("SSLClientAuthOption"))) {
				getModel().removeProperty("SSLKeyStore");
				getModel().removeProperty("SSLKeyStorePass");
			}
			/**
			 * keystore option: keyFile; the aliasText-value is removed
			 */
			else if ("keyFile".equalsIgnoreCase(getModel().getProperty("SSLClientAuthOption"))) {
				getModel().removeProperty("SSLKeystoreAlias");
			}
		}

		// The box is enabled only after the plain query button was selected. Example: with static
		// query chosen the box is disabled, so "autoTypeRecognition" is removed rather than
		// written.
		if (this.ckbAutoObjTypes.isEnabled()) {
			getModel().setProperty("autoTypeRecognition", this.ckbAutoObjTypes.isSelected());
		}
		else {
			getModel().removeProperty("autoTypeRecognition");
		}

		// Nothing in this class disables this box, so the property is normally written.
		if (this.ckbCacheAutoObjTypes.isEnabled()) {
			getModel().setProperty("cacheAutoTypeRecognition", this.ckbCacheAutoObjTypes.isSelected());
		}
		else {
			getModel().removeProperty("cacheAutoTypeRecognition");
		}
	}

	@Override
	protected void setNextPanel() {
		// Registers the page that follows this one, keyed by class name. The default is the output
		// format page, replaced by the metadata page or the static query page when that button is
		// selected.
		String name = DBConnectionSettingsModuleWizardPanel.class.getName();
		String link = DBOutputFormatModuleWizardPanel.class.getName();

		if (this.rBtnProcessMetaDataQuery.isSelected()) {
			link = DBMetadataModuleWizardPanel.class.getName();
		}
		else if (this.rBtnProcessStaticQuery.isSelected()) {
			link = DBStaticQueryModuleWizardPanel.class.getName();
		}

		getSequenceManager().setNext(name, link);
	}

	@Override
	public WizardErrors validatePanel() {
		// Only the connection panel's fields are validated. The radio buttons and check boxes
		// always hold some valid state.
		return this.dbConnectionPanel.validatePanel();
	}
}

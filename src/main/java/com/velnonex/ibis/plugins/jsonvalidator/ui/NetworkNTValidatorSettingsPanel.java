/*
 * Shows the settings of the NetworkNT JSON schema validator as check boxes and a schema version
 * combo box, and converts them to and from a JSONNetworkNTValidatorModel. setFields reads a
 * property handler through the model into the controls, and savePanel builds a new model from the
 * controls and saves it into a ModulePropertyHandler. Two item listeners link controls: the strict
 * keyword box is enabled only while schema verification is selected, and the version combo only
 * while autodetect is off. validatePanel never reports errors.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jsonvalidator.JSONNetworkNTValidatorModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.List;

class NetworkNTValidatorSettingsPanel extends DialogPanel implements ValidatorSettingsPanel {

	private final ResourceManager bundle = ResourceManager.getInstance(getClass(), "bundle");

	private IBISJCheckBox failFastButton;
	private IBISJCheckBox strictKeywordButton;
	private IBISJCheckBox enableSchemaVerificationButton;
	private IBISJCheckBox formatAssertionsButton;
	private IBISJCheckBox autodetectVersion;
	private IBISJComboBox<String> jsonSchemaVersions;

	public NetworkNTValidatorSettingsPanel() {
		initPanel();
	}

	private void initPanel() {
		addAsRow(new HintLabel(getLangString("JSONValidator.NetworkNT.Hint")));
		addAsRow(createSchemaSettingsPanel());
		addAsRow(createValidationSettingsPanel());
	}

	private Component createSchemaSettingsPanel() {
		enableSchemaVerificationButton = IBISComponentFactory.createCheckBox(
			getLangString("JSONValidator.NetworkNT.Settings.EnableSchemaVerification"))
			.withName("enableSchemaValidationButton");
		// The lambda reads strictKeywordButton only when an event fires, and by then the field
		// below has been assigned.
		enableSchemaVerificationButton.addItemListener(
			e -> strictKeywordButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED));
		InfoButtonWithBalloonTip infoButtonSchemaVerification = new InfoButtonWithBalloonTip(
			getLangString("JSONValidator.NetworkNT.Settings.EnableSchemaVerification.Tip"));

		strictKeywordButton = IBISComponentFactory.createCheckBox(
			getLangString("JSONValidator.NetworkNT.Settings.StrictKeywords"))
			.withName("Strict");
		// Starts disabled to match the unselected verification box; item events fire only when the
		// state changes, so if setFields leaves verification unselected, no listener runs and the
		// box stays disabled.
		strictKeywordButton.setEnabled(false);
		InfoButtonWithBalloonTip infoButtonStrictKeyword = new InfoButtonWithBalloonTip(
			getLangString("JSONValidator.NetworkNT.Settings.StrictKeywords.Tip"));

		IBISJPanel strictPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		strictPanel.add(strictKeywordButton);
		strictPanel.add(infoButtonStrictKeyword);

		DialogGroupPanel panel = new DialogGroupPanel(
			getLangString("JSONValidator.NetworkNT.Settings.Schema.Title"));
		panel.addAsRow(createAutodetectPanel(), createJSONSchemaVersionPanel());
		panel.addAsRow(enableSchemaVerificationButton, infoButtonSchemaVerification);
		ComponentUtils.addComponentRelative(panel, strictPanel);
		return panel;
	}

	private Component createAutodetectPanel() {
		autodetectVersion = IBISComponentFactory
			.createCheckBox(
				getLangString("JSONValidator.NetworkNT.Settings.Schema.Version.Autodetect"))
			.withName("VersionAutodetect");
		// setSelected in setFields fires this listener when the state changes, so loading a model
		// with autodetect on disables the combo, and loading it with autodetect off after it was
		// on enables the combo again.
		autodetectVersion.addItemListener(
			e -> jsonSchemaVersions.setEnabled(e.getStateChange() == ItemEvent.DESELECTED));

		DialogPanel panel = new DialogPanel();
		panel.addAsRow(autodetectVersion);
		return panel;
	}

	private Component createJSONSchemaVersionPanel() {
		// Listed newest first; the chosen string is saved as it is unless autodetect is on.
		List<String> versions = List.of("2020_12", "2019_09", "V7", "V6", "V4");
		jsonSchemaVersions = IBISComponentFactory
			.createComboBox(versions.toArray(String[]::new))
			.withName("SchemaVersions");
		// Minimum, preferred and maximum size all get width 100 and the combo's own minimum
		// height, so the combo stays 100 pixels wide whatever the layout.
		int width = 100;
		jsonSchemaVersions.setMinimumSize(
			new Dimension(width, jsonSchemaVersions.getMinimumSize().height));
		jsonSchemaVersions.setPreferredSize(
			new Dimension(width, jsonSchemaVersions.getMinimumSize().height));
		jsonSchemaVersions
			.setMaximumSize(new Dimension(width, jsonSchemaVersions.getMinimumSize().height));

		DialogPanel panel = new DialogPanel();
		panel.addAsRow(
			new IBISJLabel(getLangString("JSONValidator.NetworkNT.Settings.Schema.Version") + ":"),
			jsonSchemaVersions);
		return panel;
	}

	private Component createValidationSettingsPanel() {
		failFastButton = IBISComponentFactory.createCheckBox(
			getLangString("JSONValidator.NetworkNT.Settings.FailFast"))
			.withName("FailFast");
		InfoButtonWithBalloonTip infoButtonFailFast = new InfoButtonWithBalloonTip(
			getLangString("JSONValidator.NetworkNT.Settings.FailFast.Tip"));

		formatAssertionsButton = IBISComponentFactory.createCheckBox(
			getLangString("JSONValidator.NetworkNT.Settings.EnableFormatAssertions"))
			.withName("FormatAssertions");
		InfoButtonWithBalloonTip infoButtonFormatAssertions = new InfoButtonWithBalloonTip(
			getLangString("JSONValidator.NetworkNT.Settings.EnableFormatAssertions.Tip"));

		DialogGroupPanel panel = new DialogGroupPanel(
			getLangString("JSONValidator.NetworkNT.Settings.Validation.Title"));
		panel.addAsRow(failFastButton, infoButtonFailFast);
		panel.addAsRow(formatAssertionsButton, infoButtonFormatAssertions);
		return panel;
	}

	/**
	 * Each value goes through setSelected, which fires the item listeners above, so the enabled
	 * states follow the loaded values; for example, verification true enables the strict box.
	 */
	public void setFields(IBISPropertyHandler propertyHandler) {
		JSONNetworkNTValidatorModel model = new JSONNetworkNTValidatorModel(propertyHandler);
		failFastButton.setSelected(model.isFailFastEnabled());
		autodetectVersion.setSelected(model.isAutodetectVersion());
		jsonSchemaVersions.setSelectedItem(model.getJSONSchemaVersion());
		strictKeywordButton.setSelected(model.isStrictKeywordCheckEnabled());
		enableSchemaVerificationButton.setSelected(model.isSchemaVerificationEnabled());
		formatAssertionsButton.setSelected(model.isFormatAssertionsEnabled());
	}

	@Override
	public WizardErrors validatePanel() {
		// No combination of these settings is rejected, so the errors are always empty.
		return new WizardErrors();
	}

	@Override
	public void savePanel(ModulePropertyHandler propertyHandler) {
		boolean autodetectVersionSelected = autodetectVersion.isSelected();
		// With autodetect on, an empty string is saved as the version instead of the combo's
		// selection.
		String jsonSchemaVersion = autodetectVersionSelected ? ""
			: jsonSchemaVersions.getSelectedItemString();
		final boolean schemaVerificationSelected = enableSchemaVerificationButton.isSelected();
		// The strict flag counts only when verification is on: with verification off and strict
		// checked, false is still saved, which matches the disabled box.
		final boolean strictKeywordCheck = schemaVerificationSelected
			&& strictKeywordButton.isSelected();

		// This panel always passes false as the third argument.
		JSONNetworkNTValidatorModel model = new JSONNetworkNTValidatorModel(
			failFastButton.isSelected(), strictKeywordCheck, false,
			formatAssertionsButton.isSelected(), schemaVerificationSelected,
			autodetectVersionSelected, jsonSchemaVersion);
		model.saveTo(propertyHandler);
	}

	@Override
	protected String getLangString(String key) {
		return bundle.getString(key);
	}

	@Override
	protected String getLangString(String key, Object[] args) {
		return bundle.getMessage(key, args);
	}
}

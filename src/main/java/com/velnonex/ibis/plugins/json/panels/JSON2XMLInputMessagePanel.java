/*
 * Shows the options for converting JSON to XML. Three grouped radio buttons choose generic, domain
 * or XSLT-conform output, and a root-element field is enabled only for domain. A settings row
 * opens InputMessageSettingsDialog, and the settings it returns are kept in an Optional. That
 * Optional stays empty until the model is loaded or the dialog is confirmed. The radio listeners
 * switch the root-element field and the visibility of the settings row. The constructor creates
 * the settings row before the radio buttons and selects generic last, so the listeners find their
 * targets.
 */
package com.velnonex.ibis.plugins.json.panels;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.JSONInputDocumentSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Optional;

import javax.swing.Box;

class JSON2XMLInputMessagePanel extends DialogPanel {

	private final ResourceManager bundle = ResourceManager.getInstance(JSONAdapterClient.class, "bundle");
	/**
	 * Empty means no settings are chosen. The dialog then starts from DEFAULT, and
	 * getDocumentSettings passes the empty value on.
	 */
	private Optional<JSONInputDocumentSettings> inputDocumentSettings = Optional.empty();

	/**
	 * Visible for generic and domain conversion, hidden when XSLT is selected.
	 */
	private DialogPanel inputDocumentSettingsPanel;
	private IBISJRadioButton genericXmlRadioButton;
	private IBISJTextField domainXmlRootElement;
	private IBISJRadioButton domainXmlRadioButton;
	private IBISJRadioButton xsltXmlRadioButton;

	public JSON2XMLInputMessagePanel() {
		super(new BorderLayout(5, 5));

		// Must come before createJSON2XMLPanel, because the radio listeners call setVisible on the
		// panel this creates.
		add(createJSONInputDocumentSettingsButton(), BorderLayout.NORTH);
		add(createJSON2XMLPanel(), BorderLayout.CENTER);

		// Selecting after the listeners are attached fires the generic listener. It disables the
		// root-element field and shows the settings row.
		genericXmlRadioButton.setSelected(true);
	}

	private Component createJSONInputDocumentSettingsButton() {
		final IBISJButton button = IBISComponentFactory.createButton(
				new AbstractToolsetAction("...") {
					@Override
					public void perform(ActionEvent event) {
						// Opens the dialog on the stored settings, or on DEFAULT when none are
						// stored yet.
						JSONInputDocumentSettings settings = inputDocumentSettings.orElse(
								JSONInputDocumentSettings.DEFAULT);
						InputMessageSettingsDialog dialog = new InputMessageSettingsDialog(
								JSON2XMLInputMessagePanel.this, settings);
						dialog.pack();
						dialog.setVisible(true);
						// Cancelling keeps the settings stored before the dialog opened.
						if (dialog.isCanceled()) {
							return;
						}
						inputDocumentSettings = Optional.of(dialog.getDocumentSettings());
					}
				}).withName("InputMessageSettings");
		button.setToolTipText(getLangString("JSONAdapter.InputMessage.Settings.Tooltip"));

		inputDocumentSettingsPanel = new DialogPanel();
		inputDocumentSettingsPanel.addAsRow(new IBISJLabel(
				getLangString("JSONAdapter.InputMessage.Settings") + ":"), button);

		return inputDocumentSettingsPanel;
	}

	private Component createJSON2XMLPanel() {
		genericXmlRadioButton = createGenericXmlButton();
		domainXmlRootElement = createRootElementTextField();
		domainXmlRadioButton = createDomainXmlButton();
		xsltXmlRadioButton = createXsltButton();
		// Groups the three buttons so that exactly one conversion type is selected at a time.
		ComponentUtils.group(genericXmlRadioButton, domainXmlRadioButton, xsltXmlRadioButton);

		InfoButtonWithBalloonTip domainRootElementHelp = 
				IBISComponentFactory.createInfoButtonWithBalloonTip(getLangString("Domain.RootElement.Tip"))
				.withName("DomainBalloonTip");

		DialogGroupPanel groupPanel = new DialogGroupPanel(getLangString("WizardPanelTypeConversionSettings"));
		groupPanel.addAsRow(genericXmlRadioButton);
		groupPanel.addAsRow(domainXmlRadioButton);
		// The 23-pixel strut indents the root-element row under the domain button. The label and
		// help button keep their size while the text field fills the rest.
		groupPanel.addAsRow(Box.createHorizontalStrut(23),
				new DlgCellFixed(new IBISJLabel(getLangString("RootElement.Name") + ":")),
				new DlgCellFilled(domainXmlRootElement),
				new DlgCellFixed(domainRootElementHelp));

		groupPanel.addAsRow(xsltXmlRadioButton);

		return groupPanel;
	}

	private IBISJTextField createRootElementTextField() {
		final IBISJTextField textField = IBISComponentFactory.createTextField().withName("RootElementName");
		textField.setHint(getLangString("HintRootElementNameNotset"));
		textField.setToolTipText(getLangString("RootElement.Name"));
		return textField;
	}

	private IBISJRadioButton createGenericXmlButton() {
		final IBISJRadioButton button = IBISComponentFactory.createRadioButton(
				getLangString("ConversionType.Generic"))
				.withName("Generic");
		// Shows the settings row when selected and hides it when deselected. Disabling the
		// root-element field happens only on selection.
		button.addItemListener((e) -> {
			inputDocumentSettingsPanel.setVisible(e.getStateChange() == ItemEvent.SELECTED);
			if (e.getStateChange() == ItemEvent.SELECTED) {
				domainXmlRootElement.setEnabled(false);
			}
		});
		return button;
	}

	private IBISJRadioButton createDomainXmlButton() {
		final IBISJRadioButton button = IBISComponentFactory.createRadioButton(
				getLangString("ConversionType.Domain"))
				.withName("Domain");

		button.addItemListener((e) -> {
			// Enables the root-element field and shows the settings row only while domain is
			// selected.
			domainXmlRootElement.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			inputDocumentSettingsPanel.setVisible(e.getStateChange() == ItemEvent.SELECTED);
		});

		return button;
	}

	private IBISJRadioButton createXsltButton() {
		final IBISJRadioButton button = IBISComponentFactory.createRadioButton(
				getLangString("XSLT.Conform.XML"))
				.withName("XSLT2XML");

		button.addItemListener((e) -> {
			// Runs on both selection and deselection. The root-element field follows the domain
			// button's state rather than this event.
			domainXmlRootElement.setEnabled(domainXmlRadioButton.isSelected());
			inputDocumentSettingsPanel.setVisible(false);
		});

		return button;
	}

	public void prepareComponents(JSONAdapterModel model) {
		// Domain is checked first, then XSLT. Only otherwise is generic set from the model.
		if (model.isDomainConversion()) {
			domainXmlRadioButton.setSelected(true);
			domainXmlRootElement.setText(model.getRootElementName());
		} else if (model.isXsltConversion()) {
			xsltXmlRadioButton.setSelected(true);
		} else {
			genericXmlRadioButton.setSelected(model.isGenericConversion());
		}

		// Replaces the stored settings with the model's Optional, so the dialog then opens on the
		// loaded values.
		inputDocumentSettings = model.getJSONInputDocumentSettings();
	}

	public Optional<JSONInputDocumentSettings> getDocumentSettings() {
		return inputDocumentSettings;
	}

	/**
	 * Domain is the fallback when neither generic nor XSLT is selected.
	 */
	public JSONAdapterModel.ConversionType getConversionType() {
		if (genericXmlRadioButton.isSelected()) {
			return JSONAdapterModel.ConversionType.TYPE_GENERIC;
		} else if (xsltXmlRadioButton.isSelected()) {
			return JSONAdapterModel.ConversionType.TYPE_XSLT;
		} else {
			return JSONAdapterModel.ConversionType.TYPE_DOMAIN;
		}
	}

	/**
	 * Returns an empty string for generic and XSLT conversion, so a root name is passed on only
	 * for domain.
	 */
	public String getRootElementName() {
		if (domainXmlRadioButton.isSelected()) {
			return domainXmlRootElement.getText();
		} else {
			return "";
		}
	}

	@Override
	protected String getLangString(String i18nKey) {
		return bundle.getString(i18nKey);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return bundle.getMessage(keyString, params);
	}
}

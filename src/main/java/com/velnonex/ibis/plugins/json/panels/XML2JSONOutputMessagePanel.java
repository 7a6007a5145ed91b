/*
 * Lets the user choose how XML is converted to JSON (generic, domain or XSLT-conform) with three
 * radio buttons, and edit output-document settings through a dialog opened from a button row. That
 * row is visible only while the generic option is selected. The settings stay an empty Optional
 * until prepareComponents supplies them from a model or the user confirms the dialog. Callers read
 * the chosen type and settings back through getConversionType and getDocumentSettings.
 */
package com.velnonex.ibis.plugins.json.panels;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.JSONOutputDocumentSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Optional;

/**
 * XML2JSON Step <br>
 * This panel allows select a Conversion Type
 *
 */
class XML2JSONOutputMessagePanel extends DialogPanel {

    private final ResourceManager bundle = ResourceManager.getInstance(JSONAdapterClient.class, "bundle");

    /**
     * Empty means no settings have been chosen yet; the dialog then opens with
     * JSONOutputDocumentSettings.DEFAULT, but the field stays empty unless the user confirms.
     */
    private Optional<JSONOutputDocumentSettings> outputDocumentSettings = Optional.empty();
    private DialogPanel outputDocumentSettingsPanel;
	private IBISJRadioButton genericXmlRadioButton;
	private IBISJRadioButton domainXmlRadioButton;
	private IBISJRadioButton xsltXmlRadioButton;

	public XML2JSONOutputMessagePanel() {
		super(new BorderLayout(5, 5));

        // Must run before createXML2JSONPanel, because the generic button's listener uses
        // outputDocumentSettingsPanel and selecting that button fires the listener at once;
        // reversing the two calls would dereference null.
        add(createJSONOutputDocumentSettingsButton(), BorderLayout.NORTH);
		add(createXML2JSONPanel(), BorderLayout.CENTER);
	}

    private Component createJSONOutputDocumentSettingsButton() {
        IBISJButton button = IBISComponentFactory
            .createButton(new AbstractToolsetAction("...") {

                @Override
                public void perform(ActionEvent e) {

                    JSONOutputDocumentSettings settings = outputDocumentSettings.orElse(JSONOutputDocumentSettings.DEFAULT);
                    OutputMessageSettingsDialog dialog = new OutputMessageSettingsDialog(XML2JSONOutputMessagePanel.this, settings);
                    dialog.pack();
                    dialog.setVisible(true);
                    // On cancel, the previous settings, or the empty Optional, are kept unchanged.
                    if (dialog.isCanceled()) {
                        return;
                    }
                    // Only a confirmed dialog replaces the settings, with a new object built from
                    // the spinner value.
                    outputDocumentSettings = Optional.of(dialog.getDocumentSettings());
                }
            }).withName("OutputMessageSettings");

        outputDocumentSettingsPanel = new DialogPanel();
        outputDocumentSettingsPanel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.OutputMessage.Settings") + ":"), button);
        return outputDocumentSettingsPanel;
    }

    private Component createXML2JSONPanel() {
		genericXmlRadioButton = createGenericXmlButton();
		domainXmlRadioButton = createDomainXmlButton();
		xsltXmlRadioButton = createXsltButton();

		ComponentUtils.group(genericXmlRadioButton, domainXmlRadioButton, xsltXmlRadioButton);

		DialogGroupPanel groupPanel = new DialogGroupPanel(getLangString("WizardPanelTypeConversionSettings"));
		groupPanel.addAsRow(genericXmlRadioButton);
		groupPanel.addAsRow(domainXmlRadioButton);
		groupPanel.addAsRow(xsltXmlRadioButton);

		return groupPanel;
	}

	private IBISJRadioButton createGenericXmlButton() {
		IBISJRadioButton button = IBISComponentFactory.createRadioButton(getLangString("ConversionType.Generic"))
				.withName("Generic");
        // Shows the settings row on SELECTED and hides it on DESELECTED, so its visibility tracks
        // whether generic conversion is chosen.
        button.addItemListener(e -> outputDocumentSettingsPanel.setVisible(e.getStateChange() == ItemEvent.SELECTED));
		// The button starts unselected, so this state change fires the listener above immediately
		// and makes the row visible from the start.
		button.setSelected(true);

		return button;
	}

	private IBISJRadioButton createDomainXmlButton() {
		return IBISComponentFactory.createRadioButton(getLangString("ConversionType.Domain"))
				.withName("Domain");
	}

	private IBISJRadioButton createXsltButton() {
		return IBISComponentFactory.createRadioButton(getLangString("XSLT.Conform.XML"))
            .withName("XSLT2XML");
	}

    public void prepareComponents(JSONAdapterModel model) {
		genericXmlRadioButton.setSelected(model.isGenericConversion());
		domainXmlRadioButton.setSelected(model.isDomainConversion());
		xsltXmlRadioButton.setSelected(model.isXsltConversion());
        // Overwrites any settings chosen earlier in the dialog with whatever the model holds,
        // including an empty Optional.
        outputDocumentSettings = model.getJSONOutputDocumentSettings();
	}

    /**
     * Returned whatever conversion type is selected, even when the settings row is hidden.
     */
    public Optional<JSONOutputDocumentSettings> getDocumentSettings() {
        return outputDocumentSettings;
	}

    public JSONAdapterModel.ConversionType getConversionType() {
		// Checks generic first, then XSLT, and falls back to domain; with no button selected, for
		// example when all three model flags are false, the result is TYPE_DOMAIN.
		if (genericXmlRadioButton.isSelected()) {
            return JSONAdapterModel.ConversionType.TYPE_GENERIC;
		}
		if (xsltXmlRadioButton.isSelected()) {
            return JSONAdapterModel.ConversionType.TYPE_XSLT;
		}

        return JSONAdapterModel.ConversionType.TYPE_DOMAIN;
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

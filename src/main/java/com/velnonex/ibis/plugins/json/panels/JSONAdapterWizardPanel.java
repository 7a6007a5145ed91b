/*
 * Wizard page that edits the properties of a JSON adapter module. Two grouped radio buttons choose
 * the direction, and each selection switches a card panel to the JSON-to-XML or the XML-to-JSON
 * sub-panel. prepareComponents wraps the module's property handler in a JSONAdapterModel. It
 * selects the direction button and loads both sub-panels from the model. savePanel builds a new
 * model from the selected direction and the active sub-panel's values only. It then clears the old
 * properties, copies in the new ones and saves.
 */
package com.velnonex.ibis.plugins.json.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.JSONInputDocumentSettings;
import com.velnonex.ibis.plugins.json.JSONOutputDocumentSettings;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Optional;

/**
 * Wizard Panel to edit the JSONAdapterModel
 */
public class JSONAdapterWizardPanel extends ModuleEditorWizardBasePanel {

	/**
	 * These card names are also the component names of the two direction buttons.
	 */
	private static final String CARD_JSON2XML = "JSON2XML";
	private static final String CARD_XML2JSON = "XML2JSON";

	private final ResourceManager bundle = ResourceManager.getInstance(JSONAdapterClient.class, "bundle");

	private IBISJRadioButton json2XmlRadioButton;
	private IBISJRadioButton xml2JsonRadioButton;

	private CardLayoutPanel cardLayoutPanel;

	private JSON2XMLInputMessagePanel json2XMLConfigurationPanel;
	private XML2JSONOutputMessagePanel xml2JSONConfigurationPanel;

	public JSONAdapterWizardPanel() {
		setTitle(getTitle());
		setDescription(getDescription());
	}

	@Override
	public String getDescription() {
		return getLangString("WizardPanelDescription");
	}

	@Override
	public String getTitle() {
		return getLangString("WizardPanelTitle");
	}

	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();

		panel.addAsRow(createBaseSettingsPanel());
		// The buttons from createBaseSettingsPanel call cardLayoutPanel only when their state
		// changes, and that happens after this panel exists.
		panel.addAsRow(createTypeSelectionPanel());

		panel.normalizeDividerPosition();
		addScrollable(panel);
	}

	private DialogGroupPanel createBaseSettingsPanel() {
		json2XmlRadioButton = createJSON2XMLButton();
		xml2JsonRadioButton = createXML2JSONButton();
		ComponentUtils.group(json2XmlRadioButton, xml2JsonRadioButton);

		final IBISJLabel lblType = new IBISJLabel(getLangString("WizardPanelPluginType") + ":");

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WizardPanelBaseSettings"));
		panel.addAsRow(lblType, new DlgCellFixed(json2XmlRadioButton), new DlgCellFixed(xml2JsonRadioButton));

		return panel;
	}

	private Component createTypeSelectionPanel() {
		json2XMLConfigurationPanel = new JSON2XMLInputMessagePanel();
		xml2JSONConfigurationPanel = new XML2JSONOutputMessagePanel();

		this.cardLayoutPanel = new CardLayoutPanel();
		cardLayoutPanel.addCard(json2XMLConfigurationPanel, CARD_JSON2XML);
		cardLayoutPanel.addCard(xml2JSONConfigurationPanel, CARD_XML2JSON);
		return cardLayoutPanel;
	}

	private IBISJRadioButton createXML2JSONButton() {
		final IBISJRadioButton button =
				IBISComponentFactory.createRadioButton(getLangString("AdapterType.XmlToJson"))
						.withName(CARD_XML2JSON);
		// Only a selection switches the card. The matching deselection of the other button is
		// ignored, so each change shows exactly one card.
		button.addItemListener((e) -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				cardLayoutPanel.showCard(CARD_XML2JSON);
			}
		});
		return button;
	}

	private IBISJRadioButton createJSON2XMLButton() {
		final IBISJRadioButton button =
				IBISComponentFactory.createRadioButton(getLangString("AdapterType.JsonToXml"))
				.withName(CARD_JSON2XML);
		button.addItemListener((e) -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				cardLayoutPanel.showCard(CARD_JSON2XML);
			}
		});
		return button;
	}

	@Override
	protected void prepareComponents() {
		// Reads the current module properties through a JSONAdapterModel built on the wizard's
		// property handler.
		JSONAdapterModel model = new JSONAdapterModel(getModel());

		json2XmlRadioButton.setSelected(model.isJSON2XMLAdapter());
		xml2JsonRadioButton.setSelected(model.isXML2JSONAdapter());

		// Both sub-panels are loaded whatever the direction, so switching direction in the wizard
		// shows the stored values.
		json2XMLConfigurationPanel.prepareComponents(model);
		xml2JSONConfigurationPanel.prepareComponents(model);
	}

	@Override
	public WizardErrors validatePanel() {
		return new WizardErrors(getLangString("MissingInput"));
	}

	@Override
	public void savePanel() {
		// Values from the inactive direction are dropped. Input settings are passed only for JSON
		// to XML and output settings only for XML to JSON, and the root name is empty for XML to
		// JSON.
		final JSONAdapterModel model = new JSONAdapterModel(
				getSelectedType(), getSelectedConversionType(), getRootElementName(),
				getJsonInputDocumentSettings(), getJsonOutputDocumentSettings());

		ModulePropertyHandler propertyHandler = getModel();
		// clear old properties entries to prevent old values lingering
		model.clearPropertyHandler(propertyHandler);
		propertyHandler.setProperties(model.getPropertyHandler());
		// writes back the changed properties
		propertyHandler.save();
	}

	/**
	 * Empty unless JSON to XML is selected, so input settings never reach an XML-to-JSON model.
	 */
	private Optional<JSONInputDocumentSettings> getJsonInputDocumentSettings() {
		return json2XmlRadioButton.isSelected() ?
			json2XMLConfigurationPanel.getDocumentSettings() : Optional.empty();
	}

	private Optional<JSONOutputDocumentSettings> getJsonOutputDocumentSettings() {
		return xml2JsonRadioButton.isSelected() ?
				xml2JSONConfigurationPanel.getDocumentSettings() : Optional.empty();
	}

	private JSONAdapterModel.AdapterType getSelectedType() {
		if (json2XmlRadioButton.isSelected()) {
			return JSONAdapterModel.AdapterType.TYPE_JSON2XML;
		}
		// XML to JSON is the fallback whenever JSON to XML is not selected.
		return JSONAdapterModel.AdapterType.TYPE_XML2JSON;
	}

	/**
	 * Takes the conversion type from whichever sub-panel belongs to the selected direction.
	 */
	private JSONAdapterModel.ConversionType getSelectedConversionType() {
		if (json2XmlRadioButton.isSelected()) {
			return json2XMLConfigurationPanel.getConversionType();
		} else {
			return xml2JSONConfigurationPanel.getConversionType();
		}
	}

	private String getRootElementName() {
		return json2XmlRadioButton.isSelected()
				? json2XMLConfigurationPanel.getRootElementName()
				: "";
	}

	@Override
	protected String getLangString(String keyString) {
		return bundle.getString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params) {
		return bundle.getMessage(keyString, params);
	}
}

/*
 * Builds a wizard page that configures the ZUGFeRD plugin for reading or writing invoices and
 * stores the choices as module properties. The constructor fixes the version-to-namespace map,
 * initializePanel builds the panes in a set order, and prepareComponents copies stored properties
 * into the controls. validatePanel checks the own-namespace input, and savePanel writes the
 * controls back to the model. Read mode shows the version detection pane and write mode the
 * version pane, while both share the namespace and configuration panes; the plugin type is stored
 * as 0 for read and 1 for write.
 */
package com.velnonex.ibis.plugins.zugferd.panels;

import com.google.common.collect.ImmutableMap;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.zugferd.ZUGFeRDPluginConstants;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.event.ItemEvent;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;

import org.dom4j.DocumentHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZUGFeRDPluginWizardPanel provides a configuration wizard for the ZUGFeRD plugin
 * in read and write mode.
 */
public class ZUGFeRDPluginWizardPanel extends ConnectorWizardBasePanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZUGFeRDPluginWizardPanel.class);

    /**
     * The read and write radio buttons share one ButtonGroup, so at most one of them is selected;
     * getPluginType turns this choice into the stored pluginType value.
     */
    private IBISJRadioButton optionReadButton;
    private IBISJRadioButton optionWriteButton;

    /**
     * Choose between automatic version detection and a fixed read version; only the manual option
     * enables zugferdReadVersionComboBox.
     */
    private IBISJRadioButton optionAutomaticVersionButton;
    private IBISJRadioButton optionManualVersionButton;

    /**
     * Enabled and meaningful only in write mode; in read mode it is kept cleared and disabled, and
     * savePanel ignores it.
     */
    private IBISJCheckBox validatePDFA1CheckBox;
    private IBISJCheckBox validateInvoiceCheckBox;

    /**
     * If this field is selected, all meta data of the ZUGFeRD document is extracted.
     */
    private IBISJCheckBox extractMetadataCheckBox;

    /**
     * If this field is selected, the namespace field is enabled and its value is used.<br>
     */
    private IBISJCheckBox setNamespaceCheckBox;
    /**
     * Holds the namespace that is saved when setNamespaceCheckBox is ticked; both version combo
     * listeners overwrite its text with the mapped default on every new selection, whether or not
     * the box is ticked.
     */
    private IBISJTextField namespaceField;

    /**
     * Version selection for read only mode.
     */
    private IBISJComboBox<String> zugferdReadVersionComboBox;

    /**
     * Version selection for write mode.
     */
    private IBISJComboBox<String> zugferdWriteVersionComboBox;

    /**
     * versionPane holds the write version combo and versionDetectionPanel the read detection
     * controls; exactly one of the two is made visible, depending on the plugin type.
     */
    private DialogGroupPanel versionPane;
    private DialogGroupPanel versionDetectionPanel;

    /**
     * Maps the selected version to a default namespace. <br>
     * <table>
     *     <tr>
     *         <td>1.0</td>
     *         <td>{@code urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#}</td>
     *     </tr>
     *     <tr>
     *         <td>2.0</td>
     *         <td>{@code urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#}</td>
     *     </tr>
     *     <tr>
     *         <td>2.1</td>
     *         <td>{@code urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic}</td>
     *     </tr>
     *     <tr>
     *         <td>2.2</td>
     *         <td>{@code urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic}</td>
     *     </tr>
     *     <tr>
     *         <td>2.3</td>
     *         <td>{@code urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic}</td>
     *     </tr>
     * </table>
     */
    private Map<String, String> versionNamespaceMap;

    /**
     * Creates a new Wizard page.
     */
    public ZUGFeRDPluginWizardPanel() {
        setTitle(getI18NString("WizardPanelTitle"));
        setDescription(getI18NString("WizardPanelDescription"));
        // Holds an entry for every item offered by both version combo boxes, so the combo
        // listeners always find a namespace for the selected item; versions 2.1 to 2.3 share one
        // namespace.
        versionNamespaceMap = ImmutableMap.<String, String>builder()
                .put("1.0", "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#")
                .put("2.0", "urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#")
                .put("2.1", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic")
                .put("2.2", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic")
                .put("2.3", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic")
                .build();
    }

    @Override
    protected void initializePanel() {
        // Panes are built before being added because createNamespacePane reads
        // zugferdReadVersionComboBox, which must already exist when the namespace field gets its
        // first text.
        LOGGER.debug("initializePanel()");
        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
        // These two calls only fill fields, unlike the other create methods, which return their
        // pane; initializePanel and the read/write radio listeners then use versionPane and
        // versionDetectionPanel through those fields.
        createZugferdVersionPane();
        createVersionDetectionPane();

        /* Read */
        wizardPanel.add(createPluginTypePane());
        // Both version panes are added to the layout and hidden or shown later by setFields and
        // the radio listeners, rather than being added or removed per mode.
        wizardPanel.add(versionDetectionPanel);

        /* Write */
        wizardPanel.add(versionPane);

        /* Read & Write */
        wizardPanel.add(createNamespacePane());
        wizardPanel.add(createConfigPane());
        add(wizardPanel);
    }

    private void createZugferdVersionPane() {
        // The model starts with its first item, 1.0, selected, so the write combo shows version
        // 1.0 until setFields selects the stored value.
        DefaultComboBoxModel<String> zugferdVersionComboBoxModel = new DefaultComboBoxModel<>(
                new String[] { "1.0", "2.0", "2.1", "2.2", "2.3" });
        zugferdWriteVersionComboBox = IBISComponentFactory.createComboBox(zugferdVersionComboBoxModel).withName("ZugferdVersion");
        // Reacts only to SELECTED events so each change rewrites the namespace once; a change from
        // 1.0 to 2.1, for example, sets the field to the factur-x basic namespace from
        // versionNamespaceMap. The listener uses namespaceField, which createNamespacePane creates
        // later, so the field must exist before any selection change.
        zugferdWriteVersionComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String selectedItemString = (String) e.getItem();
                String namespaceText = versionNamespaceMap.get(selectedItemString);
                namespaceField.setText(namespaceText);
            }
        });
        versionPane = new DialogGroupPanel(getI18NString("ZugferdVersion"), true);
        versionPane.addAsRow(zugferdWriteVersionComboBox);
    }

    private void createVersionDetectionPane() {
        LOGGER.debug("createVersionREaderPane()");

        // A separate model instance keeps the read and write combos independent, so choosing a
        // version in one does not change the selection in the other.
        DefaultComboBoxModel<String> zugferdVersionComboBoxModel = new DefaultComboBoxModel<>(
                new String[] { "1.0", "2.0", "2.1", "2.2", "2.3" });
        zugferdReadVersionComboBox = IBISComponentFactory.createComboBox(zugferdVersionComboBoxModel).withName("ZugferdVersion");
        // Same namespace update as the write combo; with manual detection, a version chosen here
        // replaces the namespace text with that version's default.
        zugferdReadVersionComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String selectedItemString = (String) e.getItem();
                String namespaceText = versionNamespaceMap.get(selectedItemString);
                namespaceField.setText(namespaceText);
            }
        });
        optionAutomaticVersionButton = new IBISJRadioButton(getI18NString("OptionAutomaticVersion"));
        // Automatic detection is the initial choice, which matches the combo not yet being
        // disabled only until setFields sets its enabled state from the stored
        // ManualVersionDetection flag.
        optionAutomaticVersionButton.setSelected(true);
        // The radio listeners only toggle the combo's enabled state; setFields sets that state
        // itself when it selects a button from stored values.
        optionAutomaticVersionButton.addActionListener(e -> zugferdReadVersionComboBox.setEnabled(false));

        optionManualVersionButton = new IBISJRadioButton(getI18NString("OptionManualVersion"));
        optionManualVersionButton.setSelected(false);
        optionManualVersionButton.addActionListener(e -> zugferdReadVersionComboBox.setEnabled(true));

        ButtonGroup optionGroup = new ButtonGroup();
        optionGroup.add(optionAutomaticVersionButton);
        optionGroup.add(optionManualVersionButton);

        versionDetectionPanel = new DialogGroupPanel(getI18NString("PaneVersionDetection"));
        versionDetectionPanel.addAsRow(optionAutomaticVersionButton);

        // The manual option and its version combo share one row so the combo sits beside the
        // option it depends on.
        versionDetectionPanel.addAsRow(optionManualVersionButton, zugferdReadVersionComboBox);
    }

    /**
     * Creates the {@link DialogGroupPanel} for common configuration values provided in the
     * wizard.
     *
     * @return the dialog group panel for common configuration values of the plugin
     */
    private IBISJPanel createConfigPane() {
        LOGGER.debug("createConfigPane()");

        // Both checkboxes start cleared here and are set from the stored validateInvoice and
        // extractAllMetaData properties in setFields, defaulting to false there too.
        validateInvoiceCheckBox = IBISComponentFactory.createCheckBox(getI18NString("OptionValidateInvoice")).withName("ValidateInvoiceCheckBoxRead");
        validateInvoiceCheckBox.setSelected(false);

        extractMetadataCheckBox = IBISComponentFactory.createCheckBox(getI18NString("OptionExtractAllMetadata")).withName("ExtractMetadataCheckBox");
        extractMetadataCheckBox.setSelected(false);

        DialogGroupPanel panel = new DialogGroupPanel(getI18NString("PaneConfigure"));
        panel.addAsRow(validateInvoiceCheckBox);
        panel.addAsRow(extractMetadataCheckBox);

        return panel;
    }

    /**
     * Creates the DialogGroupPanel for the specific namespace of ZUGFeRD document.<br>
     * A checkbox for the usage of an own namespace and a text field for the namespace.
     * If the checkbox is not checked, a default namespace for the selected version is used.
     *
     * @return the dialog group panel with a checkbox for the usage of an own namespace
     * and its text field
     */
    private IBISJPanel createNamespacePane() {
        setNamespaceCheckBox = IBISComponentFactory.createCheckBox(getI18NString("OptionSetZUGFeRDNamespace")).withName("SetNamespaceCheckBox");

        // Created with 5 columns and disabled below until the own-namespace box is ticked.
        namespaceField = IBISComponentFactory.createTextField(5).withName("ZUGFeRDNamespace");

        // At this point the read combo still has its default selection 1.0, so the field starts
        // with the 1.0 namespace; setFields later replaces it from the stored property.
        String namespaceText = "1.0".equals(zugferdReadVersionComboBox.getSelectedItemString())
                ? "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#"
                : "urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#";
        namespaceField.setText(namespaceText);

        namespaceField.setEnabled(false);

        // Ticking the box enables the field for an own namespace; clearing it disables the field
        // but leaves its text, and savePanel then stores a version default instead.
        setNamespaceCheckBox.addActionListener(e -> namespaceField.setEnabled(setNamespaceCheckBox.isSelected()));

        DialogGroupPanel panel = new DialogGroupPanel(getI18NString("PaneConfigureNamespace"));
        panel.addAsRow(setNamespaceCheckBox);
        panel.addAsRow(new IBISJLabel(getI18NString("OptionZUGFeRDNamespace")), namespaceField);

        return panel;
    }

    /**
     * Creates the DialogGroupPanel for choosing a plugin type: Read or Write operation.
     *
     * @return the dialog group panel with a radio button for read operation and write operation
     */
    private IBISJPanel createPluginTypePane() {
        LOGGER.debug("createPluginTypePane()");

        validatePDFA1CheckBox = IBISComponentFactory.createCheckBox(getI18NString("OptionValidatePDFA1")).withName("ValidatePDFA1CheckBox");
        validatePDFA1CheckBox.setSelected(true);
        validatePDFA1CheckBox.setSelected(false);
        validatePDFA1CheckBox.setEnabled(false);

        optionReadButton = new IBISJRadioButton(getI18NString("OptionRead"));
        optionReadButton.setSelected(true);
        // A click on Read shows the detection pane, hides the write version pane and clears and
        // disables the PDF/A-1 check, since savePanel stores validateInputPdf as true in read mode
        // regardless of the box.
        optionReadButton.addActionListener(e -> {
            versionDetectionPanel.setVisible(true);
            versionPane.setVisible(false);
            validatePDFA1CheckBox.setEnabled(false);
            validatePDFA1CheckBox.setSelected(false);
        });

        optionWriteButton = new IBISJRadioButton(getI18NString("OptionWrite"));
        optionWriteButton.setSelected(false);
        // A click on Write reverses the pane visibility and enables and ticks the PDF/A-1 check as
        // its default for write mode.
        optionWriteButton.addActionListener(e -> {
            versionDetectionPanel.setVisible(false);
            versionPane.setVisible(true);
            validatePDFA1CheckBox.setEnabled(true);
            validatePDFA1CheckBox.setSelected(true);
        });

        ButtonGroup optionGroup = new ButtonGroup();
        optionGroup.add(optionReadButton);
        optionGroup.add(optionWriteButton);

        DialogGroupPanel panel = new DialogGroupPanel(getI18NString("PanePluginType"));
        panel.addAsRow(optionReadButton);
        panel.addAsRow(optionWriteButton);
        panel.addAsRow(validatePDFA1CheckBox);

        return panel;
    }

    @Override
    protected void prepareComponents() {
        LOGGER.debug("prepareComponents()");
        // Runs setFields so the controls reflect the model each time the page is prepared, after
        // initializePanel has created them.
        setFields();
    }

    private void setFields() {
        LOGGER.debug("setFields()");
        ModulePropertyHandler model = getModel();

        // A missing pluginType counts as 0, so a new module opens in read mode; any value other
        // than 0 is treated as write mode.
        boolean isReadMode = model.getIntProperty("pluginType", 0) == 0;
        if (isReadMode) {
            versionDetectionPanel.setVisible(true);
            versionPane.setVisible(false);
            optionReadButton.setSelected(true);
            validatePDFA1CheckBox.setSelected(false);
            validatePDFA1CheckBox.setEnabled(false);

            // Selects the matching radio button and sets the combo's enabled state directly,
            // giving the same result the button's listener would give on a click.
            boolean manualVersionDetection = model.getBoolProperty("ManualVersionDetection");
            if (manualVersionDetection) {
                optionManualVersionButton.setSelected(true);
                zugferdReadVersionComboBox.setEnabled(true);
            } else {
                optionAutomaticVersionButton.setSelected(true);
                zugferdReadVersionComboBox.setEnabled(false);
            }

            // With no stored version the combo shows 1.0. The selection can fire the combo's item
            // listener, which rewrites namespaceField, so the stored namespace is applied only
            // further down.
            zugferdReadVersionComboBox.setSelectedItem(model.getProperty("zugferdVersion", "1.0"));
        } else {
            optionWriteButton.setSelected(true);
            versionDetectionPanel.setVisible(false);
            versionPane.setVisible(true);
            validatePDFA1CheckBox.setEnabled(true);

            // In write mode the read radio buttons and read combo keep whatever state they already
            // had.
            zugferdWriteVersionComboBox.setSelectedItem(model.getProperty("zugferdVersion", "1.0"));

            // validateInputPdf defaults to true here, which matches the write-mode default set by
            // the Write button listener.
            validatePDFA1CheckBox.setSelected(model.getBoolProperty("validateInputPdf", true));
        }

        /* Read & Write */
        validateInvoiceCheckBox.setSelected(model.getBoolProperty("validateInvoice", false));
        extractMetadataCheckBox.setSelected(model.getBoolProperty("extractAllMetaData", false));

        // Runs after both version selections so the stored namespace replaces any text the combo
        // listeners wrote; a known default namespace leaves the own-namespace box cleared and the
        // field disabled.
        String namespace = model.getProperty("zugferdNamespace");
        if ("urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#".equals(namespace)) {
            namespaceField.setText("urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#");
            namespaceField.setEnabled(false);
            setNamespaceCheckBox.setSelected(false);
        } else if ("urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#".equals(namespace)) {
            namespaceField.setText("urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#");
            namespaceField.setEnabled(false);
            setNamespaceCheckBox.setSelected(false);
        } else if ("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic".equals(namespace)) {
            namespaceField.setText("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
            namespaceField.setEnabled(false);
            setNamespaceCheckBox.setSelected(false);
        } else if ("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic".equals(namespace)) {
            namespaceField.setText("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
            namespaceField.setEnabled(false);
            setNamespaceCheckBox.setSelected(false);
        } else if ("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic".equals(namespace)) {
            namespaceField.setText("urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
            namespaceField.setEnabled(false);
            setNamespaceCheckBox.setSelected(false);
        } else {
            /* Own namespace: show the stored value, or the version 1.0 namespace if none is set */
            namespaceField.setText(namespace != null ? namespace : "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#");
            namespaceField.setEnabled(true);
            setNamespaceCheckBox.setSelected(true);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        LOGGER.debug("validatePanel()");
        WizardErrors errors = new WizardErrors(getI18NString("MissingInput"));

        // The only check on the page: a ticked own-namespace box with empty text is reported
        // against namespaceField; text made only of spaces passes because isEmpty counts them.
        if (setNamespaceCheckBox.isSelected() && namespaceField.getText().isEmpty()) {
            errors.addError(getI18NString("ErrorMissingNamespace"), namespaceField);
        }

        return errors;
    }

    @Override
    public void savePanel() {
        LOGGER.debug("savePanel()");
        // Delegates to the public overload, which takes the model as a parameter so properties can
        // be written to any ModulePropertyHandler.
        savePanel(getModel());
    }

    public void savePanel(ModulePropertyHandler model) {

        /* Check Read/Write operation */
        int pluginType = getPluginType();

        model.setProperty(new IntegerProperty("pluginType", pluginType));

        // Written before the version branches; in read mode validateInputPdf is always stored as
        // true.
        setValidatePdfProperty(model, pluginType);

        /* Read */
        if (pluginType == 0) {
            boolean manualVersionDetection;
            // In automatic mode zugferdVersion is not written, so the model keeps whatever version
            // it held before, and setNamespaceProperty picks its default from that value or from
            // 1.0 if none is stored.
            if (optionAutomaticVersionButton.isSelected()) {
                //ZUGFeRD version detection
                manualVersionDetection = false;
            } else {
                //Set manual ZUGFeRD version
                manualVersionDetection = true;
                // Only manual read mode stores the read combo's version; write mode stores the
                // write combo's version below.
                model.setProperty("zugferdVersion", zugferdReadVersionComboBox.getSelectedItemString());
            }
            model.setProperty(new BooleanProperty("ManualVersionDetection", manualVersionDetection));
        } else {

            /* Write */
            model.setProperty("zugferdVersion", zugferdWriteVersionComboBox.getSelectedItemString());
        }

        model.setProperty("validateInvoice", validateInvoiceCheckBox.isSelected());
        model.setProperty("extractAllMetaData", extractMetadataCheckBox.isSelected());

        // Must run after zugferdVersion is written, because setNamespaceProperty reads the version
        // back from the model to choose a default namespace.
        setNamespaceProperty(model);

        // Stores an XML document with an empty root element under invoice on every save, replacing
        // any earlier value.
        model.setProperty(new XMLDocumentProperty("invoice", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root/>"));
        setZugferdMetadataProperty(model);
    }

    /**
     * Get the plugin type according to the selected option:<br>
     * Read operation is mapped to 0.<br>
     * Write operation is mapped to 1.<br>
     *
     * @return 0 for read operation or 1 for write operation
     */
    private int getPluginType() {
        /* Default is read */
        int pluginType = 0;

        // Returns 1 only when Write is selected and Read is not; if neither button is selected the
        // default 0 keeps read mode.
        if (!optionReadButton.isSelected() && optionWriteButton.isSelected()) {
            pluginType = 1;
        }

        return pluginType;
    }

    private void setValidatePdfProperty(ModulePropertyHandler model, int pluginType) {
        if (pluginType == 1) {
            // Only write mode stores the checkbox value; read mode stores true whatever the box
            // shows.
            model.setProperty("validateInputPdf", validatePDFA1CheckBox.isSelected());
        } else {
            model.setProperty("validateInputPdf", true);
        }
    }

    private void setNamespaceProperty(ModulePropertyHandler model) {
        // Reads the version that savePanel has just stored, or 1.0 if none is present.
        String zugferdVerion = model.getProperty("zugferdVersion", "1.0");
        // A ticked box stores the field text as it is; otherwise the version picks a default, for
        // example 2.2 gives the factur-x basic namespace.
        if (setNamespaceCheckBox.isSelected()) {
            model.setProperty("zugferdNamespace", namespaceField.getText());
        } else if ("1.0".equals(zugferdVerion)) {
            model.setProperty("zugferdNamespace", "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#");
        } else if ("2.1".equals(zugferdVerion)) {
            model.setProperty("zugferdNamespace", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
        } else if ("2.2".equals(zugferdVerion)) {
            model.setProperty("zugferdNamespace", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
        } else if ("2.3".equals(zugferdVerion)) {
            model.setProperty("zugferdNamespace", "urn:cen.eu:en16931:2017#compliant#urn:factur-x.eu:1p0:basic");
        } else {
            // Version 2.0 and any version not matched above get the 2p0 namespace.
            model.setProperty("zugferdNamespace", "urn:zugferd:pdfa:CrossIndustryDocument:invoice:2p0#");
        }
    }

    /**
     * Creates a {@link MapProperty} for the meta attributes of the ZUGFeRD document
     * and stores it as XML document property in the model.
     *
     * @param model  the ModulePropertyHandler for setting the property
     */
    private void setZugferdMetadataProperty(ModulePropertyHandler model) {
        // The four entries are fixed values and do not depend on the controls, so every save
        // writes the same metadata.
        MapProperty zugferdMetadataProperty = new MapProperty("zugferdMetaData");
        zugferdMetadataProperty.setProperty(new StringProperty("ConformanceLevel", "BASIC"));
        zugferdMetadataProperty.setProperty(new StringProperty("DocumentFileName", "ZUGFeRD-invoice.xml"));
        zugferdMetadataProperty.setProperty(new StringProperty("DocumentType", "INVOICE"));
        zugferdMetadataProperty.setProperty(new StringProperty("Version", "1.0"));

        XMLDocumentProperty zugferdMetadataXMLProperty = new XMLDocumentProperty("zugferdMetaData");
        // toElement turns the map into a dom4j element, which becomes the root of a new document
        // stored under the same zugferdMetaData name.
        zugferdMetadataXMLProperty.setValue(DocumentHelper.createDocument(zugferdMetadataProperty.toElement()));

        model.setProperty(zugferdMetadataXMLProperty);
    }

    private static String getI18NString(String key) {
        // The lookup for the debug message is made only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("key: {} Resource string: {}", key, ZUGFeRDPluginConstants.RES.getString(key));
        }

        String result = ZUGFeRDPluginConstants.RES.getString(key);
        // Falls back to the key itself when the resource lookup returns null, so a missing text
        // still shows something readable in the wizard.
        return result != null ? result : key;
    }
}

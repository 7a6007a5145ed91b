/*
 * Wizard page that configures a CSV conversion module: direction (csv2xml or xml2csv), encoding,
 * field delimiter, text qualifier, and the column-names and trim options. initializePanel builds
 * three grouped sections, and the XML section is shown only while CSV to XML is selected. In edit
 * and view mode, setFields loads the csv.* properties from the module model into the controls, and
 * savePanel writes the same keys back, so the two methods must stay in step.
 */
package com.velnonex.ibis.plugins.csv.ui.wizards.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

public class CSVAdapterModuleWizardPanel extends ModuleEditorWizardBasePanel {

    /**
     * Values stored under csv.Type: index 0 is written when the CSV to XML button is selected, and
     * index 1 otherwise.
     */
    private static final String[] TYPES = new String[] { "csv2xml", "xml2csv" };

    /**
     * Preset text qualifiers; the combo is editable, so any other string can be entered as well.
     */
    private static final String[] MARKER = new String[] { "", "\"", "'", "#" };

    /**
     * Preset field delimiters; a stored delimiter that is not in this list is appended to the
     * combo when it is loaded.
     */
    private static final String[] DELIMITERS = new String[] { ";", ",", ":", "-" };

    private IBISJComboBox cmbEncoding;
    private IBISJComboBox cmbDelimiter;
    private IBISJComboBox cmbMarker;

    private IBISJRadioButton rBtnCsv2Xml;
    private IBISJRadioButton rBtnXml2Csv;

    private IBISJCheckBox ckbUseAsColumnNames;
    private IBISJCheckBox ckbTrimValues;

    /**
     * Kept as a field because the type button's listener toggles its visibility.
     */
    private DialogGroupPanel xmlSettingsPanel;

    @Override
    public String getTitle() {
        return getLangString("CSVAdapterTitle");
    }

    @Override
    public String getDescription() {
        return getLangString("CSVAdapterDesc");
    }

    @Override
    protected void initializePanel() {
        DialogPanel containerPanel = new DialogPanel();
        containerPanel.addAsRow(createBaseSettingsPanel());
        containerPanel.addAsRow(createCsvSettingsPanel());
        // Must be assigned before the radio button is selected below: selecting the button fires
        // the listener, which dereferences this panel, and that same event makes the XML section
        // visible at the start.
        xmlSettingsPanel = createXmlSettingsPanel();
        containerPanel.addAsRow(xmlSettingsPanel);

        rBtnCsv2Xml.setSelected(true);

        addScrollable(containerPanel);

    }

    private DialogGroupPanel createBaseSettingsPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("CSVAdapterBaseConfig"));
        JLabel lblType = new JLabel(getLangString("CSVAdapterType") + ":");
        DialogPanel typePanel = new DialogPanel();
        rBtnCsv2Xml = IBISComponentFactory.createRadioButton(getLangString("CSVAdaptercsv2xml")).withName("Csv2Xml");
        rBtnCsv2Xml.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The section is visible exactly while this button is selected; the other button
                // needs no listener of its own as long as selecting it deselects this one.
                xmlSettingsPanel.setVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        rBtnXml2Csv = IBISComponentFactory.createRadioButton(getLangString("CSVAdapterxml2csv")).withName("Xml2Csv");
        ComponentUtils.group(rBtnCsv2Xml, rBtnXml2Csv);
        typePanel.addAsRow(rBtnCsv2Xml, rBtnXml2Csv);
        panel.addAsRow(lblType, typePanel);

        return panel;
    }

    private DialogGroupPanel createCsvSettingsPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("CSVAdapterCSVConfig"));

        JLabel lblEncoding = new JLabel(getLangString("CSVAdapterEncoding") + ":");
        cmbEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");

        // Same default encoding that setFields falls back to when csv.Encoding is absent.
        cmbEncoding.setSelectedItem("ISO-8859-1");
        cmbEncoding.setAutoCompleteCaseSensitive(true);

        panel.addAsRow(lblEncoding, cmbEncoding);

        //Delimiter
        JLabel lblDelimiter = new JLabel(getLangString("CSVAdapterFieldDelimiter") + ":");
        cmbDelimiter = (IBISJComboBox) IBISComponentFactory.createComboBox(DELIMITERS).withName("Delimiter");
        cmbDelimiter.setEditable(true);
        cmbDelimiter.setAutoCompleteCaseSensitive(true);
        cmbDelimiter.setAdjustPopupWidthToLongestEntry(true);
        panel.addAsRow(lblDelimiter, cmbDelimiter);

        //Marker
        JLabel lblMarker = new JLabel(getLangString("CSVAdapterTextQualifier") + ":");
        cmbMarker = (IBISJComboBox) IBISComponentFactory.createComboBox(MARKER).withName("Marker");
        cmbMarker.setEditable(true);
        cmbMarker.setAutoCompleteCaseSensitive(true);
        cmbMarker.setAdjustPopupWidthToLongestEntry(true);
        panel.addAsRow(lblMarker, cmbMarker);

        return panel;
    }

    private DialogGroupPanel createXmlSettingsPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("CSVAdapterXMLConfig"));

        ckbUseAsColumnNames = IBISComponentFactory.createCheckBox(getLangString("CSVAdapterColumnNames")).withName("UseAsColumnNames");
        ckbTrimValues = IBISComponentFactory.createCheckBox(getLangString("CSVAdapterTrim")).withName("TrimValues");
        panel.addAsRow(ckbUseAsColumnNames);
        panel.addAsRow(ckbTrimValues);
        return panel;
    }

    @Override
    protected void prepareComponents() {
    }

    @Override
    public void prepareElementsForModeEdit() {
        // Edit mode and view mode load the controls in the same way.
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    private void setFields() {
        ModulePropertyHandler ph = getModel();

        // Type
        rBtnCsv2Xml.setSelected(true);
        if (ph.isProperty("csv.Type", "xml2csv")) {
            rBtnXml2Csv.setSelected(true);
        }

        // Encoding
        String encoding = ph.getProperty("csv.Encoding", "ISO-8859-1");
        setEncoding(encoding);

        // Delimiter
        String delimiter = ph.getProperty("csv.Delimiter", ";");
        setDelimiter(delimiter);

        String marker = ph.getProperty("csv.StringMarker", "\"");
        // Unlike encoding and delimiter, the marker goes through setSelectedItem directly and is
        // not added to the list first; the default is a double quote.
        cmbMarker.setSelectedItem(marker);

        ckbUseAsColumnNames.setSelected(ph.getBoolProperty("csv.ColumnNames"));
        ckbTrimValues.setSelected(ph.getBoolProperty("csv.Trim"));
    }

    private void setDelimiter(String delimiter) {
        setComboBoxEntrySelected(delimiter, cmbDelimiter);
    }

    private void setEncoding(String encoding) {
        setComboBoxEntrySelected(encoding, cmbEncoding);
    }

    /**
     * Adds the value when the model's getIndexOf reports -1 and then selects it, so a stored
     * delimiter of "|" becomes a fifth entry after the four presets and is shown selected; the
     * cast requires the combo to use a DefaultComboBoxModel.
     */
    private void setComboBoxEntrySelected(String value, IBISJComboBox comboBox) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) comboBox.getModel();
        if (model.getIndexOf(value) == -1) {
            comboBox.addItem(value);
        }
        comboBox.setSelectedItem(value);
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void savePanel() {
        ModulePropertyHandler ph = getModel();
        ph.setProperty("csv.Type", getSelectedType());
        ph.setProperty("csv.Encoding", cmbEncoding.getSelectedItemString());
        ph.setProperty("csv.Delimiter", cmbDelimiter.getSelectedItemString());
        ph.setProperty("csv.StringMarker", cmbMarker.getSelectedItemString());
        ph.setProperty("csv.ColumnNames", ckbUseAsColumnNames.isSelected());
        ph.setProperty("csv.Trim", ckbTrimValues.isSelected());
    }

    /**
     * Any state other than CSV to XML being selected, including neither button being selected,
     * yields xml2csv.
     */
    private String getSelectedType() {
        if (rBtnCsv2Xml.isSelected()) {
            return TYPES[0];
        } else {
            return TYPES[1];
        }
    }
}

/*
 * Builds the wizard page for the XLS module with three settings: a processor, the date pattern
 * used in XML, and a choice between the EmptyDocument and Error radio buttons. initializePanel
 * creates the widgets and must run first, because setFields, validatePanel and savePanel all use
 * the three fields it assigns. setFields copies model properties into the widgets for edit and
 * view modes, validatePanel checks the date pattern, and savePanel writes the values back under
 * the same keys setFields reads.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

public class XMLXLSWizardPanel extends ModuleEditorWizardBasePanel {


    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLXLSWizardPanel.class);

    private IBISJComboBox processor;
    private IBISJComboBox xmlDateFormat;
    private IBISJRadioButton emptyDocument;

    /**
     * constructor
     */
    public XMLXLSWizardPanel() {
        setTitle( getLangString("XMLXLSAdapterTitle"));
        setDescription( getLangString("XMLXLSAdapterDesc"));
    }

    protected void initializePanel() {

        // All groups are stacked as rows inside one scrollable area.
        JPanel wizardContentPane = new JPanel(new RowLayout());
        addScrollable(wizardContentPane);


        DialogGroupPanel groupProcessor = new DialogGroupPanel(getLangString("XLSProcessorTitle"));
        // The combo items are the raw values stored in the model; the renderer below changes only
        // the text shown.
        processor = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"POI500", "POI500XLSX"}).withName("Processor");
        processor.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // For example the item "POI500" is displayed with the text for the key
                // "XLSProcessorPOI500".
                this.setText(getLangString("XLSProcessor"+value));
                return this;
            }
        });
        groupProcessor.addAsRow("XLSProcessor", processor);
        wizardContentPane.add(groupProcessor);

        DialogGroupPanel groupXML = new DialogGroupPanel(getLangString("XLSXMLTitle"));
        xmlDateFormat = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"}).withName("XmlDateFormat");
        // Editable so a custom pattern can be typed; validatePanel then checks whatever text is
        // selected.
        xmlDateFormat.setEditable(true);
        groupXML.addAsRow("XLSXMLDateFormat", xmlDateFormat);
        wizardContentPane.add(groupXML);

        DialogGroupPanel groupError = new DialogGroupPanel(getLangString("XLSAttitudeEmptyDocument"));
        emptyDocument = IBISComponentFactory.createRadioButton(getLangString("XLSAttitudeEmptyDocumentCreate")).withName("EmptyDocument");
        IBISJRadioButton error = IBISComponentFactory.createRadioButton(getLangString("XLSAttitudeEmptyDocumentError")).withName("Error");
        // Error is the default choice until setFields runs. It is not kept in a field: its state
        // is read as the opposite of emptyDocument.
        error.setSelected(true);
        // The group makes the two buttons mutually exclusive, so selecting one clears the other.
        ButtonGroup btGrp = new ButtonGroup();
        btGrp.add(emptyDocument);
        btGrp.add(error);
        groupError.addAsRow(emptyDocument);
        groupError.addAsRow(error);
        wizardContentPane.add(groupError);

        DialogGroupPanel.normalizeDividerPosition(groupProcessor, groupXML, groupError);

    }

    /**
     * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareComponents()
     */
    protected void prepareComponents() {
        //do nothing
    }

    /**
     * initial load of data to fill
     * visable components
     * 
     */
    public void prepareElementsForModeEdit(){
        setFields();
    }

    public void prepareElementsForModeView(){
        setFields();
    }

    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        try {
            // The constructor throws IllegalArgumentException for an unknown pattern letter, such
            // as 'q' in "yyyy-qq", and NullPointerException when nothing is selected. Both reach
            // the catch below, and formatting the current date exercises the pattern once more.
            SimpleDateFormat formatter = new SimpleDateFormat((String)xmlDateFormat.getSelectedItem());
            formatter.format(new Date());
        } catch (Exception ex) {
            errors.addError(getLangString("XLSErrorDateFormat"), xmlDateFormat);
        }
        // An empty WizardErrors means the pattern was accepted.
        return errors;
    }

    public void setFields(){
        // Defaults apply when the model lacks a key: processor POI500, createEmptyDocument true,
        // and the first pattern in the date list.
        processor.setSelectedItem(getModel().getProperty("processor", "POI500"));
        emptyDocument.setSelected(getModel().getBoolProperty("createEmptyDocument", true));
        xmlDateFormat.setSelectedItem(getModel().getProperty("xmlDateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS"));


    }

    public void savePanel() {
        getModel().setProperty("processor", (String)processor.getSelectedItem());
        // Only emptyDocument is stored; false means the Error button was chosen.
        getModel().setProperty("createEmptyDocument", emptyDocument.isSelected());
        getModel().setProperty("xmlDateFormat", (String)xmlDateFormat.getSelectedItem());
    }
}

/*
 * Extends the CSV-to-XML settings form with record delimiter, delimiter-at-end and
 * fixed-length-column options, added as rows after the parent's layout. The selected record
 * delimiter replaces the newline that the parent's CSV field-name import splits on, and load, save
 * and validation are extended to cover the three added values.
 */
package com.velnonex.ibis.plugins.csv.ui;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;

import javax.swing.JLabel;

public abstract class XmlCsvAdapterPropertiesPanel extends CsvXmlAdapterPropertiesPanel {

    /**
     * The first choice is the two-character text of a backslash and n, not a newline character,
     * and it reaches the parent's CSV import through stripSlashes.
     */
    private static final String[] SUPPORTED_LINE_DELIMITER = {"\\n", "@"};

    /**
     * Assigned during the parent constructor via initializePanel; like the two check boxes below
     * it has no initializer, so that assignment survives this class's field initialization.
     */
    private IBISJComboBox cmbRecordDelimiter;

    private IBISJCheckBox ckbSegmentDelimiterAtTheEnd;

    private IBISJCheckBox ckbFixedLengthColumns;

    @Override
    protected void initializePanel() {
        // The parent's five rows come first; these adds append a sixth full row and a seventh with
        // a single pair, which no col4 closes.
        super.initializePanel();
        add(new JLabel(getLangString("CVSXMLAdapterFixedLengthColumns") + ":"), col1);
        add(createFixedLengthColumnsComponent(), col2);
        add(new JLabel(getLangString("RecordDelimiter") + ":"), col3);
        add(createRecordDelimiterComponent(), col4);

        add(new JLabel(getLangString("RecordDelimiterEnd") + ":"), col1);
        add(createSegmentDelimiterAtTheEndComponent(), col2);
    }

    protected IBISJCheckBox createFixedLengthColumnsComponent() {
        ckbFixedLengthColumns = IBISComponentFactory.createCheckBox().withName("FixedLengthColumns");
        return ckbFixedLengthColumns;
    }

    protected IBISJCheckBox createSegmentDelimiterAtTheEndComponent() {
        ckbSegmentDelimiterAtTheEnd = IBISComponentFactory.createCheckBox().withName("SegmentDelimiter");
        return ckbSegmentDelimiterAtTheEnd;
    }

    protected IBISJComboBox createRecordDelimiterComponent() {
        cmbRecordDelimiter = (IBISJComboBox) IBISComponentFactory.createComboBox(SUPPORTED_LINE_DELIMITER).withName("RecordDelimiter");
        return cmbRecordDelimiter;
    }

    @Override
    protected String getRecordDelimiter() {
        return cmbRecordDelimiter.getSelectedItemString();
    }

    @Override
    public void loadProperties(CSVAdapterModel model) {
        // super stores the model first, so this class's saveProperties and the parent's write to
        // the same object.
        super.loadProperties(model);
        cmbRecordDelimiter.setSelectedItem(model.getRecordDelimiter());
        ckbSegmentDelimiterAtTheEnd.setSelected(model.isUseSegmentDelimiterAtTheEnd());
        ckbFixedLengthColumns.setSelected(model.isUseFixedColumnLength());
    }

    @Override
    public void saveProperties() {
        super.saveProperties();
        getModel().setRecordDelimiter(cmbRecordDelimiter.getSelectedItemString());
        getModel().setUseSegmentDelimiterAtTheEnd(ckbSegmentDelimiterAtTheEnd.isSelected());
        getModel().setUseFixedColumnLength(ckbFixedLengthColumns.isSelected());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validatePanel(ModuleErrors errors, int tableRowCount) {
        super.validatePanel(errors, tableRowCount);
        // Same rule as for the field delimiter: an empty record delimiter is an error only when
        // tableRowCount is above 1.
        if (cmbRecordDelimiter.getSelectedItemString().isEmpty() && tableRowCount > 1) {
            errors.addError("CSVXMLAdapterDialogRecordDelimiterMustBeSet");
        }
    }
}

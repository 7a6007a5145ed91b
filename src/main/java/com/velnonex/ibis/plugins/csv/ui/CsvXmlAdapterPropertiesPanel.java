/*
 * Builds a Swing form for CSV-to-XML adapter settings and copies those settings to and from a
 * CSVAdapterModel. The constructor lays out five rows of label and control pairs through
 * initializePanel. Its create methods store each control in a field that later methods read.
 * loadProperties keeps the model it is given and fills the controls, and saveProperties writes the
 * controls back into that same model, so loadProperties has to come first. Two import buttons open
 * a file chooser and read field names, either from the first row of a CSV file or from the child
 * elements of a row element in an XML file, while validatePanel adds error keys for missing names
 * or an empty delimiter.
 */
package com.velnonex.ibis.plugins.csv.ui;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.AllXmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.CSVFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Panel for csv to xml mapping.
 */
public abstract class CsvXmlAdapterPropertiesPanel extends DialogPanel {
    private static final IBISTracer Tracer = IBISTracer.getTracer(CsvXmlAdapterPropertiesPanel.class);

    /**
     * Choices offered in the editable field delimiter box, so other text can also be typed.
     * importFieldNames hands the value to StringTokenizer, which treats every single character of
     * it as a separate delimiter.
     */
    private static final String[] SUPPORTED_COLUMN_DELIMITER = {";", ",", ":", "-"};

    /**
     * Choices for the editable text qualifier box; an empty selection turns off the qualifier
     * check in importFieldNames, so each field is only trimmed.
     */
    private static final String[] SUPPORTED_TEXT_QUALIFIER = {"\"", "'", "#"};

    /**
     * Upper bound on characters read from a CSV file when importing field names; the first row is
     * taken from at most this many characters, so a header longer than 10000 characters is cut off
     * at that point.
     */
    private static final int MAX_FIRST_LINE_LENGTH = 10000;

    /**
     * Layout constraints shared with subclasses: a row is built by adding a label with col1, a
     * control with col2, a label with col3 and a control with col4. col2 has weightx 1.0 so it
     * takes the spare width, col3 has a 15 pixel left inset to space the second pair from the
     * first, and col4's REMAINDER width ends the row so the next col1 starts a new one.
     */
    protected final GridBagConstraints col1 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0);
    protected final GridBagConstraints col2 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
    protected final GridBagConstraints col3 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0);
    protected final GridBagConstraints col4 = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0);

    private IBISJTextField txtRootElementName;

    private IBISJTextField txtSegmentName;

    private IBISJComboBox cmbFieldDelimiter;

    private IBISJComboBox cmbTextQualifier;

    private IBISJComboBox cmbCharacterEncoding;

    private IBISJCheckBox ckbLeadingFieldNames;

    private IBISJCheckBox ckbIgnoreTooManyFields;

    private IBISJCheckBox ckbIgnoreTooLessFields;

    private IBISJButton btnLoadFieldNames;

    private IBISJButton btnLoadXmlFieldNames;

    /**
     * Model handed to loadProperties and written by saveProperties; it stays null until
     * loadProperties runs.
     */
    private CSVAdapterModel model;

    /**
     * Instantiate a the csv to xml property panel.
     */
    public CsvXmlAdapterPropertiesPanel() {
        super(new GridBagLayout());
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers; fields it assigns must have no initializer, or the assignment would
        // be reset afterwards.
        initializePanel();
    }

    /**
     * Initialize the panel components.
     */
    protected void initializePanel() {
        // Four adds per row, the last with col4, give five rows: root tag and field delimiter,
        // segment name and encoding, qualifier and CSV import, leading field names and XML import,
        // then the two ignore options.
        add(new JLabel(getLangString("CSVXMLAdapterDialogXMLRootTag") + ":"), col1);
        add(createRootTagNameComponent(), col2);
        add(new JLabel(getLangString("FieldDelimiter") + ":"), col3);
        add(createFieldDelimiterComponent(), col4);

        add(new JLabel(getLangString("SegmentName") + ":"), col1); //$NON-NLS-1$
        add(createSegmentNameComponent(), col2);
        add(new JLabel(getLangString("CharacterEncodingCSV") + ":"), col3);
        add(createCharacterEncodingComponent(), col4);

        add(new JLabel(getLangString("TextQualifier") + ":"), col1);
        add(createTextQualifierComponent(), col2);
        add(new JLabel(getLangString("CSVXMLAdapterDialogButtonImportLabel") + ":"), col3);
        add(createLoadFieldNamesComponent(), col4);

        add(new JLabel(getLangString("FieldNames") + ":"), col1);
        add(createLeadingFieldNamesComponent(), col2);
        add(new JLabel(getLangString("CSVXMLAdapterDialogButtonXmlImportLabel") + ":"), col3);
        add(createLoadXmlFieldNamesComponent(), col4);

        add(new JLabel(getLangString("CVSXMLAdapterIgnoreTooManyFields") + ":"), col1);
        add(createIgnoreTooManyFieldsComponent(), col2);
        add(new JLabel(getLangString("CVSXMLAdapterIgnoreTooLessFields") + ":"), col3);
        add(createIgnoreTooLessFieldsComponent(), col4);
    }

    private Component createLoadXmlFieldNamesComponent() {
        btnLoadXmlFieldNames = IBISComponentFactory.createButton(getLangString("CSVXMLAdapterDialogButtonImport") + "...").withName("ImportXmlFieldNames");
        // Pressing this button runs importXmlFieldNames on the Swing event thread.
        btnLoadXmlFieldNames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                importXmlFieldNames();

            }
        });

        return btnLoadXmlFieldNames;
    }

    /**
     * An override still has to call this method, since only it sets the private field that
     * loadProperties and saveProperties read.
     */
    protected IBISJCheckBox createIgnoreTooLessFieldsComponent() {
        ckbIgnoreTooLessFields = IBISComponentFactory.createCheckBox().withName("IgnoreTooLessFields");
        ckbIgnoreTooLessFields.setEnabled(true);
        return ckbIgnoreTooLessFields;
    }

    private Component createLoadFieldNamesComponent() {
        btnLoadFieldNames = IBISComponentFactory.createButton(getLangString("CSVXMLAdapterDialogButtonImport") + "...").withName("ImportFieldNames");
        btnLoadFieldNames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                importFieldNames();
            }
        });

        return btnLoadFieldNames;
    }

    /**
     * As with the other ignore option, an override must call this method so the private field read
     * by loadProperties and saveProperties is set.
     */
    protected IBISJCheckBox createIgnoreTooManyFieldsComponent() {
        ckbIgnoreTooManyFields = IBISComponentFactory.createCheckBox().withName("IgnoreTooManyFields");
        ckbIgnoreTooManyFields.setEnabled(true);
        return ckbIgnoreTooManyFields;
    }

    private Component createCharacterEncodingComponent() {
        // Its selected text is later used as the charset name when importFieldNames reads the CSV
        // file.
        cmbCharacterEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("CharacterEncoding");
        return cmbCharacterEncoding;
    }

    private Component createLeadingFieldNamesComponent() {
        ckbLeadingFieldNames = IBISComponentFactory.createCheckBox().withName("LeadingFieldNames");
        return ckbLeadingFieldNames;
    }

    private Component createTextQualifierComponent() {
        cmbTextQualifier = (IBISJComboBox) IBISComponentFactory.createComboBox(SUPPORTED_TEXT_QUALIFIER).withName("TextQualifier");
        // Editable so a qualifier outside the list can be typed; clearing it makes
        // importFieldNames accept fields without qualifiers.
        cmbTextQualifier.setEditable(true);
        return cmbTextQualifier;
    }

    private Component createFieldDelimiterComponent() {
        cmbFieldDelimiter = (IBISJComboBox) IBISComponentFactory.createComboBox(SUPPORTED_COLUMN_DELIMITER).withName("FieldDelimiter");
        // Editable so other delimiters can be typed; validatePanel reports an empty value once
        // tableRowCount is above 1.
        cmbFieldDelimiter.setEditable(true);
        return cmbFieldDelimiter;
    }

    private Component createSegmentNameComponent() {
        txtSegmentName = IBISComponentFactory.createTextField().withName("SegmentName");
        txtSegmentName.setAllowWhitespaces(false);
        txtSegmentName.setColumns(10);
        // The pattern and the LimitedIdentifierXML message are shared with the root tag field, as
        // both texts are used as element names when importXmlFieldNames looks them up.
        txtSegmentName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", getLangString("LimitedIdentifierXML"), true);
        txtSegmentName.setMandatory(true);
        txtSegmentName.setHint("Csv");
        return txtSegmentName;
    }

    private Component createRootTagNameComponent() {
        txtRootElementName = IBISComponentFactory.createTextField().withName("RootName");
        txtRootElementName.setAllowWhitespaces(false);
        txtRootElementName.setColumns(10);
        // importXmlFieldNames uses this text in the XPath //name when the document's root is not
        // named after getModuleName.
        txtRootElementName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", getLangString("LimitedIdentifierXML"), true);
        txtRootElementName.setMandatory(true);
        txtRootElementName.setHint("CsvRootTag");
        return txtRootElementName;
    }

    /**
     * Import the column names from the first line of a CSV file
     */
    private void importFieldNames() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importFieldNames");
        }
        // Null means the dialog was cancelled, or the file was missing or unreadable, which
        // already showed its own message; the import simply stops.
        File csvFile = getUserSelectedCSVFile();
        if (csvFile == null) {
            return;
        }
        // Declared outside the try so finally can close it; the stream itself is closed by
        // try-with-resources.
        BufferedReader data = null;
        try (FileInputStream fileInputStream = new FileInputStream(csvFile)) {
            // An unknown charset name makes the InputStreamReader constructor throw, and the catch
            // below reports it as a not-readable file.
            data = new BufferedReader(new InputStreamReader(fileInputStream, cmbCharacterEncoding.getSelectedItemString()));
            // Read the first line for separating and trimming
            char[] readChars = new char[MAX_FIRST_LINE_LENGTH];
            int numberOfRead = data.read(readChars, 0, MAX_FIRST_LINE_LENGTH);
            // An empty file returns -1 and the import ends without a message.
            if (numberOfRead == -1) {
                return;
            }
            String tmpFile = new String(readChars, 0, numberOfRead);

            // Splits the characters read at the record delimiter and keeps only the first piece as
            // the header row, e.g. a;b followed by a newline and c;d gives the row a;b. Here the
            // delimiter is a newline, and a subclass may return another.
            List<String> rows = StringUtil.explode(StringUtil.stripSlashes(getRecordDelimiter()), tmpFile);
            if (rows.isEmpty()) {
                IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileWrongFormat"));
                return;
            }

            // StringTokenizer skips empty tokens, so with ; the row a;;b gives two fields, a and
            // b, not three.
            StringTokenizer st = new StringTokenizer(rows.get(0), StringUtil.stripSlashes(cmbFieldDelimiter.getSelectedItemString()));
            String textQualifier = StringUtil.stripSlashes(cmbTextQualifier.getSelectedItemString());

            // We have now the first "row"
            List<String> fields = new ArrayList<>();
            String field = "";
            while (st.hasMoreTokens()) {
                field = st.nextToken();

                // With a qualifier set, each token must start and end with it after trimming: with
                // a double quote, a token holding "Name" with spaces around becomes Name, while an
                // unquoted Name shows the wrong-format error and ends the import.
                if (!textQualifier.isEmpty()) {
                    field = field.trim();
                    if ((field.indexOf(textQualifier) == 0) && (field.lastIndexOf(textQualifier) == (field.length() - 1))) {
                        // A field might be "field" or "field :-)" so the first and the last character
                        // should be the text qualifier
                        field = field.substring(1, field.length() - 1);
                        fields.add(field.trim());
                    } else {
                        IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileWrongFormat"));
                        return;
                    }
                } else {
                    fields.add(field.trim());
                }
            }

            int n;
            // Only a yes answer continues; any other return value ends the import here.
            n = IBISMessage.getInstance().showQuestion(getLangString("CSVXMLAdapterDialogOverwriteConfig"));
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
        } catch (Exception ex) {
            Tracer.warn("importFieldNames()", ex);
            IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotReadable"), ex);
        } finally {
            // data is still null if the reader was never built; closeQuietly ignores a null
            // argument and swallows close errors.
            IOUtils.closeQuietly(data);
        }
    }

    /**
     * Record separator for the first-row split in importFieldNames; XmlCsvAdapterPropertiesPanel
     * returns the user's selection instead of this newline.
     */
    protected String getRecordDelimiter() {
        return "\n";
    }

    /**
     * Adds existence and readability checks to the chooser, each with its own error message; null
     * means no usable file.
     */
    private File getUserSelectedCSVFile() {
        File csvFile = getUserSelectedFile(new CSVFileFilter());
        if (csvFile == null) {
            return null;
        }
        if (!csvFile.exists()) {
            IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotExists"));
            return null;
        }
        if (!csvFile.canRead()) {
            IBISMessage.getInstance().showErrorByKey(getLangString("CSVXMLAdapterDialogCSVFileNotReadable"));
            return null;
        }
        return csvFile;
    }

    /**
     * Parses the chosen file with XmlUtil.getDocumentThrowing; any exception while choosing or
     * parsing is logged and reported, and null is returned so importXmlFieldNames stops.
     */
    private Document getUserSelectedXmlFile() {
        Document doc;
        try {
            File xmlFile = getUserSelectedFile(new AllXmlFileFilter());
            doc = XmlUtil.getDocumentThrowing(xmlFile);
        } catch (Exception ex) {
            Tracer.warn("getUserSelectedXmlFile()", ex);
            IBISMessage.getInstance().showErrorByKey("CSVXMLAdapterDialogCSVFileNotReadable");
            return null;
        }

        return doc;
    }

    /**
     * Shows an open dialog parented to this panel with the given filter; any result other than
     * approval, such as cancel, yields null.
     */
    private File getUserSelectedFile(FileFilter filter) {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("Open"));
        fileChooser.setFileFilter(filter);
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fileChooser.getSelectedFile();
    }

    /**
     * Import the column names from the child elements of the row element of an XML file
     */
    private void importXmlFieldNames() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importXmlFieldNames");
        }
        Document doc = getUserSelectedXmlFile();
        if (doc == null) {
            return;
        }
        // The document root is used when its name equals getModuleName(); otherwise the XPath
        // //name, with name taken from the root tag field, picks the first element of that name
        // anywhere in the document, e.g. root Data and root tag Csv select the first Csv element.
        Node rootNode = doc.getRootElement();
        if (rootNode == null || !rootNode.getName().equals(getModuleName())) {
            rootNode = doc.selectSingleNode("//" + txtRootElementName.getText());
        }
        if (rootNode == null) {
            IBISMessage.getInstance().showErrorByKey("CSVXMLAdapterDialogXmlFileNoRootTagFound");
            return;
        }
        // XXX be aware of namespaces here
        Element rowElement = (Element) rootNode.selectSingleNode(txtSegmentName.getText());
        if (rowElement == null) {
            IBISMessage.getInstance().showErrorByKey("CSVXMLAdapterDialogXmlFileNoRowTagFound");
            return;
        }

        // Collects the names of the row element's direct child elements in document order, e.g. a
        // Row with children Id and Name gives Id then Name.
        ArrayList<String> fields = new ArrayList<>();
        List<Element> elementsList = rowElement.elements();
        for (Element anElementsList : elementsList) {
            fields.add(anElementsList.getName());
        }
    }

    /**
     * Name compared with the XML document's root element in importXmlFieldNames; each concrete
     * subclass supplies it.
     */
    protected abstract String getModuleName();

    /**
     * Adds error keys rather than throwing: segment and root names must be set, and the field
     * delimiter may be empty only while tableRowCount is at most 1, e.g. an empty delimiter with 2
     * rows adds CSVXMLAdapterDialogDelimiterMustBeSet.
     */
    public void validatePanel(ModuleErrors errors, int tableRowCount) {
        if (StringUtil.isNotSet(txtSegmentName.getText())) {
            errors.addError("CSVXMLAdapterDialogSegmentNameMustBeSet");
        }
        if (StringUtil.isNotSet(txtRootElementName.getText())) {
            errors.addError("CSVXMLAdapterDialogXMLRootTagMustBeSet");
        }
        if (cmbFieldDelimiter.getSelectedItemString().isEmpty() && tableRowCount > 1) {
            errors.addError("CSVXMLAdapterDialogDelimiterMustBeSet");
        }
    }

    /**
     * Keeps the model for saveProperties and copies each value into its control; the controls
     * already exist, because the constructor ran initializePanel.
     */
    public void loadProperties(CSVAdapterModel model) {
        this.model = model;

        txtRootElementName.setText(model.getXmlRootElementName());
        txtSegmentName.setText(model.getSegmentName());
        cmbFieldDelimiter.setSelectedItem(model.getFieldDelimiter());
        cmbCharacterEncoding.setSelectedItem(model.getEncoding());
        cmbTextQualifier.setSelectedItem(model.getTextQualifier());
        ckbLeadingFieldNames.setSelected(model.isUseLeadingFieldNames());
        ckbIgnoreTooManyFields.setSelected(model.isIgnoreTooManyFields());
        ckbIgnoreTooLessFields.setSelected(model.isIgnoreTooLessFields());
    }

    protected CSVAdapterModel getModel() {
        return model;
    }

    /**
     * Writes the control values into the model stored by loadProperties; called before
     * loadProperties, getModel() is still null and the first setter call throws a
     * NullPointerException.
     */
    public void saveProperties() {
        getModel().setXmlRootElementName(txtRootElementName.getText());
        getModel().setSegmentName(txtSegmentName.getText());
        getModel().setFieldDelimiter(cmbFieldDelimiter.getSelectedItemString());
        getModel().setEncoding(cmbCharacterEncoding.getSelectedItemString());
        getModel().setTextQualifier(cmbTextQualifier.getSelectedItemString());
        getModel().setUseLeadingFieldNames(ckbLeadingFieldNames.isSelected());
        getModel().setIgnoreTooManyFields(ckbIgnoreTooManyFields.isSelected());
        getModel().setIgnoreTooLessFields(ckbIgnoreTooLessFields.isSelected());
    }
}

/*
 * Swing wizard page that configures how a database query result is written as XML: a group of
 * output-option check boxes, a structure chooser with tag-name fields, and a live XML preview.
 * Picking a structure in the combo box runs xmlStructureListSelected, which resets tag-name
 * defaults and toggles which fields can be edited; the preview listener and validatePanel then
 * read the same fields, including their enabled and editable flags. setFields loads the model's
 * properties into the controls for edit and view modes, and savePanel writes them back. savePanel
 * maps each built-in structure to a fixed formatter class name and the user-defined one to the
 * typed class name. initializePanel has to run before the prepare, save and validate methods,
 * since it creates every component they touch.
 */
package com.velnonex.ibis.plugins.db.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.IXMLPreviewPanelListener;
import com.velnonex.ibis.configuration.ui.panels.XMLPreviewPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.search.ClassSearchListDialog;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.ResultSetOutput;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

import org.dom4j.Document;

public class DBOutputFormatModuleWizardPanel  extends ModuleEditorWizardBasePanel {

    /**
     * Default texts for the tag-name fields, also used as their hints; the short row and column
     * names go with the compressed structure, the long ones with every other structure.
     */
    private static final String RESULT_SET_TF_DEFAULT = "ResultSet";
    private static final String ROW_LONG_TF_DEFAULT = "Row";
    private static final String ROW_SHORT_TF_DEFAULT = "R";
    private static final String COLUMN_LONG_TF_DEFAULT = "Column";
    private static final String COLUMN_SHORT_TF_DEFAULT = "C";
    private static final String ID_TF_DEFAULT = "id";
    private static final String NAME_TF_DEFAULT = "Name";
    private static final String VALUE_TF_DEFAULT = "Value";

    /**
     * Keys under which setFields reads and savePanel writes the model's properties.
     */
    private static final String OUTPUT_CLASS_PROP = "outputClass";
    private static final String WRITE_ID_PROP = "WRITE_ID";
    private static final String RESULT_SET_PROP = "RESULT_SET";
    private static final String ROW_PROP = "ROW";
    private static final String COLUMN_PROP = "COLUMN";
    private static final String ID_PROP = "ID";
    private static final String COLUMN_NAME_PROP = "COLUMN_NAME";
    private static final String COLUMN_VALUE_PROP = "COLUMN_VALUE";
    private static final String ATTRIBUTE_TRIM_OUTPUT = "trimOutputValue";
    private static final String ATTRIBUTE_MARK_NULL = "markNullValue";
    private static final String ATTRIBUTE_ALWAYS_ENVELOPE = "allwaysEnvelope";
    private static final String ATTRIBUTE_XSD_OUTPUT = "xsdTypesOutput";
    private static final String QUERY_TIMEOUT = "queryTimeout";
    /**
     * Pattern handed, together with XML_FILTER_ERROR, to the filter of each tag-name text field;
     * the preview validation applies a separate isNCName test on top of it.
     */
    private static final String XML_FILTER = "/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6"
            + "\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6"
            + "\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/";

    /**
     * Supplies the preview panel's XML: after validating the tag names it picks a generator from
     * the selected structure and the current field contents.
     */
    private class DBOutputFormatPreviewListener implements
            IXMLPreviewPanelListener {

        /**
         * Returns null as soon as a tag name fails validation, so no document is built from an
         * empty or non-NCName name. Example: with the compressed structure, the defaults R and C,
         * and the row-number box unchecked, the compressed builder gets row R, row-number text id,
         * column C and false for the row-number flag.
         */
        @Override
        public Document generatePreview() {
            OutputFormatType item = getSelectedItem();
            if (!isValidTagNames(item)) {
                return null;
            }
            // Compressed and names-as-tag pass the same arguments and differ only in the builder
            // called.
            if (item.isCompressed()) {
                return new DBOutputFormatGenerator(txtResultSet.getText())
                        .buildCompressed(txtRow.getText(),
                                txtRowNumber.getText(), txtColumn.getText(),
                                ckbRowNumber.isSelected(),
                                ckbMarkNull.isSelected()).generate();
            }
            if (item.isNamesAsTag()) {
                return new DBOutputFormatGenerator(txtResultSet.getText())
                        .buildNameAsTag(txtRow.getText(),
                                txtRowNumber.getText(), txtColumn.getText(),
                                ckbRowNumber.isSelected(),
                                ckbMarkNull.isSelected()).generate();
            }
            // Only the uncompressed builder also receives the name and value tag texts, the two
            // fields left editable for this structure.
            if (item.isUnCompressed()) {
                return new DBOutputFormatGenerator(txtResultSet.getText())
                        .buildUncompressed(txtRow.getText(),
                                txtRowNumber.getText(), txtColumn.getText(),
                                ckbRowNumber.isSelected(),
                                ckbMarkNull.isSelected(), txtName.getText(),
                                txtValue.getText()).generate();
            }
            if (item.isUserDefined()) {

            }

            // Types not matched above, the user-defined one included, get a generator given only
            // the result-set name.
            return new DBOutputFormatGenerator(txtResultSet.getText())
                    .generate();
        }

        /**
         * Stops at the first problem, shows a localized warning and moves focus to the offending
         * field, unlike validatePanel, which gathers all errors. Emptiness is checked first, only
         * on fields that are enabled (result set, row, column) or editable (name, value). After
         * that the result-set, row and column texts must be NCNames whatever the structure. The
         * name and value texts are tested only for the uncompressed structure, the one whose
         * preview uses them.
         */
        private boolean isValidTagNames(OutputFormatType item) {
            if (txtResultSet.isEnabled()
                    && StringUtil.isNotSet(txtResultSet.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBConnectorOutputPanelMissingResultSet"));
                txtResultSet.grabFocus();
                return false;
            }
            if (txtRow.isEnabled() && StringUtil.isNotSet(txtRow.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBConnectorOutputPanelMissingRow"));
                txtRow.grabFocus();
                return false;
            }
            if (txtColumn.isEnabled()
                    && StringUtil.isNotSet(txtColumn.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBConnectorOutputPanelMissingColumn"));
                txtColumn.grabFocus();
                return false;
            }
            // Name and value are gated on editability rather than enabled state because
            // xmlStructureListSelected makes them read-only for the compressed and names-as-tag
            // structures.
            if (txtName.isEditable() && StringUtil.isNotSet(txtName.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBConnectorOutputPanelMissingFieldName"));
                txtName.grabFocus();
                return false;
            }
            if (txtValue.isEditable()
                    && StringUtil.isNotSet(txtValue.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBConnectorOutputPanelMissingFieldValue"));
                txtValue.grabFocus();
                return false;
            }
            if (!XmlUtil.isNCName(txtResultSet.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBOutResultSet") + " "
                                + XML_FILTER_ERROR);
                txtResultSet.grabFocus();
                return false;
            }
            if (!XmlUtil.isNCName(txtRow.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBOutRow") + " " + XML_FILTER_ERROR);
                txtRow.grabFocus();
                return false;
            }
            if (!XmlUtil.isNCName(txtColumn.getText())) {
                IBISMessage.getInstance().showWarning(
                        getLangString("DBOutColumn") + " " + XML_FILTER_ERROR);
                txtColumn.grabFocus();
                return false;
            }
            if (item.isUnCompressed()) {

                if (!XmlUtil.isNCName(txtName.getText())) {
                    IBISMessage.getInstance().showWarning(
                            getLangString("DBOutName") + " " + XML_FILTER_ERROR);
                    txtName.grabFocus();
                    return false;
                }
                if (!XmlUtil.isNCName(txtValue.getText())) {
                    IBISMessage.getInstance().showWarning(
                            getLangString("DBOutValue") + " "
                                    + XML_FILTER_ERROR);
                    txtValue.grabFocus();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Wraps one of four integer codes for the XML structures offered in the combo box; toString
     * supplies the localized label the combo box shows. Compare instances through the is methods,
     * not by identity, because getSelectedItem may return a freshly made one.
     */
    private class OutputFormatType
    {
        /**
         * The combo box offers these in the order uncompressed, compressed, names as tag,
         * user-defined, which is not the code order.
         */
        private static final int COMPRESSED      = 1;
        private static final int UNCOMPRESSED    = 2;
        private static final int NAMES_AS_TAG    = 3;
        private static final int USER_DEFINED    = 4;

        private final int type;

        public OutputFormatType(int type)
        {
            this.type = type;
        }

        /**
         * Maps the code to a localized label; a code outside 1 to 4 yields an empty string.
         */
        public String getTypeAsString(){
            String s;

            switch ( type ){
                case COMPRESSED:
                    s = getLangString("DBOutCompressed");
                    break;
                case UNCOMPRESSED:
                    s = getLangString("DBOutUnCompressed");
                    break;
                case NAMES_AS_TAG:
                    s = getLangString("DBOutAsTags");
                    break;
                case USER_DEFINED:
                    s = getLangString("DBOutUserdefined");
                    break;
                default:
                    s = "";
            }
            return s;
        }

        public boolean isCompressed() {
            return type == COMPRESSED;
        }
        public boolean isNamesAsTag() {
            return type == NAMES_AS_TAG;
        }
        public boolean isUnCompressed() {
            return type == UNCOMPRESSED;
        }
        public boolean isUserDefined() {
            return type == USER_DEFINED;
        }

        @Override
        public String toString() {
            return getTypeAsString();
        }
    }

    /**
     * Localized message appended to a field label when a tag name fails the XML filter or the
     * NCName check; it is looked up once, when the class is initialized.
     */
    private static final String XML_FILTER_ERROR = BasePanel.getLangString("LimitedIdentifierXML");
    /**
     * Formatter class names stored under outputClass for the three built-in structures; setFields
     * matches them ignoring case to choose the combo index.
     */
    private static final String RESULT_SET_TO_XML_VALUE = "com.velnonex.ibis.utils.query.ResultSetToXml";
    private static final String RESULT_SET_TO_XML_PACKED_VALUE = "com.velnonex.ibis.utils.query.ResultSetToXmlPacked";
    private static final String RESULT_SET_TO_XML_AS_TAGS_VALUE = "com.velnonex.ibis.utils.query.ResultSetToXmlAsTags";
    /**
     * Its state controls whether txtRowNumber is editable and mandatory, and it is saved as
     * WRITE_ID.
     */
    private IBISJCheckBox ckbRowNumber;
    private IBISJCheckBox ckbTrimOutput;
    private IBISJCheckBox ckbMarkNull;
    private IBISJCheckBox ckbAlwaysEnvelope;
    private IBISJCheckBox ckbXsdTypesOutput;
    private IBISJTextField txtResultSet;
    private IBISJTextField txtRow;
    private IBISJTextField txtColumn;
    private IBISJTextField txtRowNumber;
    private IBISJTextField txtName;
    private IBISJTextField txtValue;
    private IBISJComboBox<OutputFormatType> cmbXMLStructure;
    /**
     * Class-name field with a browse button; enabled only for the user-defined structure, where
     * its text becomes the saved output class.
     */
    private BrowsableTextComponent compOutputClass;

    /**
     * Shows the document built by DBOutputFormatPreviewListener; disabled in view mode.
     */
    private XMLPreviewPanel previewPanel;

    /**
     * Only the title is set here; the components are built in initializePanel.
     */
    public DBOutputFormatModuleWizardPanel() {
        setTitle(getTitle());
    }

    /**
     * Builds the four option check boxes that savePanel stores as separate boolean properties.
     */
    private Component createFormatQueryResultPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("DBOutputDialog"));

        ckbTrimOutput = IBISComponentFactory.createCheckBox(
                getLangString("DBOutTrim")).withName("TrimOutput");
        ckbMarkNull = IBISComponentFactory.createCheckBox(
                getLangString("DBOutMarkNull")).withName("MarkNull");
        ckbAlwaysEnvelope = IBISComponentFactory.createCheckBox(
                getLangString("DBOutAlwaysEnvelope")).withName("AlwaysEnvelope");
        ckbXsdTypesOutput = IBISComponentFactory.createCheckBox(
                getLangString("DBOutXsdTypesOutput")).withName("XsdTypesOutput");

        panel.addAsRow(ckbTrimOutput);
        panel.addAsRow(ckbMarkNull);
        panel.addAsRow(ckbAlwaysEnvelope);
        panel.addAsRow(ckbXsdTypesOutput);

        return panel;
    }

    /**
     * Brings the tag-name fields in line with the chosen structure. It first enables the three tag
     * fields, makes name and value editable and disables the class chooser, then the matching
     * branch overwrites row and column with that structure's defaults and narrows the editable
     * set. Row or column text typed before the switch is lost. Example: choosing compressed sets
     * row to R and column to C and makes name and value read-only; choosing user-defined sets Row
     * and Column and enables the class chooser.
     */
    private void xmlStructureListSelected(OutputFormatType item) {

        ComponentUtils.setEnableComponents(compOutputClass, false);
        txtResultSet.setEnabled(true);
        txtRow.setEnabled(true);
        txtColumn.setEnabled(true);

        // Row-number editability follows the check box here as well, since the branches below
        // leave that field untouched.
        txtRowNumber.setEditable(ckbRowNumber.isSelected());
        txtName.setEditable(true);
        txtValue.setEditable(true);

        if (item.isCompressed()) {
            txtRow.setText(ROW_SHORT_TF_DEFAULT);
            txtColumn.setText(COLUMN_SHORT_TF_DEFAULT);

            txtRow.setHint(ROW_SHORT_TF_DEFAULT);
            txtRow.setMandatory(true);
            txtColumn.setHint(COLUMN_SHORT_TF_DEFAULT);
            txtColumn.setMandatory(true);

            txtName.setEditable(false);
            txtValue.setEditable(false);
        }

        if (item.isUnCompressed()) {
            txtRow.setText(ROW_LONG_TF_DEFAULT);
            txtColumn.setText(COLUMN_LONG_TF_DEFAULT);

            txtRow.setHint(ROW_LONG_TF_DEFAULT);
            txtRow.setMandatory(true);
            txtColumn.setHint(COLUMN_LONG_TF_DEFAULT);
            txtColumn.setMandatory(true);
        }

        if (item.isNamesAsTag()) {
            txtRow.setText(ROW_LONG_TF_DEFAULT);
            txtColumn.setText(COLUMN_LONG_TF_DEFAULT);

            txtRow.setHint(ROW_LONG_TF_DEFAULT);
            txtRow.setMandatory(true);
            txtColumn.setHint(COLUMN_LONG_TF_DEFAULT);
            txtColumn.setMandatory(true);
            txtName.setEditable(false);
            txtValue.setEditable(false);
        }

        if (item.isUserDefined()) {
            txtRow.setText(ROW_LONG_TF_DEFAULT);
            txtColumn.setText(COLUMN_LONG_TF_DEFAULT);

            txtRow.setHint(ROW_LONG_TF_DEFAULT);
            txtRow.setMandatory(true);
            txtColumn.setHint(COLUMN_LONG_TF_DEFAULT);
            txtColumn.setMandatory(true);
            ComponentUtils.setEnableComponents(compOutputClass, true);
        }
    }

    /**
     * Opens the class search dialog for implementations of the given interface and, unless it is
     * cancelled, writes the chosen class's qualified name into the text field. The list entry is
     * split on " - " and reassembled as second part, dot, first part, so "Foo - a.b" becomes
     * "a.b.Foo"; entries therefore need at least two parts.
     */
    private void showClassSelectionDialog(IBISJTextField textField, String interfaceName) {
        ClassSearchListDialog dialog = new ClassSearchListDialog(this);
        dialog.prepareComponent(interfaceName);
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return;
        }
        String[] classNameSplit = ((String) dialog.getSelectedValue()).split(
                " - ");
        String result = classNameSplit[1] + "." + classNameSplit[0];
        textField.setText(result);
    }

    /**
     * Builds the structure combo box, the class chooser and the six tag-name fields, and wires the
     * listeners that keep them consistent. The item array order fixes the combo indexes that
     * setFields and prepareElementsForModeNew rely on: 0 uncompressed, 1 compressed, 2 names as
     * tag, 3 user-defined.
     */
    private Component createXMLStructurePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("DBOutElementNames"));

        OutputFormatType[] itemList = new OutputFormatType[]{
            new OutputFormatType(OutputFormatType.UNCOMPRESSED),
            new OutputFormatType(OutputFormatType.COMPRESSED),
            new OutputFormatType(OutputFormatType.NAMES_AS_TAG),
            new OutputFormatType(OutputFormatType.USER_DEFINED)
        };

        cmbXMLStructure = IBISComponentFactory.createComboBox(itemList)
                .withName("DBOutputXMLStructure");
        cmbXMLStructure.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // ItemEvent also reports DESELECTED for the item being left; acting on that too
                // would run the reset a second time.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    xmlStructureListSelected(getSelectedItem());
                }
            }
        });

        final IBISJTextField fTxtOutputClass = IBISComponentFactory.createTextField()
                .withName("OutputClass");

        compOutputClass = new BrowsableTextComponent(fTxtOutputClass,
                getLangString(
                        "DBOutputFormatModuleWizardPanel.Tooltip.FormattingClass"),
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // Limits the search to implementations of ResultSetOutput.
                        showClassSelectionDialog(fTxtOutputClass,
                                ResultSetOutput.class.getName());
                    }
                });
        // Marked mandatory, though validatePanel reports it missing only for the user-defined
        // structure.
        fTxtOutputClass.setMandatory(true);

        // Starts disabled because the default structure is not user-defined;
        // xmlStructureListSelected enables it only for that type.
        ComponentUtils.setEnableComponents(compOutputClass, false);

        fTxtOutputClass.setHint(getLangString("HintDBOutputClass"));

        txtResultSet = IBISComponentFactory.createTextField(RESULT_SET_TF_DEFAULT).withName("ResultSet");
        txtResultSet.setAllowWhitespaces(false);
        txtResultSet.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtResultSet.setHint(RESULT_SET_TF_DEFAULT);
        txtResultSet.setMandatory(true);

        txtRow = IBISComponentFactory.createTextField(ROW_LONG_TF_DEFAULT).withName("Row");
        txtRow.setAllowWhitespaces(false);
        txtRow.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtRow.setHint(ROW_LONG_TF_DEFAULT);
        txtRow.setMandatory(true);

        txtColumn = IBISComponentFactory.createTextField(COLUMN_LONG_TF_DEFAULT).withName("Column");
        txtColumn.setAllowWhitespaces(false);
        txtColumn.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtColumn.setHint(COLUMN_LONG_TF_DEFAULT);
        txtColumn.setMandatory(true);

        ckbRowNumber = IBISComponentFactory.createCheckBox(getLangString("DBOutID")).withName("RowNumber");
        // The row-number text is editable and mandatory only while this box is checked. The lambda
        // reads txtRowNumber, which is assigned just below; it runs only on later state changes,
        // by which time the field exists.
        ckbRowNumber.addItemListener((ItemEvent ie) -> {
            txtRowNumber.setEditable(ckbRowNumber.isSelected());
            txtRowNumber.setMandatory(ckbRowNumber.isSelected());
        });
        txtRowNumber = IBISComponentFactory.createTextField(ID_TF_DEFAULT).withName("RowNumber");
        txtRowNumber.setAllowWhitespaces(false);
        txtRowNumber.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtRowNumber.setHint(ID_TF_DEFAULT);
        txtRowNumber.setMandatory(true);

        txtName = IBISComponentFactory.createTextField(NAME_TF_DEFAULT).withName("Name");
        txtName.setAllowWhitespaces(false);
        txtName.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtName.setHint(NAME_TF_DEFAULT);
        txtName.setMandatory(true);

        txtValue = IBISComponentFactory.createTextField(VALUE_TF_DEFAULT).withName("Value");
        txtValue.setAllowWhitespaces(false);
        txtValue.setFilter(XML_FILTER, XML_FILTER_ERROR, true);
        txtValue.setHint(VALUE_TF_DEFAULT);
        txtValue.setMandatory(true);

        // Row labels are language keys; the row-number row uses the check box itself as its label.
        panel.addAsRow("DBOutXmlStructureSets", cmbXMLStructure);
        panel.addAsRow("DBOutFormatterClass", compOutputClass);
        panel.addAsRow("DBOutResultSet", txtResultSet);
        panel.addAsRow("DBOutRow", txtRow);
        panel.addAsRow("DBOutColumn", txtColumn);
        panel.addAsRow(ckbRowNumber, txtRowNumber);
        panel.addAsRow("DBOutName", txtName);
        panel.addAsRow("DBOutValue", txtValue);

        return panel;
    }

    @Override
    public String getDescription() {
        return getLangString("DBOutputFormatModuleWizardPanel.Description");
    }

    @Override
    public String getTitle() {
        return getLangString("DBOutputFormatModuleWizardPanel.Title");
    }

    /**
     * Stacks the option and structure groups at the top and fills the rest with the preview; the
     * preview listener reads the fields created by the two group builders just before it.
     */
    @Override
    protected void initializePanel() {
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        DialogPanel northPanel = new DialogPanel();

        northPanel.addAsRow(createFormatQueryResultPanel());
        northPanel.addAsRow(createXMLStructurePanel());

        previewPanel = new XMLPreviewPanel(new DBOutputFormatPreviewListener(), getLangString("DBOutputFormatModuleWizardPanel.Preview.Title"));
        previewPanel.setCompleteExpandXMLTree(true);

        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(previewPanel, BorderLayout.CENTER);

        addScrollable(panel);
    }

    @Override
    protected void prepareComponents() {
        //No extra work needed here.
    }

    /**
     * Resets the options for a new module. txtRowNumber is made read-only explicitly because
     * unchecking an already unchecked box fires no item event, so the check-box listener would not
     * do it. Index 0 selects the uncompressed structure, and when that changes the selection, the
     * listener resets the row and column defaults.
     */
    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();

        ckbRowNumber.setSelected(false);
        txtRowNumber.setEditable(false);
        ckbTrimOutput.setSelected(false);
        ckbMarkNull.setSelected(false);
        ckbAlwaysEnvelope.setSelected(false);
        ckbXsdTypesOutput.setSelected(false);
        cmbXMLStructure.setSelectedIndex(0);
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    /**
     * Loads the same fields as edit mode and also disables the preview panel.
     */
    @Override
    public void prepareElementsForModeView() {
        setFields();
        previewPanel.setEnabled(false);
    }

    /**
     * Loads the model into the controls. The structure is selected before any tag names are copied
     * because a selection change runs xmlStructureListSelected, which overwrites row and column
     * with defaults; copying the names afterwards keeps the stored ones. An empty property leaves
     * the field's current text in place.
     */
    private void setFields() {
        ckbRowNumber.setSelected(getModel().getBoolProperty(WRITE_ID_PROP, false));
        ckbTrimOutput.setSelected(getModel().getBoolProperty(ATTRIBUTE_TRIM_OUTPUT, false));
        ckbMarkNull.setSelected(getModel().getBoolProperty(ATTRIBUTE_MARK_NULL, false));
        ckbAlwaysEnvelope.setSelected(getModel().getBoolProperty(ATTRIBUTE_ALWAYS_ENVELOPE, false));
        ckbXsdTypesOutput.setSelected(getModel().getBoolProperty(ATTRIBUTE_XSD_OUTPUT, false));

        // The output class is compared, ignoring case, with the three built-in formatter names.
        // Any other value, including an empty or missing one, selects user-defined and is copied
        // into the class field.
        if (getModel().getProperty(OUTPUT_CLASS_PROP, "").equalsIgnoreCase(RESULT_SET_TO_XML_VALUE)) {
            cmbXMLStructure.setSelectedIndex(0);
        } else if (getModel().getProperty(OUTPUT_CLASS_PROP, "").equalsIgnoreCase(RESULT_SET_TO_XML_PACKED_VALUE)) {
            cmbXMLStructure.setSelectedIndex(1);
        } else if (getModel().getProperty(OUTPUT_CLASS_PROP, "").equalsIgnoreCase(RESULT_SET_TO_XML_AS_TAGS_VALUE)) {
            cmbXMLStructure.setSelectedIndex(2);
        } else {
            cmbXMLStructure.setSelectedIndex(3);
            compOutputClass.getTextComponent().setText(getModel().getProperty(OUTPUT_CLASS_PROP, ""));
        }

        if (StringUtil.isSet(getModel().getProperty(RESULT_SET_PROP, ""))) {
            txtResultSet.setText(getModel().getProperty(RESULT_SET_PROP, ""));
        }

        if (StringUtil.isSet(getModel().getProperty(ROW_PROP, ""))) {
            txtRow.setText(getModel().getProperty(ROW_PROP, ""));
        }

        if (StringUtil.isSet(getModel().getProperty(COLUMN_PROP, ""))) {
            txtColumn.setText(getModel().getProperty(COLUMN_PROP, ""));
        }

        if (StringUtil.isSet(getModel().getProperty(ID_PROP, ""))) {
            txtRowNumber.setText(getModel().getProperty(ID_PROP, ""));
            // Editability again follows the check box, which was set from WRITE_ID above.
            txtRowNumber.setEditable(ckbRowNumber.isSelected());
        }

        if (StringUtil.isSet(getModel().getProperty(COLUMN_NAME_PROP, ""))) {
            txtName.setText(getModel().getProperty(COLUMN_NAME_PROP, ""));
        }

        if (StringUtil.isSet(getModel().getProperty(COLUMN_VALUE_PROP, ""))) {
            txtValue.setText(getModel().getProperty(COLUMN_VALUE_PROP, ""));
        }
    }

    /**
     * Writes every property whatever the structure, so the name, value and row-number texts are
     * stored even when read-only or unchecked; queryTimeout is always written as the string 0. The
     * structure becomes a formatter class name, the reverse of the mapping in setFields, so a
     * saved built-in structure reloads to the same combo index.
     */
    @Override
    public void savePanel() {
        getModel().setProperty(WRITE_ID_PROP, ckbRowNumber.isSelected());
        getModel().setProperty(ATTRIBUTE_TRIM_OUTPUT, ckbTrimOutput.isSelected());
        getModel().setProperty(ATTRIBUTE_MARK_NULL, ckbMarkNull.isSelected());
        getModel().setProperty(ATTRIBUTE_ALWAYS_ENVELOPE, ckbAlwaysEnvelope.isSelected());
        getModel().setProperty(ATTRIBUTE_XSD_OUTPUT, ckbXsdTypesOutput.isSelected());
        getModel().setProperty(QUERY_TIMEOUT, "" + 0);

        OutputFormatType item = getSelectedItem();

        if (item.isUnCompressed()) {
            getModel().setProperty(OUTPUT_CLASS_PROP, RESULT_SET_TO_XML_VALUE);
        } else if (item.isCompressed()) {
            getModel().setProperty(OUTPUT_CLASS_PROP, RESULT_SET_TO_XML_PACKED_VALUE);
        } else if (item.isNamesAsTag()) {
            getModel().setProperty(OUTPUT_CLASS_PROP, RESULT_SET_TO_XML_AS_TAGS_VALUE);
        } else {
            getModel().setProperty(OUTPUT_CLASS_PROP, compOutputClass.getTextComponent().getText());
        }

        getModel().setProperty(RESULT_SET_PROP, txtResultSet.getText());
        getModel().setProperty(ROW_PROP, txtRow.getText());
        getModel().setProperty(COLUMN_PROP, txtColumn.getText());
        getModel().setProperty(ID_PROP, txtRowNumber.getText());
        getModel().setProperty(COLUMN_NAME_PROP, txtName.getText());
        getModel().setProperty(COLUMN_VALUE_PROP, txtValue.getText());
    }

    /**
     * Collects every missing required entry into one WizardErrors, each tied to its component,
     * instead of stopping at the first as the preview check does. The empty checks use the same
     * enabled and editable gating. The row-number text is required only while its box is checked,
     * and the class name only for the user-defined structure. No NCName test is made here.
     */
    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        OutputFormatType item = getSelectedItem();

        if (item.isUserDefined() && StringUtil.isNotSet(compOutputClass.getTextComponent().getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingClass"), compOutputClass.getTextComponent());
        }

        if (txtResultSet.isEnabled() && StringUtil.isNotSet(txtResultSet.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingResultSet"), txtResultSet);
        }

        if (txtRow.isEnabled() && StringUtil.isNotSet(txtRow.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingRow"), txtRow);
        }

        if (txtColumn.isEnabled() && StringUtil.isNotSet(txtColumn.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingColumn"), txtColumn);
        }

        if (ckbRowNumber.isSelected() && StringUtil.isNotSet(txtRowNumber.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingRowNumber"), txtRowNumber);
        }

        if (txtName.isEditable() && StringUtil.isNotSet(txtName.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingFieldName"), txtName);
        }

        if (txtValue.isEditable() && StringUtil.isNotSet(txtValue.getText())) {
            errors.addError(getLangString("DBConnectorOutputPanelMissingFieldValue"), txtValue);
        }

        return errors;
    }

    /**
     * Falls back to a fresh compressed type when nothing is selected, so callers never receive
     * null; this fallback differs from the index-0 uncompressed type that new mode selects.
     */
    private OutputFormatType getSelectedItem()
    {
        OutputFormatType item = cmbXMLStructure.getSelectedItem();

        if ( item == null ) {
            return new OutputFormatType( OutputFormatType.COMPRESSED );
        }
        return item;
    }

    /**
     * Fixed identifier for this wizard page.
     */
    @Override
    public String getComponentName() {
        return "DBOutputFormat";
    }
}

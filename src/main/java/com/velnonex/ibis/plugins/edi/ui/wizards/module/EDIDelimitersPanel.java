/*
 * Wizard page where the user sets up the EDI delimiters: turn on automatic detection, pick a
 * licensed standard whose default delimiters fill the combo boxes, or edit each delimiter by hand.
 * Picking a standard fills the delimiter combos through setDefaultStandardDelimiters, and any
 * manual change to a delimiter clears the standard selection again. After either change,
 * validateDelimiters puts a warning border on combos that share a delimiter. The prepare methods
 * load values from the EDI model for edit and view mode or set starting values for a new adapter,
 * and savePanel writes the choices back. A nested listener enables or disables the delimiter
 * fields whenever the auto-detection checkbox toggles.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchFieldColors;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 
 * Wizard panel for creating or editing an EDI adapter with the currently
 * used EDI delimiters
 * 
 *
 */
public class EDIDelimitersPanel extends ModuleEditorWizardBasePanel implements ItemListener{

    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIDelimitersPanel.class);
    
    /**
     * Values for adapterType, which controls whether the EDIFACT (UNA) section or the message
     * identifier is loaded and saved.
     */
    public static final int ADAPTER_TYPE_XML_EDI = 1;
    public static final int ADAPTER_TYPE_EDI_XML = 2;
    
    /**
     * Every default array lists six values in this order: segment, element, composite, decimal,
     * escape, repetition; both saveDefaultDelimiters overloads and setDefaultDelimiters read them
     * by these indexes.
     */
    private static final String[]    DELIMITER_DEFAULT_EDIFACT_EDIGAS = { "'",  "+",  ":",  ".", "?",  "*" };
    /**
     * Entries such as "\\n" are the two-character escaped text, not the control character,
     * matching the escaped entries offered in the delimiter combos.
     */
    private static final String[]    DELIMITER_DEFAULT_X12            = { "\\n",  "*",  ">",  ".", "",  "" };
    private static final String[]    DELIMITER_DEFAULT_HL7            = { "\\r",  "|",  "^",  ".", "\\",  "~" };
    private static final String[]    DELIMITER_DEFAULT_VDA_IDOC_GDV   = { "\\n", "",   "",   "",  "",  "" };  // new line, otherwise no delimiters
    private static final String[]    DELIMITER_DEFAULT_BEMIS_DATANORM = { "\\n",  ";",  "",  ".", "",  "" };
    private static final String[]    DELIMITER_DEFAULT_UNKNOWN        = { "",    "",   "",   "",  "",  "" };  // no delimiters
    private static final String[]    DELIMITER_DEFAULT_SWIFT          = { "\\r\\n", "//", "/",  ",", "",  "" };
    /**
     * Message identifier preset for BEMIS, in the model only when none is set yet and in the panel
     * whenever BEMIS is picked.
     */
    private static final String      MESSAGE_IDENTIFIER_SA1           = "\"SA1\";";

    private IBISJLabel infoLabel = null;
    private IBISJComboBox<String> cbSegmentDelim = null;
    private IBISJComboBox<String> cbElementDelim = null;
    private IBISJComboBox<String> cbCompositeDelim = null;
    private IBISJComboBox<String> cbDecimalDelim = null;
    private IBISJComboBox<String> cbDecimalOutDelim = null;
    private IBISJComboBox<String> cbEscapeDelim = null;
    private IBISJComboBox<String> cbDelimiterFormat = null;
    private IBISJComboBox<String> cbRepetitionDelim = null;
    private IBISJCheckBox cbAutodetect = null;
    private IBISJCheckBox checkboxUNA = null;
    private IBISJTextField msgIdentText = null;
    /**
     * Maps each non-empty delimiter text to the first combo that holds it; rebuilt on every
     * validateDelimiters call.
     */
    private Map<String, IBISJComboBox<String>> validationMap;
    /**
     * Combos involved in a clash; an empty set after validation means all delimiters are unique.
     */
    private Set<IBISJComboBox<String>> duplicatesSet;
        
    /**
     * Must be set through setAdapterType before initializePanel, because it decides whether the
     * EDIFACT section is built at all.
     */
    private int adapterType = ADAPTER_TYPE_EDI_XML;

    /**
     * 
     * @param type of adapter -> EDI_XML or XML_EDI
     */
    public void setAdapterType(int type){
        adapterType = type;
    }
    
    /**
     * Switches between auto detection of delimiters and the EDIFACT format
     * @param initialize flag for initialization
     */
    private void initializeDelimiterAutoDetection(boolean initialize) {
        // Passing true clears the standard and checks auto-detection, which makes the
        // CheckBoxListener disable the delimiter fields; false selects EDIFACT, whose selection
        // event fills in its defaults.
        if (initialize) {
            cbDelimiterFormat.setSelectedItem("");
            cbAutodetect.setSelected(true);
        } else {
            cbDelimiterFormat.setSelectedItem("EDIFACT");
            cbAutodetect.setSelected(false);
        }
    }
    
    /**
     * Initializes all components of the panel
     */
    @Override
    public void initializePanel() {
        
        // Created before the sub-panels because createDelimitersPanel and createEdifactPanel add
        // these two components to their rows.
        msgIdentText = IBISComponentFactory.createTextField().withName("MsgIdent");
        checkboxUNA = IBISComponentFactory.createCheckBox(EDIUIUtil.getLangString("XMLEDIAdapter.Delimiter.EDIFACT.Panel.CreateUNASegment"), false).withName("WriteUNA");

        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
        wizardPanel.add(createAutoDetectionPanel());
        wizardPanel.add(createChooseStandardPanel());
        wizardPanel.add(createDelimitersPanel());
        
        // The UNA checkbox section appears only for XML-to-EDI adapters; for EDI-to-XML,
        // checkboxUNA exists but is never shown.
        if (adapterType == ADAPTER_TYPE_XML_EDI){
            wizardPanel.add(createEdifactPanel());
        }
        
        // Every component is registered with onChecked false, so checking auto-detection disables
        // them and unchecking enables them again.
        CheckBoxListener listener = new CheckBoxListener();
        listener.resetComponentsList();
        // An empty third value keeps the format and decimal combos non-editable when they are
        // re-enabled, while "setEditable" restores editing on the free-text delimiter combos.
        listener.addComponent(cbDelimiterFormat, false, "");
        listener.addComponent(cbSegmentDelim, false, "setEditable");
        listener.addComponent(cbElementDelim, false, "setEditable");
        listener.addComponent(cbCompositeDelim, false, "setEditable");
        listener.addComponent(cbDecimalDelim, false, "");
        listener.addComponent(cbDecimalOutDelim, false, "");
        listener.addComponent(cbEscapeDelim, false, "setEditable");
        listener.addComponent(cbRepetitionDelim, false, "setEditable");
        listener.addComponent(msgIdentText, false, "");
        // Registered after all combos exist, because the listener touches each of them on its
        // first toggle.
        cbAutodetect.addItemListener(listener);
        
        addScrollable(wizardPanel);
        // Runs once at the end so the info label and borders reflect the starting selections.
        validateDelimiters();
    }
    
    /**
     * Creates the automatic detection checkbox
     * @return Component containing auto detection functionality
     */
    private Component createAutoDetectionPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.AutoDetection.Panel.Title"));
        cbAutodetect = IBISComponentFactory.createCheckBox(EDIUIUtil.getLangString("EDIAdapter.AutoDetection"), false).withName("Autodetect");
        panel.addAsRow(cbAutodetect);
        return panel;
    }


    /**
     * Create a drop down panel with all EDI formats
     * @return ChooseStandardPanel component
     */
    private Component createChooseStandardPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Standards.Panel.Title"));
        List<String> licensedEDIFormats = getLicensedEDIFormats();
        // The leading empty entry stands for "no standard" and is what delimiterChanged selects
        // after a manual edit.
        List<String> formats = Stream.concat(Stream.of(""), licensedEDIFormats.stream()).toList();
        cbDelimiterFormat = IBISComponentFactory.createComboBox(formats.toArray(String[]::new)).withName("DelimiterFormat");
        // The delimiter combos must already exist before this combo fires a selection, since the
        // handler reads all of them.
        cbDelimiterFormat.addItemListener(this);
        IBISJLabel lblFormats = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Standards.Panel.EDIFormat"));
        panel.addAsRow(lblFormats, cbDelimiterFormat);
        return panel;
    }

    /**
     * Determine which EDI format are licensed
     * @return List of EDI formats that can be used
     */
    protected  List<String> getLicensedEDIFormats() {
        return LicenseUtil.getLicensedEDIFormats();
    }

    /**
     * Listener for changes in given dropdown of various formats
     * @param e occurred event, containing all information about the new selection
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange()==ItemEvent.SELECTED) {
            Object source = e.getSource();
            // A standard was picked: the delimiter listeners are detached during the fill so that
            // each setSelectedItem does not call delimiterChanged, which would reset the standard
            // to empty mid-fill.
            if (source.equals(cbDelimiterFormat)) {
                Object item = e.getItem();
                if (item != null && item instanceof String strItem) {
                    cbSegmentDelim.removeItemListener(this);
                    cbElementDelim.removeItemListener(this);
                    cbEscapeDelim.removeItemListener(this);
                    cbDecimalDelim.removeItemListener(this);
                    cbDecimalOutDelim.removeItemListener(this);
                    cbRepetitionDelim.removeItemListener(this);
                    cbCompositeDelim.removeItemListener(this);

                    // A standard name such as "X12" selects that format's defaults; names that
                    // match none of the known formats fall back to the BEMIS/DATANORM defaults.
                    setDefaultStandardDelimiters(new EDIFormat(strItem));

                    cbSegmentDelim.addItemListener(this);
                    cbElementDelim.addItemListener(this);
                    cbEscapeDelim.addItemListener(this);
                    cbDecimalDelim.addItemListener(this);
                    cbDecimalOutDelim.addItemListener(this);
                    cbRepetitionDelim.addItemListener(this);
                    cbCompositeDelim.addItemListener(this);
                }
            } else if (source.equals(cbSegmentDelim)) {
                // Any manual selection in one of the seven delimiter combos takes the same path.
                delimiterChanged();
            } else if (source.equals(cbElementDelim)) {
                delimiterChanged();
            } else if (source.equals(cbCompositeDelim)) {
                delimiterChanged();
            } else if (source.equals(cbDecimalDelim)) {
                delimiterChanged();
            } else if (source.equals(cbDecimalOutDelim)) {
                delimiterChanged();
            } else if (source.equals(cbEscapeDelim)) {
                delimiterChanged();
            } else if (source.equals(cbRepetitionDelim)) {
                delimiterChanged();
            }
        }
    }

    /**
     * Clears the selected format after a manual delimiter change and revalidates the delimiters
     */
    private void delimiterChanged() {
        // The listener is detached so that selecting the empty entry does not rerun
        // setDefaultStandardDelimiters and overwrite the value the user just chose.
        cbDelimiterFormat.removeItemListener(this);
        cbDelimiterFormat.setSelectedItem("");
        cbDelimiterFormat.addItemListener(this);
        // Revalidates after every manual edit, so a clash shows at once instead of waiting until
        // the page is validated.
        validateDelimiters();
    }

    /**
     * Creates a panel consisting of all EDI delimiters used
     * @return DelimiterPanel
     */
    private Component createDelimitersPanel() {

        // Segment, element and composite share this one list; because these combos are editable, a
        // delimiter not in the list can still be typed.
        String[] delim = getSegmentDelimiters();

        infoLabel = IBISComponentFactory.createLabel().withName("infoText");
        // The hint text always stays visible; only its colour turns to the warning colour when
        // delimiters clash.
        infoLabel.setText(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Info.DelimiterNotUnique"));
        infoLabel.setForeground(Color.BLACK);
        
        IBISJLabel lblSegment = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Segment") + ":");
        cbSegmentDelim = IBISComponentFactory.createComboBox(delim).withName("SegmentDelim");
        cbSegmentDelim.setEditable(true);
        cbSegmentDelim.addItemListener(this);
        
        IBISJLabel lblElement = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Element") + ":");
        cbElementDelim = IBISComponentFactory.createComboBox(delim).withName("ElementDelim");
        cbElementDelim.setEditable(true);
        cbElementDelim.addItemListener(this);
        
        IBISJLabel lblComposite = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Composite") + ":");
        cbCompositeDelim = IBISComponentFactory.createComboBox(delim).withName("CompositeDelim");
        cbCompositeDelim.setEditable(true);
        cbCompositeDelim.addItemListener(this);
        
        IBISJLabel lblDecimalIn = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.DecimalInput") + ":");
        // The two decimal combos are not editable, so Swing only accepts "", "." or "," as their
        // selection; any other value passed to setSelectedItem is ignored.
        cbDecimalDelim = IBISComponentFactory.createComboBox(new String[]{"", ".", ","}).withName("DecimalDelim");
        cbDecimalDelim.setEditable(false);
        cbDecimalDelim.addItemListener(this);

        IBISJLabel lblDecimalOut = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.DecimalOutput") + ":");
        cbDecimalOutDelim = IBISComponentFactory.createComboBox(new String[]{"", ".", ","}).withName("DecimalOutDelim");
        cbDecimalOutDelim.setEditable(false);
        cbDecimalOutDelim.addItemListener(this);

              
        IBISJLabel lblEscape = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Escape") + ":");
        // Escape and repetition get short lists of their own, but they stay editable for other
        // values.
        cbEscapeDelim = IBISComponentFactory.createComboBox(new String[]{"", "?", "\\"}).withName("EscapeDelim");
        cbEscapeDelim.setEditable(true);
        cbEscapeDelim.addItemListener(this);
       
        IBISJLabel lblRepetition = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Repetition") + ":");
        cbRepetitionDelim = IBISComponentFactory.createComboBox(new String[]{"", "*", "~"}).withName("RepetitionDelim");
        cbRepetitionDelim.setEditable(true);
        cbRepetitionDelim.addItemListener(this);
       
        DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.Title"));
        panel.addAsRow("", infoLabel);
        panel.addAsRow(lblSegment, cbSegmentDelim);
        panel.addAsRow(lblElement, cbElementDelim);
        panel.addAsRow(lblComposite, cbCompositeDelim);
        panel.addAsRow(lblDecimalIn, cbDecimalDelim);
        panel.addAsRow(lblDecimalOut, cbDecimalOutDelim);
        panel.addAsRow(lblEscape, cbEscapeDelim);
        panel.addAsRow(lblRepetition, cbRepetitionDelim);
        IBISJLabel lblMsgIdentifier = new IBISJLabel(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Delimiters.Panel.MessageIdentifier") + ":");
        panel.addAsRow(lblMsgIdentifier, msgIdentText);
        return panel;
    }

    /**
     * Given delimiters for dropdown selection
     * @return array of possible delimiters
     */
    protected String[] getSegmentDelimiters(){
        // Overridable list that seeds the segment, element and composite combos; the empty first
        // entry means no delimiter.
        return new String[]{"", "\\n", "\\r\\n", "'", ";", ":", "+", "\"", "|", "?", "#", "@", "^", "&", "*"};
    }

    /**
     * Creates a panel regarding specific EDIFACT functionality
     * @return EDIFACTpanel component
     */
    private Component createEdifactPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(EDIUIUtil.getLangString("XMLEDIAdapter.Delimiter.EDIFACT.Panel.Title"));
        panel.addAsRow(checkboxUNA);
        return panel;
    }

    @Override
    public void prepareComponents() {

    }
    
    /**
     * Saves the default delimiters of the model's EDI format into the model
     * @param ediModel model receiving the default delimiters
     */
    public static void saveDefaultDelimiters(EDIModel ediModel) {
        // Static counterpart of setDefaultStandardDelimiters that writes defaults straight into
        // the model without any UI, for example SWIFT gives segment "\\r\\n", element "//",
        // composite "/", decimal "," and message identifier "-".
        EDIFormat ediFormat = ediModel.getFormat();
        if (ediFormat.isEDIFACT() || ediFormat.isEDIGAS()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_EDIFACT_EDIGAS);
        } else if (ediFormat.isX12()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_X12);
        } else if (ediFormat.isHL7()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_HL7);
        } else if (ediFormat.isVDA() || ediFormat.isIDOC() || ediFormat.isGDV()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_VDA_IDOC_GDV);
        } else if (ediFormat.isBEMIS() || ediFormat.isDATANORM()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_BEMIS_DATANORM);
            // An existing message identifier is kept; "SA1" is only filled in when the model has
            // none and the format is BEMIS, not DATANORM.
            if (ediModel.getMessageIdentifier().isEmpty() && ediFormat.isBEMIS()) {
                ediModel.setMessageIdentifier(MESSAGE_IDENTIFIER_SA1);
            }
        } else if (ediFormat.isSWIFT()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_SWIFT);
            if (ediModel.getMessageIdentifier().isEmpty()) {
                ediModel.setMessageIdentifier("-");
            }
        } else if (!ediFormat.getFormat().isEmpty() && !ediFormat.isAUTODETECT()) {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_BEMIS_DATANORM);
        } else {
            saveDefaultDelimiters(ediModel, DELIMITER_DEFAULT_UNKNOWN);
        }
        // The output decimal delimiter always copies the input one, for example "." for EDIFACT
        // and "," for SWIFT.
        ediModel.setOutputDecimalDelimiter(ediModel.getDecimalDelimiter());
    }

    /**
     * Expects an array of at least six entries in the index order noted at the default constants.
     */
    private static void saveDefaultDelimiters(EDIModel ediModel, String[] defaultDelimiters) {
        ediModel.setSegmentDelimiter(defaultDelimiters[0]);
        ediModel.setElementDelimiter(defaultDelimiters[1]);
        ediModel.setCompositeElementDelimiter(defaultDelimiters[2]);
        ediModel.setDecimalDelimiter(defaultDelimiters[3]);
        ediModel.setEscapeDelimiter(defaultDelimiters[4]);
        ediModel.setRepetitionDelimiter(defaultDelimiters[5]);
    }

    private void setDefaultStandardDelimiters(EDIFormat ediFormat) {
        if (ediFormat == null) {
            return;
        }
        // The message identifier and UNA flag are reset before the branch, so only BEMIS and SWIFT
        // end up with a preset identifier.
        msgIdentText.setText("");
        checkboxUNA.setSelected(false);
        if (ediFormat.isEDIFACT() || ediFormat.isEDIGAS()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_EDIFACT_EDIGAS);

        } else if (ediFormat.isX12()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_X12);

        } else if (ediFormat.isHL7()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_HL7);

        } else if (ediFormat.isVDA() || ediFormat.isIDOC() || ediFormat.isGDV()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_VDA_IDOC_GDV);

        } else if (ediFormat.isBEMIS() || ediFormat.isDATANORM()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_BEMIS_DATANORM);
            if (ediFormat.isBEMIS()) {
                msgIdentText.setText(MESSAGE_IDENTIFIER_SA1);
            }
        } else if (ediFormat.isSWIFT()) {
            setDefaultDelimiters(DELIMITER_DEFAULT_SWIFT);
            msgIdentText.setText("-");

        } else {
            setDefaultDelimiters(DELIMITER_DEFAULT_BEMIS_DATANORM);
        }
        // Keeps output decimal equal to input decimal, so validateDelimiters skips the output
        // combo and does not report a clash.
        cbDecimalOutDelim.setSelectedItem(cbDecimalDelim.getSelectedItem());
        // Writes the chosen standard into the wizard model under "data.standard", so picking from
        // the list changes the model before savePanel runs.
        getModel().setProperty("data.standard", ediFormat.getFormat());
        validateDelimiters();
    }

    private void setDefaultDelimiters(String[] defaultDelimiters) {
        cbSegmentDelim.setSelectedItem(defaultDelimiters[0]);
        cbElementDelim.setSelectedItem(defaultDelimiters[1]);
        cbCompositeDelim.setSelectedItem(defaultDelimiters[2]);
        cbDecimalDelim.setSelectedItem(defaultDelimiters[3]);
        cbEscapeDelim.setSelectedItem(defaultDelimiters[4]);
        cbRepetitionDelim.setSelectedItem(defaultDelimiters[5]);
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = null;
        // Without auto-detection a segment delimiter is required; a selection of only whitespace
        // counts as missing.
        if (!cbAutodetect.isSelected() && Objects.requireNonNull(cbSegmentDelim.getSelectedItem()).trim().isEmpty()) {
            errors = new WizardErrors(EDIUIUtil.getLangString("MissingInput"));
            errors.addError(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Panel.Error.NoDelimiterSelected"), cbSegmentDelim);
        }
        // A clash replaces any missing-input result, so at most one error group is returned; null
        // means the page is valid.
        if (!validateDelimiters()) {
            errors = new WizardErrors(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Panel.Error.InvalidInput"));
            errors.addError(EDIUIUtil.getLangString("EDIAdapter.Delimiter.Panel.Error.DelimiterNotUnique"));
        }
        return errors;
    }

    /**
     * Checks if selected delimiter in all comboboxes are unique
     * @return delimiter is valid
     */
    public boolean validateDelimiters() {
        // Both collections are created fresh so results from an earlier run never leak into this
        // check.
        validationMap = new HashMap<String, IBISJComboBox<String>>();
        duplicatesSet = new HashSet<>();

        resetDelimiterBorders();

        // Empty selections are skipped, so any number of combos may be left blank without counting
        // as duplicates.
        checkDelimiterForDuplicates(cbSegmentDelim);
        checkDelimiterForDuplicates(cbElementDelim);
        checkDelimiterForDuplicates(cbCompositeDelim);
        checkDelimiterForDuplicates(cbDecimalDelim);
        // Output decimal is checked only when it differs from input decimal; for example, "." in
        // both is allowed, but output "," with element "," is a clash.
        if (!cbDecimalDelim.getSelectedItemString().equals(cbDecimalOutDelim.getSelectedItemString()))
            checkDelimiterForDuplicates(cbDecimalOutDelim);
        checkDelimiterForDuplicates(cbEscapeDelim);
        checkDelimiterForDuplicates(cbRepetitionDelim);

        highlightDuplicateDelimiterBorders();
        
        return duplicatesSet.isEmpty() ;
    }

    private void checkDelimiterForDuplicates(IBISJComboBox<String> combo) {
        String selectedString = combo.getSelectedItemString();
        if (selectedString != null && !selectedString.isEmpty()) {
            // The first combo holding a value stays in the map; each later combo with the same
            // value marks both itself and that first combo, for example element "+" and composite
            // "+" both get a border.
            if (validationMap.containsKey(selectedString)) {
                duplicatesSet.add(validationMap.get(selectedString));
                duplicatesSet.add(combo);
            } else {
                validationMap.put(selectedString, combo);
            }
        }
    }

    private void highlightDuplicateDelimiterBorders() {
        if (!duplicatesSet.isEmpty()) {
            infoLabel.setForeground(WorkSpace.getColorProperty(WorkbenchFieldColors.Warning));
            for (IBISJComboBox<String> combo : duplicatesSet) {
                // The output decimal combo was left out of the check when it equals the input one,
                // so it is given a border here alongside a clashing input decimal.
                if (combo.equals(cbDecimalDelim) && combo.getSelectedItemString().equals(cbDecimalOutDelim.getSelectedItemString()))
                    cbDecimalOutDelim.setBorder(BorderFactory.createLineBorder(WorkSpace.getColorProperty(WorkbenchFieldColors.Warning)));
                combo.setBorder(BorderFactory.createLineBorder(WorkSpace.getColorProperty(WorkbenchFieldColors.Warning)));
            }
        }else{
            infoLabel.setForeground(Color.BLACK);
        }
    }

    /**
     * All borders are cleared first, so a combo marked in an earlier run loses its border once its
     * clash is resolved.
     */
    private void resetDelimiterBorders() {
        infoLabel.setForeground(Color.BLACK);
        cbSegmentDelim.setBorder(null);
        cbElementDelim.setBorder(null);
        cbCompositeDelim.setBorder(null);
        cbDecimalDelim.setBorder(null);
        cbDecimalOutDelim.setBorder(null);
        cbEscapeDelim.setBorder(null);
        cbRepetitionDelim.setBorder(null);
    }
    
    /**
     * Updates delimiters to show already existing values
     */
    private void setDelimiters(){
        // Order matters: selecting the format fires setDefaultStandardDelimiters, which fills
        // defaults and clears the message identifier and UNA flag, so stored values are applied
        // after it to overwrite those defaults.
        EDIModel model = new EDIModel(getModel());

        boolean autoDelim = model.isAutodetectDelimiter();
        cbAutodetect.setSelected(autoDelim);
        cbDelimiterFormat.setSelectedItem(model.getFormat().getFormat());

        // Only delimiters present in the model overwrite the defaults; a stored value that differs
        // from the current selection fires delimiterChanged, which clears the standard selection.
        if (model.isSetSegmentDelimiter()) {
            cbSegmentDelim.setSelectedItem(model.getSegmentDelimiter());
        }
        if (model.isSetElementDelimiter()) {
            cbElementDelim.setSelectedItem(model.getElementDelimiter());
        }
        if (model.isSetCompositeElementDelimiter()) {
            cbCompositeDelim.setSelectedItem(model.getCompositeElementDelimiter());
        }
        if (model.isSetDecimalDelimiter()) {
            cbDecimalDelim.setSelectedItem(model.getDecimalDelimiter());
        }
        if (model.isSetOutputDecimalDelimiter()) {
            cbDecimalOutDelim.setSelectedItem(model.getOutputDecimalDelimiter());
        }
        if (model.isSetEscapeDelimiter()) {
            cbEscapeDelim.setSelectedItem(model.getEscapeDelimiter());
        }
        if (model.isSetRepetitionDelimiter()) {
            cbRepetitionDelim.setSelectedItem(model.getRepetitionDelimiter());
        }

        // Only the setting for this adapter type is loaded, mirroring savePanel, which stores only
        // that one.
        if (adapterType == ADAPTER_TYPE_EDI_XML){
            setEDIXMLDelimiters(model);
        }else{
            setXMLEDIDelimiters(model);
        }
        // Re-run after loading because the format listener's validation saw the defaults, not the
        // stored values.
        validateDelimiters();
    }
    
    private void setXMLEDIDelimiters(EDIModel model){
        checkboxUNA.setSelected(model.isWriteUNA());
    }
    
    private void setEDIXMLDelimiters(EDIModel model){
        msgIdentText.setText(model.getMessageIdentifier());
    }

    /**
     * Sets the Panel elements
     * when the mode "edit" will be changed on the current panel
     */
    @Override
    public void prepareElementsForModeEdit() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareElementsForModeEdit()");
        }

        setDelimiters();
    }

    /**
     * Resets Panel Elements
     * when mode "new" is active
     */
    @Override
    public void prepareElementsForModeNew() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareElementsForModeNew()");
        }
        // A new EDI-to-XML adapter always starts with auto-detection off and EDIFACT defaults;
        // XML-to-EDI follows the format already in the model.
        if (adapterType == ADAPTER_TYPE_EDI_XML){
            initializeDelimiterAutoDetection(false);
        }else{
            boolean autodetect = new EDIModel(getModel()).getFormat().isAUTODETECT();
            if ( autodetect ){
                initializeDelimiterAutoDetection(true);                
            }else{
                initializeDelimiterAutoDetection(false);
            }
        }
    }

    /**
     * Sets Panel elements to inactive, when the mode "view" is set
     */
    @Override
    public void prepareElementsForModeView() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareElementsForModeView()");
        }
        // Loads stored values first; every input is then disabled so view mode is read-only.
        setDelimiters();
        cbAutodetect.setEnabled(false);
        cbSegmentDelim.setEnabled(false);
        cbElementDelim.setEnabled(false);
        cbCompositeDelim.setEnabled(false);
        cbDecimalDelim.setEnabled(false);
        cbDecimalOutDelim.setEnabled(false);
        cbEscapeDelim.setEnabled(false);
        cbRepetitionDelim.setEnabled(false);
        cbDelimiterFormat.setEnabled(false);
        msgIdentText.setEnabled(false);
        checkboxUNA.setEnabled(false);
    }

    /**
     * The function to save the current panel
     */
    @Override
    public void savePanel() {
        // With auto-detection on, every delimiter, including both decimal ones, is removed from
        // the model rather than stored empty.
        EDIModel model = new EDIModel(getModel());
        boolean autoDetect = cbAutodetect.isSelected();
        model.autodetectDelimiter(autoDetect);
        if (autoDetect) {
            model.removeSegmentDelimiter();
            model.removeElementDelimiter();
            model.removeCompositeElementDelimiter();
            model.removeEscapeDelimiter();
            model.removeRepetitionDelimiter();
            model.removeDecimalDelimiter();
            model.removeDecimalOutputDelimiter();
        } else {
            model.setSegmentDelimiter(cbSegmentDelim.getSelectedItem());
            model.setElementDelimiter(cbElementDelim.getSelectedItem());
            model.setCompositeElementDelimiter(cbCompositeDelim.getSelectedItem());
            model.setEscapeDelimiter(cbEscapeDelim.getSelectedItem());
            model.setRepetitionDelimiter(cbRepetitionDelim.getSelectedItem());
            model.setDecimalDelimiter(cbDecimalDelim.getSelectedItem());
            model.setOutputDecimalDelimiter(cbDecimalOutDelim.getSelectedItem());
        }
        // Both type-specific settings are removed before one is written, so the model never keeps
        // the setting for the other adapter type.
        model.removeMessageIdentifier();
        model.removeWriteUNA();
        if (adapterType == ADAPTER_TYPE_EDI_XML){
            savePanelEDIXML(model);
        }else{
            savePanelXMLEDI(model);
        }
    }
    
    private void savePanelXMLEDI(EDIModel model){
        model.doWriteUNA(checkboxUNA.isSelected());
    }
    
    private void savePanelEDIXML(EDIModel model){
        model.setMessageIdentifier(msgIdentText.getText());
    }

    /**
     * Enables or disables a list of registered components when a checkbox or radio button toggles;
     * each entry is a list of [component, onChecked flag, value applied on disable or used as a
     * marker].
     */
    private static class CheckBoxListener implements ItemListener {

        /**
         * Each inner list holds exactly three entries in the order written by addComponent, and
         * itemStateChanged reads them by index.
         */
        private final List<List<Object>> tfList = new ArrayList<List<Object>>();
        /**
         * Last toggle state handled; because it starts false, an event reporting "unchecked"
         * before any "checked" changes nothing.
         */
        private boolean wasChecked = false;

        public void addComponent(JComponent comp, Boolean onChecked, Object valueOnDisabled) {
            List<Object> component = new ArrayList<Object>(3);
            component.add(comp);
            component.add(onChecked);
            component.add(valueOnDisabled);
            tfList.add(component);
        }

        public void resetComponentsList() {
            tfList.clear();
            wasChecked = false;
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            boolean checked;
            // A checkbox reports its own selection, while a radio button counts as checked when it
            // is deselected; events from other sources are ignored.
            if (event.getSource() instanceof JCheckBox checkBox) {
                checked = checkBox.isSelected();
            } else if (event.getSource() instanceof JRadioButton radioButton) {
                checked = !radioButton.isSelected();
            } else {
                return;
            }
            // Repeated events with the same state are dropped, so fields are only reset on a real
            // change.
            if (wasChecked == checked) {
                return;
            }
            wasChecked = checked;
            for (List<Object> aTfList : tfList) {
                Boolean onChecked = (Boolean) aTfList.get(1);
                JComponent comp = (JComponent) aTfList.get(0);
                Object value = aTfList.get(2);

                // Components whose onChecked flag matches the current state are enabled, and all
                // others are disabled.
                if ((checked && onChecked) || (!checked && !onChecked)) {
                    // A re-enabled text field is emptied and given a white background, so text set
                    // while it was disabled does not stay.
                    if (comp instanceof JTextField textField) {
                        comp.setEnabled(true);
                        textField.setText("");
                        comp.setBackground(new Color(255, 255, 255));
                    } else if (comp instanceof JComboBox<?> comboBox) {
                        comp.setEnabled(true);
                        // Combos are made editable again only when registered with "setEditable";
                        // the others stay non-editable after the disable step below.
                        if (value instanceof String && value.equals("setEditable")) {
                            comboBox.setEditable(true);
                        }
                    } else if (comp instanceof JCheckBox checkBox) {
                        comp.setEnabled(true);
                        // A re-enabled checkbox registered with a string value is selected only
                        // when that value is "searchXPath".
                        if (value instanceof String)
                            checkBox.setSelected(value.equals("searchXPath"));
                    }
                } else {
                    // On disable a text field turns grey and shows the registered value, an empty
                    // string for the message identifier here.
                    if (comp instanceof JTextField textField) {
                        comp.setEnabled(false);
                        comp.setBackground(new Color(180, 180, 180));
                        textField.setText((String) value);
                    } else if (comp instanceof JComboBox<?> comboBox) {
                        comp.setEnabled(false);
                        // Disabled combos are always made non-editable, whatever value they were
                        // registered with.
                        comboBox.setEditable(false);
                    } else if (comp instanceof JCheckBox checkBox) {
                        if (value instanceof String && value.equals("searchXPath")) {
                            checkBox.setSelected(false);
                        }
                        comp.setEnabled(false);
                    }
                }
                comp.repaint();
            }
        }
    }

}

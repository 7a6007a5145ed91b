/*
 * A settings step of a module wizard that lets the user configure XML formatting: indentation and
 * indent size, newlines, text trimming, namespace optimization and character encoding.
 * initializePanel builds each group and assigns every control field, so it has to run before any
 * prepare, validate or save method touches those fields. The prepare methods then fill the
 * controls from built-in defaults (new mode) or from model properties (edit and view mode), and
 * savePanel writes them back under the same property keys. Item listeners tie each group's
 * checkbox or radio button to the enabled state of the controls that depend on it.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Property keys read in setFields and setNamespacesRadioButtons match the keys written in
 * savePanel, saveTrimming and saveNameSpaces, so a saved panel reloads into the same state.
 */
public class XMLFormatterPanel extends ModuleEditorWizardBasePanel {
    /**
     * Editable, so the value saved as characterEncoding may be typed text rather than one of the
     * listed encodings.
     */
    private IBISJComboBox characterEncodingComboBox;
    private IBISJCheckBox indenting;
    private IBISJCheckBox newLines;
    private IBISJCheckBox namespaces;
    private IBISJCheckBox trimPanelCheckbox;
    private IBISJRadioButton rmDuplicatedNS;
    private IBISJRadioButton rmListedNS;
    private IBISJRadioButton rmAllNS;
    private IBISJRadioButton trymNormalizedWhiteSpaces;
    private IBISJRadioButton trimWhiteSpaces;
    private IBISJButton standardIndentSize;
    private IBISJButton editNsList;
    private ButtonGroup namespaceButtonGroup;
    private IBISJTextField indentSize;
    /**
     * Namespace URIs used when rmListedNS is chosen; filled from the model in edit and view mode,
     * replaced by the dialog result in showNamespaceEditor, and written as a list property by
     * saveNameSpaces.
     */
    private List<String> selectedNamespacesList;

    @Override
    public String getTitle() {
        return getLangString("XMLFormatterDialogTitle");
    }

    @Override
    public String getDescription() {
        return getLangString("XMLFormatterDialogInfoText");
    }
    /**
     * Keeps the indent size field and its reset button enabled only while indenting is checked; it
     * is attached in installListeners, which view mode never calls, so there both controls stay
     * disabled as created.
     */
    private ItemListener itemListener = new ItemListener(){
        @Override
        public void itemStateChanged(ItemEvent e) {
          if(e.getStateChange() == ItemEvent.SELECTED){
              indentSize.setEnabled(true);
              standardIndentSize.setEnabled(true);
          }else{
              indentSize.setEnabled(false);
              standardIndentSize.setEnabled(false);
          }
        }
    };
    /**
     * Resets the indent size to 2, the same value setDefaults and the setFields fallback use.
     */
    private ActionListener myActionListener = new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
            indentSize.setText(String.valueOf(2));
        }
    };

    @Override
    public void initializePanel() {
        // Rows are added top to bottom in the order the groups appear on screen.
        JPanel wizardPanel = new JPanel(new RowLayout());

        wizardPanel.add(createIndentingPanel());
        wizardPanel.add(createNewlinePanel());
        wizardPanel.add(createTrimPanel());
        wizardPanel.add(createNamespacesPanel());
        wizardPanel.add(createEncodingPanel());

        addScrollable(wizardPanel);
    }

    private JPanel createIndentingPanel(){
        indenting = IBISComponentFactory.createCheckBox(getLangString("XMLFormatterDialogIndenting")).withName("Indenting");
        indenting.setAlignmentX(Component.LEFT_ALIGNMENT);

        indentSize = IBISComponentFactory.createTextField(5).withName("IndentSize");
        indentSize.setMaxColumns(3);
        // Both indent controls start disabled and are enabled only through itemListener.
        indentSize.setEnabled(false);

        standardIndentSize = IBISComponentFactory.createButton(getLangString("XMLFormatterDialogIndentingSizeDefault")).withName("StandardIndentSize");
        standardIndentSize.setMargin(new Insets(0, 4, 0, 4));
        standardIndentSize.setEnabled(false);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XMLFormatterDialogIndentingTitle"));

        panel.addAsRow(indenting);
        panel.addAsRow("XMLFormatterDialogIndentingSize", DialogPanel.createBoxLayoutPanel(indentSize, standardIndentSize));

        return panel;
    }

    private JPanel createNamespacesPanel() {
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("XMLFormatterDialogNamespacesTitle")) {
            @Override
            public String getComponentName() {
                return "Namespaces";
            }
        };
        // Created here, before any model data is read, so setNamespacesRadioButtons and
        // saveNameSpaces can use it without a null check.
        selectedNamespacesList = new ArrayList<String>();

        // Must run first: it creates namespaceButtonGroup and assigns the namespaces checkbox,
        // both used below.
        setupNameSpacePanel(panel);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.Y_AXIS));
        buttonPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        rmDuplicatedNS = IBISComponentFactory.createRadioButton(getLangString("XMLFormatterDialogRemoveDuplicatedNS")).withName("RemoveDuplicates");
        // Preselected so the group has a choice even when no property was loaded.
        rmDuplicatedNS.setSelected(true);

        namespaceButtonGroup.add(rmDuplicatedNS);

        buttonPane.add(rmDuplicatedNS);

        editNsList = IBISComponentFactory.createButton(getLangString("XMLFormatterDialogEditNSList")).withName("EditNamespaceList");
        editNsList.setMargin(new Insets(0, 4, 0, 4));
        // Stays disabled until rmListedNS is selected, through the listener below.
        editNsList.setEnabled(false);
        editNsList.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                showNamespaceEditor();
            }
        });

        rmListedNS = IBISComponentFactory.createRadioButton(getLangString("XMLFormatterDialogRemoveListedNS")).withName("RemoveListedNamespaces");
        // Selecting another radio in the group deselects this one, which fires DESELECTED here and
        // disables the edit button again.
        rmListedNS.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    editNsList.setEnabled(true);
                } else {
                    editNsList.setEnabled(false);
                }
            }
        });

        namespaceButtonGroup.add(rmListedNS);

        buttonPane.add(DialogPanel.createBoxLayoutPanel(rmListedNS, editNsList));

        rmAllNS = IBISComponentFactory.createRadioButton(getLangString("XMLFormatterDialogRemoveAllNS")).withName("RemoveAllNamespaces");

        namespaceButtonGroup.add(rmAllNS);
        buttonPane.add(rmAllNS);
        panel.add(buttonPane);

        // This comes after all radio buttons and editNsList exist, because if it changes the
        // checkbox state the listener from setupNameSpacePanel dereferences them.
        namespaces.setSelected(true);

        return panel;
    }

    private JPanel createTrimPanel(){
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("XMLFormatterDialogTrimTextTitle")){
            @Override
            public String getComponentName() {
                return "TrimText";
            }
        };
        // The group panel's own checkbox switches trimming on and off; its state is saved as
        // xmlFormatterTrimming.
        trimPanelCheckbox = panel.getCheckBox();

        createTrimButtonGroup();

        panel.addAsRow(trimWhiteSpaces);
        panel.addAsRow(trymNormalizedWhiteSpaces);

        addItemListenerToTrimCheckbox(trimPanelCheckbox);

        return panel;
    }

    /**
     * Neither radio is selected at first; the group only makes them exclusive. trimWhiteSpaces is
     * saved as xmlFormatterTextTrim and trymNormalizedWhiteSpaces as xmlTrimWhiteSpaces.
     */
    private void createTrimButtonGroup(){
        ButtonGroup trimRadioButtonGroup = new ButtonGroup();

        trymNormalizedWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("XMLFormatterDialogTrimText")).withName("TrimWhitespaces");
        trimWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("XMLFormatterNormalizeText")).withName("NormalizeText");

        trimRadioButtonGroup.add(trimWhiteSpaces);
        trimRadioButtonGroup.add(trymNormalizedWhiteSpaces);

    }

    /**
     * When trimming is switched on, one radio is always left selected: trimWhiteSpaces keeps its
     * selection if it had it, otherwise trymNormalizedWhiteSpaces is picked. For example, after
     * setDefaults both are false, so checking the box selects trymNormalizedWhiteSpaces.
     */
    private void addItemListenerToTrimCheckbox(IBISJCheckBox checkBox){
        checkBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    trimWhiteSpaces.setEnabled(true);
                    trymNormalizedWhiteSpaces.setEnabled(true);
                    if(trimWhiteSpaces.isSelected()){
                        trimWhiteSpaces.setSelected(true);
                    }else{
                        trymNormalizedWhiteSpaces.setSelected(true);
                    }
                } else {
                    trimWhiteSpaces.setEnabled(false);
                    trymNormalizedWhiteSpaces.setEnabled(false);
                }
            }
        });
    }

    /**
     * The listener re-enables editNsList only if rmListedNS is the current choice, so re-checking
     * the box does not expose the list editor for the other modes.
     */
    private void setupNameSpacePanel(CheckBoxedGroupPanel panel) {
        namespaceButtonGroup = new ButtonGroup();

        namespaces = panel.getCheckBox();
        namespaces.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    rmDuplicatedNS.setEnabled(true);
                    rmAllNS.setEnabled(true);
                    rmListedNS.setEnabled(true);
                    if (rmListedNS.isSelected()) {
                        editNsList.setEnabled(true);
                    }
                } else {
                    rmDuplicatedNS.setEnabled(false);
                    rmAllNS.setEnabled(false);
                    rmListedNS.setEnabled(false);
                    editNsList.setEnabled(false);
                }
            }
        });
    }

    /**
     * The result is read right after setVisible, so this relies on the dialog returning only once
     * it is closed; a cancel leaves selectedNamespacesList as it was.
     */
    private void showNamespaceEditor() {
        final NamespaceListDialog namespaceDialog = new NamespaceListDialog(this);
        namespaceDialog.setData(selectedNamespacesList);
        namespaceDialog.pack();
        namespaceDialog.pack();
        namespaceDialog.setLocationRelativeToOwner();
        namespaceDialog.setVisible(true);

        if (namespaceDialog.isCanceled()) {
            return;
        }
        selectedNamespacesList = namespaceDialog.getData();
    }

    private JPanel createNewlinePanel(){
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XMLFormatterDialogNewlinesTitle"));
        newLines = IBISComponentFactory.createCheckBox(getLangString("XMLFormatterDialogNewlines")).withName("NewLines");

        panel.addAsRow(newLines);

        return panel;
    }

    private JPanel createEncodingPanel(){
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XMLFormatterCharacterEncodingTitle"));

        // The short server encodings fill the list, and the factory result is cast to
        // IBISJComboBox so the editable setting below applies.
        characterEncodingComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(ServerConfiguration.getShortServerEncodings()).withName("Encoding");
        characterEncodingComboBox.setEditable(true);
        panel.addAsRow("XMLFormatterCharacterEncoding", characterEncodingComboBox);

        return panel;
    }

    @Override
    public void prepareComponents() {

    }

    /**
     * Listeners go in before the defaults so that indenting.setSelected(true) can fire
     * itemListener and enable the indent size controls.
     */
    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();

        installListeners();
        setDefaults();
    }

    @Override
    public void prepareElementsForModeEdit() {
        // Same order as new mode: loaded values that select indenting enable the indent controls
        // through the listener.
        super.prepareElementsForModeEdit();

        installListeners();
        setFields();
    }

    /**
     * No listeners are installed, so the indent controls stay disabled; the trim and namespace
     * listeners added at creation still react.
     */
    @Override
    public void prepareElementsForModeView() {
        super.prepareElementsForModeView();

        setFields();
    }

    private void installListeners() {
        indenting.addItemListener(itemListener);
        standardIndentSize.addActionListener(myActionListener);
    }

    private void setDefaults(){
        characterEncodingComboBox.setSelectedItem(ServerConfiguration.getServerEncoding());
        indenting.setSelected(true);
        indentSize.setText(String.valueOf(2));
        // Both trim radios are cleared as well, so turning trimming on later selects
        // trymNormalizedWhiteSpaces.
        trimPanelCheckbox.setSelected(false);
        trimWhiteSpaces.setSelected(false);
        trymNormalizedWhiteSpaces.setSelected(false);
        newLines.setSelected(true);
        // createNamespacesPanel left this checked, so unchecking it here fires the listener and
        // disables the namespace radios and the edit button.
        namespaces.setSelected(false);
    }

    private void setFields(){
        // Each fallback value matches what setDefaults sets, so a model with no properties looks
        // like a new module.
        characterEncodingComboBox.setSelectedItem(getModel().getProperty("characterEncoding", ServerConfiguration.getServerEncoding()));
        indenting.setSelected(getModel().getBoolProperty("xmlFormatterIndenting", true));
        indentSize.setText(getModel().getProperty("xmlFormatterIndentingSize", String.valueOf(2)));
        trimPanelCheckbox.setSelected(getModel().getBoolProperty("xmlFormatterTrimming", false));
        trimWhiteSpaces.setSelected(getModel().getBoolProperty("xmlFormatterTextTrim", false));
        trymNormalizedWhiteSpaces.setSelected(getModel().getBoolProperty("xmlTrimWhiteSpaces", false));
        newLines.setSelected(getModel().getBoolProperty("xmlFormatterNewlines", true));

        setNamespacesRadioButtons();
        // The enabled state is set directly from the property, because setSelected fires no
        // ItemEvent when the checkbox state does not change, and then the trim listener would not
        // adjust the radios.
        setTrimmingSection();
    }

    private void setNamespacesRadioButtons(){
        // Known values are none, duplicated, listed and all, as written by saveNameSpaces. Any
        // other value checks the box but leaves the radio selection unchanged.
        String ns = getModel().getProperty("xmlFormatterOptimizeNamespaces", "none");
        if ("none".equals(ns)) {
            namespaces.setSelected(false);
        } else {
            namespaces.setSelected(true);
            if ("duplicated".equals(ns)) {
                rmDuplicatedNS.setSelected(true);
            } else if ("listed".equals(ns)) {
                rmListedNS.setSelected(true);
                ListProperty lp = (ListProperty) getModel().get("xmlFormatterOptimizeNamespacesList");
                // Cleared first so entries are not appended to a list left from earlier; a missing
                // list property leaves it empty.
                selectedNamespacesList.clear();
                if (lp != null) {
                    for (int j=0; j<lp.size(); j++) {
                        // Entries are read by position, matching the "0", "1", … keys
                        // saveNameSpaces gives them.
                        StringProperty sp = (StringProperty) lp.get(j);
                        selectedNamespacesList.add((String) sp.getValue());
                    }
                }
            } else if ("all".equals(ns)) {
                rmAllNS.setSelected(true);
            }
        }
    }

    private void setTrimmingSection(){
        boolean trimming = getModel().getBoolProperty("xmlFormatterTrimming", false);
        if(trimming){
            trimWhiteSpaces.setEnabled(true);
            trymNormalizedWhiteSpaces.setEnabled(true);
        }else{
            trimWhiteSpaces.setEnabled(false);
            trymNormalizedWhiteSpaces.setEnabled(false);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        try {
            // Surrounding spaces are ignored and any whole number from 0 up passes. For example, "
            // 4 " passes, "-1" fails the comparison, and "" or "abc" throws NumberFormatException,
            // which the catch turns into the same error.
            if (Integer.parseInt(indentSize.getText().trim()) < 0) {
                errors.addError(getLangString("XMLFormatterDialogErrorIdentSize"), indentSize);
            }
        } catch (Exception ex) {
            errors.addError(getLangString("XMLFormatterDialogErrorIdentSize"), indentSize);
        }
        return errors;
    }

    @Override
    public void savePanel() {
        getModel().setProperty("characterEncoding",(String)characterEncodingComboBox.getSelectedItem());
        getModel().setProperty("xmlFormatterIndenting", indenting.isSelected());
        // The raw text is stored without the trim that validatePanel applies.
        getModel().setProperty("xmlFormatterIndentingSize", indentSize.getText());
        getModel().setProperty("xmlFormatterNewlines", newLines.isSelected());
        // Removed first so only the listed branch of saveNameSpaces writes it back, and other
        // modes keep no stale list.
        getModel().removeProperty("xmlFormatterOptimizeNamespacesList");

        saveTrimming();
        saveNameSpaces();
    }

    private void saveTrimming(){
        getModel().setProperty("xmlFormatterTrimming", trimPanelCheckbox.isSelected());
        // The radio states are kept only while trimming is on; otherwise both flags are stored as
        // false.
        if(trimPanelCheckbox.isSelected()){
           getModel().setProperty("xmlFormatterTextTrim", trimWhiteSpaces.isSelected());
           getModel().setProperty("xmlTrimWhiteSpaces", trymNormalizedWhiteSpaces.isSelected());
        }else{
           getModel().setProperty("xmlFormatterTextTrim", false);
           getModel().setProperty("xmlTrimWhiteSpaces", false);
        }
    }

    private void saveNameSpaces(){
        if (!namespaces.isSelected()) {
            getModel().setProperty("xmlFormatterOptimizeNamespaces", "none");
        } else if (rmDuplicatedNS.isSelected()) {
            getModel().setProperty("xmlFormatterOptimizeNamespaces", "duplicated");
        } else if (rmListedNS.isSelected()) {
            // An empty list cannot be applied, so listed mode with no entries is saved as none. On
            // the next load the checkbox comes up unchecked.
            if (selectedNamespacesList.size() > 0) {
                getModel().setProperty("xmlFormatterOptimizeNamespaces", "listed");
                ListProperty listProp = new ListProperty("xmlFormatterOptimizeNamespacesList");
                for (int j=0; j<selectedNamespacesList.size(); j++) {
                    // Keys are the indexes as strings, for example "0" and "1" for two URIs, so
                    // the list reloads in the same order.
                    listProp.addProperty(new StringProperty(""+j, selectedNamespacesList.get(j)));
                }
                getModel().setProperty(listProp);
            } else {
                getModel().setProperty("xmlFormatterOptimizeNamespaces", "none");
            }
        } else if (rmAllNS.isSelected()) {
            getModel().setProperty("xmlFormatterOptimizeNamespaces", "all");
        }
    }

    @Override
    public String getComponentName() {
        // Fixed name for this settings step, in the same way the group panels name themselves
        // "Namespaces" and "TrimText".
        return "XMLFormatterSettings";
    }
}

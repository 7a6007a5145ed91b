/*
 * Lets the user assign a visual-rule execution connector module to a BPMN task, and shows the rule
 * details stored in that module's properties. The constructor builds a selection row (a read-only
 * text field with a browse action and a remove button) above a nested read-only details panel. The
 * text field's content is the only record of the selection. Every change to that text runs
 * updateRules, which toggles the remove button and, when a name is present, loads the module's
 * properties into the details panel. setUIFieldsFrom and setUIFieldsTo copy the connector name
 * between the task and the field.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.SelectVRConnectorModuleDialog;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SelectBpmRuleImplementationPane extends DialogPanel {

    // my components
    private final JComponent selectVRModuleComp;
    private final VRExecutionRuleDisplayPane ruleSelectionPanel;

    /**
     * These three are assigned inside createVRModuleSelectionComponent rather than in the
     * constructor; the document listener reads btnRemoveVRModule, which is only assigned after the
     * listener is attached, but no text change can happen before then.
     */
    private IBISJTextField selectedVRConnectorField;
    private BrowsableTextComponent browseVRConnectorField;
    private IBISImageButton btnRemoveVRModule;

    public SelectBpmRuleImplementationPane() {
        // The selection row is built first; its listeners refer to ruleSelectionPanel, but only
        // when the text changes or a button is pressed, after construction has finished.
        selectVRModuleComp = this.createVRModuleSelectionComponent();
        ruleSelectionPanel = this.createRuleDetailsPanel();

        this.addAsRow(selectVRModuleComp);
        this.addAsRow(ruleSelectionPanel);
    }

    private VRExecutionRuleDisplayPane createRuleDetailsPanel() {
        return new VRExecutionRuleDisplayPane();
    }

    /**
     * Read-only view of one rule: service name, version, rule path and description, each taken
     * from a connector module's properties.
     */
    private static class VRExecutionRuleDisplayPane extends DialogPanel {
        private IBISJLabel ruleServiceLabel, ruleServiceVersionLabel, ruleNameLabel;
        private IBISJTextArea ruleDescriptionTextArea;

        public VRExecutionRuleDisplayPane() {
            init();
        }

        private void init() {
            ruleServiceLabel = IBISComponentFactory.createLabel().withName("RuleService");
            ruleServiceVersionLabel = IBISComponentFactory.createLabel().withName("RuleVersion");
            ruleNameLabel = IBISComponentFactory.createLabel().withName("RuleName");

            ruleDescriptionTextArea = IBISComponentFactory.createTabTextArea(8, 7).withName("RuleDescription");
            ruleDescriptionTextArea.setEditable(false);
            // The area is non-editable but left enabled, so the description stays normal,
            // selectable text rather than being shown as disabled.
            ruleDescriptionTextArea.setEnabled(true);
            JScrollPane ruleDescriptionScrollPane = ScrollPaneFactory.createScrollPane(ruleDescriptionTextArea);

            this.addAsRow("VRExecutionConnector.ModuleEditor.RuleSelection.RuleService", ruleServiceLabel);
            this.addAsRow("VRExecutionConnector.ModuleEditor.RuleSelection.RuleVersion", ruleServiceVersionLabel);
            this.addAsRow("VRExecutionConnector.ModuleEditor.RuleSelection.RuleName", ruleNameLabel);
            this.addAsRow("VRExecutionConnector.ModuleEditor.RuleSelection.RuleDescription", ruleDescriptionScrollPane);
        }

        public void clearContents() {
            // Goes through displayValues so that all four fields reset together.
            displayValues("", "", "", "");
        }

        public void displayValues(String ruleServiceName,
                                  String ruleServiceVersion,
                                  String rulePath,
                                  String ruleDescription) {
            this.ruleServiceLabel.setText(ruleServiceName);
            this.ruleServiceVersionLabel.setText(ruleServiceVersion);
            this.ruleNameLabel.setText(rulePath);
            this.ruleDescriptionTextArea.setText(ruleDescription);
            // Collapses any earlier selection to a caret; JTextComponent.select clamps offset 1 to
            // the text length, so for empty text the caret lands at 0.
            this.ruleDescriptionTextArea.select(1, 1);
        }

        public void prepareElementsForModeView(ModulePropertyHandler mph) {
            // Each property defaults to "", so a module that lacks one shows an empty field
            // instead of failing.
            String ruleService = mph.getProperty("VRRuleModelName", "");
            String ruleServiceVersion = mph.getProperty("VRRuleModelVersion", "");
            String rulePath = mph.getProperty("VRRulePath", "");
            String ruleDescription = mph.getProperty("VRRuleDescription", "");
            displayValues(ruleService, ruleServiceVersion, rulePath, ruleDescription);
        }
    }

    private JComponent createVRModuleSelectionComponent() {
        DialogPanel panel = new DialogPanel();

        this.selectedVRConnectorField = IBISComponentFactory.createTextField().withName("VRConnector");
        this.selectedVRConnectorField.setEditable(false);
        // Each event recomputes state from the current text, so it does not matter how many events
        // a single setText produces.
        this.selectedVRConnectorField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateRules();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateRules();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateRules();
            }

            private void updateRules() {
                // The remove button is enabled only while the trimmed text is non-empty; it starts
                // disabled (see below).
                btnRemoveVRModule.setEnabled(isConnectorSelected());
                if (isConnectorSelected()) {
                    // Clearing the field does not hide the details here; the remove action hides
                    // them itself.
                    setVRConnectorDetails(getConnectorName());
                }
            }
        });

        // browse field + configure dialog/action
        browseVRConnectorField = new BrowsableTextComponent(this.selectedVRConnectorField,
                getLangString("BPD.VRImplementation.SelectVRConnector.Tooltip"),
                new AbstractToolsetAction() {
                    @Override
                    public void perform(ActionEvent e) throws VelnonexException {
                        // getConnectorName trims, so surrounding whitespace never counts as a
                        // different selection.
                        String previousVRConnectorModule = getConnectorName();
                        String newVRConnectorModule = openVRConnectorModuleSelector(previousVRConnectorModule);
                        // The text is rewritten only when the choice differs, so cancelling or
                        // re-picking the same module fires no document event and does not reload
                        // the details.
                        if (!previousVRConnectorModule.equals(newVRConnectorModule)) {
                            selectedVRConnectorField.setText(newVRConnectorModule);
                        }
                    }
                });
        this.browseVRConnectorField.setEnabled(true);

        // configure remove button
        this.btnRemoveVRModule = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
                this.getLangString("BPD.VRImplementation.RemoveVRConnector.Tooltip"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // get confirmation first
                        if (IBISMessage.getInstance().showQuestion(browseVRConnectorField, getLangString("BPD.VRImplementation.AssignedVRModule.Remove.Question")) == JOptionPane.YES_OPTION) {
                            selectedVRConnectorField.setText("");
                            // The details are hidden but not cleared; the next connector that is
                            // loaded overwrites them.
                            ruleSelectionPanel.setVisible(false);
                        }
                    }
                }).withName("RemoveVRModule");
        this.btnRemoveVRModule.setEnabled(false);

        // add all to the panel
        IBISJLabel vrSelectionLabel = IBISComponentFactory.createLabel(getLangString("BPD.VRImplementation.Connector.Label") + ":")
                .withName("VRSelection");

        // BorderLayout gives the browse field the stretching centre and keeps the remove button at
        // its own width on the right.
        JPanel selectTGModuleComponentContainer = new JPanel(new BorderLayout());
        selectTGModuleComponentContainer.add(this.browseVRConnectorField, BorderLayout.CENTER);
        selectTGModuleComponentContainer.add(this.btnRemoveVRModule, BorderLayout.EAST);
        panel.addAsRow(vrSelectionLabel, selectTGModuleComponentContainer);
        return panel;
    }

    /**
     * Needs a non-empty VRServerURL property. If it is missing, an error is shown and the method
     * returns without changing the panel's visibility. A lookup failure shows the error and hides
     * the panel.
     */
    private void setVRConnectorDetails(String vrConnectorName) {
        try {
            ModulePropertyHandler modulePropertyHandler = getVRConnectorModuleProperties(vrConnectorName);
            String serverUrl = modulePropertyHandler.getProperty("VRServerURL", "");
            // the server URL is mandatory; without it the assigned connector cannot be used
            if (StringUtil.isNotSet(serverUrl)) {
                String message = getLangString("Invalid VR Execution Connector configuration. Server URL not found!");
                IBISMessage.getInstance().showError(selectedVRConnectorField, message);
                return;
            }
            ruleSelectionPanel.setVisible(true);
            ruleSelectionPanel.prepareElementsForModeView(modulePropertyHandler);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(selectedVRConnectorField, e);
            ruleSelectionPanel.setVisible(false);
        }
    }

    /**
     * Resolves the module data by name, then asks the ServerModules singleton for its property
     * handler; any VelnonexException goes to the caller, which reports it.
     */
    private ModulePropertyHandler getVRConnectorModuleProperties(String vrConnectorName) throws VelnonexException {
        ModuleData vrModule = ServerModules.getAnyModuleData(vrConnectorName);
        return ServerModules.getInstance().
                getModulePropertyHandler(vrModule);
    }

    /**
     * Setting the text fires the document listener, which already runs setVRConnectorDetails; the
     * lines after it load the properties again and show the panel directly, without the server URL
     * check. A blank name hides the panel and clears its contents.
     */
    public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
        String connectorName = moduleSpecificDataObject.getVisualRuleConnector();
        if (StringUtil.isSet(connectorName)) {
            try {
                selectedVRConnectorField.setText(connectorName);
                ModulePropertyHandler modulePropertyHandler = getVRConnectorModuleProperties(connectorName);
                ruleSelectionPanel.setVisible(true);
                ruleSelectionPanel.prepareElementsForModeView(modulePropertyHandler);
            } catch (VelnonexException e) {
                IBISMessage.getInstance().showError(selectedVRConnectorField, e);
            }
        } else {
            ruleSelectionPanel.setVisible(false);
            ruleSelectionPanel.clearContents();
        }
    }

    /**
     * Writes the trimmed name, or "" rather than null when nothing is selected.
     */
    public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
        if (isConnectorSelected()) {
            moduleSpecificDataObject.setVisualRuleConnector(getConnectorName());
        } else {
            moduleSpecificDataObject.setVisualRuleConnector("");
        }
    }

    private boolean isConnectorSelected() {
        return StringUtil.isSet(getConnectorName());
    }

    private String getConnectorName() {
        return selectedVRConnectorField.getText().trim();
    }

    /**
     * Reads the result right after setVisible returns. A cancel returns the name that was passed
     * in, so callers can detect "no change" by comparing it with their current value.
     */
    String openVRConnectorModuleSelector(String vrConnectorModule) {
        SelectVRConnectorModuleDialog dialog = new SelectVRConnectorModuleDialog(this, vrConnectorModule);
        dialog.setSize(new Dimension(500, 400));
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            return dialog.getSelectedModuleName();
        } else {
            return vrConnectorModule;
        }
    }
}

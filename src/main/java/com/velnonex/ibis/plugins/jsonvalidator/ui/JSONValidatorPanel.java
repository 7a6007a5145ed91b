/*
 * Wizard page for a JSON validator module. It covers schema selection, an error-branch flag, a
 * button that opens the input message limits dialog, and a radio choice between the legacy and the
 * newer validator that switches a card of validator-specific settings. initializePanel builds the
 * widgets, and prepareComponents fills them from a JSONValidatorModel wrapped around getModel().
 * validatePanel merges the errors from the schema panel and from the visible card, and savePanel
 * builds a new model from the widgets, writes it, then lets the visible card write its own part.
 * documentSettings is state shared between loading, the limits dialog and saving.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.jsonvalidator.JSONDocumentSettings;
import com.velnonex.ibis.plugins.jsonvalidator.JSONValidatorModel;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Optional;

/**
 * 
 * Wizard panel for showing and configuring information about
 * a json schema
 *
 */
public class JSONValidatorPanel extends ModuleEditorWizardBasePanel {

    /**
     * These keys link addCard to showCard; a key that does not match would show no card.
     */
    private static final String CARD_FGE_VALIDATOR_SETTINGS =
        "FGE_VALIDATOR_SETTINGS";
    private static final String CARD_NETWORKNT_VALIDATOR_SETTINGS =
        "NETWORKNT_VALIDATOR_SETTINGS";

    private final ResourceManager bundle =
        ResourceManager.getInstance(this.getClass(), "bundle");

    private IBISJCheckBox checkBoxErrorBranch;
    private JSONValidatorSchemaSelectionPanel schemaSelectionPanel;
    private IBISJRadioButton fgeValidatorButton;
    private IBISJRadioButton networkNtValidatorButton;

    private CardLayoutPanel settingsPanel;
    private FGEValidatorSettingsPanel fgeValidatorSettingsPanel;
    private NetworkNTValidatorSettingsPanel networkNTValidatorSettingsPanel;

    /**
     * Null until prepareComponents runs; it is replaced whenever the limits dialog is confirmed.
     */
    private JSONDocumentSettings documentSettings;

    @Override
    public String getDescription() {
        return getLangString("JSONValidator.Description");
    }

    @Override
    public String getTitle() {
        return getLangString("JSONValidator.Title");
    }

    @Override
    public void initializePanel() {
        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

        // The three sections are stacked top to bottom in this order by RowLayout.
        wizardPanel.add(createExternalSchemaPanel());
        wizardPanel.add(createAdditionalSettingsPanel());
        wizardPanel.add(createValidatorSpecificSettingsPanel());

        addScrollable(wizardPanel);
    }

    private DialogGroupPanel createExternalSchemaPanel() {
        // The schema panel's save hook is routed back to savePanelToModel, so a save started there
        // writes the whole page, not just the schema, to the handler it receives.
        schemaSelectionPanel = new JSONValidatorSchemaSelectionPanel() {
            @Override
            void savePanel(ModulePropertyHandler handler) {
                JSONValidatorPanel.this.savePanelToModel(handler);
            }
        };
        return schemaSelectionPanel;
    }

    private Component createAdditionalSettingsPanel() {

        checkBoxErrorBranch = IBISComponentFactory.createCheckBox(
            getLangString("JSONValidator.Error2Branch"), false)
            .withName("ErrorBranch");

        IBISJButton inputMessageSettingsButton = IBISComponentFactory.<IBISJButton>createButton(
            new AbstractToolsetAction(
                "...") {
                @Override
                public void perform(ActionEvent event) {

                    // If prepareComponents has not yet set documentSettings, the current values
                    // are read from the module model instead. That fallback is kept only if the
                    // dialog is confirmed.
                    JSONDocumentSettings settings = Optional.ofNullable(documentSettings)
                        .orElseGet(() -> new JSONValidatorModel(JSONValidatorPanel.this.getModel())
                            .getJSONDocumentSettings());
                    InputMessageSettingsDialog dialog =
                        new InputMessageSettingsDialog(JSONValidatorPanel.this, settings);
                    dialog.pack();
                    dialog.setVisible(true);

                    // A cancelled dialog leaves documentSettings as it was.
                    if (dialog.isCanceled()) {
                        return;
                    }

                    // The new limits are held only in this field until savePanel writes them.
                    documentSettings = dialog.getDocumentSettings();
                }
            }).withName("InputMessageSettings");
        inputMessageSettingsButton.setToolTipText(
            getLangString("JSONValidator.InputMessage.Settings.Tooltip"));

        DialogGroupPanel panel = new DialogGroupPanel(
            getLangString("JSONValidator.AdditionalSettings.Title"));
        panel.addAsRow(checkBoxErrorBranch);
        panel.addAsRow(
            new IBISJLabel(getLangString("JSONValidator.InputMessage.Settings") + ":"),
            inputMessageSettingsButton);

        return panel;
    }

    private Component createValidatorSpecificSettingsPanel() {
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 0));
        panel.add(createValidatorSelectionPanel(), BorderLayout.NORTH);
        panel.add(createValidatorSettingsPanel(), BorderLayout.CENTER);
        return panel;
    }

    private Component createValidatorSettingsPanel() {
        settingsPanel = new CardLayoutPanel(5, 0);
        fgeValidatorSettingsPanel = new FGEValidatorSettingsPanel();
        networkNTValidatorSettingsPanel = new NetworkNTValidatorSettingsPanel();
        settingsPanel.addCard(fgeValidatorSettingsPanel, CARD_FGE_VALIDATOR_SETTINGS);
        settingsPanel.addCard(networkNTValidatorSettingsPanel, CARD_NETWORKNT_VALIDATOR_SETTINGS);
        // The FGE card is shown first and stays until a radio button's listener switches it.
        settingsPanel.showCard(CARD_FGE_VALIDATOR_SETTINGS);
        return settingsPanel;
    }

    private Component createValidatorSelectionPanel() {
        fgeValidatorButton =
            IBISComponentFactory.createRadioButton(getLangString("JSONValidator.Type.Legacy"))
                .withName("FGEValidator");
        fgeValidatorButton.setDeprecated();
        // Both listeners act only on SELECTED, so the visible card follows whichever button became
        // selected, and the other button's DESELECTED event is ignored.
        fgeValidatorButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                settingsPanel.showCard(CARD_FGE_VALIDATOR_SETTINGS);
            }
        });
        networkNtValidatorButton =
            IBISComponentFactory.createRadioButton(getLangString("JSONValidator.Type.Modern"))
                .withName("NetworkNTValidator");
        networkNtValidatorButton.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                settingsPanel.showCard(CARD_NETWORKNT_VALIDATOR_SETTINGS);
            }
        });
        ComponentUtils.group(fgeValidatorButton, networkNtValidatorButton);

        DialogGroupPanel buttonPanel =
            new DialogGroupPanel(getLangString("JSONValidator.Special.Settings"));
        // The newer validator is placed first in the row, even though it is created second.
        buttonPanel.addAsRow(networkNtValidatorButton, fgeValidatorButton);
        return buttonPanel;
    }

    @Override
    public void prepareComponents() {
        JSONValidatorModel model = new JSONValidatorModel(getModel());

        documentSettings = model.getJSONDocumentSettings();

        schemaSelectionPanel.setFields(model);

        checkBoxErrorBranch.setSelected(model.isJSONError2ErrorBranch());

        // Selecting a button fires its listener, which brings up the matching card. Validation and
        // saving then use that card.
        if (model.useLegacyValidator()) {
            fgeValidatorButton.setSelected(true);
        } else {
            networkNtValidatorButton.setSelected(true);
        }

        // Both cards are filled from the model, whichever of them is visible.
        fgeValidatorSettingsPanel.setFields(getModel());
        networkNTValidatorSettingsPanel.setFields(getModel());
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        // Only the visible card is validated. The cast requires every card added to settingsPanel
        // to implement ValidatorSettingsPanel.
        schemaSelectionPanel.validatePanel()
            .getErrors()
            .forEach(errors::addError);

        ((ValidatorSettingsPanel) settingsPanel.getCurrentCard())
            .validatePanel()
            .getErrors()
            .forEach(errors::addError);

        return errors;
    }

    @Override
    public void savePanel() {
        savePanelToModel(getModel());
    }

    private void savePanelToModel(ModulePropertyHandler propertyHandler) {
        JSONValidatorModel model = saveSchemaSelectionPanel();
        // The model's properties are written first; the visible card then writes to the same
        // handler.
        model.saveTo(propertyHandler);
        saveSettingsPanel(propertyHandler);
    }

    private void saveSettingsPanel(ModulePropertyHandler propertyHandler) {
        ((ValidatorSettingsPanel) settingsPanel.getCurrentCard()).savePanel(propertyHandler);
    }

    private JSONValidatorModel saveSchemaSelectionPanel() {
        // Three cases: no selection stores an empty path, an InternalDocumentProperty is passed on
        // as is, and any other object is stored through toString. The legacy flag is taken from
        // the FGE button, and documentSettings is passed on as it stands.
        Optional<Object> selectedSchemaFile = schemaSelectionPanel.getSelectedSchemaFile();
        if (selectedSchemaFile.isEmpty()) {
            return new JSONValidatorModel("",
                checkBoxErrorBranch.isSelected(),
                fgeValidatorButton.isSelected(),
                documentSettings);
        } else {
            Object schemaFile = selectedSchemaFile.get();
            if (schemaFile instanceof InternalDocumentProperty internalSchema) {
                return new JSONValidatorModel(internalSchema,
                    checkBoxErrorBranch.isSelected(),
                    fgeValidatorButton.isSelected(),
                    documentSettings);
            } else {
                return new JSONValidatorModel(schemaFile.toString(),
                    checkBoxErrorBranch.isSelected(),
                    fgeValidatorButton.isSelected(),
                    documentSettings);
            }
        }
    }

    @Override
    public String getComponentName() {
        // Fixed name that identifies this page as a component.
        return "JSONValidatorSettings";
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

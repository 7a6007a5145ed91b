/*
 * Builds the wizard page that edits the bundler's module settings: a bundle variable name field,
 * an action combobox and a card panel. The card panel switches between save options (a group
 * checkbox that enables two exclusive radio buttons) and restore options (a single global process
 * ID checkbox). prepareComponents loads a WorkflowVariableBundlerModel from the module properties
 * into the controls, and savePanel builds a new model from those controls and writes it back. Both
 * rely on the components that initializePanel creates.
 */
package com.velnonex.ibis.plugins.workflowvariablebundler;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard UI for the workflow variable bundler
 */
public class WorkflowVariableBundlerWizardPanel extends ModuleEditorWizardBasePanel
{
    /**
     * Obtained for WorkflowVariableBundlerClient under the name bundle; every getLangString and
     * getErrorLangString lookup goes through it.
     */
    private final ResourceManager bundle;

    /**
     * Holds the saveCard and restoreCard panels; the action combobox listener decides which one is
     * shown.
     */
    private CardLayoutPanel cardPanel;
    private IBISJTextField variableNameTextField;
    private IBISJComboBox<WorkflowVariableBundlerActionItem> actionComboBox;
    /**
     * Group checkbox on the save card; its value is never stored, it only enables or disables the
     * two radio buttons below it.
     */
    private IBISJCheckBox bundleContentCheckbox;
    private IBISJRadioButton globalPIDVariableButton;
    private IBISJRadioButton allVariablesButton;
    /**
     * The restore card has its own global PID control, separate from the save card's radio button,
     * so each mode keeps its own value.
     */
    private IBISJCheckBox globalPIDVariableCheckbox;

    public WorkflowVariableBundlerWizardPanel()
    {
        bundle = ResourceManager.getInstance(WorkflowVariableBundlerClient.class, "bundle");
        // The title starts on the saving text; the action listener swaps it whenever the selected
        // action changes.
        setTitle(getLangString("WizardPanelTitle.Saving"));
        setDescription(getLangString("WizardPanelDescription"));
    }

    @Override
    protected Component getFirstFocusComponent()
    {
        // Null until initializePanel has created the field.
        return variableNameTextField;
    }

    /**
     * All UI components will be defined here
     */
    @Override
    protected void initializePanel()
    {
        JPanel mainPanel = new DialogGroupPanel(getLangString("Configuration"));
        // addAction's listener refers to cardPanel before addVariableSelection creates it. This
        // works because the listener is attached after the combobox receives its items, so it only
        // fires on later selection changes.
        addVariableName(mainPanel);
        addAction(mainPanel);
        addVariableSelection(mainPanel);
        this.add(mainPanel);
    }

    private void addVariableName(JPanel panel)
    {
        variableNameTextField = IBISComponentFactory.createTextField().withName("varName");
        // Marked mandatory, and validatePanel reports an error when the trimmed name is empty.
        variableNameTextField.setMandatory(true);
        variableNameTextField.setHint("bundler.bundle");
        variableNameTextField.setToolTipText(getLangString("VariableNameTooltipText"));
        panel.add(new JLabel(getLangString("VariableNameText") + ":"));
        panel.add(variableNameTextField);
    }

    @SuppressWarnings("unchecked")
    private void addAction(JPanel panel)
    {
        final WorkflowVariableBundlerActionItem saveVariablesItem =
                new WorkflowVariableBundlerActionItem(getLangString("SaveVariablesToABundle"), true);
        final WorkflowVariableBundlerActionItem restoreVariablesItem =
                new WorkflowVariableBundlerActionItem(getLangString("RestoreVariablesFromABundle"), false);
        // The item order fixes the indexes 0 = save and 1 = restore, which prepareComponents
        // relies on when it selects by ACTION constant.
        WorkflowVariableBundlerActionItem items[] = {saveVariablesItem, restoreVariablesItem};
        actionComboBox = IBISComponentFactory.createComboBox(items).withName("action");
        actionComboBox.addItemListener(itemEvent -> {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // reacting only to SELECTED avoids handling the change twice.
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                WorkflowVariableBundlerActionItem item = (WorkflowVariableBundlerActionItem) itemEvent.getItem();
                if (item.isSaveVariables()) {
                    // These card names must match the ones registered in addVariableSelection.
                    cardPanel.showCard("saveCard");
                    setTitle(getLangString("WizardPanelTitle.Saving"));
                } else {
                    cardPanel.showCard("restoreCard");
                    setTitle(getLangString("WizardPanelTitle.Restoring"));
                }
            }
        });
        panel.add(new JLabel(getLangString("Action") + ":"));
        panel.add(actionComboBox);
    }

    private void addVariableSelection(final JPanel panel)
    {
        cardPanel = new CardLayoutPanel();
        cardPanel.addCard(createSaveCardPanel(), "saveCard");
        cardPanel.addCard(createRestoreCardPanel(), "restoreCard");
        panel.add(cardPanel, "FullRow");
    }

    private JPanel createSaveCardPanel()
    {
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("BundleContentTitle")) {
            @Override
            public String getComponentName()
            {
                return "BundleContent";
            }
        };
        // Checking the group checkbox enables both radio buttons, and unchecking disables them.
        bundleContentCheckbox = panel.getCheckBox();
        bundleContentCheckbox.addItemListener(event -> {
            boolean enabled = (event.getStateChange() == ItemEvent.SELECTED);
            globalPIDVariableButton.setEnabled(enabled);
            allVariablesButton.setEnabled(enabled);
        });
        globalPIDVariableButton = IBISComponentFactory.createRadioButton(getLangString("WithGlobalPIDText")).withName("globalPID");
        globalPIDVariableButton.setToolTipText(getLangString("WithGlobalPIDTooltipText"));
        // Both radio buttons start disabled, and the getters require them to be enabled. With the
        // group unchecked, saving therefore stores both flags as false whatever button is
        // selected.
        globalPIDVariableButton.setEnabled(false);
        allVariablesButton =
                IBISComponentFactory.createRadioButton(getLangString("WithAllSystemVariablesText")).withName("allSystemVariables");
        allVariablesButton.setToolTipText(getLangString("WithAllSystemVariablesTooltipText"));
        allVariablesButton.setEnabled(false);
        // Selecting one button deselects the other, so in save mode at most one of the global PID
        // and all-variables flags is stored as true.
        ButtonGroup group = new ButtonGroup(); // needed to distinguish exclusive radio buttons
        group.add(globalPIDVariableButton);
        group.add(allVariablesButton);
        panel.add(globalPIDVariableButton, "FullRow");
        panel.add(allVariablesButton, "FullRow");
        return panel;
    }

    private JPanel createRestoreCardPanel()
    {
        JPanel panel = new JPanel(new PropertyLayout());
        globalPIDVariableCheckbox = IBISComponentFactory.createCheckBox(getLangString("WithGlobalPIDText")).withName("globalPID");
        globalPIDVariableCheckbox.setToolTipText(getLangString("WithGlobalPIDTooltipText"));
        panel.add(globalPIDVariableCheckbox);
        return panel;
    }

    /**
     * Filling the UI Components with (default) values which
     * where obtained from IBISPropertyHandler
     */
    @Override
    protected void prepareComponents()
    {
        WorkflowVariableBundlerModel model = new WorkflowVariableBundlerModel(getModel());
        // Converts the model's boolean back to an index, which depends on the item order set in
        // addAction.
        actionComboBox.setSelectedIndex(model.isRestoreVariables()
                ? WorkflowVariableBundlerModel.ACTION_RESTORE_VARIABLES
                : WorkflowVariableBundlerModel.ACTION_SAVE_VARIABLES);
        variableNameTextField.setText(model.getBundleVariableName());
        // Each setter touches only the controls of the card for the current mode; the other card
        // keeps its initial state.
        setGlobalPIDSelection(model.withGlobalPID(), model.isRestoreVariables());
        setAllVariablesSelection(model.withAllSystemVariables(), !model.isRestoreVariables());
        // Example: a saved configuration with save mode and both flags false leaves both radios
        // unselected. The default then selects global PID, but the group checkbox stays unchecked,
        // so the radios stay disabled and saving again still writes false.
        setBundleContentDefaultOnSaveCard();
    }

    /**
     * Get the values from the UI and write in into the model (configuration)
     */
    @Override
    public void savePanel()
    {
        // Argument order is name, action, global PID flag, all-variables flag, as the model
        // constructor expects.
        WorkflowVariableBundlerModel model = new WorkflowVariableBundlerModel(
                getVariableName(),
                getSelectedAction(),
                getGlobalPIDSelection(),
                getAllVariablesSelection());
        ModulePropertyHandler propertyHandler = getModel();
        // Merges the four keys into the existing module properties; the save call then persists
        // the merged set.
        propertyHandler.setProperties(model.toPropertyHandler());
        propertyHandler.save();
    }

    private void setBundleContentDefaultOnSaveCard()
    {
        if (!globalPIDVariableButton.isSelected() && !allVariablesButton.isSelected()) {
            globalPIDVariableButton.setSelected(true); // set default value to true
        }
    }

    private boolean getAllVariablesSelection()
    {
        // In restore mode this always returns false, since the bundler only reads this flag when
        // saving.
        if (getSelectedAction() == WorkflowVariableBundlerModel.ACTION_SAVE_VARIABLES) {
            return allVariablesButton.isEnabled() && allVariablesButton.isSelected();
        }
        return false;
    }

    private void setAllVariablesSelection(boolean withAllSystemVariables, boolean isSaveMode)
    {
        if (isSaveMode) {
            allVariablesButton.setSelected(withAllSystemVariables);
            if (withAllSystemVariables) {
                // Checking the group fires its listener, which enables the radio buttons so
                // getAllVariablesSelection can report this selection later.
                bundleContentCheckbox.setSelected(true);
            }
        }
    }

    private boolean getGlobalPIDSelection()
    {
        if (getSelectedAction() == WorkflowVariableBundlerModel.ACTION_SAVE_VARIABLES) {
            return globalPIDVariableButton.isEnabled() && globalPIDVariableButton.isSelected();
        }
        // In restore mode the value comes from the restore card's checkbox, independent of the
        // save card's radio button.
        return globalPIDVariableCheckbox.isSelected();
    }

    private void setGlobalPIDSelection(boolean withGlobalPID, boolean isRestoreMode)
    {
        if (isRestoreMode) {
            globalPIDVariableCheckbox.setSelected(withGlobalPID);
        } else {
            globalPIDVariableButton.setSelected(withGlobalPID);
            if (withGlobalPID) {
                // Checking the group here also enables the radio buttons, so the loaded global PID
                // choice survives a later savePanel.
                bundleContentCheckbox.setSelected(true);
            }
        }
    }

    private int getSelectedAction()
    {
        Object selectedItem = actionComboBox.getSelectedItem();
        if (selectedItem instanceof WorkflowVariableBundlerActionItem) {
            WorkflowVariableBundlerActionItem action = (WorkflowVariableBundlerActionItem) selectedItem;
            if (action.isSaveVariables()) {
                return WorkflowVariableBundlerModel.ACTION_SAVE_VARIABLES;
            } else {
                return WorkflowVariableBundlerModel.ACTION_RESTORE_VARIABLES;
            }
        }
        // Falls back to save when no item is selected, which matches the model's default action.
        return WorkflowVariableBundlerModel.ACTION_SAVE_VARIABLES;
    }

    private String getVariableName()
    {
        // Trimmed, so an entry of "  x " is stored as "x".
        return variableNameTextField.getText().trim();
    }

    @Override
    public WizardErrors validatePanel()
    {
        WizardErrors errors = new WizardErrors();
        // Checks the trimmed name, so an entry of only spaces is judged the same as an empty
        // field.
        if (StringUtil.isNotSet(getVariableName())) {
            errors.addError(getErrorLangString("Error.VariableName.NotSet"), variableNameTextField);
        }
        return errors;
    }

    @Override
    protected String getLangString(String i18nKey)
    {
        return bundle.getString(i18nKey);
    }

    @Override
    protected String getLangString(String i18nKey, Object... params)
    {
        return bundle.getMessage(i18nKey, params);
    }

    @Override
    protected String getErrorLangString(String i18nKey)
    {
        // Error texts come from the same bundle as the normal language strings.
        return bundle.getString(i18nKey);
    }
}

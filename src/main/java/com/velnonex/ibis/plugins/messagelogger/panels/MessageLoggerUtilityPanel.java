/*
 * Wizard page that edits input/output message logging for a module: a checkbox group turns logging
 * on, and inside it the user picks either a fixed number of messages, entered in a spinner, or
 * synchronization with the system log. initializePanel builds the components through
 * createInputOutputMessagePanel and only then loads them from the module model via setFields, so
 * the components must exist before any loading. Listeners on the radio buttons and on the group
 * keep the spinner enabled only while the number option is chosen and the group is active.
 * savePanel writes the three values back to the model under the same keys setFields reads.
 */
package com.velnonex.ibis.plugins.messagelogger.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class MessageLoggerUtilityPanel extends ModuleEditorWizardBasePanel implements
        ItemListener {
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(MessageLoggerUtilityPanel.class);
    /**
     * Upper bound of the spinner model, so counts from 0 to 9999 in steps of 1 are accepted.
     */
    public static final int MAXIMUM = 9999;
    private CheckBoxedGroupPanel inputOutputLoggingPanel;

    private IBISJRadioButton inputOutputNumberMessagesButton;
    private IBISJRadioButton inputOutputSynchronizedWithSystemLogButton;

    private IBISJSpinner inputOutputNumberMessagesField;

    public MessageLoggerUtilityPanel() {
        this.setTitle(getLangString("MLU.InputOutputMessageLogging"));
        this.setDescription(getLangString("MLU.ValidatorDialogInfoText"));
    }

    @Override
    protected void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());

        inputOutputLoggingPanel = createInputOutputMessagePanel();
        wizardPanel.add(inputOutputLoggingPanel);

        this.addScrollable(wizardPanel);
        // Must follow panel creation, since setFields dereferences the buttons, the spinner and
        // the group panel built above.
        this.setFields();

    }

    /**
     * Loads model state into the components; missing keys fall back to the number option, a count
     * of 0 and logging off. The stored count is parsed with Integer.valueOf, so a non-numeric
     * value throws NumberFormatException.
     */
    private void setFields() {
        Tracer.debug("MessageLoggerUtilityPanel:- setFields()");
        if (this.getModel().getBoolProperty("InputOutputLoggingSynchronized",
                false)) {
            inputOutputSynchronizedWithSystemLogButton.setSelected(true);
        } else {
            inputOutputNumberMessagesButton.setSelected(true);
        }
        inputOutputNumberMessagesField.setValue(Integer.valueOf(this.getModel()
                .getProperty("InputOutputNumberMessages", "0")));
        // Applied after the radio choice, so a synchronized setting leaves the spinner disabled
        // even though it still shows the stored count.
        inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());

        if (this.getModel().getBoolProperty("InputOutputLogging", false)) {
            inputOutputLoggingPanel.setSelected(true);
            inputOutputLoggingPanel.setContentEnabled(true);
        } else {
            inputOutputLoggingPanel.setSelected(false);
            inputOutputLoggingPanel.setContentEnabled(false);
        }
    }

    /**
     * Forces the logging group on and, if either radio button is selected, re-syncs the spinner's
     * enabled state with the number option.
     */
    @Override
    protected void prepareComponents() {
        inputOutputLoggingPanel.setEnabled(true);
        inputOutputLoggingPanel.setSelected(true);
        if (inputOutputNumberMessagesButton.isSelected() || inputOutputSynchronizedWithSystemLogButton.isSelected()) {
            inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());
        }

    }

    /**
     * Records an error only when the logging group checkbox is cleared; the radio choice and the
     * count are not checked here.
     */
    @Override
    public WizardErrors validatePanel() {
        Tracer.debug("validatePanel()");
        WizardErrors errors = new WizardErrors(getLangString("MLU.MissingInput"));
        if (!this.inputOutputLoggingPanel.isSelected()) {
            errors.addError(getLangString("MLU.SelectionIsMissing"));
        }
        return errors;
    }

    @Override
    public void savePanel() {
        // The count is stored even when the synchronized option is chosen, so the last spinner
        // value is kept for a later switch back.
        this.getModel().setProperty(
                new BooleanProperty("InputOutputLogging", this.inputOutputLoggingPanel.isSelected()));

        // The cast holds because the SpinnerNumberModel was built from int arguments, so its
        // values are Integer.
        this.getModel().setProperty(
                new IntegerProperty("InputOutputNumberMessages", (Integer) inputOutputNumberMessagesField.getValue()));

        this.getModel().setProperty(
                new BooleanProperty("InputOutputLoggingSynchronized", inputOutputSynchronizedWithSystemLogButton.isSelected()));
    }

    /**
     * Builds the two radio buttons, the count spinner and the checkbox group that holds them,
     * registering this panel as item listener on both buttons. The spinner sits on the same row as
     * the number option it belongs to.
     */
    protected CheckBoxedGroupPanel createInputOutputMessagePanel() {
        inputOutputNumberMessagesButton = IBISComponentFactory.createRadioButton(getLangString("MLU.NumberInOutMessage"), true).withName("InputOutputMessagesNumber");
        inputOutputNumberMessagesButton.addItemListener(this);

        inputOutputSynchronizedWithSystemLogButton = IBISComponentFactory.createRadioButton(getLangString("MLU.InOutSync")).withName("InputOutputSynchronizedWithSystemLog");
        inputOutputSynchronizedWithSystemLogButton.addItemListener(this);

        ComponentUtils.group(inputOutputNumberMessagesButton, inputOutputSynchronizedWithSystemLogButton);

        // Range 0 to MAXIMUM, starting at 0, step 1.
        inputOutputNumberMessagesField = IBISComponentFactory.createSpinner(new SpinnerNumberModel(0, 0, MAXIMUM, 1)).withName("InputOutputMessagesNumber");

        inputOutputLoggingPanel = new CheckBoxedGroupPanel(
                getLangString("MLU.InputOutputLoggingGroupText")) {

            @Override
            public String getComponentName() {
                return "InputOutputLogging";
            }

        };
        inputOutputLoggingPanel.addAsRow(inputOutputNumberMessagesButton, inputOutputNumberMessagesField);
        inputOutputLoggingPanel.addAsRow(inputOutputSynchronizedWithSystemLogButton);
        // After the group's content state is refreshed, a selection re-applies the radio rule so
        // the spinner stays disabled while the synchronized option is chosen.
        inputOutputLoggingPanel.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                inputOutputLoggingPanel.setContentEnabledOrDisabled();
                if(e.getStateChange() == ItemEvent.SELECTED){
                    inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());
                }
            }
        });
        // Content starts disabled; setFields later enables it when the model has logging turned
        // on.
        inputOutputLoggingPanel.setContentEnabled(false);
        return inputOutputLoggingPanel;
    }

    /**
     * Shared handler for both radio buttons; events from any other source are ignored, and the
     * spinner is enabled only while the number option is selected.
     */
    @Override
    public void itemStateChanged(ItemEvent evt) {
        if(inputOutputNumberMessagesButton.equals(evt.getSource()) || inputOutputSynchronizedWithSystemLogButton.equals(evt.getSource())){
            inputOutputNumberMessagesField.setEnabled(inputOutputNumberMessagesButton.isSelected());
        }
    }
}

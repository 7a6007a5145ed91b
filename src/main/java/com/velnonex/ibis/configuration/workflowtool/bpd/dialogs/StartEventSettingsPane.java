/*
 * Edits a BPMN start event in a scrollable tab holding two group panels: an interrupting flag and
 * timer settings. Loading and saving call both panels in the same order. The timer panel in turn
 * passes the timer definition to a TimerEventComponent. Whether the timer panel is shown follows
 * the event's trigger type at load time, but saving writes the timer fields whether or not the
 * panel is shown.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class StartEventSettingsPane extends ModuleSpecificPane<BPMNStartEvent> {

    private CommonStartEventSettingsComponent commonSettingsComponent;
    private TimerStartEventSettingsComponent timerStartEventSettingsComponent;

    public StartEventSettingsPane() {
        setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel(new RowLayout(5));
        mainPanel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        mainPanel.add(commonSettingsComponent = new CommonStartEventSettingsComponent());
        mainPanel.add(timerStartEventSettingsComponent = new TimerStartEventSettingsComponent());
        JScrollPane scrollPane = ScrollPaneFactory.createStrippedScrollPane(mainPanel);
        // Keeps the scroll pane's natural width but fixes its preferred height at 410 pixels.
        // Taller content then scrolls inside that height.
        scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, 410));
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        return "BPDStartEventSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNStartEvent moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        timerStartEventSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        // Visibility is set after the fields are filled, so a hidden timer panel still holds the
        // loaded time and definition.
        timerStartEventSettingsComponent.setVisible(moduleSpecificDataObject.isTriggerType(BPMNStartEventType.Timer));
    }

    @Override
    public void setUIFieldsTo(BPMNStartEvent moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
        // Runs even when the timer panel is hidden. A non-timer event is therefore also given the
        // trimmed time text and a newly built timer definition.
        timerStartEventSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
    }

    /**
     * Holds only the interrupting check box. The box is labelled and named when the field is
     * initialised, and the constructor then adds it as a row.
     */
    private class CommonStartEventSettingsComponent extends DialogGroupPanel {

        private IBISJCheckBox interruptingCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPD.CommonStartEventSettings.IsInterrupting")).withName("Interrupting");

        public CommonStartEventSettingsComponent() {
            super(BasePanel.getLangString("BPD.CommonStartEventSettings.Title"));

            addAsRow(interruptingCB);
        }

        public void setUIFieldsFrom(BPMNStartEvent moduleSpecificDataObject) {
            interruptingCB.setSelected(moduleSpecificDataObject.isInterrupting());
            // The flag still shows its value, but is disabled whenever the event reports it cannot
            // be used for a non-interrupting subprocess.
            interruptingCB.setEnabled(moduleSpecificDataObject.canBeUsedForSubProcessNonInterrupting());

        }

        public void setUIFieldsTo(BPMNStartEvent moduleSpecificDataObject) {
            moduleSpecificDataObject.setInterrupting(interruptingCB.isSelected());
        }

    }

    /**
     * Public so that callers of getTimerStartEventSettingsComponent can reach its timer component.
     * It pairs a free time text field with a typed timer definition editor.
     */
    public class TimerStartEventSettingsComponent extends DialogGroupPanel {

        private IBISJTextField timeField = IBISComponentFactory.createTextField("").withName("Time");
        private TimerEventComponent timerEventComponent;

        public TimerStartEventSettingsComponent() {
            super(BasePanel.getLangString("BPD.TimerStartEventSettings.Title"));
            timerEventComponent= new TimerEventComponent();
            addAsRow("BPD.TimerStartEventSettings.Time", timeField);
            addAsRow("BPD.TimerEventSettings.TimerEventDefinition", timerEventComponent);
        }

        public void setUIFieldsFrom(BPMNStartEvent moduleSpecificDataObject) {
            timeField.setText(moduleSpecificDataObject.getTime());
            timerEventComponent.setUIFieldsFrom(moduleSpecificDataObject);
        }

        public void setUIFieldsTo(BPMNStartEvent moduleSpecificDataObject) {
            // The text is trimmed before storing. Example: "  x  " is saved as "x", and blank
            // input is saved as an empty string.
            moduleSpecificDataObject.setTime(timeField.getText().trim());
            timerEventComponent.setUIFieldsTo(moduleSpecificDataObject);
        }

        public TimerEventComponent getTimerEventComponent() {
            return timerEventComponent;
        }
    }

    /**
     * Returns the live component, so callers see and change the same fields this pane saves from.
     */
    public TimerStartEventSettingsComponent getTimerStartEventSettingsComponent() {
        return timerStartEventSettingsComponent;
    }
}

/*
 * Edits a BPMN timer event definition as one row: a combo box choosing time date, time cycle or
 * time duration, and a text field holding the value. Loading takes a definition from a start
 * event, an intermediate event or directly, and picks the combo index from the kind the definition
 * uses. Saving builds a fresh definition from the current index and text. The combo's item order
 * is the shared contract: indices 0, 1 and 2 mean date, cycle and duration in both directions.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNTimerEventDefinition;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class TimerEventComponent extends DialogPanel{

    private IBISJComboBox typesCB;
    private IBISJTextField inputTF;

    public TimerEventComponent() {
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

        // The items are translated strings, so the code tells the kinds apart by selected index,
        // never by item text.
        typesCB = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[] {
            BasePanel.getLangString("BPD.TimerEventSettings.TimeDate"),
            BasePanel.getLangString("BPD.TimerEventSettings.TimeCycle"),
            BasePanel.getLangString("BPD.TimerEventSettings.TimeDuration")})
        .withName("TimeTypes");
        typesCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                inputTypeChanged();
            }
        });

        inputTF = IBISComponentFactory.createTextField().withName("InputTime");

        add(typesCB);
        add(Box.createRigidArea(new Dimension(5,1)));
        add(inputTF);
    }

    public void inputTypeChanged() {
        typesCB.getSelectedIndex();
    }

    public void setUIFieldsFrom(BPMNStartEvent moduleSpecificDataObject) {
        setUIFieldsFrom(moduleSpecificDataObject.getTimerEventDefinition());
    }

    public void setUIFieldsFrom(BPMNIntermediateEvent moduleSpecificDataObject) {
        setUIFieldsFrom(moduleSpecificDataObject.getTimerEventDefinition());
    }

    public void setUIFieldsFrom(BPMNTimerEventDefinition timerEventDefinition) {
        // A null definition resets the row to the date kind with empty text.
        if (timerEventDefinition != null) {
            if (timerEventDefinition.usesTimeDate()) {
                typesCB.setSelectedIndex(0);
                inputTF.setText(timerEventDefinition.getTimeDate());
            }
            else if (timerEventDefinition.usesTimeCycle()) {
                typesCB.setSelectedIndex(1);
                inputTF.setText(timerEventDefinition.getTimeCycle());
            }
            else if (timerEventDefinition.usesTimeDuration()) {
                typesCB.setSelectedIndex(2);
                inputTF.setText(timerEventDefinition.getTimeDuration());
            }
        }
        else {
            typesCB.setSelectedIndex(0);
            inputTF.setText("");
        }
    }

    public void setUIFieldsTo(BPMNStartEvent moduleSpecificDataObject) {
        moduleSpecificDataObject.setTimerEventDefinition(filledTimerEventDefinition());
    }

    public void setUIFieldsTo(BPMNIntermediateEvent moduleSpecificDataObject) {
        moduleSpecificDataObject.setTimerEventDefinition(filledTimerEventDefinition());
    }

    /**
     * Returns a new definition every time, with at most one of the three values set, taken from
     * the trimmed text. Example: index 1 with text " abc " gives setTimeCycle("abc"). With no
     * selection (index -1), the definition is returned with no value set.
     */
    public BPMNTimerEventDefinition filledTimerEventDefinition() {
        int selectedTypeIdx = typesCB.getSelectedIndex();
        BPMNTimerEventDefinition timerEventDefinition = new BPMNTimerEventDefinition();
        if (selectedTypeIdx == 0) {
            timerEventDefinition.setTimeDate(inputTF.getText().trim());
        }
        else if (selectedTypeIdx == 1) {
            timerEventDefinition.setTimeCycle(inputTF.getText().trim());
        }
        else if (selectedTypeIdx == 2) {
            timerEventDefinition.setTimeDuration(inputTF.getText().trim());
        }
        return timerEventDefinition;
    }

    /**
     * Returns the live field, so callers can read or change the value directly.
     */
    public IBISJTextField getInputTF() {
        return inputTF;
    }

    public IBISJComboBox getTypesCB() {
        return typesCB;
    }
}

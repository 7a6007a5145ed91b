/*
 * Wizard page asking whether an input connector answers asynchronously or synchronously, saved as
 * the boolean RN.asyncWFResponse. Both radio buttons call setNextPanel when they become selected,
 * so the next wizard step follows the choice: asynchronous ends the wizard, synchronous leads to
 * the HTTP acknowledge connection page. Subclasses swap the controls by overriding
 * createResponsePanel, isResponseButtonSelected and setResponeButtonSelected, the only ways
 * setFields, savePanel and setNextPanel reach the controls.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class RosettaNetConnectorAsynchMsgInputPanel extends ModuleEditorWizardBasePanel {

    /**
     * Only this button's selected state is saved; the synchronous button serves as its group
     * partner.
     */
    private IBISJRadioButton fRBtnAsyncResponse;
    private IBISJRadioButton fRBtnSynchResponse;

    /**
     * c'tor
     */
    public RosettaNetConnectorAsynchMsgInputPanel() {
        setTitle(this.getLangString("rn.async.input.title"));
    }

    @Override
    public String getDescription() {
        return getLangString("rn.async.input.info");
    }

    @Override
    protected void initializePanel() {
        DialogPanel panel = createResponsePanel();
        addScrollable(panel);
    }

    /**
     * Overridden by the output page, where the radio fields here stay null and only the overriding
     * accessors are used.
     */
    protected DialogPanel createResponsePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.async.output.asyncTitle"));
        fRBtnAsyncResponse = IBISComponentFactory.createRadioButton(getLangString("rn.async.input.asyncOption")).withName("AsyncResponse");
        fRBtnAsyncResponse.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only the selection event triggers routing; the partner's deselection event is
                // ignored, so one click reroutes once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setNextPanel();
                }
            }
        });

        fRBtnSynchResponse = IBISComponentFactory.createRadioButton(getLangString("rn.async.input.syncOption")).withName("SynchResponse");
        // Preselected before its listener is attached, so construction triggers no routing; new
        // modules start with the synchronous choice, since only the edit and view hooks here load
        // the model.
        fRBtnSynchResponse.setSelected(true);
        fRBtnSynchResponse.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setNextPanel();
                }
            }
        });

        ComponentUtils.group(fRBtnSynchResponse, fRBtnAsyncResponse);
        panel.addAsRow(fRBtnSynchResponse, fRBtnAsyncResponse);
        return panel;
    }

    @Override
    protected void prepareComponents() {
    }

    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();
        // The base preparation runs first, then the saved choice is applied; selecting the async
        // button fires its listener and updates the route.
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        super.prepareElementsForModeView();
        setFields();
    }

    private void setFields() {
        setResponeButtonSelected(getModel().getBoolProperty("RN.asyncWFResponse"));
    }

    protected void setResponeButtonSelected(boolean value) {
        // Only the async button is set; with false the preselected synchronous button stays
        // chosen.
        fRBtnAsyncResponse.setSelected(value);
    }

    @Override
    public WizardErrors validatePanel() {
        //always valid
        return null;
    }

    @Override
    public void savePanel() {
        getModel().setProperty("RN.asyncWFResponse", this.isResponseButtonSelected());
    }

    @Override
    protected void setNextPanel() {
        if (isResponseButtonSelected()) {
            // An asynchronous response makes this the final page of the wizard.
            getSequenceManager().setNextFinish(RosettaNetConnectorAsynchMsgInputPanel.class.getName());
        } else {
            getSequenceManager().setNext(RosettaNetConnectorAsynchMsgInputPanel.class.getName(),
                    RosettaNetConnectorHTTPAcknowledgeConnectionPanel.class.getName());
        }

    }

    protected boolean isResponseButtonSelected() {
        return fRBtnAsyncResponse.isSelected();
    }
}

/*
 * Output-connector variant of the asynchronous-response page: a single check box replaces the two
 * radio buttons, and the inherited setFields and savePanel load and save the same
 * RN.asyncWFResponse property through the overridden accessors. Ticking the box routes the wizard
 * to the HTTP acknowledge connection page; clearing it routes to the PIP page.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class RosettaNetConnectorAsynchMsgOutputPanel extends RosettaNetConnectorAsynchMsgInputPanel {

    /**
     * Created by createResponsePanel, which the inherited initializePanel calls; the parent's
     * radio buttons are never built here.
     */
    private IBISJCheckBox fCkbResponse;

    /**
     * c'tor
     */
    public RosettaNetConnectorAsynchMsgOutputPanel() {
        setTitle(this.getLangString("rn.async.output.title"));
    }

    @Override
    public String getDescription() {
        return getLangString("rn.async.output.info");
    }

    @Override
    protected DialogPanel createResponsePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.async.output.asyncTitle"));
        fCkbResponse = IBISComponentFactory.createCheckBox(getLangString("rn.async.output.asyncOption")).withName("Response");
        fCkbResponse.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reacts to both ticking and clearing, unlike the parent's radio listeners,
                // because each state leads to a different next page.
                setNextPanel();
            }
        });
        panel.addAsRow(fCkbResponse);
        return panel;
    }

    @Override
    protected boolean isResponseButtonSelected() {
        return fCkbResponse.isSelected();
    }

    @Override
    protected void setResponeButtonSelected(boolean value) {
        fCkbResponse.setSelected(value);
    }

    @Override
    protected void setNextPanel() {
        if (isResponseButtonSelected()) {
            getSequenceManager().setNext(RosettaNetConnectorAsynchMsgOutputPanel.class.getName(),
                    RosettaNetConnectorHTTPAcknowledgeConnectionPanel.class.getName());
        } else {
            getSequenceManager().setNext(RosettaNetConnectorAsynchMsgOutputPanel.class.getName(),
                    RosettaNetConnectorPIPPanel.class.getName());
        }
    }
}

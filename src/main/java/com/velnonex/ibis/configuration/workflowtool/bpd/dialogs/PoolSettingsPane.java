/*
 * Shows one participant-multiplicity editor for a BPMN pool inside a bordered tab. Loading hands
 * the component only the pool's participant multiplicity. Saving hands it the whole pool, so the
 * component decides which pool fields it writes.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPool;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PoolSettingsPane extends ModuleSpecificPane<BPMNPool> {

    /**
     * Created once in the constructor and reused for every load and save of this pane. It is
     * package-visible rather than private.
     */
    ParticipantMultiplicityComponent participantMultiplicityComponent;

    public PoolSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());

        participantMultiplicityComponent = new ParticipantMultiplicityComponent();

        JPanel contentPanel = new JPanel(new RowLayout());
        contentPanel.add(participantMultiplicityComponent);

        DialogPanel.normalizeDividerPosition(participantMultiplicityComponent);
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        return "BPDPoolSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNPool moduleSpecificDataObject) {
        // Throws a NullPointerException if no pool is given, because the getter is called on it
        // directly.
        participantMultiplicityComponent.setUIFieldsFrom(moduleSpecificDataObject.getParticipantMultiplicity());
    }

    @Override
    public void setUIFieldsTo(BPMNPool moduleSpecificDataObject) {
        participantMultiplicityComponent.setUIFieldsTo(moduleSpecificDataObject);

    }

}

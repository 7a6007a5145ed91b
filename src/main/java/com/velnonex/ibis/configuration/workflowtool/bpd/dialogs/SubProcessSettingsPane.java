/*
 * Edits a BPMN subprocess: its type, chosen from Normal, Transaction and AdHoc, plus loop,
 * transaction and ad-hoc settings in a scrollable panel. An action listener on the type combo box
 * shows the transaction panel only for Transaction and the ad-hoc panel only for AdHoc, and hides
 * both for Normal. Loading and saving always go through the common activity and loop components.
 * They touch the transaction or ad-hoc component only when the subprocess is of that kind.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNSubProcess;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class SubProcessSettingsPane extends ModuleSpecificPane<BPMNSubProcess> {

    /**
     * Protected so subclasses can use it. Its items are the enum constants themselves, rendered as
     * language strings under the key prefix passed to the renderer.
     */
    protected IBISJComboBox subProcessType;

    private CommonActivitySettingsComponent commonActivitySettingsComponent;
    private LoopSettingsComponent loopSettingsComponent;
    private TransactionSettingsComponent transactionSettingsComponent;
    private AdHocSettingsComponent adHocSettingsComponent;

    public SubProcessSettingsPane () {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());

        subProcessType = (IBISJComboBox) IBISComponentFactory.createComboBox(new Object[] {
                BPMNSubProcess.SubProcessType.Normal,
                BPMNSubProcess.SubProcessType.Transaction,
                BPMNSubProcess.SubProcessType.AdHoc
            }).withName("SubProcessType");
        subProcessType.setRenderer(new LangStringComboBoxRenderer("BPDSubProcessSettings.Type."));
        // The listener reads the panel fields only when it runs, so they need not exist yet. They
        // are assigned a few lines below, and nothing later in the constructor changes the
        // selection.
        subProcessType.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (BPMNSubProcess.SubProcessType.Normal.equals(subProcessType.getSelectedItem())) {
                    transactionSettingsComponent.setVisible(false);
                    adHocSettingsComponent.setVisible(false);
                } else if (BPMNSubProcess.SubProcessType.Transaction.equals(subProcessType.getSelectedItem())) {
                    transactionSettingsComponent.setVisible(true);
                    adHocSettingsComponent.setVisible(false);
                } else if (BPMNSubProcess.SubProcessType.AdHoc.equals(subProcessType.getSelectedItem())) {
                    transactionSettingsComponent.setVisible(false);
                    adHocSettingsComponent.setVisible(true);
                }
            }
        });

        commonActivitySettingsComponent = new CommonActivitySettingsComponent();

        loopSettingsComponent = new LoopSettingsComponent();
        transactionSettingsComponent = new TransactionSettingsComponent();
        adHocSettingsComponent = new AdHocSettingsComponent();

        DialogPanel subProcessTypePanel = new DialogPanel();
        subProcessTypePanel.addAsRow("BPDSubProcessSettings.Type", subProcessType);

        JPanel contentPanel = new JPanel(new RowLayout());
        contentPanel.add(subProcessTypePanel);
        contentPanel.add(loopSettingsComponent);

        contentPanel.add(transactionSettingsComponent);
        contentPanel.add(adHocSettingsComponent);

        // Both type-specific panels start hidden, matching the Normal case, until a type is
        // selected or loaded.
        transactionSettingsComponent.setVisible(false);
        adHocSettingsComponent.setVisible(false);
        DialogGroupPanel.normalizeDividerPosition(loopSettingsComponent, transactionSettingsComponent, adHocSettingsComponent);
        add(ScrollPaneFactory.createStrippedScrollPane(contentPanel), BorderLayout.CENTER);
    }


    @Override
    public String getTabNameKey() {
        return "BPDSubProcessSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNSubProcess moduleSpecificDataObject) {
        // Selecting the stored type goes through the combo box's action listener, which shows the
        // matching type panel.
        subProcessType.setSelectedItem(moduleSpecificDataObject.getType());
        commonActivitySettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        loopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);

        // Type-specific settings are loaded only for the matching kind. The other panel keeps
        // whatever values it last held.
        if (moduleSpecificDataObject.isTransaction()) {
            transactionSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        }

        if (moduleSpecificDataObject.isAdHoc()) {
            adHocSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        }

    }

    @Override
    public void setUIFieldsTo(BPMNSubProcess moduleSpecificDataObject) {
        // The type is written first, so the isTransaction and isAdHoc checks below see the newly
        // chosen type, not the loaded one. Switching to Normal therefore saves neither type panel.
        // The cast relies on every combo item being a SubProcessType constant.
        moduleSpecificDataObject.setType(((BPMNSubProcess.SubProcessType)subProcessType.getSelectedItem()));
        commonActivitySettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
        loopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);

        if (moduleSpecificDataObject.isTransaction()) {
            transactionSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
        }

        if (moduleSpecificDataObject.isAdHoc()) {
            adHocSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
        }
    }
}

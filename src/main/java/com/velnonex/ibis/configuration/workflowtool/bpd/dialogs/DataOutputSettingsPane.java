/*
 * Builds the settings tab for a BPMN data output, with a collection flag and a data state. The
 * outer pane creates a single inner group panel and forwards both directions of transfer to it.
 * setUIFieldsFrom shows the model's values and setUIFieldsTo writes the edited values back,
 * trimming the data state. The pane has no state of its own apart from the reference to that
 * panel.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataOutput;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class DataOutputSettingsPane extends ModuleSpecificPane<BPMNDataOutput> {

    /**
     * Set once during construction. Every load and save goes through it.
     */
    private CommonDataOutputSettingsComponent commonSettingsComponent;

    public DataOutputSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel(new RowLayout());
        // The panel assigned here is the one added to the layout, so the widgets being edited are
        // the ones saved.
        contentPanel.add(commonSettingsComponent = new CommonDataOutputSettingsComponent());
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        // A lookup key for the tab title, built on the same "BPDDataOutputSettings" prefix as the
        // labels.
        return "BPDDataOutputSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNDataOutput moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
    }

    @Override
    public void setUIFieldsTo(BPMNDataOutput moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
    }

    private class CommonDataOutputSettingsComponent extends DialogGroupPanel {

        private IBISJCheckBox isCollectionCB;

        private IBISJTextField dataStateField;

        public CommonDataOutputSettingsComponent() {
            super(BasePanel.getLangString("BPDDataOutputSettings.Title"));

            isCollectionCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPDDataOutputSettings.IsCollection"))
                    .withName("IsCollection");

            dataStateField = IBISComponentFactory.createTextField()
                    .withName("dataState");

            addAsRow(isCollectionCB);
            addAsRow("BPDDataOutputSettings.DataState", dataStateField);
        }

        /**
         * Loading overwrites both widgets from the model and does not compare them with what is
         * currently shown.
         */
        public void setUIFieldsFrom(BPMNDataOutput moduleSpecificDataObject) {
            isCollectionCB.setSelected(moduleSpecificDataObject.isCollection());
            dataStateField.setText(moduleSpecificDataObject.getDataState());
        }

        public void setUIFieldsTo(BPMNDataOutput moduleSpecificDataObject) {
            moduleSpecificDataObject.setCollection(isCollectionCB.isSelected());
            // The data state is saved trimmed, so an entry made only of spaces is stored as an
            // empty string.
            moduleSpecificDataObject.setDataState(dataStateField.getText().trim());
        }

    }
}

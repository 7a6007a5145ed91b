/*
 * Builds the settings tab for a BPMN data input and moves two values, a collection flag and a data
 * state, between the model object and their widgets. The outer pane only does layout and passes
 * each call on: a load or save is handed unchanged to the inner group panel, which owns the
 * widgets. setUIFieldsFrom fills the widgets from the model and setUIFieldsTo writes them back. A
 * caller therefore loads before the tab is shown and saves after editing.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataInput;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class DataInputSettingsPane extends ModuleSpecificPane<BPMNDataInput> {

    /**
     * Created once in the constructor and never replaced, so both transfer methods can call it
     * without a null check.
     */
    private CommonDataInputSettingsComponent commonSettingsComponent;

    public DataInputSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel(new RowLayout());
        // Assigning inside the add call makes the panel that is shown the same instance that the
        // transfer methods use.
        contentPanel.add(commonSettingsComponent = new CommonDataInputSettingsComponent());
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        // Returns a resource key rather than display text, in the same key scheme as the title and
        // label strings below.
        return "BPDDataInputSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNDataInput moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
    }

    @Override
    public void setUIFieldsTo(BPMNDataInput moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
    }

    private class CommonDataInputSettingsComponent extends DialogGroupPanel {

        private IBISJCheckBox isCollectionCB;

        private IBISJTextField dataStateField;

        public CommonDataInputSettingsComponent() {
            super(BasePanel.getLangString("BPDDataInputSettings.Title"));

            isCollectionCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPDDataInputSettings.IsCollection"))
                    .withName("IsCollection");

            dataStateField = IBISComponentFactory.createTextField()
                    .withName("DataState");

            addAsRow(isCollectionCB);
            addAsRow("BPDDataInputSettings.DataState", dataStateField);
        }

        /**
         * The checkbox and text field take the model's values directly, with no conversion.
         */
        public void setUIFieldsFrom(BPMNDataInput moduleSpecificDataObject) {
            isCollectionCB.setSelected(moduleSpecificDataObject.isCollection());
            dataStateField.setText(moduleSpecificDataObject.getDataState());
        }

        public void setUIFieldsTo(BPMNDataInput moduleSpecificDataObject) {
            moduleSpecificDataObject.setCollection(isCollectionCB.isSelected());
            // Whitespace around the text is trimmed on save, so "  ready " is stored as "ready".
            // Loading shows the stored text as it is.
            moduleSpecificDataObject.setDataState(dataStateField.getText().trim());
        }

    }
}

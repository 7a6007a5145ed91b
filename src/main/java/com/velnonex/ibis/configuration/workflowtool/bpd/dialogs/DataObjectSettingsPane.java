/*
 * Builds the settings tab for a BPMN data object, which covers a collection flag, a data state and
 * a type picked from a fixed list. The outer pane sets up its layout and passes loading and saving
 * to an inner group panel that holds the three widgets. setUIFieldsFrom copies the model into the
 * widgets and setUIFieldsTo copies them back. The type travels as a plain string in both
 * directions, so the model's type value and the combo box entries must use the same spellings.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataObject;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class DataObjectSettingsPane extends ModuleSpecificPane<BPMNDataObject> {

    /**
     * Holds the only group panel. It is set in the constructor and read by both transfer methods.
     */
    private CommonDataObjectSettingsComponent commonSettingsComponent;

    public DataObjectSettingsPane() {
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel(new RowLayout());
        // The nested assignment keeps the displayed component and the field pointing at one
        // object.
        contentPanel.add(commonSettingsComponent = new CommonDataObjectSettingsComponent());
        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        return "BPDDataObjectSettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNDataObject moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
    }

    @Override
    public void setUIFieldsTo(BPMNDataObject moduleSpecificDataObject) {
        commonSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
    }

    private class CommonDataObjectSettingsComponent extends DialogGroupPanel {

        private IBISJCheckBox isCollectionCB;

        private IBISJTextField dataStateField;

        private IBISJComboBox typeComboBox;

        public CommonDataObjectSettingsComponent() {
            super(BasePanel.getLangString("BPDDataObjectSettings.Title"));

            isCollectionCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("BPDDataObjectSettings.IsCollection"))
                    .withName("isCollection");

            dataStateField = IBISComponentFactory.createTextField()
                    .withName("DataState");

            // The list is sized for the three fixed choices. The empty string goes first, so a
            // data object can be left with a blank type next to "ProcessObject" and
            // "ProcessHomepage".
            List<String> items = new ArrayList<String>(3);
            items.add("");
            items.add("ProcessObject");
            items.add("ProcessHomepage");

            // The factory result is cast to IBISJComboBox so that getSelectedItemString can be
            // used when saving.
            typeComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(items)
                    .withName("Type");

            addAsRow(isCollectionCB);
            addAsRow("BPDDataObjectSettings.DataState", dataStateField);
            addAsRow("BPDDataObjectSettings.Type", typeComboBox);

        }

        public void setUIFieldsFrom(BPMNDataObject moduleSpecificDataObject) {
            isCollectionCB.setSelected(moduleSpecificDataObject.isCollection());
            dataStateField.setText(moduleSpecificDataObject.getDataState());
            // The combo box is selected by the model's type string, which has to equal one of the
            // three entries to match.
            typeComboBox.setSelectedItem(moduleSpecificDataObject.getType());
        }

        public void setUIFieldsTo(BPMNDataObject moduleSpecificDataObject) {
            moduleSpecificDataObject.setCollection(isCollectionCB.isSelected());
            // Trimming means text such as " draft " is saved as "draft".
            moduleSpecificDataObject.setDataState(dataStateField.getText().trim());
            // Whatever entry is selected is saved as text, so choosing the blank entry stores the
            // empty string as the type.
            moduleSpecificDataObject.setType(typeComboBox.getSelectedItemString());
        }
    }
}

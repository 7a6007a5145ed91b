/*
 * Edits the event-based gateway settings: whether the gateway instantiates and whether its
 * event-based type is Exclusive or Parallel. setUIFieldsFrom fills the checkbox and combo for
 * event-based gateways and hides the group for other types, while setUIFieldsTo always writes both
 * values back into the gateway. The type combo is enabled only while the instantiate box is
 * ticked, and unticking it resets the type to Exclusive.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class GatewaySettingsPane extends ModuleSpecificPane<BPMNGateway> {

    private EventBasedGatewaySettingsComponent eventBasedGatewaySettingsComponent;

    public GatewaySettingsPane() {

        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
        eventBasedGatewaySettingsComponent = new EventBasedGatewaySettingsComponent();

        JPanel contentPanel = new JPanel(new RowLayout());
        contentPanel.add(eventBasedGatewaySettingsComponent);

        add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public String getTabNameKey() {
        return "BPDGatewaySettings.TabName";
    }

    @Override
    public void setUIFieldsFrom(BPMNGateway moduleSpecificDataObject) {
        if (moduleSpecificDataObject.isGatewayType(BPMNGatewayType.EventBased)) {
            eventBasedGatewaySettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
        } else {
            eventBasedGatewaySettingsComponent.setVisible(false);
        }
    }

    @Override
    public void setUIFieldsTo(BPMNGateway moduleSpecificDataObject) {
        // Writes back whatever the widgets hold, even when the group was hidden for a gateway of
        // another type.
        eventBasedGatewaySettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
    }

    private class EventBasedGatewaySettingsComponent extends DialogGroupPanel {

        private IBISJCheckBox instantiateBox = IBISComponentFactory.createCheckBox().withName("Instantiate");

        private IBISJComboBox eventBasedGatewayType;

        public EventBasedGatewaySettingsComponent() {
            super(BasePanel.getLangString("BPDGatewaySettings.EventBased"));
            // The listener reads eventBasedGatewayType only when an item event fires, which
            // happens after the combo is created below, so the field is set by then.
            instantiateBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    eventBasedGatewayType.setEnabled(instantiateBox.isSelected());
                    if (!instantiateBox.isSelected()) {
                        // Unticking instantiate always falls back to Exclusive, so a disabled
                        // combo never holds Parallel.
                        eventBasedGatewayType.setSelectedItem(BPMNGateway.EventBasedGatewayType.Exclusive.toString());
                    }
                }
            });
            // The combo holds the enum constants' toString values, and setUIFieldsTo maps the
            // selection back with valueOf, so these strings must match the constant names.
            String[] availableEventBasedGatewayTypes = new String[] {
                    BPMNGateway.EventBasedGatewayType.Exclusive.toString(),
                    BPMNGateway.EventBasedGatewayType.Parallel.toString()
            };
            eventBasedGatewayType = (IBISJComboBox) IBISComponentFactory.createComboBox(availableEventBasedGatewayTypes).withName("EventBasedGatewayType");
            // The renderer is given a language-string key prefix, so each entry is shown by a text
            // looked up from that prefix plus the item rather than by the raw enum string.
            eventBasedGatewayType.setRenderer(new LangStringComboBoxRenderer("BPDGatewaySettings.EventBased.Type."));
            eventBasedGatewayType.setEditable(false);
            // Disabled to match the initially unticked instantiate box; from then on the checkbox
            // listener controls the combo's enabled state.
            eventBasedGatewayType.setEnabled(false);
            addAsRow("BPDGatewaySettings.EventBased.Instantiate", instantiateBox);
            addAsRow("BPDGatewaySettings.EventBased.Type", eventBasedGatewayType);
        }

        public void setUIFieldsFrom(BPMNGateway moduleSpecificDataObject) {
            // The combo's enabled state changes here only if setting the checkbox fires its item
            // listener.
            instantiateBox.setSelected(moduleSpecificDataObject.isInstantiate());
            eventBasedGatewayType.setSelectedItem(moduleSpecificDataObject.getEventBasedGatewayType().toString());
        }

        public void setUIFieldsTo(BPMNGateway moduleSpecificDataObject) {
            moduleSpecificDataObject.setInstantiate(instantiateBox.isSelected());
            moduleSpecificDataObject.setEventBasedGatewayType(BPMNGateway.EventBasedGatewayType.valueOf((String) eventBasedGatewayType.getSelectedItem()));
        }
    }
}

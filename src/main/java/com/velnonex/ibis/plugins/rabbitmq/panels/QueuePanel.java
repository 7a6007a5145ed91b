/*
 * Edits a RabbitMQ queue's type, name and durable, auto-delete and exclusive flags, stored in a
 * ModulePropertyHandler. The factory runs init to build a combo box, a text field and three
 * checkboxes. setFields loads the stored values and registers a listener that shows or hides the
 * checkboxes according to the selected queue type. savePanel writes the values back and forces
 * fixed flag values for types other than Classic. validatePanel requires a queue name only for the
 * Default exchange type.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants.QueueTypes;
import com.velnonex.ibis.utils.StringUtil;

class QueuePanel extends DialogGroupPanel {

    private IBISJComboBox<RabbitMQConstants.QueueTypes> queueType;
    private IBISJTextField queueField;
    private IBISJCheckBox queueDurableCheckBox;
    private IBISJCheckBox queueAutoDeleteCheckBox;
    private IBISJCheckBox queueExclusiveCheckBox;

    private QueuePanel() {
        super(BasePanel.getLangString("RabbitMQQueueSettings"));
    }

    static QueuePanel createQueueSettingsPanel() {
        QueuePanel panel = new QueuePanel();
        panel.init();
        return panel;
    }

    private void init() {
        QueueTypes[] values = QueueTypes.values();
        queueType = IBISComponentFactory.createComboBox(values).withName("QueueType");
        queueField = IBISComponentFactory.createTextField(40).withName("Queue");
        queueDurableCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQDurable")).withName("QueueDurable");
        queueAutoDeleteCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQAutoDelete")).withName("QueueAutoDelete");
        queueExclusiveCheckBox = IBISComponentFactory.createCheckBox(getLangString("RabbitMQExclusive")).withName("QueueExclusive");


        addAsRow("RabbitMQQueueType", queueType);
        addAsRow("RabbitMQExchangeQueue", queueField);
        addAsRow(queueDurableCheckBox);
        addAsRow(queueAutoDeleteCheckBox);
        addAsRow(queueExclusiveCheckBox);
    }

    public void savePanel(ModulePropertyHandler model) {
        model.setProperty("QueueType", queueType.getSelectedItemString());
        model.setProperty("Queue", queueField.getText().trim());
        // Checkbox states are saved only when the stored type string is "Classic". Any other type
        // gets fixed flags, so the states of hidden checkboxes never reach the model.
        if (model.getProperty("QueueType").equals("Classic")) {
            model.setProperty("QueueDurable", queueDurableCheckBox.isSelected());
            model.setProperty("QueueAutoDelete", queueAutoDeleteCheckBox.isSelected());
            model.setProperty("QueueExclusive", queueExclusiveCheckBox.isSelected()); // only available queue type classic has exclusive option
        }
        else {
            // quorum and stream queues are always stored as durable, not auto-delete and not exclusive
            model.setProperty("QueueDurable", true);
            model.setProperty("QueueAutoDelete", false);
            model.setProperty("QueueExclusive", false);
        }
    }

    public void setFields(ModulePropertyHandler model) {
        // Classic is the default when no type is stored. The stored string must exactly match an
        // enum constant name, or QueueTypes.valueOf below throws IllegalArgumentException.
        String property = model.getProperty("QueueType", QueueTypes.Classic.toString());
        queueField.setText(model.getProperty("Queue", ""));
        // The listener is registered before the stored type is selected, so that selection can
        // already set which checkboxes are visible.
        queueType.addActionListener(
                e -> {
                    QueueTypes queue = queueType.getSelectedItem();
                    assert queue != null;
                    if (queue.equals(QueueTypes.Quorum) || queue.equals(QueueTypes.Stream)) {
                        queueDurableCheckBox.setVisible(false);
                        queueAutoDeleteCheckBox.setVisible(false);
                        queueExclusiveCheckBox.setVisible(false);
                    }
                    else if (queue.equals(QueueTypes.Classic)) {
                        // For Classic queues, the exclusive checkbox is shown only on input
                        // connectors; durable and auto-delete are shown either way.
                        if (model.isInputConnector()) {
                            queueExclusiveCheckBox.setVisible(true);
                            queueDurableCheckBox.setVisible(true);
                            queueAutoDeleteCheckBox.setVisible(true);
                        } else {
                            queueExclusiveCheckBox.setVisible(false);
                            queueDurableCheckBox.setVisible(true);
                            queueAutoDeleteCheckBox.setVisible(true);
                        }
                    }
                });
        QueueTypes type = QueueTypes.valueOf(property);
        queueType.setSelectedItem(type);
        // Defaults apply when nothing is stored: not durable, auto-delete on, not exclusive.
        queueDurableCheckBox.setSelected(model.getBoolProperty("QueueDurable", false));
        queueAutoDeleteCheckBox.setSelected(model.getBoolProperty("QueueAutoDelete", true));
        queueExclusiveCheckBox.setSelected(model.getBoolProperty("QueueExclusive", false));
    }

    public void validatePanel(WizardErrors errors, RabbitMQConstants.Types type) {
        // Only the Default exchange type requires a queue name; for every other type an empty name
        // passes.
        if (type == RabbitMQConstants.Types.Default) {
            if (StringUtil.isNotSet(queueField.getText()))
                errors.addError(getLangString("RabbitMQExchangePanel.Error.QueueMissing"), queueField);
        }
    }
}

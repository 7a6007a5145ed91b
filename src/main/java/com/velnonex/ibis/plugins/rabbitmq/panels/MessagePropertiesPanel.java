/*
 * Shows the twelve AMQP message properties as a two-column property sheet, with fixed names and
 * editable values, and copies them to and from a ModulePropertyHandler. The factory builds the
 * panel and runs init, which creates the sheet and its table. setFields fills the sheet with
 * copies of the static templates that carry the model's current values, and savePanel writes
 * whatever the sheet holds back into the model. Each value cell gets a fresh PropertyCellEditor.
 * It offers an editable combo box with suggested values for four properties and a plain text field
 * for the rest.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * this panel holds the setting possibilities for the RabbitMQ message properties
 * which are provided by the AMQP protocol
 */
class MessagePropertiesPanel extends DialogGroupPanel {
    /**
     * These entries are templates that setFields copies, so the shared static instances never
     * receive model values. The name strings must match the case labels in PropertyCellEditor, or
     * that property falls back to the text field editor.
     */
    private static final IBISProperty[] PROPERTIES = new IBISProperty[12];
    static {
        PROPERTIES[0] = new StringProperty("RabbitMQ.AMQP.ContentType", "", "RabbitMQ.AMQP.ContentType");
        PROPERTIES[1] = new StringProperty("RabbitMQ.AMQP.ContentEncoding", "", "RabbitMQ.AMQP.ContentEncoding");
        PROPERTIES[2] = new StringProperty("RabbitMQ.AMQP.DeliveryMode", "", "RabbitMQ.AMQP.DeliveryMode");
        PROPERTIES[3] = new StringProperty("RabbitMQ.AMQP.Priority", "", "RabbitMQ.AMQP.Priority");
        PROPERTIES[4] = new StringProperty("RabbitMQ.AMQP.CorrelationId", "", "RabbitMQ.AMQP.CorrelationId");
        PROPERTIES[5] = new StringProperty("RabbitMQ.AMQP.ReplyTo", "", "RabbitMQ.AMQP.ReplyTo");
        PROPERTIES[6] = new StringProperty("RabbitMQ.AMQP.Expiration", "", "RabbitMQ.AMQP.Expiration");
        PROPERTIES[7] = new StringProperty("RabbitMQ.AMQP.MessageId", "", "RabbitMQ.AMQP.MessageId");
        PROPERTIES[8] = new StringProperty("RabbitMQ.AMQP.Type", "", "RabbitMQ.AMQP.Type");
        PROPERTIES[9] = new StringProperty("RabbitMQ.AMQP.UserId", "", "RabbitMQ.AMQP.UserId");
        PROPERTIES[10] = new StringProperty("RabbitMQ.AMQP.AppId", "", "RabbitMQ.AMQP.AppId");
        PROPERTIES[11] = new StringProperty("RabbitMQ.AMQP.ClusterId", "", "RabbitMQ.AMQP.ClusterId");
    }

    private IBISPropertySheetPanel tableSheet;

    /**
     * Constructor
     */
    private MessagePropertiesPanel() {
        super(BasePanel.getLangString("RabbitMQMessageProperties"));
    }

    /**
     * Create the "Message Properties" panel
     *
     * @return MessagePropertiesPanel
     */
    static MessagePropertiesPanel createMessagePropertiesPanel() {
        // The constructor is private, so this factory is the only way to get a panel, and it runs
        // init first. Without init, setFields and savePanel would find tableSheet still null.
        MessagePropertiesPanel panel = new MessagePropertiesPanel();
        panel.init();
        return panel;
    }

    private void init() {
        tableSheet = new IBISPropertySheetPanel(new IBISPropertySheetTable() {
            @Override
			public String getComponentName() {
                return "DefaultProperties";
            }
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                //don't edit names
                if (column == 0) {
                    // JTable starts no edit when the editor is null, so the name column stays
                    // read-only.
                    return null;
                }
                PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
                // if the item is not a property, bail out
                if (!item.isProperty()) {
                    // Sheet rows that hold no property get no editor and cannot be edited.
                    return null;
                }
                IBISProperty property = (IBISProperty) item.getProperty();
                // A new editor is built for each edit, so its combo model or text field matches
                // the property in that row.
                return new PropertyCellEditor(property);
            }
        });

        tableSheet.setPreferredSize(new Dimension(40, 250));
        tableSheet.setToolBarVisible(false);
        tableSheet.setDescriptionFeatureVisible(false);
        tableSheet.setSortingCategories(false);
        tableSheet.setSortingProperties(false);
        tableSheet.setMode(0);
        IBISPropertySheetTable table = tableSheet.getTable();
        table.setHeaderEnabled(true);
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("PropertyEditorComplexAttributeName"));
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("PropertyEditorComplexAttributeValue"));
        table.setPropertyNameRenderer(new I18nPropertyNameRenderer());

        addAsRow(tableSheet);
    }

    public void savePanel(ModulePropertyHandler model) {
        // Every property in the sheet is written, including ones left empty, so an emptied value
        // overwrites the stored one.
        IBISProperty[] properties = tableSheet.getIBISProperties();
        for (IBISProperty prop : properties) {
            model.setProperty(prop);
        }
    }

    public void setFields(ModulePropertyHandler model) {
        List<IBISProperty> props = new ArrayList<>(PROPERTIES.length);
        for (IBISProperty prop : PROPERTIES) {
            IBISProperty copy = prop.copy();
            // The model is looked up with the template, and the copy keeps the template's
            // definition but takes the stored value. For example, a stored Priority of "5" becomes
            // the copy's value, while PROPERTIES[3] stays "".
            copy.setValue(model.get(prop).getValue());
            props.add(copy);
        }
        // Sorting is turned off in init, so the rows appear in the same order as PROPERTIES.
        tableSheet.setProperties(props.toArray(new IBISProperty[PROPERTIES.length]));
    }

    public class PropertyCellEditor extends AbstractCellEditor implements TableCellEditor {

        private IBISJComboBox _comboBox = null;
        private IBISJTextField _textField = null;
        /**
         * These lists are only suggestions; the combo box is editable, so other values can be
         * typed in.
         */
        private final String[] priorityValues = {"0","1","2","3","4","5","6","7","8","9"};
        private final String[] contentTypeValues = {"text/plain", "text/xml", "application/octet-stream"};
        private final String[] deliveryModeValues = {"1", "2"};
        /**
         * It starts true, and the switch's default branch clears it for properties that have no
         * suggestion list.
         */
        boolean isList = true;
        private String propertyName = null;

        public PropertyCellEditor(IBISProperty property) {
            this.propertyName = property.getName();
            this._comboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PropertyCellEditor");
            this._comboBox.setBorder(null);
            this._comboBox.setBounds(0 , 0 , 0 , 0);
            this._comboBox.setEditable(true);

            this._textField = IBISComponentFactory.createTextField().withName("PropertyCellEditor");
            this._textField.setBorder(null);
            this._textField.setBounds(0 , 0 , 0 , 0);

            // The choice of editor depends on the exact property name. "RabbitMQ.AMQP.Priority"
            // gets a combo box with "0" to "9", while "RabbitMQ.AMQP.AppId" hits the default
            // branch and uses the text field.
            switch (propertyName) {
                case "RabbitMQ.AMQP.DeliveryMode" -> _comboBox.setModel(new DefaultComboBoxModel<>(deliveryModeValues));
                case "RabbitMQ.AMQP.Priority" -> _comboBox.setModel(new DefaultComboBoxModel<>(priorityValues));
                case "RabbitMQ.AMQP.ContentType" -> _comboBox.setModel(new DefaultComboBoxModel<>(contentTypeValues));
                case "RabbitMQ.AMQP.ContentEncoding" ->
                        _comboBox.setModel(new DefaultComboBoxModel<>(IBISUtilsHandler.DEFAULTCHARACTERENCODINGS));
                default -> isList = false;
            }
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (isList) {
                // The current cell value is preselected in the combo box even when it is not one
                // of the listed entries.
                _comboBox.setSelectedItem(value);
                return _comboBox;
            }
            else {
                _textField.setText(value.toString());
                return _textField;
            }
        }

        public Object getCellEditorValue() {
            // The editor's item is read rather than the selected item, so typed text that is not
            // in the list is returned too. The result is always a String.
            if (isList)
                return _comboBox.getEditor().getItem().toString();
            else
                return _textField.getText();
        }
    }
}

/*
 * Provides a wizard page for setting up a RabbitMQ connector. The page has an exchange type combo
 * box, a checkbox for binding a queue to the exchange, and several sub-panels for exchange,
 * message property, queue, execution and acknowledgment settings. All components are created in
 * initializePanel, and every other method uses them, so that method has to run first.
 * prepareComponents shows or hides sections by connector direction and then loads stored values.
 * savePanel writes the page's two properties and hands the model to each sub-panel, and
 * validatePanel gathers errors from the queue and exchange panels for the selected type.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants.Types;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class RabbitMQExchangePanel extends ConnectorWizardBasePanel {

  static final int FIELD_WIDTH = 40;
  /**
   * Holds Types enum constants; the selected one drives section visibility and is passed to the
   * exchange and queue panels when saving and validating.
   */
  private IBISJComboBox cmbExchangeTypes;
  private DialogGroupPanel bindingPanel;
  /**
   * Stored as the BindQueueToExchange property; for an output connector with a non-Default type it
   * decides whether the queue panel is shown.
   */
  private IBISJCheckBox bindQueueToExchange;
  
  private QueuePanel queuePanel;
  private ExchangePanel exchangePanel;
  private ExecutionSettingsPanel executionSettingsPanel;
  private MessagePropertiesPanel messagePropertiesPanel;
  private AcknowledgmentSettingsPanel ackSettingsPanel;
  
  public RabbitMQExchangePanel() {
    this.setTitle(getLangString("RabbitMQExchangeDialogTitle"));
  }
  
  @Override
  public String getDescription() {
    return getLangString("RabbitMQExchangeDialogMessage");
  }

  @Override
  protected void initializePanel() {
    DialogPanel panel = new DialogPanel();
    // Creates cmbExchangeTypes, whose listener uses exchangePanel, bindingPanel and the checkbox,
    // which are all assigned later in this method.
    panel.addAsRow(createCommunicationTypePanel());
    exchangePanel = ExchangePanel.createExchangeSettingsPanel();
    panel.addAsRow(exchangePanel);
    messagePropertiesPanel = MessagePropertiesPanel.createMessagePropertiesPanel();
    panel.addAsRow(messagePropertiesPanel);
    bindingPanel = createBindingPanel();
    panel.addAsRow(bindingPanel);
    
    queuePanel = QueuePanel.createQueueSettingsPanel();
    panel.addAsRow(queuePanel);
    
    executionSettingsPanel = ExecutionSettingsPanel.createExecutionSettingsPanel();
    panel.addAsRow(executionSettingsPanel);
    addScrollable(panel);
    
    ackSettingsPanel = AcknowledgmentSettingsPanel.createAcknowledgmentSettingsPanel();
    panel.addAsRow(ackSettingsPanel);
    
    // Keeps the acknowledgment panel's sync mode tied to the synchronize checkbox: selecting it
    // enables sync mode and deselecting it disables it.
    executionSettingsPanel.getSynchronizeCheckBox().addItemListener(e -> {
      boolean isSyncModeSelected =  ItemEvent.SELECTED == e.getStateChange();
      
      ackSettingsPanel.setSyncModeEnabled(isSyncModeSelected);
    });
    
    addScrollable(panel);
  }
  
  @Override
  protected void prepareComponents(){
    ModulePropertyHandler model = this.getModel();
    // Execution and acknowledgment settings apply only to input connectors and message properties
    // only to output connectors; a connector that is both shows all three.
    executionSettingsPanel.setVisible(model.isInputConnector());
    ackSettingsPanel.setVisible(model.isInputConnector());
    messagePropertiesPanel.setVisible(model.isOutputConnector());
    this.setFields();
  }
  
  @Override
  public void savePanel() {
    ModulePropertyHandler model = this.getModel();
    Types type = (Types) cmbExchangeTypes.getSelectedItem();
    // Stored as the enum constant's string form, which setFields parses back with Types.valueOf.
    model.setProperty("ExchangeType", type.toString());
    model.setProperty("BindQueueToExchange", bindQueueToExchange.isSelected());
    queuePanel.savePanel(model);
    exchangePanel.savePanel(model, type);
    executionSettingsPanel.savePanel(model);
    messagePropertiesPanel.savePanel(model);
    ackSettingsPanel.savePanel(model);
    
  }

  private DialogGroupPanel createCommunicationTypePanel() {
    Types[] values = Types.values();
    cmbExchangeTypes =  (IBISJComboBox) IBISComponentFactory.createComboBox(values).withName("ExchangeTypes");
    cmbExchangeTypes.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        JComboBox theBox = (IBISJComboBox) e.getSource();
        Types type = (Types) theBox.getSelectedItem();
        // Recomputes all type-dependent visibility: the exchange panel adapts to the type, the
        // binding section follows isBindingEnabled, and the queue panel is re-evaluated with the
        // current checkbox state.
        exchangePanel.setVisible(type);
        bindingPanel.setVisible(isBindingEnabled());
        setQueuePanelVisible(bindQueueToExchange.isSelected());
        
      }
    });
    
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("RabbitMQCommunicationSettings"));
    panel.addAsRow("RabbitMQExchangeType", cmbExchangeTypes);
    
    return panel;
  }
  
  private DialogGroupPanel createBindingPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("RabbitMQBindingSettings"));
    this.bindQueueToExchange = IBISComponentFactory.createCheckBox(getLangString("RabbitMQBindQueue")).withName("BindQueueToExchange");
    panel.addAsRow(bindQueueToExchange);
    this.bindQueueToExchange.addItemListener(new ItemListener() {
      
      @Override
      public void itemStateChanged(ItemEvent e) {
        // The queue panel follows the checkbox only when setQueuePanelVisible does not force it
        // visible.
        setQueuePanelVisible(e.getStateChange() == ItemEvent.SELECTED);
      }
    });
    return panel;
  }

  private void setFields() {
    ModulePropertyHandler model = this.getModel();
    // A missing property falls back to Default; a stored string that is not a constant name makes
    // valueOf throw IllegalArgumentException.
    String property = model.getProperty("ExchangeType", Types.Default.toString());
    Types type = Types.valueOf(property);
    cmbExchangeTypes.setSelectedItem(type);
    bindQueueToExchange.setSelected(model.getBoolProperty("BindQueueToExchange", false));
    // Called directly so the queue panel matches the loaded value even if setSelected leaves the
    // state unchanged and raises no item event.
    setQueuePanelVisible(bindQueueToExchange.isSelected());
    
    queuePanel.setFields(model);
    exchangePanel.setFields(model);
    executionSettingsPanel.setFields(model);
    messagePropertiesPanel.setFields(model);
    ackSettingsPanel.setFields(model);
    
  }
  
  @Override
  public WizardErrors validatePanel() {
    // Only the queue and exchange panels add errors; the returned object is created even when
    // nothing is reported.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    Types type = (Types) cmbExchangeTypes.getSelectedItem();
    queuePanel.validatePanel(errors, type);
    exchangePanel.validatePanel(errors, type);
    
    return errors;
  }
  
  /**
   * Binding applies only to output connectors with a non-Default type, for example output plus
   * Default gives false and output plus a non-Default type gives true.
   */
  private boolean isBindingEnabled() {
    boolean result = this.getModel().isOutputConnector();
    Types type = (Types) cmbExchangeTypes.getSelectedItem();
    result = result && !Types.Default.equals(type);
    return result;
  }
  
  private void setQueuePanelVisible(boolean checkBoxSelected) {
    Types type = (Types) cmbExchangeTypes.getSelectedItem();
    // Input connectors and the Default type always need the queue panel; for an output connector
    // with a non-Default type and the box unchecked it is hidden.
    if(this.getModel().isInputConnector() || Types.Default.equals(type)) {
      queuePanel.setVisible(true);
    } else {
      queuePanel.setVisible(checkBoxSelected);
    }
    
    
  }
  
}

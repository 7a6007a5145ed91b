/*
 * Collects the JMS destination settings for a connector wizard page. The user picks queue or topic
 * with two radio buttons, and a card layout swaps between the topic form and the queue form.
 * initializePanel builds both forms and must run before the other methods, since they use the
 * fields it assigns. prepareComponents limits the choices by the connector's role, and the
 * prepareElementsForMode methods copy model properties into the fields through setFields.
 * validatePanel and savePanel act only on the selected mode's fields, and setNextPanel picks the
 * following page from the connector's role.
 */
package com.velnonex.ibis.plugins.jms.ui.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

public class JMSTopicOrQueueDetailsPanel extends ConnectorWizardBasePanel {

  /**
   * Card keys; the same string must be passed to addCard in createSettingsPanel and to showCard,
   * or the switch shows nothing.
   */
  private static final String CARD_TOPIC_SETTINGS =  "topic_settings";
  private static final String CARD_QUEUE_SETTINGS =  "queue_settings";
  /**
   * These defaults serve twice: as the initial text of the fields and as the fallback in setFields
   * when the model lacks a property.
   */
  private static final String DEFAULT_CONNECTION_FACTORY = "ConnectionFactory";
  private static final String DEFAULT_TOPIC_NAME = "topic/testTopic";
  private static final String DEFAULT_QUEUE_NAME = "queue/testQueue";

  private IBISJRadioButton topicRadioButton;
  private IBISJRadioButton queueRadioButton;
  private IBISJTextField txtQueueName;
  private IBISJTextField txtQueueCF;
  
  private IBISJTextField txtTopicName;
  private IBISJTextField txtTopicCF;
  private IBISJTextField txtSubscriptionId;
  private IBISJTextField txtSubscriptionLogin;
  private IBISJPasswordField txtSubscriptionPassword;
  private IBISJCheckBox synchroListener;
  private IBISJSpinner spinNumberOfMessages;
  private IBISJCheckBox ckbTopicNoLocal;
  private IBISJComboBox cmbMessageAcknowledge;
  private CheckBoxedGroupPanel ckbDurableSubscriptionPanel;
  
  /**
   * Entries of the acknowledgement combo box; savePanel stores the selected entry's text, and
   * setFields selects by that stored text.
   */
  private String[] acknoledgementItems = new String[]{"AUTO_ACKNOWLEDGE", "CLIENT_ACKNOWLEDGE", "DUPS_OK_ACKNOWLEDGE"};
  /**
   * Holds the two cards built by createSettingsPanel; showQueueCard and showTopicCard switch
   * between them.
   */
  private CardLayoutPanel settingsPanel;


  /**
   * Only the title is set here; the components are created later, in initializePanel.
   */
  public JMSTopicOrQueueDetailsPanel() {
    super();
    setTitle(getLangString("JMSConnectorDialogTitleCommunicationModel"));
    
  }
  
  @Override
  public TestCase getTestCase() {
    // The connection test sends the current user name, a fixed connector label and the whole model
    // serialized by saveToString to the server. It reads the model, not the fields directly, and
    // uses a client obtained while ignoring connection errors.
    return new TestCase(this) {

      @Override
      public void runTest() throws Exception {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        client.testConnection(CurrentUser.getName(), "JMS Connector", JMSTopicOrQueueDetailsPanel.this.getModel().saveToString());
      }
    };
  }
  
  @Override
  public void initializePanel() {
    // The communication-model choice goes in the first row, with the settings cards below it.
    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createChooseCommunicationModelPanel());
    wizardPanel.addAsRow(createSettingsPanel());
    addCentered(wizardPanel);
  }
  
  private DialogGroupPanel createChooseCommunicationModelPanel() {
    //the panel for the group choose communication model
    topicRadioButton = IBISComponentFactory.createRadioButton(getLangString("JMSConnectorDialogTopic")).withName("Topic");
    // Only SELECTED events switch the card. Changing the choice also fires DESELECTED on the
    // button that was on, and that event is ignored, so each change switches the card once.
    topicRadioButton.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          showTopicCard();
        }
      }
    });

    queueRadioButton = IBISComponentFactory.createRadioButton(getLangString("JMSConnectorDialogQueue")).withName("Queue");
    queueRadioButton.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          showQueueCard();
        }
      }
    });

    ComponentUtils.group(topicRadioButton, queueRadioButton);
    
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("JMSConnectorDialogChooseCommunicationModelTitle"));
    // Queue is placed before topic in the row, matching the queue default used in new mode.
    panel.addAsRow(queueRadioButton, topicRadioButton);
    
    return panel;
  }
  
  /**
   * Called from the radio listeners. settingsPanel must already exist, which holds once
   * initializePanel has built it after the radio buttons.
   */
  void showQueueCard() {
    settingsPanel.showCard(CARD_QUEUE_SETTINGS);
  }

  void showTopicCard() {
    settingsPanel.showCard(CARD_TOPIC_SETTINGS);
  }
  
  private IBISJPanel createSettingsPanel() {
    //setup the card panel holding the topic and queue settings
    settingsPanel = new CardLayoutPanel();
    // Topic is the first card added; the queue card is shown once the queue button becomes
    // selected.
    settingsPanel.addCard(createTopicSettingsPanel(), CARD_TOPIC_SETTINGS);
    settingsPanel.addCard(createQueueSettingsPanel(), CARD_QUEUE_SETTINGS);

    return settingsPanel;
  }
  

  private DialogPanel createTopicSettingsPanel() {
    DialogPanel topicPanel = new DialogPanel();
    DialogGroupPanel topicSettingsPanel = new DialogGroupPanel(getLangString("JMSSettings"));
    
    txtTopicName = IBISComponentFactory.createTextField(DEFAULT_TOPIC_NAME).withName("TopicName");
    txtTopicName.setMandatory(true);
    txtTopicName.setHint(getLangString("Hint.JMSConnector.CommunicationModel.TopicName"));
    
    txtTopicCF = IBISComponentFactory.createTextField(DEFAULT_CONNECTION_FACTORY).withName("TopicCF");
    txtTopicCF.setMandatory(true);
    txtTopicCF.setHint(getLangString("Hint.JMSConnector.CommunicationModel.ClazzForConnections"));

    ckbTopicNoLocal = IBISComponentFactory.createCheckBox(getLangString("JMSConnectorDialogTopicNoLocal")).withName("TopicNoLocal");

    cmbMessageAcknowledge = (IBISJComboBox)IBISComponentFactory.createComboBox(acknoledgementItems).withName("MessageAckn");

    topicSettingsPanel.addAsRow("JMSConnectorDialogTopicName", txtTopicName);
    topicSettingsPanel.addAsRow("JMSConnectorDialogConnectionFactory", txtTopicCF);
    topicSettingsPanel.addAsRow(ckbTopicNoLocal);
    topicSettingsPanel.addAsRow("JMSConnectorDialogMessageAcknowledgement", cmbMessageAcknowledge);

    // The checkbox-headed group's hook toggles the subscription ID and login as both editable and
    // mandatory. The password field is only enabled or disabled and never marked mandatory, which
    // matches validatePanel checking only the ID and login.
    ckbDurableSubscriptionPanel = new CheckBoxedGroupPanel(getLangString("JMSConnectorDialogUseDurableSubsricption")){

      @Override
      public String getComponentName() {
        return "DurableSubscription";
      }

      @Override
      public void setContentEnabled(boolean isSelected) {
        txtSubscriptionId.setEditable(isSelected);
        txtSubscriptionId.setMandatory(isSelected);
        txtSubscriptionLogin.setEditable(isSelected);
        txtSubscriptionLogin.setMandatory(isSelected);
        txtSubscriptionPassword.setEnabled(isSelected);
      }
    };
    // Every change of the durable-subscription checkbox re-runs the hook above. The hook touches
    // fields that are assigned only in the lines below, so it must not run before they exist.
    ckbDurableSubscriptionPanel.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        ckbDurableSubscriptionPanel.setContentEnabledOrDisabled(); 
      }
    });
    txtSubscriptionId = IBISComponentFactory.createTextField().withName("SubscriptionId");
    txtSubscriptionId.setHint(getLangString("Hint.JMSConnector.PermanentSubscriptionSubscrID"));

    txtSubscriptionLogin = IBISComponentFactory.createTextField().withName("SubscriptionLogin");
    txtSubscriptionLogin.setHint(getLangString("HintUserNameNotSet"));

    txtSubscriptionPassword = IBISComponentFactory.createPasswordField().withName("SubscriptionPassword");
    // The password field gets its default hint, unlike the other two fields, which take explicit
    // language strings.
    txtSubscriptionPassword.setDefaultHint();

    ckbDurableSubscriptionPanel.addAsRow("JMSConnectorDialogSubscriptionId", txtSubscriptionId);
    ckbDurableSubscriptionPanel.addAsRow("JMSConnectorDialogLogin", txtSubscriptionLogin);
    ckbDurableSubscriptionPanel.addAsRow("JMSConnectorDialogPassword", txtSubscriptionPassword);
    
    topicPanel.addAsRow(topicSettingsPanel);
    topicPanel.addAsRow(ckbDurableSubscriptionPanel);
    // Each card carries its own test-connection row, so the test is reachable in both modes.
    topicPanel.addAsRow(new TestConnectionPanel(this));

    return topicPanel;
  }

  private DialogGroupPanel createQueueSettingsPanel() {
    
    txtQueueName = IBISComponentFactory.createTextField(DEFAULT_QUEUE_NAME).withName("QueueName");
    txtQueueName.setMandatory(true);
    txtQueueName.setHint(getLangString("Hint.JMSConnector.CommunicationModel.QueueName"));
    
    txtQueueCF = IBISComponentFactory.createTextField(DEFAULT_CONNECTION_FACTORY).withName("QueueCF");
    txtQueueCF.setMandatory(true);
    txtQueueCF.setHint(getLangString("Hint.JMSConnector.CommunicationModel.ClazzForConnections"));
    
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("JMSSettings"));
    panel.addAsRow("JMSConnectorDialogConnectionQueueName", txtQueueName);
    panel.addAsRow("JMSConnectorDialogConnectionFactory", txtQueueCF);
    
    synchroListener = IBISComponentFactory.createCheckBox(getLangString("JMSConnectorDialogSynchroMode")).withName("SynchroListener");
    synchroListener.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        // The message-count spinner is editable only while synchronous mode is checked; it starts
        // disabled to match the unchecked box.
        boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
        spinNumberOfMessages.setEnabled(isSelected);
      }
    });
    
    JLabel lblNumberOfMessages = new JLabel(getLangString("JMSConnectorDialogSynchroNumberOfMessages") + ":");
    // The count ranges from 1 to 100000 in steps of 1 and starts at 1; setFields also falls back
    // to 1.
    spinNumberOfMessages = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 100000, 1)).withName("NumberOfMessages");
    spinNumberOfMessages.setEnabled(false);
    DialogPanel synchroPanel = new DialogPanel();
    synchroPanel.addAsRow(lblNumberOfMessages, spinNumberOfMessages);
    
    panel.addAsRow(synchroListener, synchroPanel);
    panel.addAsRow(new TestConnectionPanel(this));
    
    return panel;
  }

  @Override
  public void prepareComponents() {
    // Topic is allowed unless the connector is an input connector that is not a listener. For an
    // input non-listener the expression is false, the topic button is disabled and queue is forced
    // on.
    topicRadioButton.setEnabled(!getModel().isInputConnector() || getModel().isListenerConnector());
    if(!topicRadioButton.isEnabled()){
      queueRadioButton.setSelected(true);
    }

    // Synchronous mode is offered only to listener connectors; savePanel writes it only while the
    // checkbox is enabled.
    synchroListener.setEnabled(getModel().isListenerConnector());
    // Durable subscription is pre-checked for input listener connectors and for medium connectors.
    // It is then unchecked for all others.
    ckbDurableSubscriptionPanel.setSelected((getModel().isInputConnector() && getModel().isListenerConnector())
        || getModel().isMediumConnector());
    // Brings the subscription fields' editable and mandatory state in line with the checkbox just
    // set.
    ckbDurableSubscriptionPanel.setContentEnabledOrDisabled();
  }

  @Override
  public void prepareElementsForModeNew() {
    super.prepareElementsForModeNew();

    setFields();

    // New mode always starts on queue, whatever setFields loaded for UseQueueOrTopic.
    queueRadioButton.setSelected(true);
  }

  @Override
  public void prepareElementsForModeEdit() {
    super.prepareElementsForModeEdit();

    setFields();

  }

  @Override
  public void prepareElementsForModeView() {
    super.prepareElementsForModeView();

    setFields();

  }

  /**
   * set the values to the TextFields
   */
  private void setFields() {
    txtQueueName.setText(getModel().getProperty("QueueName", DEFAULT_QUEUE_NAME));
    txtQueueCF.setText(getModel().getProperty("QueueConnectionFactory", DEFAULT_CONNECTION_FACTORY));
    synchroListener.setSelected(getModel().getBoolProperty("JMSListenerSynchroMode", false));
    // The fallback of 1 matches the spinner's minimum.
    int numberOfMessages = getModel().getIntProperty("JMSListenerSynchroModeNumberOfMessages", 1);
    spinNumberOfMessages.setValue(numberOfMessages);

    txtTopicName.setText(getModel().getProperty("TopicName", DEFAULT_TOPIC_NAME));
    txtTopicCF.setText(getModel().getProperty("TopicConnectionFactory", DEFAULT_CONNECTION_FACTORY));

    ckbTopicNoLocal.setSelected(getModel().getBoolProperty("TopicNoLocal", false));
    // With no stored value, the empty string is passed as the item to select.
    cmbMessageAcknowledge.setSelectedItem(getModel().getProperty("MessageAcknowledgement", ""));
    txtSubscriptionId.setText(getModel().getProperty("DurableSubscriptionID", ""));
    txtSubscriptionLogin.setText(getModel().getProperty("DurableSubscriptionName", ""));
    txtSubscriptionPassword.setText(getModel().getProperty("DurableSubscriptionPassword", ""));

    ckbDurableSubscriptionPanel.setSelected(getModel().getBoolProperty("UseDurableSubscription", false));

    // A stored value other than "topic" or "queue" (case-insensitive) leaves the radio selection
    // as it was.
    String communicationType = getModel().getProperty("UseQueueOrTopic", "queue");
    if(communicationType.equalsIgnoreCase("topic") ){
      topicRadioButton.setSelected(true);
    }
    else if(communicationType.equalsIgnoreCase("queue")){
      queueRadioButton.setSelected(true);
    }
  }

  @Override
  public WizardErrors validatePanel() {
    // Every failing check adds its own entry, each tied to the component at fault, so several
    // problems are reported together.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    
    if(topicRadioButton.isSelected()){
      // Medium connectors may not use a topic; the error points at the topic radio button.
      if(getModel().isMediumConnector()) {
        errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.TopicIncompatible"), topicRadioButton);
      }
      if(StringUtil.isNotSet(txtTopicName.getText())){
        errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.TopicNameMissing"), txtTopicName);
      }
      if (StringUtil.isNotSet(txtTopicCF.getText())) {
        errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.ClassFactoryMissing"), txtTopicCF);
      }
      // The subscription ID and login are required only while durable subscription is checked. The
      // password is never required.
      if (ckbDurableSubscriptionPanel.isSelected()) {
        if(StringUtil.isNotSet(txtSubscriptionId.getText())){
          errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.SubscriptionIDMissing"), txtSubscriptionId);
        }
        if(StringUtil.isNotSet(txtSubscriptionLogin.getText())){
          errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.SubscriptionLoginMissing"), txtSubscriptionLogin);
        }
      }
    }
    if(queueRadioButton.isSelected()){
      if (StringUtil.isNotSet(txtQueueName.getText())) {
        errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.QueueNameMissing"), txtQueueName);
      }
      if (StringUtil.isNotSet(txtQueueCF.getText())) {
        errors.addError(getLangString("JMSTopicOrQueueDetailsPanel.Error.ClassFactoryMissing"), txtQueueCF);
      }
    }
    return errors;
  }

  @Override
  public void savePanel() {
    // Any state other than topic selected is saved as queue.
    if(topicRadioButton.isSelected()){
      getModel().setProperty("UseQueueOrTopic", "topic");
      getModel().setProperty("TopicName", txtTopicName.getText());
      getModel().setProperty("TopicConnectionFactory", txtTopicCF.getText());
      getModel().setProperty("UseDurableSubscription", ckbDurableSubscriptionPanel.isSelected());
      // When durable subscription is off, only the flag is written as false, and any earlier ID,
      // login and password stay in the model.
      if (ckbDurableSubscriptionPanel.isSelected()) {
        getModel().setProperty("DurableSubscriptionID", txtSubscriptionId.getText());
        getModel().setProperty("DurableSubscriptionName", txtSubscriptionLogin.getText());
        getModel().setProperty("DurableSubscriptionPassword", new String(txtSubscriptionPassword.getPassword()));
      }
      // The no-local flag and the acknowledgement mode are saved only in topic mode.
      getModel().setProperty("TopicNoLocal", ckbTopicNoLocal.isSelected());
      getModel().setProperty("MessageAcknowledgement", (String) cmbMessageAcknowledge.getSelectedItem());
    } else {
      getModel().setProperty("UseQueueOrTopic", "queue");
      getModel().setProperty("QueueName", txtQueueName.getText());
      getModel().setProperty("QueueConnectionFactory", txtQueueCF.getText());
      // Both synchronous-mode keys are cleared first, so a disabled checkbox leaves neither key
      // behind. For example, a listener with synchronous mode off stores
      // JMSListenerSynchroMode=false and no message count.
      getModel().removeProperty("JMSListenerSynchroMode");
      getModel().removeProperty("JMSListenerSynchroModeNumberOfMessages");
      if (synchroListener.isEnabled()) {
        getModel().setProperty("JMSListenerSynchroMode", synchroListener.isSelected());
        if (synchroListener.isSelected()) {
          // The spinner's number model was built from int values, so its value is an Integer.
          getModel().setProperty("JMSListenerSynchroModeNumberOfMessages", ((Integer) spinNumberOfMessages.getValue()).intValue());
        }
      }
    }
  }

  
  @Override
  public void setNextPanel() {
    // Input and medium connectors share the input message page, output connectors go to the output
    // message page, and any other connector ends the wizard here.
    if(getModel().isInputConnector() || getModel().isMediumConnector()) {
      getSequenceManager().setNext(JMSTopicOrQueueDetailsPanel.class.getName(), JMSInputConnectorMessagePanel.class.getName());
    } else if (getModel().isOutputConnector()) {
      getSequenceManager().setNext(JMSTopicOrQueueDetailsPanel.class.getName(), JMSOutputConnectorMessagePanel.class.getName());
    } else {
      getSequenceManager().setNextFinish(JMSTopicOrQueueDetailsPanel.class.getName());
    }
  }

}

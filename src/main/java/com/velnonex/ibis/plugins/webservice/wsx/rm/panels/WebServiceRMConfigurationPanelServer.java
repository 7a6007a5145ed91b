/*
 * Builds and drives a Swing dialog that edits WS-ReliableMessaging settings held in an
 * IBISPropertyHandler under the keys in Property. createPanel creates and lays out the widgets,
 * prepareComponents copies stored values or defaults into them, and savePanel writes them back as
 * strings. The delivery-assurance combo box maps index 0 to EXACTLY_ONCE and index 1 to
 * AT_LEAST_ONCE in both directions. enableDisable, run after creation, after loading and on each
 * flow-control toggle, keeps the buffer-size field enabled only while flow control is checked. The
 * widget fields stay null until createPanel runs, so the other methods must follow it.
 */
package com.velnonex.ibis.plugins.webservice.wsx.rm.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.webservice.wsx.security.panels.WebServiceSecurityPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * This panel represents a UI to modify/set the WS-ReliableMessaging configuration. The property names are listed in {@link Property}.
 */
public class WebServiceRMConfigurationPanelServer extends WebServiceSecurityPanel {

  private static final IBISTracer Tracer = IBISTracer.getTracer( WebServiceRMConfigurationPanelServer.class );

  /**
   * Left inset in pixels of the buffer-size row, which indents it under the flow-control checkbox.
   */
  public static final int LEFT = 30;

  private IBISJTextField inactivityTimeout;
  private IBISJTextField flowControlMaxBufferSize;
  private IBISJCheckBox deliverExactOrder;
  private IBISJCheckBox flowControlActive;
  private IBISJComboBox<Object> deliveryAssuranceValue;

  /**
   * Read and written by prepareComponents and savePanel without a null check, so a null handler
   * makes them throw.
   */
  private IBISPropertyHandler propertyHandler = null;

  public WebServiceRMConfigurationPanelServer(Component owner, IBISPropertyHandler propertyHandler) {
    super(owner, BasePanel.getLangString("WebServiceConnectorWSReliableMessagingConfiguration.title"),
            BasePanel.getLangString("WebServiceConnectorWSReliableMessagingConfiguration.desc"));

    this.propertyHandler = propertyHandler;
    buildDialog();
  }

  @Override
  protected boolean validateDialog() {
    Tracer.debug("validatePanel:");
    // A fresh error list on each validation keeps messages from an earlier attempt from piling up.
    errors = new WizardErrors(getLangString("MissingInput"));
    if (!Formatter.isInteger(inactivityTimeout.getText())) {
      errors.addError(getLangString("WSReliableMessaging.invalidInactivityTimeout"));
    }
    // Valid only when no check added an error; the inactivity timeout is the only field checked.
    return errors.getErrors().isEmpty();
  }

  @Override
  protected JComponent createInputPane() {
    wizardPanel.setPreferredSize(new Dimension(500, 350));
    wizardPanel.addAsRow(createPanel());
    return wizardPanel;
  }

  /**
   * Defaults are strings because they are passed straight to getProperty as fallback values.
   */
  public final static class Property {

    public static final String Activated = "WS-ReliableMessaging.Activated";
    public static final String InactivityTimeout = "WS-ReliableMessaging.InactivityTimeout";
    public static final String InactivityTimeoutDefaultValue = "600000";
    public static final String DeliverInExactOrder = "WS-ReliableMessaging.DeliverInExactOrder";
    public static final String DeliveryAssuranceValue = "WS-ReliableMessaging.DeliveryAssuranceValue";
    public static final String FlowControl = "WS-ReliableMessaging.FlowControl";
    public static final String FlowControlMaxBufferSize = "WS-ReliableMessaging.FlowControlMaxBufferSize";
    public static final String FlowControlMaxBufferSizeDefaultValue = "32";
  }

  /**
   * Builds the dialog, sizes it to its content and places it relative to the parent before showing
   * it.
   */
  public static void showPanel(Container parent, IBISPropertyHandler propertyHandler) {
    Tracer.debug("showPanel:");
    WebServiceRMConfigurationPanelServer panel = new WebServiceRMConfigurationPanelServer(parent, propertyHandler);
    panel.pack();
    panel.setLocationRelativeToOwner();
    panel.setVisible(true);
  }

  @Override
  public void enableDisable() {
    // Unchecking flow control disables the buffer-size field and clears the timeout's mandatory
    // flag; checking it does the reverse.
    flowControlMaxBufferSize.setEnabled(flowControlActive.isSelected());
    inactivityTimeout.setMandatory(flowControlActive.isSelected());
  }

  private DialogPanel createPanel() {
    Tracer.debug("createPanel()");
    DialogPanel panel = new DialogPanel();

    deliverExactOrder = IBISComponentFactory.createCheckBox(getLangString("WebServiceConnectorWSReliableMessagingInactivityExactOrder")).withName("WebServiceConnectorWSReliableMessagingInactivityExactOrder");

    deliveryAssuranceValue = IBISComponentFactory.createComboBox().withName("WebServiceConnectorWSReliableMessagingMessageDeliveryAssuranceValue");

    deliveryAssuranceValue.addItem(getLangString("WebServiceConnectorWSReliableMessagingMessageDeliveryAssurance.ExactlyOnce"));
    deliveryAssuranceValue.addItem(getLangString("WebServiceConnectorWSReliableMessagingMessageDeliveryAssurance.AtLeastOnce"));

    flowControlActive = IBISComponentFactory.createCheckBox(getLangString("WebServiceConnectorWSReliableMessagingInactivityFlowControl")).withName("WebServiceConnectorWSReliableMessagingInactivityFlowControl");

    flowControlMaxBufferSize = IBISComponentFactory.createTextField().withName("WebServiceConnectorWSReliableMessagingMaxBufferSize");
    flowControlMaxBufferSize.setHint("32");

    inactivityTimeout = IBISComponentFactory.createTextField("60000").withName("WebServiceConnectorWSReliableMessagingInactivityTimeoutValue");
    inactivityTimeout.setHint("600000");
    // Not typed into directly; its text changes only through the period dialog below or
    // prepareComponents.
    inactivityTimeout.setEditable(false);

    // Pairs the timeout field with an action that opens a day-to-second period editor seeded from
    // the current text.
    BrowsableTextComponent retryIntervallComp = new BrowsableTextComponent(inactivityTimeout,
            getLangString("Retry interval..."),
            new AbstractToolsetAction() {

    @Override
    public void perform(ActionEvent event)
            throws VelnonexException {

      DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(wizardPanel);
      // Long.valueOf needs the field text to be a decimal long, such as "600000".
      dialog.setValue(Long.valueOf(inactivityTimeout.getText()));
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      // On cancel the field keeps its previous value.
      if (dialog.isCanceled()) {
        return;
      }
      // The chosen period is stored back as its decimal string, the same form validateDialog
      // checks.
      inactivityTimeout.setText(String.valueOf(dialog.getValue()));
    }
    });

    panel.addAsRow("WebServiceConnectorWSReliableMessagingMessageDeliveryAssurance", deliveryAssuranceValue);

    DialogPanel bufferSizePanel = new DialogPanel();
    bufferSizePanel.setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, 0));
    // Buffer size sits in a fixed-width cell followed by its unit label.
    bufferSizePanel.addAsRow("WebServiceConnectorWSReliableMessagingInactivityFlowControlMaxBufferSize", new DlgCellFixed(flowControlMaxBufferSize), new DlgCellLabel("WebServiceConnectorWSReliableMessagingInactivityFlowControlMaxBufferSizeUnit"));

    panel.addAsRow("WebServiceConnectorWSReliableMessagingInactivityTimeout", new DlgCellFilled(retryIntervallComp), new DlgCellLabel("WebServiceConnectorWSReliableMessagingInactivityFlowControlTimeOutSizeUnit"));

    panel.addAsRow(deliverExactOrder);
    panel.addAsRow(flowControlActive);
    panel.addAsRow(bufferSizePanel);
    // The listener is attached and then enableDisable run once so the initial enabled state
    // matches the unchecked checkbox.
    activateListener();
    enableDisable();
    return panel;
  }

  @Override
  public void activateListener() {
    flowControlActive.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        enableDisable();
      }
    });
  }

  @Override
  public void prepareComponents() {
    Tracer.debug("prepareComponents:");
    deliverExactOrder.setSelected(propertyHandler.getBoolProperty(WebServiceRMConfigurationPanelServer.Property.DeliverInExactOrder, false));
    // Only the exact stored value AT_LEAST_ONCE selects index 1; any other value, including an
    // empty one, selects index 0 (exactly once).
    if (propertyHandler.getProperty(WebServiceRMConfigurationPanelServer.Property.DeliveryAssuranceValue, "").equals("AT_LEAST_ONCE")) {
      deliveryAssuranceValue.setSelectedIndex(1);
    } else {
      deliveryAssuranceValue.setSelectedIndex(0);
    }
    flowControlActive.setSelected(propertyHandler.getBoolProperty(WebServiceRMConfigurationPanelServer.Property.FlowControl, false));
    // Falls back to "32" when no buffer size is stored.
    flowControlMaxBufferSize.setText(propertyHandler.getProperty(WebServiceRMConfigurationPanelServer.Property.FlowControlMaxBufferSize, WebServiceRMConfigurationPanelServer.Property.FlowControlMaxBufferSizeDefaultValue));
    // Falls back to "600000" when no timeout is stored.
    inactivityTimeout.setText(propertyHandler.getProperty(WebServiceRMConfigurationPanelServer.Property.InactivityTimeout, WebServiceRMConfigurationPanelServer.Property.InactivityTimeoutDefaultValue));
    // Run after flowControlActive is set so the buffer-size field's enabled state reflects the
    // loaded value, not the old one.
    enableDisable();
  }

  public void savePanel() {
    Tracer.debug("savePanel:");
    // Field text is saved as entered; the buffer size is not checked for being numeric.
    propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.InactivityTimeout, String.valueOf(inactivityTimeout.getText())));
    // Checkbox states are stored as the strings "true" or "false".
    propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.FlowControl, String.valueOf(flowControlActive.isSelected())));
    propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.FlowControlMaxBufferSize, String.valueOf(flowControlMaxBufferSize.getText())));
    propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.DeliverInExactOrder, String.valueOf(deliverExactOrder.isSelected())));

    // Reverses the loading mapping: index 1 becomes AT_LEAST_ONCE, any other index EXACTLY_ONCE.
    if (deliveryAssuranceValue.getSelectedIndex() == 1) {
      propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.DeliveryAssuranceValue, "AT_LEAST_ONCE"));
    } else {
      propertyHandler.setProperty(new StringProperty(WebServiceRMConfigurationPanelServer.Property.DeliveryAssuranceValue, "EXACTLY_ONCE"));
    }

    // After the individual values are set, the handler receives a ModulePropertyHandler built from
    // itself.
    ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(propertyHandler);
    propertyHandler.setProperties(modulePropertyHandler);
  }
}

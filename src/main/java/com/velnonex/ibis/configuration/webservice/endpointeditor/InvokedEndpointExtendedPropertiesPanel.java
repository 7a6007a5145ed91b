/*
 * Shows and edits the extended settings of an invoked web-service endpoint in one scrollable Swing
 * form, grouped as proxy, attachments, WS security, validation, error handling and further
 * options. showData copies values from the endpoint's property handler into the widgets, and
 * saveData writes them back, removing keys that do not apply to the current choices. Most enable
 * and visibility rules hang on the "use old Axis framework" checkbox, whose item listener
 * reconfigures the proxy, attachment, SOAP fault, logging and security controls. The proxy hint
 * text is rebuilt from the server configuration whenever a server property whose name contains
 * "Proxy" changes, until a TOOLSET_DESTRUCTOR observation unregisters that listener.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.plugins.webservice.wsx.security.panels.WebServiceSecurityConfigurationPanelClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.namespace.QName;

/**
 * Listens to ServerConfiguration property changes to keep the proxy hint current, and observes
 * TOOLSET_DESTRUCTOR to stop listening; the constructor makes both registrations.
 */
public class InvokedEndpointExtendedPropertiesPanel extends AbstractEndpointEditorPanel
                                                    implements PropertyChangeListener,
                                                               ObservationObserver {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(InvokedEndpointExtendedPropertiesPanel.class);

  // shows whether the proxy settings of the IBIS server configuration are used
  private HintLabel proxySettingsHintLabel;
  // proxy fields; show/hide together with all dependent components
  private DialogPanel proxyFieldsPanel;
  /**
   * The proxy values are written by saveData only while both the own-proxy and the Axis checkboxes
   * are selected; in every other case their keys are removed.
   */
  private IBISJTextField proxyHost;
  private IBISJTextField proxyUserName;
  private IBISJTextField proxyDomain;
  private IBISJTextField proxyExceptions;
  private IBISJCheckBox ownProxyConfigCheckBox;
  private IBISJCheckBox proxyAuthRequiredButton;
  private IBISJPasswordField proxyPassword;
  private IBISJSpinner proxyPort;

  /**
   * Selecting either validation box enables suppressValidationExceptionCB, as long as the panel is
   * not read-only.
   */
  private IBISJCheckBox validateRespBox;
  private IBISJCheckBox validateReqBox;

  /**
   * Visible only while the Axis checkbox is selected, and persisted only in that case.
   */
  private IBISJCheckBox suppressValidationExceptionCB;

  private IBISJCheckBox enableMtomCB;
  private IBISJCheckBox extractIncomingBinaryDataCB;
  /**
   * Enabled only when the panel is not read-only and both "extract incoming binary data" and Axis
   * are selected; it is cleared whenever Axis is deselected.
   */
  private IBISJCheckBox storeAttachmentInFileCB;
  /**
   * Editable only under Metro (Axis unchecked) and while the elMode flag is off; with that flag on
   * it is forced to selected.
   */
  private IBISJCheckBox throwExceptionOnSOAPFaultCB;

  /**
   * Stored inverted, as the useMetro property, so unchecked means Metro.
   */
  private IBISJCheckBox useOldAxisFrameworkCB;

  /**
   * Forced off and disabled while Axis is selected.
   */
  private IBISJCheckBox enableMessageLoggingCB;

  private IBISJCheckBox throwResponseCode;

  private IBISJButton wsSecurityConfiguration;

  /**
   * Used as the spinner's initial value, the value restored by clear, and the fallback when no
   * http.proxyPort is stored.
   */
  private final static int DEFAULT_PROXY_PORT = 3128;

  /**
   * Lays the six groups out top to bottom inside a scroll pane, then registers for server
   * configuration changes; that registration lasts until eventOccurred receives
   * TOOLSET_DESTRUCTOR.
   */
  public InvokedEndpointExtendedPropertiesPanel(EndpointEditor endpointEditor) {
    super(endpointEditor);

    setLayout(new BorderLayout());

    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    // createFurtherOptionsPanel runs last, so useOldAxisFrameworkCB is created after the listeners
    // of the earlier groups that read it; this works because those listeners only read it when a
    // user event fires, after construction has finished.
    wizardPanel.add(createProxyPanel());
    wizardPanel.add(createAttachmentConfigurationPanel());
    wizardPanel.add(createWSXConfigurationPanel());
    wizardPanel.add(createValidationConfigurationPanel());
    wizardPanel.add(createErrorHandlingPanel());
    wizardPanel.add(createFurtherOptionsPanel());

    add(new JScrollPane(wizardPanel), BorderLayout.CENTER);

    ServerConfiguration.addPropertyChangeListener(this);
    ObservationManager.register("TOOLSET_DESTRUCTOR", this);
  }

  /**
   * The hint label starts hidden; updateProxyFieldsVisibilityAndHintLabel later sets its text and
   * shows it only when that text is non-empty.
   */
  private DialogGroupPanel createProxyPanel() {

    proxySettingsHintLabel = new HintLabel();
    proxySettingsHintLabel.setVisible(false);

    ownProxyConfigCheckBox = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorOverwriteGlobalProxySetting"))
      .withName("OwnProxyConfigCheckBox");
    // Both calls are needed: the first recomputes which fields are editable, and the second
    // rebuilds the hint, whose text for a server configuration without a proxy host depends on
    // whether this box is selected.
    ownProxyConfigCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        enableDisableProxyFields();
        updateProxyFieldsVisibilityAndHintLabel();
      }
    });

    proxyHost = IBISComponentFactory.createTextField()
      .withName("ProxyHost");
    proxyHost.setHint(BasePanel.getLangString("HintHostNameMissing"));

    proxyPort = IBISComponentFactory.createPortSpinner(DEFAULT_PROXY_PORT)
      .withName("ProxyPort");

    proxyUserName = IBISComponentFactory.createTextField()
      .withName("ProxyUserName");
    proxyUserName.setHint(BasePanel.getLangString("HintUserNameNotSet"));

    proxyPassword = IBISComponentFactory.createPasswordField()
      .withName("ProxyPassword");
    proxyPassword.setDefaultHint();

    proxyDomain = IBISComponentFactory.createTextField()
      .withName("ProxyDomain");
    proxyDomain.setHint(BasePanel.getLangString("HintDomainNameNotset"));

    proxyExceptions = IBISComponentFactory.createTextField()
      .withName("ProxyExceptions");
    proxyExceptions.setToolTipText(BasePanel.getLangString("WebServiceConnectorProxyExceptionsTooltip"));
    proxyExceptions.setHint(BasePanel.getLangString("WebServiceConnectorProxyExceptionsTooltip"));

    proxyAuthRequiredButton = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorProxyAuthRequired"))
      .withName("ProxyAuthRequired");
    // Only the user name and password depend on this box; host, port, domain and exceptions stay
    // governed by the own-proxy checkbox alone.
    proxyAuthRequiredButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        enableDisableProxyAuthFields();
      }
    });
    proxyAuthRequiredButton.setSelected(false);
    proxyAuthRequiredButton.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

    JPanel hostPortPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX,
                                                     ListLayout.FIX));
    hostPortPanel.add(proxyHost);
    hostPortPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorProxyPort")));
    hostPortPanel.add(proxyPort);

    // The user name and password share one row, so the password sits beside the user name under a
    // single "username" row label.
    JPanel userPwPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX,
                                                   ListLayout.FILL));
    userPwPanel.add(proxyUserName);
    userPwPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorProxyPassword")));
    userPwPanel.add(proxyPassword);


    proxyFieldsPanel = new DialogPanel();
    proxyFieldsPanel.addAsRow("WebServiceConnectorProxyAddress",
                              hostPortPanel);
    proxyFieldsPanel.addAsRow("WebServiceConnectorProxyDomain",
                              proxyDomain);
    proxyFieldsPanel.addAsRow("WebServiceConnectorProxyExceptions",
                              proxyExceptions);
    proxyFieldsPanel.addAsRow(proxyAuthRequiredButton);
    proxyFieldsPanel.addAsRow("WebServiceConnectorProxyUsername",
                              userPwPanel);
    proxyFieldsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

    DialogGroupPanel proxyPanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorProxyTitle"),
                                                       new RowLayout(0));
    proxyPanel.setEnabled(false);
    proxyPanel.add(proxySettingsHintLabel);
    proxyPanel.add(ownProxyConfigCheckBox);
    proxyPanel.add(proxyFieldsPanel);

    return proxyPanel;
  }

  /**
   * Proxy fields are editable only when own-proxy is selected and the panel is not read-only; the
   * call at the end makes sure the credential fields are switched off too when that condition
   * fails, since their own rule also includes it.
   */
  void enableDisableProxyFields() {
    boolean enabled = ownProxyConfigCheckBox.isSelected() && !isReadOnly();
    proxyHost.setEnabled(enabled);
    proxyPort.setEnabled(enabled);
    proxyDomain.setEnabled(enabled);
    proxyExceptions.setEnabled(enabled);
    proxyAuthRequiredButton.setEnabled(enabled);
    enableDisableProxyAuthFields();
  }

  /**
   * Requires all three conditions; for example, with own-proxy selected, not read-only, but
   * authentication unchecked, user name and password are disabled.
   */
  void enableDisableProxyAuthFields() {
    boolean enabled = ownProxyConfigCheckBox.isSelected() && !isReadOnly()
                      && proxyAuthRequiredButton.isSelected();
    proxyUserName.setEnabled(enabled);
    proxyPassword.setEnabled(enabled);
  }

  private JPanel createAttachmentConfigurationPanel() {
    enableMtomCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnector.Caller.EnableMTOM"))
      .withName("enableMtom");
    JComponent enableMtomInfoButton = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnector.Caller.EnableMTOM.Info"))
      .withName("InfoButton.EnableMTOM");

    extractIncomingBinaryDataCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnector.Caller.ExtractIncomingBinaryData"))
      .withName("ExtractIncomingBinaryData");
    JComponent extractIncomingBinaryDataInfoButton = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnector.Caller.ExtractIncomingBinaryData.Info"))
      .withName("InfoButton.ExtractIncomingBinaryData");
    // An ActionListener reacts to user clicks only, because setSelected fires no ActionEvent;
    // showData therefore sets the same enablement itself after loading the checkbox.
    extractIncomingBinaryDataCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        storeAttachmentInFileCB.setEnabled(extractIncomingBinaryDataCB.isSelected() && useOldAxisFrameworkCB.isSelected());
      }
    });

    storeAttachmentInFileCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorFileAttachments"))
      .withName("FileAttachment");
    // The 25-pixel left inset shows the file-storage option as subordinate to the binary-data
    // option above it.
    storeAttachmentInFileCB.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
    storeAttachmentInFileCB.setToolTipText(BasePanel.getLangString("WebServiceConnectorFileAttachments.Info"));

    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorAttachments"));
    panel.addAsRow(DialogPanel.createBoxLayoutPanel(3, new Component[]{enableMtomCB, enableMtomInfoButton}));
    panel.addAsRow(DialogPanel.createBoxLayoutPanel(3, new Component[]{extractIncomingBinaryDataCB, extractIncomingBinaryDataInfoButton}));
    panel.addAsRow(storeAttachmentInFileCB);
    return panel;
  }

  private JPanel createValidationConfigurationPanel() {
    validateReqBox = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorValidateRequest"))
      .withName("ValidateRequest");
    // Both validation boxes share this rule, so the suppress option stays enabled while at least
    // one of them is selected.
    validateReqBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        suppressValidationExceptionCB.setEnabled(!isReadOnly()
                                                 && (validateReqBox.isSelected() || validateRespBox.isSelected()));
      }
    });
    validateRespBox = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorValidateResponse"))
      .withName("ValidateResponse");
    validateRespBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        suppressValidationExceptionCB.setEnabled(!isReadOnly()
                                                 && (validateReqBox.isSelected() || validateRespBox.isSelected()));
      }
    });

    suppressValidationExceptionCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorSuppressValidationException"))
      .withName("SuppressValidationException");
    // The Axis checkbox's item listener shows and hides this box.
    suppressValidationExceptionCB.setVisible(false);

    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorValidation"));
    panel.addAsRow(validateReqBox);
    panel.addAsRow(validateRespBox);
    panel.addAsRow(suppressValidationExceptionCB);
    return panel;
  }

  private JPanel createWSXConfigurationPanel() {
    wsSecurityConfiguration = IBISComponentFactory
      .createButton(BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration"))
      .withName("SecurityConfiguration");
    // When no WSDL definition is available, both the QOS helper and the binding QName reach the
    // security dialog as null; the dialog receives the endpoint's property handler itself.
    wsSecurityConfiguration.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        WSDLDefinitionQOSHelper helper = null;
        if (getWSDLDefinition() != null) {
          helper = getWSDLDefinition().getQOSHelper();
        }
        QName bindingQname = null;
        if (getWSDLDefinition() != null) {
          bindingQname = getWSDLDefinition().getBinding().getQName();
        }
        WebServiceSecurityConfigurationPanelClient.showPanel(InvokedEndpointExtendedPropertiesPanel.this.getParent(),
                                                             getEndpointProperties().getEndpointPropertyHandler(),
                                                             helper,
                                                             bindingQname);
      }
    });

    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorWSX"));
    panel.addAsRow(wsSecurityConfiguration, Box.createHorizontalGlue());
    return panel;
  }

  private JPanel createErrorHandlingPanel() {
    // Both error-handling options are saved as plain booleans; their defaults on load are set in
    // showData.
    throwExceptionOnSOAPFaultCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorThrowExceptionOnSOAPFault"))
      .withName("ThrowExceptionOnSOAPFault");
    throwResponseCode = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorResponseFaultBuilder"))
      .withName("throwResponseCodeFromHTTP");


    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorErrorHandling"));
    panel.addAsRow(throwExceptionOnSOAPFaultCB);
    panel.addAsRow(throwResponseCode);
    return panel;
  }

  private JPanel createFurtherOptionsPanel() {

    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorFurtherOptions"));

    enableMessageLoggingCB = IBISComponentFactory
      .createCheckBox(BasePanel.getLangString("WebServiceConnectorEnableMessageLogging"))
      .withName("EnableMessageLogging");
    panel.addAsRow(enableMessageLoggingCB);

    useOldAxisFrameworkCB = IBISComponentFactory
        .createCheckBox(BasePanel.getLangString("WebServiceConnectorUseAxis"))
        .withName("UseOldAxisFramework");
    // Recomputes every control that depends on the framework choice; showData triggers it as well
    // whenever loading useMetro changes this checkbox.
    useOldAxisFrameworkCB.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {

        // Axis cannot be combined with the isCallback or invokeAsync endpoint options: the
        // selection is undone and the warning is deferred with invokeLater so it appears after
        // this event is handled. Unselecting fires this listener again in the Metro state, which
        // applies the Metro settings, so the return skips the Axis settings here.
        if (useOldAxisFrameworkCB.isSelected() && isCallbackRelatedOptionsSet()) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebServiceConnectorCallbackRelatedNotWithAxis"));
            }
          });
          useOldAxisFrameworkCB.setSelected(false);
          return;
        }

        suppressValidationExceptionCB.setVisible(useOldAxisFrameworkCB.isSelected());
        // With the elMode flag set it stays disabled under both frameworks.
        throwExceptionOnSOAPFaultCB.setEnabled(!useOldAxisFrameworkCB.isSelected() && !getFlag("elMode"));
        if (useOldAxisFrameworkCB.isSelected()) {
          // Under Axis its value is forced to match the elMode flag, so it is selected only when
          // that flag is on.
          throwExceptionOnSOAPFaultCB.setSelected(getFlag("elMode"));
          ownProxyConfigCheckBox.setEnabled(!isReadOnly());
          ownProxyConfigCheckBox.setVisible(true);
        } else {
          // Under Metro the own-proxy option is hidden and cleared, which makes saveData remove
          // the proxy keys.
          ownProxyConfigCheckBox.setEnabled(false);
          ownProxyConfigCheckBox.setSelected(false);
          ownProxyConfigCheckBox.setVisible(false);
        }
        // Must run after the visibility changes above, because the hint text and proxyFieldsPanel
        // visibility both read ownProxyConfigCheckBox.isVisible().
        enableDisableProxyFields();
        updateProxyFieldsVisibilityAndHintLabel();
        // Under Metro, file storage of attachments is cleared and its tooltip explains why it is
        // unavailable.
        if (!useOldAxisFrameworkCB.isSelected()) {
          storeAttachmentInFileCB.setToolTipText(BasePanel.getLangString("WebServiceConnectorOptionDisabledForMetro"));
          storeAttachmentInFileCB.setSelected(false);
        } else {
          storeAttachmentInFileCB.setToolTipText(BasePanel.getLangString("WebServiceConnectorFileAttachments.Info"));
        }
        storeAttachmentInFileCB.setEnabled(!isReadOnly() && extractIncomingBinaryDataCB.isSelected() && useOldAxisFrameworkCB.isSelected() );
        // The WS security dialog and message logging are available only under Metro; logging is
        // also unchecked when Axis is selected.
        wsSecurityConfiguration.setEnabled(!isReadOnly() && !useOldAxisFrameworkCB.isSelected());
        if (useOldAxisFrameworkCB.isSelected()) {
          enableMessageLoggingCB.setSelected(false);
        }
        enableMessageLoggingCB.setEnabled(!isReadOnly() && !useOldAxisFrameworkCB.isSelected());
      }
    });

    panel.addAsRow(useOldAxisFrameworkCB);

    return panel;
  }

  /**
   * Returns false when the endpoint properties or their handler are null; otherwise true if
   * isCallback or invokeAsync is stored as true, each defaulting to false.
   */
  private boolean isCallbackRelatedOptionsSet() {
    if (getEndpointProperties() != null && getEndpointProperties().getEndpointPropertyHandler() != null
        && (getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("isCallback", false)
            || getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("invokeAsync", false))) {
      return true;
    }
    return false;
  }

  /**
   * Resets the proxy, validation and attachment controls; the error-handling, logging, framework
   * and suppress-validation checkboxes keep their current state.
   */
  public void clear() {
    ownProxyConfigCheckBox.setSelected(false);
    proxyHost.setText("");
    proxyPort.setValue(DEFAULT_PROXY_PORT);
    proxyUserName.setText("");
    proxyDomain.setText("");
    proxyExceptions.setText("");
    proxyAuthRequiredButton.setSelected(false);
    proxyPassword.setText("");
    validateRespBox.setSelected(false);
    validateReqBox.setSelected(false);
    enableMtomCB.setSelected(false);
    extractIncomingBinaryDataCB.setSelected(false);
    storeAttachmentInFileCB.setSelected(false);
  }

  /**
   * The proxy fields are recomputed through enableDisableProxyFields, which uses the own-proxy
   * selection and isReadOnly rather than the enabled state just set.
   */
  @Override
  protected void disableFields() {
    ownProxyConfigCheckBox.setEnabled(false);
    enableDisableProxyFields();
    validateRespBox.setEnabled(false);
    validateReqBox.setEnabled(false);
    suppressValidationExceptionCB.setEnabled(false);
    enableMtomCB.setEnabled(false);
    extractIncomingBinaryDataCB.setEnabled(false);
    storeAttachmentInFileCB.setEnabled(false);
    wsSecurityConfiguration.setEnabled(false);
    throwExceptionOnSOAPFaultCB.setEnabled(false);
    throwResponseCode.setEnabled(false);
    useOldAxisFrameworkCB.setEnabled(false);
    enableMessageLoggingCB.setEnabled(false);
  }

  /**
   * Enables each control without applying the Axis, validation or elMode rules; only the proxy
   * fields are still computed from their conditions.
   */
  @Override
  protected void enableFields() {
    ownProxyConfigCheckBox.setEnabled(true);
    enableDisableProxyFields();
    validateRespBox.setEnabled(true);
    validateReqBox.setEnabled(true);
    suppressValidationExceptionCB.setEnabled(true);
    enableMtomCB.setEnabled(true);
    extractIncomingBinaryDataCB.setEnabled(true);
    storeAttachmentInFileCB.setEnabled(true);
    wsSecurityConfiguration.setEnabled(true);
    throwExceptionOnSOAPFaultCB.setEnabled(true);
    throwResponseCode.setEnabled(true);
    useOldAxisFrameworkCB.setEnabled(true);
    enableMessageLoggingCB.setEnabled(true);
  }

  /**
   * Does nothing when the panel is read-only or there are no endpoint properties.
   */
  public void saveData() {
    if (!isReadOnly() && getEndpointProperties() != null) {
      IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();
      Tracer.debug("savePanel()");
      // The proxy is stored only for Axis with an own proxy configured; for example, under Metro
      // every proxy key is removed even if old values were present.
      if (ownProxyConfigCheckBox.isSelected() && useOldAxisFrameworkCB.isSelected()) {
        endpointPropertyHandler.setProperty("http.proxyHost",
                                            proxyHost.getText());
        endpointPropertyHandler.setProperty("http.proxyPort",
                                            proxyPort.getValue().toString());
        endpointPropertyHandler.setProperty("http.proxyDomain",
                                            proxyDomain.getText());
        endpointPropertyHandler.setProperty("http.nonProxyHosts",
                                            proxyExceptions.getText());
        // Without authentication, http.proxyAuth is stored as false and any stored user name and
        // password are removed; with it, the password is saved as a PasswordProperty.
        if (proxyAuthRequiredButton.isSelected()) {
          endpointPropertyHandler.setProperty("http.proxyAuth",
                                              true);
          endpointPropertyHandler.setProperty("http.proxyUserName",
                                              proxyUserName.getText());
          endpointPropertyHandler.setProperty(new PasswordProperty("http.proxyPassword",
                                              new String(proxyPassword.getPassword())));
        } else {
          endpointPropertyHandler.setProperty("http.proxyAuth",
                                              false);
          endpointPropertyHandler.removeProperty("http.proxyUserName");
          endpointPropertyHandler.removeProperty("http.proxyPassword");
        }
      } else {
        endpointPropertyHandler.removeProperty("http.proxyHost");
        endpointPropertyHandler.removeProperty("http.proxyPort");
        endpointPropertyHandler.removeProperty("http.proxyDomain");
        endpointPropertyHandler.removeProperty("http.nonProxyHosts");
        endpointPropertyHandler.removeProperty("http.nonProxyHosts");
        endpointPropertyHandler.removeProperty("http.proxyUserName");
        endpointPropertyHandler.removeProperty("http.proxyPassword");
      }

      endpointPropertyHandler.setProperty("enableMTOM",
                                          enableMtomCB.isSelected());
      endpointPropertyHandler.setProperty("extractIncomingBinaryData",
                                          extractIncomingBinaryDataCB.isSelected());
      // The legacy MTOMAttachments key is removed because showData prefers it over enableMTOM and
      // extractIncomingBinaryData; after one save, only the newer keys remain.
      endpointPropertyHandler.removeProperty("MTOMAttachments");
      endpointPropertyHandler.setProperty("WSFileAttachments",
                                          storeAttachmentInFileCB.isSelected());

      endpointPropertyHandler.setProperty("ValidateRequest",
                                          validateReqBox.isSelected());
      endpointPropertyHandler.setProperty("ValidateResponse",
                                          validateRespBox.isSelected());
      // SuppressValidationException is kept only under Axis; under Metro it is removed together
      // with AsynchronousMode.
      if (useOldAxisFrameworkCB.isSelected()) {
        endpointPropertyHandler.setProperty("SuppressValidationException",
                                            suppressValidationExceptionCB.isSelected());
      } else {
        endpointPropertyHandler.removeProperty("SuppressValidationException");
        endpointPropertyHandler.removeProperty("AsynchronousMode");
      }

      endpointPropertyHandler.setProperty("throwExceptionOnSOAPFault",
                                          throwExceptionOnSOAPFaultCB.isSelected());
      endpointPropertyHandler.setProperty("throwResponseCodeFromHTTP",
                                          throwResponseCode.isSelected());

      endpointPropertyHandler.setProperty("enableMessageLogging",
                                          enableMessageLoggingCB.isSelected());

      // Written inverted from the checkbox; showData restores the checkbox as the negation of this
      // value, defaulting useMetro to false.
      endpointPropertyHandler.setProperty("useMetro", !useOldAxisFrameworkCB.isSelected());
    }
  }

  /**
   * Does nothing when there are no endpoint properties; the order of the steps matters because
   * several setSelected calls fire item listeners that read other widgets.
   */
  public void showData() {
    if (getEndpointProperties() != null) {
      IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();

      // A stored legacy MTOMAttachments value sets both MTOM and binary-data extraction to that
      // same value, ignoring the newer keys.
      if (endpointPropertyHandler.containsProperty("MTOMAttachments")) {
        // backward compatibility
        boolean oldMTOMSetting = endpointPropertyHandler.getBoolProperty("MTOMAttachments");
        enableMtomCB.setSelected(oldMTOMSetting);
        extractIncomingBinaryDataCB.setSelected(oldMTOMSetting);
      } else {
        enableMtomCB.setSelected(endpointPropertyHandler.getBoolProperty("enableMTOM", false));
        extractIncomingBinaryDataCB.setSelected(endpointPropertyHandler.getBoolProperty("extractIncomingBinaryData", false));
      }

      storeAttachmentInFileCB.setSelected(endpointPropertyHandler.getBoolProperty("WSFileAttachments", false));
      // This reads the Axis checkbox before it is reloaded further down; if that reload changes
      // its state, the Axis item listener recomputes this enablement.
      storeAttachmentInFileCB.setEnabled(extractIncomingBinaryDataCB.isSelected() && !isReadOnly() && useOldAxisFrameworkCB.isSelected());
      if (!useOldAxisFrameworkCB.isSelected()) {
        storeAttachmentInFileCB.setToolTipText(BasePanel.getLangString("WebServiceConnectorOptionDisabledForMetro"));
      }

      validateReqBox.setSelected(endpointPropertyHandler.getBoolProperty("ValidateRequest", false));
      validateRespBox.setSelected(endpointPropertyHandler.getBoolProperty("ValidateResponse", false));
      // The suppress option is loaded only when useMetro is false, with a missing key treated as
      // true; under Metro the checkbox keeps its previous value.
      if (!endpointPropertyHandler.getBoolProperty("useMetro", false)) {
        suppressValidationExceptionCB.setSelected(endpointPropertyHandler.getBoolProperty("SuppressValidationException", true));
      }

      // Set explicitly because the validation listeners fire only when a selection actually
      // changes.
      suppressValidationExceptionCB.setEnabled(!isReadOnly() && (validateReqBox.isSelected() || validateRespBox.isSelected()));

      // Under Metro a missing key defaults to throwing: useMetro true with no stored value selects
      // the box, while useMetro false with no stored value leaves it clear.
      if (endpointPropertyHandler.get("throwExceptionOnSOAPFault") == null
          && endpointPropertyHandler.getBoolProperty("useMetro", false)) {
        throwExceptionOnSOAPFaultCB.setSelected(true);
      } else {
        throwExceptionOnSOAPFaultCB.setSelected(endpointPropertyHandler.getBoolProperty("throwExceptionOnSOAPFault", false));
      }
      if (getFlag("elMode")) {
    	// always throw an exception on SOAP faults and lock the option
    	throwExceptionOnSOAPFaultCB.setSelected(true);
    	throwExceptionOnSOAPFaultCB.setEnabled(false);
      }
      throwResponseCode.setSelected(endpointPropertyHandler.getBoolProperty("throwResponseCodeFromHTTP", false));

      enableMessageLoggingCB.setSelected(endpointPropertyHandler.getBoolProperty("enableMessageLogging", false));

      // with Axis2 disabled, force Metro and hide the Axis option
      if (getFlag("disableAxis2")) {
        // If this changes the selection, the Axis item listener runs and applies the Metro state
        // to the proxy and other dependent controls.
        useOldAxisFrameworkCB.setSelected(false);
        useOldAxisFrameworkCB.setEnabled(false);
        useOldAxisFrameworkCB.setVisible(false);
      } else {
        useOldAxisFrameworkCB.setEnabled(!isReadOnly());
        // If this selects Axis while isCallback or invokeAsync is set, the item listener unselects
        // it again and shows the warning.
        useOldAxisFrameworkCB.setSelected(!endpointPropertyHandler.getBoolProperty("useMetro", false));
        useOldAxisFrameworkCB.setVisible(true);
      }

      // Proxy values are loaded only under Axis, and the own-proxy box is selected only when the
      // stored host passes StringUtil.isSet; for example, no stored http.proxyHost gives the empty
      // default and leaves it unchecked.
      if (useOldAxisFrameworkCB.isSelected()) {
        proxyHost.setText(endpointPropertyHandler.getProperty("http.proxyHost", ""));
        proxyPort.setValue(endpointPropertyHandler.getIntProperty("http.proxyPort", DEFAULT_PROXY_PORT));
        proxyDomain.setText(endpointPropertyHandler.getProperty("http.proxyDomain", ""));
        proxyExceptions.setText(endpointPropertyHandler.getProperty("http.nonProxyHosts", ""));
        proxyAuthRequiredButton.setSelected(endpointPropertyHandler.getBoolProperty("http.proxyAuth", false));
        proxyUserName.setText(endpointPropertyHandler.getProperty("http.proxyUserName", ""));
        proxyPassword.setText(endpointPropertyHandler.getProperty("http.proxyPassword", ""));
        ownProxyConfigCheckBox.setSelected(StringUtil.isSet(proxyHost.getText()));
        ownProxyConfigCheckBox.setEnabled(!isReadOnly());
        ownProxyConfigCheckBox.setVisible(true);
      } else {
        ownProxyConfigCheckBox.setEnabled(false);
        ownProxyConfigCheckBox.setSelected(false);
        ownProxyConfigCheckBox.setVisible(false);
      }

      // Recomputed here because the own-proxy item listener fires only when its selection changes,
      // which may not happen during a reload.
      enableDisableProxyFields();
      updateProxyFieldsVisibilityAndHintLabel();

      // Repeated here because the Axis listener does not run when the loaded framework equals the
      // checkbox's previous state.
      wsSecurityConfiguration.setEnabled(!isReadOnly() && !useOldAxisFrameworkCB.isSelected());
      enableMessageLoggingCB.setEnabled(!isReadOnly() && !useOldAxisFrameworkCB.isSelected());
    }
  }

  /**
   * Builds a multi-line hint from the server configuration and shows the own proxy fields only
   * while the own-proxy option is visible, which is the case under Axis.
   */
  void updateProxyFieldsVisibilityAndHintLabel() {
    // determine if HTTPS is used since proxy settings differ for HTTP and HTTPS:
    boolean isHttpsUsed = getEndpointProperties() != null
                          && getEndpointProperties().getEndpointAddress() != null
                          && getEndpointProperties().getEndpointAddress().startsWith("https");

    // determine properties stored in IBIS server configuration:
    boolean ibisConfProxySettingEnabled = ServerConfiguration.getProperty(ServerConfiguration.SetProxy).booleanValue();

    // update visibility as well as hint label:
    StringBuilder hintLabelTextBuilder = new StringBuilder();
    // When the server's SetProxy setting is on, the host and port come from the HTTPS keys for an
    // address beginning with "https" and from the HTTP keys otherwise; exceptions and user name
    // use one key for both.
    if (ibisConfProxySettingEnabled) {
      String ibisConfProxyHost = ServerConfiguration.getProperty(isHttpsUsed? ServerConfiguration.HttpsProxyHost : ServerConfiguration.ProxyHost).getStringValue();
      if (StringUtil.isSet(ibisConfProxyHost)) {
        hintLabelTextBuilder.append(BasePanel.getLangString("WebServiceConnector.ProxyHint.SetInIBISServerConf"));
        hintLabelTextBuilder.append("\n   " + BasePanel.getLangString("WebServiceConnectorProxyAddress"));
        hintLabelTextBuilder.append(" \"" + ibisConfProxyHost + "\"");
        hintLabelTextBuilder.append(", " + BasePanel.getLangString("WebServiceConnectorProxyPort"));
        hintLabelTextBuilder.append(" " + ServerConfiguration.getProperty(isHttpsUsed? ServerConfiguration.HttpsProxyPort : ServerConfiguration.ProxyPort).getStringValue());
        hintLabelTextBuilder.append("\n   " + BasePanel.getLangString("WebServiceConnectorProxyExceptions"));
        hintLabelTextBuilder.append(" \"" + ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions).getStringValue() + "\"");
        String ibisConfProxyUserName = ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName).getStringValue();
        if (StringUtil.isSet(ibisConfProxyUserName)) {
          hintLabelTextBuilder.append("\n   " + BasePanel.getLangString("WebServiceConnectorProxyUsername"));
          hintLabelTextBuilder.append(" \"" + ibisConfProxyUserName + "\"");
        }
        // Under Metro the own-proxy option is hidden, so a note says that an own proxy
        // configuration needs the Axis framework.
        if (!ownProxyConfigCheckBox.isVisible()) {
          hintLabelTextBuilder.append("\n(" + BasePanel.getLangString("WebServiceConnector.ProxyHint.OwnProxyConfOnlyAxis2") + ")");
        }
      } else {
        // A server proxy that is enabled but has no host is mentioned only when no own proxy is
        // selected.
        if (!ownProxyConfigCheckBox.isSelected()) {
          hintLabelTextBuilder.append(BasePanel.getLangString("WebServiceConnector.ProxyHint.NoProxySetInIBISServerConf"));
          if (!ownProxyConfigCheckBox.isVisible()) {
            hintLabelTextBuilder.append("\n(" + BasePanel.getLangString("WebServiceConnector.ProxyHint.OwnProxyConfOnlyAxis2") + ")");
          }
        }
      }
    } else {
      // With the server proxy disabled, a hint appears only under Metro; under Axis the text stays
      // empty and the label is hidden.
      if (!ownProxyConfigCheckBox.isVisible()) {
        hintLabelTextBuilder.append(BasePanel.getLangString("WebServiceConnector.ProxyHint.GlobalDefaultUsed"));
        hintLabelTextBuilder.append(" " + BasePanel.getLangString("WebServiceConnector.ProxyHint.OwnProxyConfOnlyAxis2") + ".");
      }
    }

    proxyFieldsPanel.setVisible(ownProxyConfigCheckBox.isVisible());

    proxySettingsHintLabel.setDescription(hintLabelTextBuilder.toString());
    // An empty text hides the label, so in the Axis case with the server proxy disabled only the
    // proxy fields are shown.
    proxySettingsHintLabel.setVisible(!hintLabelTextBuilder.toString().isEmpty());
  }

  /**
   * Undoes the constructor's ServerConfiguration registration when the TOOLSET_DESTRUCTOR subject
   * arrives; other subjects are ignored.
   */
  public void eventOccurred(String subject,
                            Object object) {
    if (subject == "TOOLSET_DESTRUCTOR") {
      ServerConfiguration.removePropertyChangeListener(this);
    }
  }

  /**
   * Any property name containing "Proxy" triggers a rebuild, so both HTTP and HTTPS proxy keys are
   * covered; events without a name are ignored.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // refresh the hint label whenever a proxy related server property changes
    if (proxySettingsHintLabel != null
        && evt.getPropertyName() != null
        && evt.getPropertyName().contains("Proxy")) {
      updateProxyFieldsVisibilityAndHintLabel();
    }
  }
}

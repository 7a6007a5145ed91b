/*
 * Swing panel that edits the extended settings of a provided web service endpoint: authentication,
 * attachments and MTOM, WS-Security and reliable-messaging policy version, validation,
 * asynchronous exchange, callback options, namespaces, logging and the Axis/Metro choice. showData
 * copies values from the endpoint's IBISPropertyHandler and the WSDL QOS helper into the widgets,
 * and saveData writes them back, removing keys that no longer apply. Some listeners change the
 * WSDL definition at once instead of waiting for saveData: the security, reliable-messaging, async
 * and namespace actions. Two flags are shared across methods. isDataBeingSetOrCleared keeps item
 * listeners from acting while clear or showData fill the widgets, and
 * disableWsxVersionComboBoxListener silences the version combo while code sets its selection.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.webservice.wsx.rm.panels.WebServiceRMConfigurationPanelServer;
import com.velnonex.ibis.plugins.webservice.wsx.security.panels.WebServiceSecurityConfigurationPanelServer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

/**
 * Editor page for a server-side endpoint; every widget is built in the constructor, and the page
 * reads and writes through getEndpointProperties() and getWSDLDefinition() inherited from the base
 * editor panel.
 */
public class ProvidedEndpointExtendedPropertiesPanel extends AbstractEndpointEditorPanel
{
   private static final long serialVersionUID = 1L;

   /**
    * Used only to log a failed namespace update in removeUnusedWSXNamespacesFromWSDL.
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(ProvidedEndpointExtendedPropertiesPanel.class);
   
   // components for "require authentication" options
   private IBISJTextField userNameField;
   /**
    * Static-login password; saveData wraps its characters in a PasswordProperty rather than a
    * plain string property.
    */
   private IBISJPasswordField passwordField;
   /**
    * Paired with requireAliasAuthenticationRB in one ButtonGroup, so at most one of the two is
    * selected; saveData and validatePanel branch on which one it is.
    */
   private IBISJRadioButton requireStaticLoginDataRB;
   private IBISJRadioButton requireAliasAuthenticationRB;
   /**
    * Alias field taken from ChooseAliasPanel; showData and the radio listener keep it
    * non-editable, so its value changes only through the browse button of
    * aliasBrowsableTextComponent.
    */
   private IBISJTextField aliasTextbox;
   private BrowsableTextComponent aliasBrowsableTextComponent;

   // other components 
   protected IBISJCheckBox validateOutBox;
   protected InfoButtonWithBalloonTip validateReqBoxHint;
   protected IBISJCheckBox authRequiredCB;
   protected IBISJCheckBox authFailureUseServerErrorStatusCB;
   protected IBISJCheckBox validateRespBox;
   protected IBISJCheckBox validateReqBox;
   protected IBISJCheckBox enableMtomCB;
   protected IBISJCheckBox extractIncomingBinaryDataCB;
   protected IBISJCheckBox deleteAttachmentFilesAfterUseCB;
   protected IBISJCheckBox asyncMsgExchangeCB;
   protected IBISJCheckBox receiveOperationOutputMessageCB;
   protected IBISJCheckBox useOldAxisFrameworkCB;
   protected IBISJCheckBox useOriginalWsdlCB;
   protected IBISJCheckBox enableMessageLoggingCB;
   protected IBISJButton nsButton;
   /**
    * Holds exactly the two strings wsxConfig1 and wsxConfig3; code compares the selected item to
    * wsxConfig1 with equals to pick the policy version.
    */
   protected IBISJComboBox wsxVersionComboBox;
   /**
    * Combo label that getWSXConfigVersionToUse maps to ConfigVersion.CONFIG_1_0; any other
    * selection maps to CONFIG_1_3.
    */
   private final String wsxConfig1 = ".Net 3.0 / Metro 1.0 (WS-Policy 1.2)";
   /**
    * Combo label mapped to ConfigVersion.CONFIG_1_3; asynchronous message exchange is only allowed
    * with this selection.
    */
   private final String wsxConfig3 = ".Net 3.5 / Metro 1.3 (WS-Policy 1.5)";
   private IBISJButton wsSecurityConfiguration;
   private IBISJButton wsReliableMessagingConfiguration;
   protected IBISJCheckBox useWsSecurity;
   protected IBISJCheckBox useWsReliableMessaging;

   
   /**
    * True while clear or showData set widget states; handleAsyncMessageExchangeOptionChanged and
    * handleAxis2OptionChanged check it so that loading values does not show warnings, revert
    * selections or edit the WSDL.
    */
   private boolean isDataBeingSetOrCleared = false;
   
   /**
    * Builds the sub-panels top to bottom in display order. Each create method assigns the fields
    * it owns, so the fields exist only after the constructor returns, and listeners that read
    * other fields must not fire while it runs.
    */
   public ProvidedEndpointExtendedPropertiesPanel(EndpointEditor endpointEditor)
   {
      super(endpointEditor);
      setLayout(new RowLayout());
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      add(createAuthenticationPanel());
      add(createAttachmentConfigurationPanel());
      add(createWSXconfigurationPanel());
      add(createValidationConfigurationPanel());
      add(createAsyncMessageExchangePanel());
      add(createCallbackListenerOptionsPanel());
      add(createEditNamespacesPanel());
      add(createFurtherOptionsPanel());
   }
    
   /**
    * Resets the listed widgets to empty or unselected. Because the flag is set, unticking the Axis
    * box runs handleAxis2OptionChanged only for its enable and visibility updates, without
    * warnings or WSDL changes.
    */
   @Override
   public void clear()
   {
      isDataBeingSetOrCleared = true;
      enableMtomCB.setSelected(false);
      extractIncomingBinaryDataCB.setSelected(false);
      deleteAttachmentFilesAfterUseCB.setSelected(false);
      userNameField.setText("");
      passwordField.setText("");
      authRequiredCB.setSelected(false);
      authFailureUseServerErrorStatusCB.setSelected(false);
      validateReqBox.setSelected(false);
      validateRespBox.setSelected(false);
      validateOutBox.setSelected(false);
      useOldAxisFrameworkCB.setSelected(false);
      useWsSecurity.setSelected(false);
      useWsReliableMessaging.setSelected(false);
      isDataBeingSetOrCleared = false;
   }

   /**
    * Returns an empty ModuleErrors unless authentication is ticked. With static login chosen, the
    * user name and password are checked independently, so both errors can be reported together.
    * With alias chosen, only a missing alias name is reported.
    */
   public ModuleErrors validatePanel()
   {
      ModuleErrors moduleErrors = new ModuleErrors();
      if (authRequiredCB.isSelected()) 
      {
         if (!requireAliasAuthenticationRB.isSelected())
         {
            // String.valueOf on the text and, below, on the char[] password turns each into a
            // String for the isNotSet check.
            if (StringUtil.isNotSet(String.valueOf(userNameField.getText())))
            {
               moduleErrors.addError("AuthenticationPanel.Error.MissingUserName");
            }
            if (StringUtil.isNotSet(String.valueOf(passwordField.getPassword())))
            {
               moduleErrors.addError("AuthenticationPanel.Error.MissingPassword");
            }
         } 
         else
         {
            if (StringUtil.isNotSet(String.valueOf(aliasTextbox.getText())))
            {
               moduleErrors.addError("AliasNameMissing");
            }
         }
      }
      return moduleErrors;
   }
   
   /**
    * Does nothing when read-only or when no endpoint properties are set. It writes every widget
    * into the endpoint property handler, drops keys for options that are off or obsolete, and when
    * the Metro or original-WSDL choice changed it refreshes the endpoint from the WSDL and may
    * rewrite the service address.
    */
   @Override
   public void saveData()
   {

      if (!isReadOnly() && getEndpointProperties() != null)
      {
         IBISPropertyHandler endpointPropertyHandler =  getEndpointProperties().getEndpointPropertyHandler();
         endpointPropertyHandler.setProperty("Auth", authRequiredCB.isSelected());
         // Compared against the stored state before enableMTOM is overwritten on the next line. If
         // the order were reversed, the check would see the new value, and a WSDL switched to MTOM
         // for the first time would not get the xmime schema added.
         if (!isMTOMEnabled(endpointPropertyHandler) && enableMtomCB.isSelected()) {
            ensureWSDLContainsXmimeSchema();
         }
         endpointPropertyHandler.setProperty("enableMTOM", enableMtomCB.isSelected());
         endpointPropertyHandler.setProperty("deleteAttachmentFilesAfterUse", deleteAttachmentFilesAfterUseCB.isSelected());
         endpointPropertyHandler.setProperty("extractIncomingBinaryData", extractIncomingBinaryDataCB.isSelected());
         // during migration of old configurations, we are interested in the MTOM setting, but we don't want to leave 
         // an empty property "MTOMAttachments" behind
         endpointPropertyHandler.removeProperty("MTOMAttachments");
         // Only the credentials of the chosen mode are written; a Login, Password or Alias stored
         // earlier for the other mode stays in the handler.
         if (authRequiredCB.isSelected())
         {
            if (requireStaticLoginDataRB.isSelected())
            {
               endpointPropertyHandler.setProperty("Login", userNameField.getText());
               PasswordProperty passwordProperty = new PasswordProperty("Password", new String(passwordField.getPassword()));
               endpointPropertyHandler.setProperty(passwordProperty);
            } else if (requireAliasAuthenticationRB.isSelected())
            {
               endpointPropertyHandler.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
            }
            endpointPropertyHandler.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
            // Stored inverted from the checkbox: ticking "server error status" saves
            // AuthFailureUse401Status=false, and leaving it unticked saves true.
            endpointPropertyHandler.setProperty("AuthFailureUse401Status", !authFailureUseServerErrorStatusCB.isSelected());
         } else
         {
            endpointPropertyHandler.removeProperty("IsAliasSelected");
            endpointPropertyHandler.removeProperty("Alias");
            endpointPropertyHandler.removeProperty("Login");
            endpointPropertyHandler.removeProperty("Password");
            endpointPropertyHandler.removeProperty("AuthFailureUse401Status");
         }

         endpointPropertyHandler.setProperty("ValidateRequest", validateReqBox.isSelected());
         endpointPropertyHandler.setProperty("ValidateResponse", validateRespBox.isSelected());
         endpointPropertyHandler.setProperty("validateOut", validateOutBox.isSelected());
         
         // if useMetro changes, the service address in the original wsdl
         // has to point to /services or /ws, respectively
         boolean useMetroFlagChanged = endpointPropertyHandler.getBoolProperty("useMetro", false) != !useOldAxisFrameworkCB.isSelected();
         endpointPropertyHandler.setProperty("useMetro", !useOldAxisFrameworkCB.isSelected());
         
         // Saved only as true; when unticked the key is removed rather than stored as false.
         if (receiveOperationOutputMessageCB.isSelected()) {
            endpointPropertyHandler.setProperty("isReceiveOperationOutputMessages", true);
         } else {
            endpointPropertyHandler.removeProperty("isReceiveOperationOutputMessages");
         }

         // Read before the write on the next line, for the same reason as useMetroFlagChanged.
         boolean useOriginalWsdlFlagChanged = endpointPropertyHandler.getBoolProperty("UseOriginalWsdl", false) != useOriginalWsdlCB.isSelected();
         endpointPropertyHandler.setProperty("UseOriginalWsdl", useOriginalWsdlCB.isSelected());

         endpointPropertyHandler.setProperty("enableMessageLogging", enableMessageLoggingCB.isSelected());
         
         // obsolete option
         endpointPropertyHandler.removeProperty("W3CVersionCompatibility");
         
         if ((useMetroFlagChanged || useOriginalWsdlFlagChanged) && getEndpointProperties().getWSDLDefinition() != null) {
            // update the endpoint properties from the wsdl definition
            getEndpointProperties().updateFromWSDLDefinition();
            // The address is rewritten only when Metro/Axis itself changed and the original WSDL
            // is kept. replaceAll anchors on the trailing service local name with "$". Example: an
            // address ending in /ws/Orders for service Orders becomes /services/Orders when Axis
            // is ticked, and the reverse happens for Metro.
            if (useMetroFlagChanged && useOriginalWsdlCB.isSelected()) {
               String serviceAddress = getEndpointProperties().getWSDLDefinition().getServiceAddress();
               if (useOldAxisFrameworkCB.isSelected()) { 
                  serviceAddress = serviceAddress.replaceAll("/ws/" + getEndpointProperties().getServiceName().getLocalPart() + "$", "/services/" + getEndpointProperties().getServiceName().getLocalPart());
               } else {
                  serviceAddress = serviceAddress.replaceAll("/services/" + getEndpointProperties().getServiceName().getLocalPart() + "$", "/ws/" + getEndpointProperties().getServiceName().getLocalPart());
               }
               getEndpointProperties().getWSDLDefinition().setServiceAddress(serviceAddress);
            }
         }                   
         
         // the property "AsynchronousMode" is only kept when Axis is used
         if (!useOldAxisFrameworkCB.isSelected()) {
            endpointPropertyHandler.removeProperty("AsynchronousMode");
         }
      }
   }

   /**
    * The legacy MTOMAttachments key takes priority while it exists; otherwise enableMTOM decides,
    * and both default to false.
    */
   private static boolean isMTOMEnabled(IBISPropertyHandler endpointPropertyHandler)
   {
      if (endpointPropertyHandler.containsProperty("MTOMAttachments"))
         return endpointPropertyHandler.getBoolProperty("MTOMAttachments", false);
      else
         return endpointPropertyHandler.getBoolProperty("enableMTOM", false);
   }

   /**
    * Scans the WSDL's embedded schemas and returns at the first one whose target namespace is the
    * xmlmime namespace, skipping schemas without an XsdDocument. Only when none matches does it
    * add the xmime schema to the definition. It does nothing when read-only or when there are no
    * endpoint properties or WSDL definition.
    */
   private void ensureWSDLContainsXmimeSchema() {
      if (!isReadOnly() && getEndpointProperties() != null && getEndpointProperties().getWSDLDefinition() != null) {
         for (SchemaImpl schema : getEndpointProperties().getWSDLDefinition().getSchemas()) {
            XsdDocument xsd = schema.getSchema();
            if (xsd != null && "http://www.w3.org/2005/05/xmlmime".equals(xsd.getTargetNamespaceURI())) {
               return;
            }
         }
         DefinitionUtil.addXmimeSchema(getEndpointProperties().getWSDLDefinition().getDefinition());
      }
   }
   
   /**
    * Without a WSDL definition every field is disabled and no values are loaded. Otherwise it
    * enables the fields (unless read-only), loads each value from the property handler, reads the
    * WS-* state from the WSDL, and finally narrows the enabled states that depend on other
    * options.
    */
   @Override
   public void showData()
   {
      isDataBeingSetOrCleared = true;
      if (getEndpointProperties() != null)
      {
         if (getWSDLDefinition() != null)
         {
            if (!isReadOnly()) {
               enableFields();
            }
            IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();

            // migration code
            if (endpointPropertyHandler.containsProperty("MTOMAttachments")) {
               boolean oldMTOMSetting = endpointPropertyHandler.getBoolProperty("MTOMAttachments");
               enableMtomCB.setSelected(oldMTOMSetting);
               extractIncomingBinaryDataCB.setSelected(oldMTOMSetting);
            } else {
               enableMtomCB.setSelected(endpointPropertyHandler.getBoolProperty("enableMTOM", false));
               extractIncomingBinaryDataCB.setSelected(endpointPropertyHandler.getBoolProperty("extractIncomingBinaryData", false));
            }
            
            deleteAttachmentFilesAfterUseCB.setSelected(endpointPropertyHandler.getBoolProperty("deleteAttachmentFilesAfterUse", false));
            userNameField.setText(endpointPropertyHandler.getProperty("Login", ""));
            passwordField.setText(endpointPropertyHandler.getProperty("Password", ""));
            // Both radio buttons derive from the single IsAliasSelected flag, so exactly one of
            // them ends up selected.
            requireStaticLoginDataRB.setSelected(!endpointPropertyHandler.getBoolProperty("IsAliasSelected", false));
            requireAliasAuthenticationRB.setSelected(endpointPropertyHandler.getBoolProperty("IsAliasSelected", false));
            aliasTextbox.setText(endpointPropertyHandler.getProperty("Alias", ""));
            aliasTextbox.setEditable(false);
            // Must be set before the next line, because the default for AuthFailureUse401Status is
            // computed from this checkbox.
            authRequiredCB.setSelected(endpointPropertyHandler.getBoolProperty("Auth", false));
            boolean authFailureUse401Status = endpointPropertyHandler.getBoolProperty("AuthFailureUse401Status", !authRequiredCB.isSelected());  // default 401, but if auth is disabled, we want to use "server error" as default, i.e. authFailureUse401Status false
            authFailureUseServerErrorStatusCB.setSelected(!authFailureUse401Status);  // reverse because of double negation
            // Set before validateOutBox because this box's item listener clears validateOutBox
            // when it becomes unticked; the stored validateOut value is then applied afterwards.
            validateReqBox.setSelected(endpointPropertyHandler.getBoolProperty("ValidateRequest", false));
            validateRespBox.setSelected(endpointPropertyHandler.getBoolProperty("ValidateResponse", false));
            validateOutBox.setSelected(endpointPropertyHandler.getBoolProperty("validateOut", false));
            validateOutBox.setEnabled(validateReqBox.isSelected() && !isReadOnly());
            // Ticking this fires its listener, which unticks validateReqBox. A stored
            // ValidateRequest=true therefore appears unticked when receive-output-messages is also
            // stored as true.
            receiveOperationOutputMessageCB.setSelected(endpointPropertyHandler.getBoolProperty("isReceiveOperationOutputMessages", false));
            // With the disableAxis2 flag the Axis option is forced off and hidden; otherwise it
            // shows the inverse of useMetro. Both paths fire handleAxis2OptionChanged, which the
            // loading flag limits to enable and visibility updates.
            if (getFlag("disableAxis2")) {
               useOldAxisFrameworkCB.setSelected(false);
               useOldAxisFrameworkCB.setEnabled(false);
               useOldAxisFrameworkCB.setVisible(false);
            } else {
               useOldAxisFrameworkCB.setEnabled(!isReadOnly());
               useOldAxisFrameworkCB.setSelected(!endpointPropertyHandler.getBoolProperty("useMetro", false));  // inversion!!!  in the save method, we invert that back, i.e. putting useMetro true if CB is unselected
               useOldAxisFrameworkCB.setVisible(true);
            }
            useOriginalWsdlCB.setSelected(endpointPropertyHandler.getBoolProperty("UseOriginalWsdl", false));
            enableMessageLoggingCB.setSelected(endpointPropertyHandler.getBoolProperty("enableMessageLogging", false));

            updateAuthFields();
            // Runs after the Axis box is set because it loads the WS-* state from the WSDL only
            // when Axis is not ticked, and clears those boxes otherwise.
            updateWSXFieldsFromWsdlDefinition();

            // These lines repeat the enable rules with the read-only check, because enableFields
            // and handleAxis2OptionChanged set the same widgets without regard to read-only mode.
            validateReqBox.setEnabled(!receiveOperationOutputMessageCB.isSelected() && !isReadOnly());
            wsxVersionComboBox.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            useWsSecurity.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            wsSecurityConfiguration.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            useWsReliableMessaging.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            wsReliableMessagingConfiguration.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            enableMessageLoggingCB.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
            receiveOperationOutputMessageCB.setEnabled(!useOldAxisFrameworkCB.isSelected() && !isReadOnly());
         }
         else
         {
            disableFields();
         }
      }
      isDataBeingSetOrCleared = false;
   }

   /**
    * Builds the attachment group: each checkbox shares a row with its info button. The 25-pixel
    * left border only indents the delete-files option visually; no listener ties it to the other
    * boxes.
    */
   private JPanel createAttachmentConfigurationPanel() {
      extractIncomingBinaryDataCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.Listener.ExtractIncomingBinaryData")).withName("ExtractIncomingBinaryData");
      JComponent infoButton1 = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnector.Listener.ExtractIncomingBinaryData.Info")).withName("InfoButton.ExtractIncomingBinaryData");
      enableMtomCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.Listener.EnableMTOM")).withName("EnableMTOM");
      JComponent infoButton2 = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnector.Listener.EnableMTOM.Info")).withName("InfoButton.EnableMTOM");
      deleteAttachmentFilesAfterUseCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.Listener.DeleteAttachmentFilesAfterUse")).withName("deleteAttachmentFilesAfterUse");
      deleteAttachmentFilesAfterUseCB.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
      JComponent infoButton3 = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnector.Listener.DeleteAttachmentFilesAfterUse.Info")).withName("InfoButton.DeleteAttachmentFilesAfterUse");

      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorAttachments"));
      panel.addAsRow(DialogPanel.createBoxLayoutPanel(BoxLayout.LINE_AXIS, new Component[] { extractIncomingBinaryDataCB, infoButton1 }));
      panel.addAsRow(DialogPanel.createBoxLayoutPanel(BoxLayout.LINE_AXIS, new Component[] { enableMtomCB, infoButton2 }));
      panel.addAsRow(DialogPanel.createBoxLayoutPanel(BoxLayout.LINE_AXIS, new Component[] { deleteAttachmentFilesAfterUseCB, infoButton3 }));
      return panel;
   }
   
   /**
    * The group's own header checkbox becomes authRequiredCB, and toggling it re-runs
    * updateAuthFields.
    */
   private JPanel createAuthenticationPanel()
   {
      CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(BasePanel.getLangString("HttpConnectorDialogAnonymous")) {
         @Override public String getComponentName() { return "AuthSettings"; }
      };
      authRequiredCB = panel.getCheckBox();
      authRequiredCB.addItemListener(new ItemListener() {

         @Override
         public void itemStateChanged(ItemEvent e)
         {
            updateAuthFields();            
         }
      });
      ButtonGroup radioButtonGroup = new ButtonGroup();
      requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
      requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
      radioButtonGroup.add(requireStaticLoginDataRB);
      radioButtonGroup.add(requireAliasAuthenticationRB);
      // Selected before the listener is attached on the following lines. At this point
      // userNameField and aliasTextbox are still null, because buildStaticLoginDataPanel and
      // buildAliasAuthenticationPanel run further down, so a listener already attached would fail.
      requireStaticLoginDataRB.setSelected(true);
      requireStaticLoginDataRB.setEnabled(true);
      requireAliasAuthenticationRB.setEnabled(true);
      // Shared by both radio buttons. It fires for the deselected and the selected button alike
      // and reads the current selection each time, so the outcome is the same for either event.
      ItemListener radioButtonListener = new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            userNameField.setEnabled(!isReadOnly() && requireStaticLoginDataRB.isSelected());
            passwordField.setEnabled(!isReadOnly() && requireStaticLoginDataRB.isSelected());
            aliasTextbox.setEnabled(!isReadOnly() && requireAliasAuthenticationRB.isSelected());
            aliasTextbox.setEditable(false);
            aliasBrowsableTextComponent.getBrowseButton().setEnabled(!isReadOnly() && requireAliasAuthenticationRB.isSelected());
         }
      };
      requireStaticLoginDataRB.addItemListener(radioButtonListener);
      requireAliasAuthenticationRB.addItemListener(radioButtonListener);

      JPanel staticLoginDataContainerPanel = new JPanel(new BorderLayout());
      staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

      JPanel aliasAuthenticationContainerPanel = new JPanel(new BorderLayout());
      aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

      authFailureUseServerErrorStatusCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.Listener.AuthFailureUseServerErrorStatus")).withName("AuthFailureUseServerErrorStatus");

      panel.addAsRow(requireStaticLoginDataRB);
      panel.addAsRow(staticLoginDataContainerPanel);
      panel.addAsRow(requireAliasAuthenticationRB);
      panel.addAsRow(aliasAuthenticationContainerPanel);
      panel.addAsRow(authFailureUseServerErrorStatusCB);

      return panel;
   }

   /**
    * Builds the two 20-column fields for user name and password and assigns them to the fields
    * that validatePanel and saveData read.
    */
   private JPanel buildStaticLoginDataPanel() {
      DialogPanel staticLoginDataPanel = new DialogPanel();
      // create textbox for username
      userNameField = IBISComponentFactory.createTextField(20).withName("UserName");
      userNameField.setHint(BasePanel.getLangString("HintUserNameNotSet"));
      // create textbox for password
      passwordField = IBISComponentFactory.createPasswordField(20).withName("Password");
      passwordField.setDefaultHint();
      staticLoginDataPanel.addAsRow(new JLabel(BasePanel.getLangString("LoginName")),
                                    userNameField);
      staticLoginDataPanel.addAsRow(new JLabel(BasePanel.getLangString("Password")),
                                    passwordField);
      return staticLoginDataPanel;
   }

   /**
    * Exposes the alias text box and its browse component from ChooseAliasPanel through fields, so
    * the rest of the class can enable and read them.
    */
   private JPanel buildAliasAuthenticationPanel() {
      ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
      aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
      aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
      return aliasAuthenticationPanel;
   }

   /**
    * Builds the WS-* group. Programmatic setSelected calls on the two checkboxes do not fire their
    * ActionListeners, so only user clicks change the WSDL policy through setWsSecurityEnabled and
    * setWsReliableMessagingEnabled.
    */
   private JPanel createWSXconfigurationPanel() {
      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorWSX"));

      JLabel versionCompLabel = new JLabel(BasePanel.getLangString("WebServiceConnectorWSXVersionCompatibility"));
      wsxVersionComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("VersionCompatibility");
      panel.addAsRow(versionCompLabel, DialogPanel.createKeepPreferredSizePane((Component) wsxVersionComboBox));
      // Both items are added before the listener is attached. Adding the first item selects it and
      // fires an item event, which would otherwise call wsxVersionChanged while asyncMsgExchangeCB
      // is still null.
      wsxVersionComboBox.addItem(wsxConfig1);
      wsxVersionComboBox.addItem(wsxConfig3);
      wsxVersionComboBox.addItemListener(e -> {
         // A JComboBox fires DESELECTED for the old item and SELECTED for the new one; reacting
         // only to SELECTED runs wsxVersionChanged once per change.
         if (!disableWsxVersionComboBoxListener && e.getStateChange() == ItemEvent.SELECTED) {
            wsxVersionChanged();
         }
      });

      useWsSecurity = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration")).withName("UseWsSecurity");
      wsSecurityConfiguration = IBISComponentFactory.createButton(BasePanel.getLangString("EditSettings")).withName("SecurityConfiguration");
      panel.addAsRow(useWsSecurity, wsSecurityConfiguration);
      useWsReliableMessaging = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorWSReliableMessagingConfiguration")).withName("UseWsReliableMessaging");
      wsReliableMessagingConfiguration = IBISComponentFactory.createButton(BasePanel.getLangString("EditSettings")).withName("ReliableMessagingConfiguration");
      panel.addAsRow(useWsReliableMessaging, wsReliableMessagingConfiguration);

      useWsSecurity.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setWsSecurityEnabled(useWsSecurity.isSelected());
         }
      });

      wsSecurityConfiguration.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // After the security dialog closes, the WSDL policy is re-applied with the current
            // version only if security is ticked and the dialog reports a modification.
            WebServiceSecurityConfigurationPanelServer.showPanel(getParent(), getEndpointProperties().getEndpointPropertyHandler());
            if (useWsSecurity.isSelected() && WebServiceSecurityConfigurationPanelServer.isModified()) {
               getWSDLDefinition().getQOSHelper().enableOrDisableSecurity(getWSDLDefinition().getBinding().getQName(), getEndpointProperties().getEndpointPropertyHandler(), getWSXConfigVersionToUse(), useWsSecurity.isSelected());
            }
         }
      });

      useWsReliableMessaging.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setWsReliableMessagingEnabled(useWsReliableMessaging.isSelected());
         }
      });

      wsReliableMessagingConfiguration.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Unlike the security button, this re-applies the reliable-messaging policy whenever
            // the box is ticked, whether or not the dialog changed anything.
            WebServiceRMConfigurationPanelServer.showPanel(getParent(), getEndpointProperties().getEndpointPropertyHandler());
            if (useWsReliableMessaging.isSelected()) {
               getWSDLDefinition().getQOSHelper().enableOrDisableReliableMessaging(getWSDLDefinition().getBinding().getQName(), getEndpointProperties().getEndpointPropertyHandler(), getWSXConfigVersionToUse(), true);
            }
         }
      });

      return panel;
   }

   /**
    * Set around programmatic setSelectedItem calls on wsxVersionComboBox so that its listener
    * skips wsxVersionChanged.
    */
   protected boolean disableWsxVersionComboBoxListener;

   /**
    * Runs after the user picks a version. Picking wsxConfig1 while async exchange is on shows an
    * error and switches back to wsxConfig3 with the listener muted. Otherwise each active feature
    * is switched off, unused policy namespaces are removed, and the feature is switched on again;
    * because getWSXConfigVersionToUse reads the combo, both steps use the newly selected version.
    */
   protected void wsxVersionChanged() {
      if (asyncMsgExchangeCB.isSelected() && wsxVersionComboBox.getSelectedItem().equals(wsxConfig1)) {
         disableWsxVersionComboBoxListener = true;  // suppress the listener while the selection is changed here
         IBISMessage.getInstance().showError(getTopLevelAncestor(), BasePanel.getLangString("WebServiceConnector.WSXVersion.IncompatibleWithAsyncOption"));
         wsxVersionComboBox.setSelectedItem(wsxConfig3);
         disableWsxVersionComboBoxListener = false;
         return;
      }
      // Precedence makes this (neither feature ticked) or (no WSDL definition), and either case
      // returns without touching the WSDL.
      if (!useWsSecurity.isSelected() && !useWsReliableMessaging.isSelected() || getWSDLDefinition() == null) return;
      if (useWsSecurity.isSelected()) {
         setWsSecurityEnabled(false);
      }
      if (useWsReliableMessaging.isSelected()) {
         setWsReliableMessagingEnabled(false);
      }
      removeUnusedWSXNamespacesFromWSDL();
      if (useWsSecurity.isSelected()) {
         setWsSecurityEnabled(true);
      }
      if (useWsReliableMessaging.isSelected()) {
         setWsReliableMessagingEnabled(true);
      }
   }

   /**
    * Works on a copy of the definition's prefix-to-URI map. Every prefix bound to the policy
    * namespaces of the version not selected is removed, and the copy is passed to
    * updateNamespaces. A WSDLException is only logged at debug level and the namespaces stay as
    * they were.
    */
   private void removeUnusedWSXNamespacesFromWSDL() {
      if (getWSDLDefinition() != null) {
         Map<String, String> namespaces = new HashMap<>(getWSDLDefinition().getDefinition().getNamespaces());
         if (wsxVersionComboBox.getSelectedItem().equals(wsxConfig1)) {
            removeMapValue(namespaces, "http://www.w3.org/ns/ws-policy");
            removeMapValue(namespaces, "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");
         } else {
            removeMapValue(namespaces, "http://schemas.xmlsoap.org/ws/2004/09/policy");
            removeMapValue(namespaces, "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
         }
         try {
            getWSDLDefinition().updateNamespaces(getWSDLDefinition().getTargetNamespace(), namespaces);
         } catch (WSDLException e) {
            Tracer.debug("error updating namespaces");
         }
      }
   }

   /**
    * Removes all entries with the given value from the map.
    */
   private static <T, U> void removeMapValue(Map<T, U> map, U value) {
      // Removing through the iterator lets entries be dropped while iterating the entry set
      // without a ConcurrentModificationException.
      Iterator<Map.Entry<T, U>> iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry<T, U> entry = iterator.next();
         if (entry.getValue().equals(value)) {
            iterator.remove();
         }
      }
   }

   /**
    * Applies or removes the security policy on the WSDL binding with the current combo version,
    * then records the state as the string "true" or "false" under WS-Security.Server.Activated.
    */
   protected void setWsSecurityEnabled(boolean enabled) {
      if (getEndpointProperties() != null) {
         getWSDLDefinition().getQOSHelper().enableOrDisableSecurity(getWSDLDefinition().getBinding().getQName(), getEndpointProperties().getEndpointPropertyHandler(), getWSXConfigVersionToUse(), enabled);
      }
      if (getEndpointProperties() != null) {
         getEndpointProperties().getEndpointPropertyHandler().setProperty(new StringProperty("WS-Security.Server.Activated", String.valueOf(enabled)));
      }
   }

   /**
    * Same pattern for reliable messaging: the binding policy is changed only when a WSDL
    * definition exists, and the state is stored as a "true"/"false" string under
    * WS-ReliableMessaging.Activated.
    */
   protected void setWsReliableMessagingEnabled(boolean enabled) {
      if (getWSDLDefinition() != null) {
         getWSDLDefinition().getQOSHelper().enableOrDisableReliableMessaging(getWSDLDefinition().getBinding().getQName(), getEndpointProperties().getEndpointPropertyHandler(), getWSXConfigVersionToUse(), enabled);
      }
      if (getEndpointProperties() != null) {
         getEndpointProperties().getEndpointPropertyHandler().setProperty(new StringProperty("WS-ReliableMessaging.Activated", String.valueOf(enabled)));
      }
   }

   private ConfigVersion getWSXConfigVersionToUse() {
      return wsxVersionComboBox.getSelectedItem().equals(wsxConfig1) ? ConfigVersion.CONFIG_1_0 : ConfigVersion.CONFIG_1_3;
   }

   /**
    * validateOutBox sits under the request box, indented by a 16-pixel strut. It starts hidden,
    * and handleAxis2OptionChanged shows it only while Axis is ticked; its listener keeps it
    * enabled only while request validation is ticked and unticks it when request validation is
    * switched off.
    */
   private JPanel createValidationConfigurationPanel()
   {
      validateReqBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorValidateRequest")).withName("WebServiceConnectorValidateRequest");
      validateReqBox.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            validateOutBox.setEnabled(validateReqBox.isSelected() && !isReadOnly());
            if (!validateReqBox.isSelected()) {
               validateOutBox.setSelected(false);
            }
         }
      });
      
      validateReqBoxHint = new InfoButtonWithBalloonTip(BasePanel.getLangString("WebServiceConnectorValidateRequest.HintForListener"));
      validateOutBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorValidateOut")).withName("WebServiceConnectorValidateOut");
      validateOutBox.setVisible(false);
      validateRespBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorValidateResponse")).withName("WebServiceConnectorValidateResponse");

      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorValidation"));
      panel.addAsRow(validateReqBoxHint.groupWithComponent(validateReqBox));
      panel.addAsRow(Box.createHorizontalStrut(16), validateOutBox);
      panel.addAsRow(validateRespBox);
      return panel;
   }
   
   private JPanel createEditNamespacesPanel()
   {
      DialogGroupPanel nPanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorNamespacesTitle"), new FlowLayout(FlowLayout.LEFT));
      nsButton = IBISComponentFactory.createButton(BasePanel.getLangString("WebServiceConnectorEditNamespaces")).withName("Namespace");
      nsButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            editNamespaces();
         }
      });
      nPanel.addAsRow(nsButton);
      return nPanel;
   }
   
   /**
    * Opens the namespace editor on the WSDL's current namespaces and target namespace and reads
    * the result after setVisible returns. A cancel leaves everything as it was. Otherwise the
    * namespaces are applied, and the endpoint editor is told the old and new target namespace only
    * if they differ. A WSDLException is shown to the user with its message.
    */
   protected void editNamespaces()
   {
      if (getEndpointProperties() == null)
      {
         return;
      }
      EndpointPropertiesWSDLDefinition wsdlDefinition = getEndpointProperties().getWSDLDefinition();
      String oldTargetNamespace = wsdlDefinition.getDefinition().getTargetNamespace();
      NamespaceEditor ne = new NamespaceEditor(BasePanel.myIBISConfigurationSuite.getParentFrame(), wsdlDefinition.getDefinition().getNamespaces(),  oldTargetNamespace);
      ne.pack();
      ne.pack();
      ne.setLocationRelativeToOwner();
      ne.setVisible(true);
      
      //Return if operation was canceled
      if (ne.isCanceled())
      {
         return;
      }
      try {
         wsdlDefinition.updateNamespaces(ne.getTargetNamespace(), ne.getNamespaces());
         if (!oldTargetNamespace.equals(ne.getTargetNamespace())) {
            getEndpointEditor().fireTargetNamespaceChanged(oldTargetNamespace, ne.getTargetNamespace());
         }
      } catch (WSDLException ex) {
         IBISMessage.getInstance().showError(getTopLevelAncestor(), BasePanel.getLangString("WSCNamespaceEditor.ErrorSettingNamespaces"), ex.getMessage());
      }
   }

   /**
    * Builds the async group; its info text is wrapped in html tags before going to the balloon
    * tip, and each change of the checkbox runs handleAsyncMessageExchangeOptionChanged.
    */
   private JPanel createAsyncMessageExchangePanel()
   {
      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnector.AsyncMessageExchange")) {
         @Override public String getComponentName() { return "AsyncMessageExchange"; }
      };
      asyncMsgExchangeCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.AsyncMessageExchange.Enable")).withName("AsyncMessageExchange");
      String infoText = "<html>" + BasePanel.getLangString("WebServiceConnector.AsyncMessageExchange.HintHTML") + "</html>";
      JComponent asyncMsgExchangeInfoButton = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(infoText).withName("InfoButton.AsyncMessageExchange");
      panel.addAsRow(DialogPanel.createBoxLayoutPanel(BoxLayout.LINE_AXIS, new Component[] { asyncMsgExchangeCB, asyncMsgExchangeInfoButton }));
      asyncMsgExchangeCB.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            handleAsyncMessageExchangeOptionChanged();
         }
      });
      return panel;
   }
   
   /**
    * Receiving operation output messages and request validation exclude each other here: ticking
    * this box disables and unticks validateReqBox, and unticking it re-enables validateReqBox
    * unless the panel is read-only.
    */
   private JPanel createCallbackListenerOptionsPanel()
   {
      DialogGroupPanel callbackListenerOptionsPanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnector.CallbackListenerOptions")) {
         @Override public String getComponentName() { return "callbackListenerOptions"; }
      };
      receiveOperationOutputMessageCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnector.CallbackListenerOptions.ReceiveOperationOutputMessages")).withName("ReceiveOperationOutputMessages");
      receiveOperationOutputMessageCB.addItemListener(new ItemListener() {
         @Override public void itemStateChanged(ItemEvent e) {
            validateReqBox.setEnabled(!receiveOperationOutputMessageCB.isSelected() && !isReadOnly());
            if (receiveOperationOutputMessageCB.isSelected()) {
               if (validateReqBox.isSelected()) {
                  validateReqBox.setSelected(false);
               }
            }
         }
      });
      callbackListenerOptionsPanel.addAsRow(receiveOperationOutputMessageCB);
      return  callbackListenerOptionsPanel;
   }
   
   /**
    * Builds the original-WSDL, logging and Axis options; the Axis box's listener drives the
    * compatibility rules in handleAxis2OptionChanged.
    */
   private JPanel createFurtherOptionsPanel()
   {
      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorFurtherOptions"));
      useOriginalWsdlCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorUseOriginalWsdl")).withName("UseOriginalWsdl");
      panel.addAsRow(useOriginalWsdlCB);
      
      enableMessageLoggingCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorEnableMessageLogging")).withName("EnableMessageLogging");
      panel.addAsRow(enableMessageLoggingCB);
      
      useOldAxisFrameworkCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorUseAxis")).withName("WebServiceConnectorUseAxis");
      panel.addAsRow(useOldAxisFrameworkCB);
      useOldAxisFrameworkCB.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            handleAxis2OptionChanged();
         }
      });
      
      return panel;
   }


   /**
    * Ignored while loading and when no WSDL exists. Enabling makes the binding require
    * non-anonymous responses and forces the version to wsxConfig3 with the combo listener muted.
    * Disabling removes that requirement and addressing as well.
    */
   protected void handleAsyncMessageExchangeOptionChanged() {
      if (isDataBeingSetOrCleared || getWSDLDefinition() == null) return;
      if (asyncMsgExchangeCB.isSelected()) {
         try {
            getWSDLDefinition().getQOSHelper().enableNonAnonymousResponses(getWSDLDefinition().getBinding().getQName());
            disableWsxVersionComboBoxListener = true;  // suppress the listener while the selection is changed here
            wsxVersionComboBox.setSelectedItem(wsxConfig3);
            disableWsxVersionComboBoxListener = false;
         } catch (VelnonexException e) {
            // On failure the box is unticked. That fires this method again through the else
            // branch, which calls disableNonAnonymousResponses on the binding; the combo selection
            // was never changed because the exception came first.
            IBISMessage.getInstance().showError(e);
            asyncMsgExchangeCB.setSelected(false);
         }
      } else {
         final boolean alsoDisableAddressing = true;
         getWSDLDefinition().getQOSHelper().disableNonAnonymousResponses(getWSDLDefinition().getBinding().getQName(), alsoDisableAddressing);
      }
   }

   /**
    * No effect in read-only mode. The radio buttons and the server-error box follow the
    * authentication checkbox, while the credential and alias widgets follow only the selected
    * radio button.
    */
   protected void updateAuthFields() {
      if (isReadOnly()) return;
      userNameField.setEnabled(requireStaticLoginDataRB.isSelected());
      passwordField.setEnabled(requireStaticLoginDataRB.isSelected());
      requireStaticLoginDataRB.setEnabled(authRequiredCB.isSelected());
      requireAliasAuthenticationRB.setEnabled(authRequiredCB.isSelected());
      authFailureUseServerErrorStatusCB.setEnabled(authRequiredCB.isSelected());
      aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
      aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
   }
   
   /**
    * Reacts to the Axis box outside loading. Axis together with receive-output-messages shows a
    * warning and unticks Axis again, and the method returns because unticking re-enters it. Axis
    * together with WS-Security or reliable messaging shows a warning and switches those features
    * off, including in the WSDL, while Axis stays ticked.
    */
   protected void handleAxis2OptionChanged() {
      if (!isDataBeingSetOrCleared && useOldAxisFrameworkCB.isSelected() && receiveOperationOutputMessageCB.isSelected()) {
         // The warning is queued with invokeLater, so the dialog appears after the current item
         // event has been handled.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebServiceConnectorCallbackRelatedNotWithAxis"));
            }
         });
         useOldAxisFrameworkCB.setSelected(false);
         return;
      }
      if (!isDataBeingSetOrCleared && useOldAxisFrameworkCB.isSelected() && (useWsSecurity.isSelected() || useWsReliableMessaging.isSelected())) {
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebServiceConnectorWSXNotWithAxis"));
            }
         });
         if (useWsSecurity.isSelected()) {
            useWsSecurity.setSelected(false);
            setWsSecurityEnabled(false);
         }
         if (useWsReliableMessaging.isSelected()) {
            useWsReliableMessaging.setSelected(false);
            setWsReliableMessagingEnabled(false);
         }
      }
      // Switching back to Metro reloads the security, reliable-messaging, version and async states
      // from the WSDL, because the Axis path above may have cleared them.
      if (!isDataBeingSetOrCleared && !useOldAxisFrameworkCB.isSelected()) {
         updateWSXFieldsFromWsdlDefinition();
      }
      wsxVersionComboBox.setEnabled(!useOldAxisFrameworkCB.isSelected());
      useWsSecurity.setEnabled(!useOldAxisFrameworkCB.isSelected());
      wsSecurityConfiguration.setEnabled(!useOldAxisFrameworkCB.isSelected());
      useWsReliableMessaging.setEnabled(!useOldAxisFrameworkCB.isSelected());
      wsReliableMessagingConfiguration.setEnabled(!useOldAxisFrameworkCB.isSelected());
      // Axis forces message logging off before disabling the box, so a disabled box never stays
      // ticked.
      if (useOldAxisFrameworkCB.isSelected()) {
         enableMessageLoggingCB.setSelected(false);
      }
      enableMessageLoggingCB.setEnabled(!useOldAxisFrameworkCB.isSelected());
      receiveOperationOutputMessageCB.setEnabled(!useOldAxisFrameworkCB.isSelected());
      
      // The hint's balloon is closed before the hint is hidden for Axis; validateOutBox is shown
      // only with Axis.
      validateReqBoxHint.closeBalloonTip();
      validateReqBoxHint.setVisible(!useOldAxisFrameworkCB.isSelected());
      validateOutBox.setVisible(useOldAxisFrameworkCB.isSelected());
   }
   
   /**
    * The combo shows wsxConfig3 only when the binding reports exactly CONFIG_1_3; any other value
    * shows wsxConfig1. Without a WSDL binding, or with Axis ticked, the three feature boxes are
    * just unticked. Setting asyncMsgExchangeCB fires its item listener, which acts only outside
    * loading and only when a WSDL exists.
    */
   private void updateWSXFieldsFromWsdlDefinition() {
      if (getWSDLDefinition() != null && getWSDLDefinition().getBinding() != null && !useOldAxisFrameworkCB.isSelected()) {
         QName bindingQName = getWSDLDefinition().getBinding().getQName();
         // Muted because the selection here comes from the WSDL, and running wsxVersionChanged
         // would rewrite the policies it is reading.
         disableWsxVersionComboBoxListener = true;
         if (getWSDLDefinition().getQOSHelper().getConfigVersion(bindingQName) == ConfigVersion.CONFIG_1_3) {
            wsxVersionComboBox.setSelectedItem(wsxConfig3);
         } else {
            wsxVersionComboBox.setSelectedItem(wsxConfig1);
         }
         disableWsxVersionComboBoxListener = false;
         useWsSecurity.setSelected(getWSDLDefinition().getQOSHelper().isSecurityEnabled(bindingQName));
         useWsReliableMessaging.setSelected(getWSDLDefinition().getQOSHelper().isReliableMessagingEnabled(bindingQName));
         asyncMsgExchangeCB.setSelected(getWSDLDefinition().getQOSHelper().isBindingWithNonAnonymousResponseRequired(bindingQName));
      } else {
         useWsSecurity.setSelected(false);
         useWsReliableMessaging.setSelected(false);
         asyncMsgExchangeCB.setSelected(false);
      }
   }

   /**
    * Used by showData when no WSDL definition is available, so that no option can be edited
    * without one.
    */
   @Override
   protected void disableFields() {
      enableMtomCB.setEnabled(false);
      extractIncomingBinaryDataCB.setEnabled(false);
      deleteAttachmentFilesAfterUseCB.setEnabled(false);
      userNameField.setEnabled(false);
      passwordField.setEnabled(false);
      authFailureUseServerErrorStatusCB.setEnabled(false);
      authRequiredCB.setEnabled(false);
      requireStaticLoginDataRB.setEnabled(false);
      requireAliasAuthenticationRB.setEnabled(false);
      asyncMsgExchangeCB.setEnabled(false);
      validateReqBox.setEnabled(false);
      validateRespBox.setEnabled(false);
      validateOutBox.setEnabled(false);
      nsButton.setEnabled(false);
      useOriginalWsdlCB.setEnabled(false);
      useOldAxisFrameworkCB.setEnabled(false);
      enableMessageLoggingCB.setEnabled(false);
      wsxVersionComboBox.setEnabled(false);
      wsSecurityConfiguration.setEnabled(false);
      useWsSecurity.setEnabled(false);
      useWsReliableMessaging.setEnabled(false);
   }
   
   /**
    * Turns on every widget that disableFields turned off. showData calls this first and then
    * applies the narrower read-only, auth and Axis rules, so it must not be the last step.
    */
   @Override
   protected void enableFields() {
      enableMtomCB.setEnabled(true);
      extractIncomingBinaryDataCB.setEnabled(true);
      deleteAttachmentFilesAfterUseCB.setEnabled(true);
      userNameField.setEnabled(true);
      passwordField.setEnabled(true);
      authFailureUseServerErrorStatusCB.setEnabled(true);
      authRequiredCB.setEnabled(true);
      requireStaticLoginDataRB.setEnabled(true);
      requireAliasAuthenticationRB.setEnabled(true);
      asyncMsgExchangeCB.setEnabled(true);
      validateReqBox.setEnabled(true);
      validateRespBox.setEnabled(true);
      validateOutBox.setEnabled(true);
      nsButton.setEnabled(true);
      useOriginalWsdlCB.setEnabled(true);
      useOldAxisFrameworkCB.setEnabled(true);
      enableMessageLoggingCB.setEnabled(true);
      wsxVersionComboBox.setEnabled(true);
      wsSecurityConfiguration.setEnabled(true);
      useWsSecurity.setEnabled(true);
      useWsReliableMessaging.setEnabled(true);
   }
}

/*
 * Lets the user edit an endpoint that calls an external web service: where its WSDL comes from,
 * which service and port to use, the SOAP address, HTTP or OAuth2 authentication, SSL stores and
 * asynchronous replies. showData copies the endpoint properties into the widgets and into the SSL
 * fields, and saveData writes them back into the endpoint property handler. Loading a WSDL runs
 * through loadExternalWsdl and then updateFieldsFromWSDLDefinition, which rebuilds the
 * service/port list; selecting an entry there refreshes the address list through
 * servicePortSelected. The flag isDataBeingSetOrCleared is raised while showData or clear fills
 * the widgets, so that updateAsyncPanel does not tick the async checkbox on its own during that
 * time.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.CheckboxedGroupPanelWithInfoButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.SOAPBodyChildElementsMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.netbeans.modules.xml.wsdl.model.Binding;

/**
 * The panel is also the ActionListener for the load button, the file browse button, the SOAP
 * address SSL button and both WSDL source radio buttons; actionPerformed tells them apart by event
 * source, and any other source is handled as a radio button click.
 */
public class InvokedEndpointEditorPanel extends AbstractEndpointEditorPanel implements ActionListener {

   private static final long serialVersionUID = 1L;

   private static final IBISTracer Tracer = IBISTracer.getTracer(InvokedEndpointEditorPanel.class);

   /**
    * Card names must match between addCard in createWsdlDataPanel and showCard in
    * wsdlSrcRadioButtonClicked, or the wrong source row stays visible.
    */
   private static final String FILE_PANEL_CARD = "FilePanel";

   private static final String URL_PANEL_CARD = "URLPanel";

   private IBISJRadioButton fileRadioButton;

   private IBISJRadioButton urlRadioButton;

   private CardLayoutPanel wsdlDataCardLayoutPanel;

   private IBISJPanel wsdlFilePanel;

   private IBISJPanel wsdlUrlPanel;

   private IBISJTextField wsdlFileField;

   private IBISJTextField wsdlUrlField;

   private IBISJTextField authDomainField;

   private IBISJButton loadWsdlButton;

   private IBISImageButton wsdlFileButton;

   private MenuButton uriOptionsMenuButton;

   private XmlPanel viewer;

   private IBISJComboBox<ServicePortComboBoxItem> servicePortCB;

   private IBISJComboBox<String> soapAddressField;

   private IBISJComboBox<String> authSchemeCB;

   private IBISJButton soapAddressSSLButton;

   private JLabel soapActionFieldLabel;

   private IBISJTextField soapActionField;

   private IBISJCheckBox isCallbackCheckBox;

   private IBISJCheckBox authRequiredCheckBox;

   private IBISJTextField userNameField;

   private IBISJPasswordField passwordField;

   private IBISJTextField asyncResponseURLField;

   private IBISJCheckBox asyncResponseCB;

   private InfoButtonWithBalloonTip asyncResponseInfoBalloonTip;

   private HintLabel asyncResponseHintLabel;

   /**
    * Location text (file path or URL, depending on the radio button) for which
    * updateFieldsFromWSDLDefinition last ran; a reload from the same location keeps an address the
    * user edited, and clear resets it to null.
    */
   private String lastLoadedLocation;

   /**
    * Address that was selected before the callback checkbox was ticked, restored when it is
    * unticked; servicePortSelected and clear reset it so an address from another port is never
    * brought back.
    */
   private String previousAddress = null;

   /**
    * Raised by showData and clear around their widget updates, so listeners that fire meanwhile
    * can tell a programmatic fill from a user action; updateAsyncPanel reads it before forcing the
    * async checkbox on.
    */
   private boolean isDataBeingSetOrCleared = false;

   private IBISJRadioButton requireStaticLoginDataRB;

   private IBISJRadioButton requireAliasAuthenticationRB;

   private IBISJTextField aliasTextbox;

   private BrowsableTextComponent aliasBrowsableTextComponent;

   private static final String AUTH_SCHEME_BASIC_TEXT = BasePanel.getLangString("WebServiceConnectorAuthSchemeBasic");
   private static final String AUTH_SCHEME_AUTO_TEXT = BasePanel.getLangString("WebServiceConnectorAuthSchemeAuto");

   /**
    * Placeholder entry shown in the SOAP address combo while callback mode is on;
    * getCurrentSOAPAddress turns it into an empty string, so it is never written into the WSDL or
    * the properties as an address.
    */
   private static final String ADDRESS_OVERWRITTEN_BY_REPLYTO = BasePanel
         .getLangString("WebServiceConnectorDoCallbackInvocation.AddressIsOverwritten");

   private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;
   /**
    * Kept as a field so the OAuth2 checkbox listener can disable the authentication panel while
    * OAuth2 is selected and enable it again afterwards.
    */
   private final JPanel authenticationNoListenerPanel;

   /**
    * Server-side SSL state edited by showSSLDialog and written by saveServerAuthenticationToModel;
    * either trustStore holds an in-memory store or trustStoreAlias names one, and serverAuthOption
    * records which way was chosen.
    */
   private boolean isServerAuthentication;
   private transient KeyStore trustStore;
   private String trustStoreAlias;
   private String serverAuthOption;

   // Client authentication
   private boolean isClientAuthentication;
   private transient KeyStore keyStore;
   private String keyStorePassword;
   private String keystoreAlias;
   private String clientAuthOption;
   /**
    * Values of the SSL auth option properties: ALIAS_TEXT, compared case-insensitively in
    * showDataInternal, marks alias mode, and KEY_FILE is the default used when a store is saved or
    * loaded without an option.
    */
   public static final String KEY_FILE = "keyFile";
   public static final String ALIAS_TEXT = "aliasText";
   /**
    * Property keys for the encoded stores and the key store password; each save branch removes the
    * keys that its mode does not use.
    */
   private static final String SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR = "SSLKeyStorePasswordRemoteConnector";
   private static final String SSL_KEYSTORE_REMOTE_CONNECTOR = "SSLKeyStoreRemoteConnector";
   private static final String SSL_TRUSTSTORE_REMOTE_CONNECTOR = "SSLTrustStoreRemoteConnector";
   private static final String SSL_KEY_REMOTE_CONNECTOR = "SSLKeyRemoteConnector";

   /**
    * The authentication panel is built and stored before the OAuth2 panel, because the OAuth2
    * listener switches that stored panel on and off. Only the WSDL section, which contains the XML
    * viewer, gets the "fill" constraint.
    */
   public InvokedEndpointEditorPanel(EndpointEditor endpointEditor) {
      super(endpointEditor);

      setLayout(new BorderLayout());

      IBISJPanel mainPanel = new IBISJPanel(new RowLayout());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      mainPanel.add(createWsdlDataPanel(), "fill");
      mainPanel.add(createAddressDataPanel(), "fix");
      authenticationNoListenerPanel = createAuthDataPanel();
      mainPanel.add(authenticationNoListenerPanel, "fix");
      mainPanel.add(createOAuth2AuthorizationPanel());
      mainPanel.add(createAsyncPanel(), "fix");

      add(new JScrollPane(mainPanel), BorderLayout.CENTER);
   }

   /**
    * With authentication ticked, static login needs both a user name and a password and alias mode
    * needs an alias name; otherwise, if OAuth2 is selected, its own validation errors are copied
    * over. When neither is selected, the result has no errors.
    */
   public ModuleErrors validatePanel() {
      ModuleErrors moduleErrors = new ModuleErrors();

      if (authRequiredCheckBox.isSelected()) {
         if (!requireAliasAuthenticationRB.isSelected()) {
            // String.valueOf turns the text or password characters into a String so a single
            // not-set check covers both fields.
            if (StringUtil.isNotSet(String.valueOf(userNameField.getText()))) {
               moduleErrors.addError("AuthenticationPanel.Error.MissingUserName");
            }
            if (StringUtil.isNotSet(String.valueOf(passwordField.getPassword()))) {
               moduleErrors.addError("AuthenticationPanel.Error.MissingPassword");
            }
         } else {
            if (StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
               moduleErrors.addError("AliasNameMissing");
            }
         }
      } else if (oAuth2AuthorizationConfigPanel.isSelected()) {
         WizardErrors wizardErrors = oAuth2AuthorizationConfigPanel.validateData();
         for (String error : wizardErrors.getErrors()) {
            moduleErrors.addError(error);
         }
      }

      return moduleErrors;
   }

   /**
    * Builds the WSDL section: the file/URL radio pair, a card panel with one input row per source,
    * the load button and a read-only XML viewer. The file radio starts selected, so the file card
    * is the default source.
    */
   private JPanel createWsdlDataPanel() {
      fileRadioButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WebServiceConnectorOptionFile"), true)
            .withName("File");
      fileRadioButton.addActionListener(this);
      urlRadioButton = IBISComponentFactory.createRadioButton(BasePanel.getLangString("WebServiceConnectorOptionURL"))
            .withName("Url");
      urlRadioButton.addActionListener(this);

      // A shared ButtonGroup keeps exactly one source selected once the user clicks; both buttons
      // report to actionPerformed, which switches the card.
      ButtonGroup group = new ButtonGroup();
      group.add(fileRadioButton);
      group.add(urlRadioButton);

      JPanel radioButtonsPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      radioButtonsPanel.add(fileRadioButton);
      radioButtonsPanel.add(urlRadioButton);

      JPanel loadFromOptionsPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      loadFromOptionsPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorLoadFrom")));
      loadFromOptionsPanel.add(Box.createHorizontalStrut(5));
      loadFromOptionsPanel.add(radioButtonsPanel);

      wsdlFileField = IBISComponentFactory.createTextField().withName("WsdlFile");
      wsdlFileField.setHint(BasePanel.getLangString("HintWsdlFileURIMissing"));

      wsdlFileButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_OPEN_16,
            BasePanel.getLangString("Open"), this)
            .withName("Open");

      wsdlFilePanel = new IBISJPanel(new PropertyLayout());

      wsdlFilePanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorFile")));
      wsdlFilePanel.add(DialogPanel.createBoxLayoutPanel(new Component[] { wsdlFileField, wsdlFileButton }));

      wsdlUrlField = IBISComponentFactory.createTextField().withName("WsdlUrl");
      wsdlUrlField.setHint(BasePanel.getLangString("HintWsdlURLMissing"));

      // The URL options menu is offered only on the URL card, and wsdlSrcRadioButtonClicked
      // enables it only while the URL source is selected.
      uriOptionsMenuButton = new MenuButton(createUriOptionsMenu());

      wsdlUrlPanel = new IBISJPanel(new PropertyLayout());

      wsdlUrlPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorURL")));
      wsdlUrlPanel.add(new MenuButtonPanel(wsdlUrlField, uriOptionsMenuButton));

      wsdlDataCardLayoutPanel = new CardLayoutPanel();
      wsdlDataCardLayoutPanel.addCard(wsdlFilePanel, FILE_PANEL_CARD);
      wsdlDataCardLayoutPanel.addCard(wsdlUrlPanel, URL_PANEL_CARD);

      loadWsdlButton = IBISComponentFactory.createButton(BasePanel.getLangString("WebServiceConnectorLoadWsdl"))
            .withName("LoadWsdl");
      loadWsdlButton.setMargin(new Insets(2, 2, 2, 2));
      loadWsdlButton.addActionListener(this);

      // Editing, new and open actions are switched off so the viewer only ever shows what was
      // loaded from the chosen source.
      viewer = new XmlPanel("WSDL");
      viewer.setPreferredSize(new Dimension(50, 160));
      viewer.setEditable(false);
      viewer.setEditableItemEnable(false);
      viewer.setNeuItemEnable(false);
      viewer.setOpenItemEnable(false);

      IBISJPanel viewerPanel = new IBISJPanel(new BorderLayout());
      viewerPanel.add(viewer, BorderLayout.CENTER);

      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorWsdlData"),
            new RowLayout());

      panel.add(loadFromOptionsPanel, "fix");
      panel.add(wsdlDataCardLayoutPanel, "fix");
      panel.add(DialogPanel.createBoxLayoutPanel(new Component[] { loadWsdlButton }), "fix");

      panel.add(viewerPanel, "fill");

      return panel;
   }

   /**
    * Popup for the URL row with two actions: SSL configuration, which edits the same SSL state as
    * the SOAP address SSL button, and a browser view of the deployed services list on the server.
    */
   private JPopupMenu createUriOptionsMenu() {
      ISPopupMenu uriOptionsMenu = new ISPopupMenu();

      IBISJMenuItem wsdlURLSSLMenuItem = new IBISJMenuItem(new AbstractAction(
            BasePanel.getLangString("ConnectionManagerSSLConfiguration")) {
         private static final long serialVersionUID = 1L;

         @Override
         public void actionPerformed(ActionEvent e) {
            InvokedEndpointEditorPanel.this.showSSLDialog();
         }
      });

      uriOptionsMenu.add(wsdlURLSSLMenuItem);

      IBISJMenuItem showDeployedServicesMenuItem = new IBISJMenuItem(new AbstractAction(
            BasePanel.getLangString("WebServiceConnectorShowDeployedServices")) {
         private static final long serialVersionUID = 1L;

         @Override
         public void actionPerformed(ActionEvent event) {
            try {
               // The list page is the server URL plus a fixed path; any failure, whether building
               // the URL or launching the browser profile, is logged and reported as a missing
               // internet connection.
               URL url = new URL(EndpointWSDLDefinition.getServerUrl() + "/ibis/listServices");
               ApplicationProfileHelper.runProfileUI("Browser", url, true);
            } catch (Exception e) {
               Tracer.warn("actionPerformed()", e);
               IBISMessage.getInstance().showErrorByKey("MissingInternetConnection", e);
            }
         }
      });

      uriOptionsMenu.add(showDeployedServicesMenuItem);

      return uriOptionsMenu;
   }

   /**
    * Builds the called-service section. Both combo listeners react only to SELECTED events, so the
    * DESELECTED event for the old item in the same change does not trigger a second update.
    */
   private JPanel createAddressDataPanel() {
      servicePortCB = IBISComponentFactory.<ServicePortComboBoxItem>createComboBox().withName("ServicePort");
      servicePortCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               // Picking a service/port entry pushes it into the WSDL definition and rebuilds the
               // address list in servicePortSelected.
               servicePortSelected(servicePortCB.getSelectedItem());
            }
         }
      });

      soapAddressField = IBISComponentFactory.createComboBox(new DefaultComboBoxModel<String>())
            .withName("SoapAddress");
      // The address combo is editable so a custom address can be typed; selecting or committing
      // one syncs it into the WSDL definition through checkIfSoapAddressFieldChanged.
      soapAddressField.setEditable(true);

      soapAddressField.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               checkIfSoapAddressFieldChanged();
            }
         }
      });

      // The SOAP action row starts hidden; showDataInternal shows it only when a stored SOAPAction
      // value is not empty.
      soapActionFieldLabel = new JLabel(BasePanel.getLangString("WebServiceConnectorWSSOAPAction"));
      soapActionFieldLabel.setVisible(false);
      soapActionField = IBISComponentFactory.createTextField().withName("SoapAction");
      soapActionField.setVisible(false);

      soapAddressSSLButton = IBISComponentFactory
            .createButton(BasePanel.getLangString("ConnectionManagerSSLConfiguration"))
            .withName("SoapAddressSSL");
      soapAddressSSLButton.setMargin(new Insets(2, 2, 2, 2));
      soapAddressSSLButton.addActionListener(this);

      isCallbackCheckBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("WebServiceConnectorDoCallbackInvocation"))
            .withName("Callback");
      // Runs on both tick and untick, since handleCallbackCheckBoxValueChanged handles each
      // direction.
      isCallbackCheckBox.addItemListener(e -> handleCallbackCheckBoxValueChanged());

      DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorCalledWS"));

      panel.addAsRow("WebServiceConnectorWsdlServicePort", servicePortCB);
      panel.addAsRow("WebServiceConnectorWSAddress",
            DialogPanel.createBoxLayoutPanel(new Component[] { soapAddressField, soapAddressSSLButton }));
      panel.addAsRow(isCallbackCheckBox);
      panel.addAsRow(soapActionFieldLabel, soapActionField);

      return panel;
   }

   /**
    * Builds the HTTP authentication section whose header checkbox becomes authRequiredCheckBox,
    * with a scheme choice, a domain field and a choice between static login and an alias.
    */
   private JPanel createAuthDataPanel() {
      CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(BasePanel.getLangString("HttpConnectorDialogAnonymous")) {

         public String getComponentName() {
            return "Authentication";
         }
      };

      authRequiredCheckBox = panel.getCheckBox();

      // Ticking authentication unticks OAuth2, so the two modes exclude each other; every change
      // then refreshes which credential inputs are enabled for the chosen radio button.
      authRequiredCheckBox.addItemListener(e -> {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            oAuth2AuthorizationConfigPanel.setSelected(false);
         }

         panel.setContentEnabledOrDisabled();
         userNameField.setEnabled(requireStaticLoginDataRB.isSelected());
         passwordField.setEnabled(requireStaticLoginDataRB.isSelected());
         aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
         aliasBrowsableTextComponent.setEnabled(requireAliasAuthenticationRB.isSelected());
      });

      // Starts unticked, so a new endpoint is anonymous until the user or showData turns
      // authentication on.
      authRequiredCheckBox.setSelected(false);

      authDomainField = IBISComponentFactory.createTextField().withName("AuthDomain");
      authDomainField.setToolTipText(BasePanel.getLangString("WebServiceConnectorAuthDomain.Tooltip"));
      authDomainField.setHint(BasePanel.getLangString("HintDomainNameNotset"));

      authSchemeCB = IBISComponentFactory.createComboBox(new DefaultComboBoxModel<String>())
            .withName("AuthScheme");
      authSchemeCB.addItem(AUTH_SCHEME_BASIC_TEXT);
      authSchemeCB.addItem(AUTH_SCHEME_AUTO_TEXT);
      // The domain field is enabled only when the panel is editable, authentication is on and the
      // scheme is not basic; for example, choosing the auto scheme with authentication ticked
      // enables it.
      authSchemeCB.addItemListener(e -> {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            authDomainField.setEnabled(!isReadOnly()
                  && authRequiredCheckBox.isSelected()
                  && !authSchemeCB.getSelectedItemString().equals(AUTH_SCHEME_BASIC_TEXT));
         }
      });

      requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin"))
            .withName("RequireStaticLoginData");
      requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
            .withName("requireAliasAuthentication");

      ButtonGroup radioButtonGroup = new ButtonGroup();
      radioButtonGroup.add(requireStaticLoginDataRB);
      radioButtonGroup.add(requireAliasAuthenticationRB);

      // Static login is the default; showDataInternal overrides it from the stored IsAliasSelected
      // flag.
      requireStaticLoginDataRB.setSelected(true);
      requireStaticLoginDataRB.setEnabled(true);
      requireAliasAuthenticationRB.setEnabled(true);

      // Shared by both radio buttons: static login enables name and password, alias mode enables
      // the alias box and its browse button, so only the inputs of the chosen mode can be edited.
      ItemListener radioButtonListener = e -> {
         userNameField.setEnabled(requireStaticLoginDataRB.isSelected());
         passwordField.setEnabled(requireStaticLoginDataRB.isSelected());

         aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());

         aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
         aliasTextbox.setEditable(requireAliasAuthenticationRB.isSelected());
      };

      requireStaticLoginDataRB.addItemListener(radioButtonListener);
      requireAliasAuthenticationRB.addItemListener(radioButtonListener);

      IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
      staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

      IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
      aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

      DialogGroupPanel loginNameAndDomainPanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceConnectorUserCredentials.Title"));
      loginNameAndDomainPanel.addAsRow(requireStaticLoginDataRB, staticLoginDataContainerPanel);
      loginNameAndDomainPanel.addAsRow(requireAliasAuthenticationRB, aliasAuthenticationContainerPanel);

      panel.addAsRow("WebServiceConnectorAuthScheme", authSchemeCB);
      panel.addAsRow("WebServiceConnectorAuthDomain", authDomainField);
      panel.addAsRow(loginNameAndDomainPanel);

      return panel;
   }

   /**
    * Creates the user name and password fields that the listeners above refer to; it runs while
    * the auth panel is built, before any user event can reach those listeners.
    */
   private JPanel buildStaticLoginDataPanel() {
      DialogPanel staticLoginDataPanel = new DialogPanel();

      userNameField = IBISComponentFactory.createTextField()
            .withName("UserName");

      userNameField.setEditable(true);
      userNameField.setHint(BasePanel.getLangString("HintUserNameNotSet"));

      passwordField = IBISComponentFactory.createPasswordField()
            .withName("Password");
      passwordField.setEditable(true);
      passwordField.setDefaultHint();

      staticLoginDataPanel.addAsRow(new JLabel(BasePanel.getLangString("LoginName")), userNameField);
      staticLoginDataPanel.addAsRow(new JLabel(BasePanel.getLangString("Password")), passwordField);

      return staticLoginDataPanel;
   }

   /**
    * The alias widgets belong to ChooseAliasPanel; only references to its text box and browse
    * component are kept here for enabling and reading.
    */
   private JPanel buildAliasAuthenticationPanel() {
      ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
      this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
      this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
      return aliasAuthenticationPanel;
   }

   /**
    * Builds the asynchronous reply section and returns its wrapper panel, which carries the header
    * checkbox, an info button, a hint label and the reply-to URL field.
    */
   private JPanel createAsyncPanel() {

      CheckboxedGroupPanelWithInfoButton panel = new CheckboxedGroupPanelWithInfoButton(
            BasePanel.getLangString("WebServiceConnectorInvokeAsync"),
            BasePanel.getLangString("WebServiceConnectorInvokeAsync.Note.BaseInfo")) {

         public String getComponentName() {
            return "InvokeAsync";
         }
      };

      asyncResponseCB = panel.getCheckBox();
      // Ticking enables the URL field (unless read-only) and fills the default reply-to address if
      // the field is empty; every change then lets updateAsyncPanel recompute the hint and the
      // info text.
      asyncResponseCB.addItemListener(e -> {
         if (!isReadOnly()) {
            asyncResponseURLField.setEnabled(asyncResponseCB.isSelected());
         }
         if (asyncResponseCB.isSelected()) {
            initAsyncResponseURLFieldIfNeeded();
         }
         updateAsyncPanel();
      });

      asyncResponseInfoBalloonTip = panel.getInfoButton();

      asyncResponseHintLabel = new HintLabel();
      asyncResponseHintLabel.setVisible(false);
      panel.addAsRow(asyncResponseHintLabel);

      asyncResponseURLField = IBISComponentFactory.createTextField().withName("AsyncResponseURL");
      // Disabled until the async checkbox is ticked.
      asyncResponseURLField.setEnabled(false);
      panel.addAsRow("WebServiceConnectorInvokeAsync.URL", asyncResponseURLField);

      return panel.getWrapperPanel();
   }

   /**
    * Makes the chosen service and port current in the WSDL definition, then rebuilds the address
    * list from it. A WSDLException is shown, but the list is still rebuilt from whatever service
    * address the definition reports.
    */
   protected void servicePortSelected(ServicePortComboBoxItem selectedItem) {
      if (getEndpointProperties() == null) {
         return;
      }

      EndpointPropertiesWSDLDefinition wsdlDefinition = getWSDLDefinition();
      try {
         wsdlDefinition.setServiceAndPortToBeUsed(selectedItem.getServiceName(), selectedItem.getPortName());
      } catch (WSDLException e) {
         Tracer.warn(e);
         IBISMessage.getInstance().showError(new VelnonexException("Service/Port not found", e));
      }

      // In callback mode the placeholder goes first so it stays on top, followed by the WSDL
      // address for the new port.
      soapAddressField.removeAllItems();
      if (isCallbackCheckBox.isSelected()) {
         soapAddressField.addItem(ADDRESS_OVERWRITTEN_BY_REPLYTO);
      }
      soapAddressField.addItem(wsdlDefinition.getServiceAddress());

      // The remembered address and SOAP action belonged to the old port, so both are dropped.
      previousAddress = null;
      soapActionField.setText("");

      initAsyncResponseURLFieldIfNeeded();
   }

   /**
    * Writes the address shown in the combo into the WSDL definition when it is not empty and
    * differs from the definition's address, then refreshes the viewer so it shows the new address.
    * The placeholder maps to an empty string, so callback mode never overwrites the address; for
    * example, if the WSDL holds A and the user picks B, the definition is switched to B.
    */
   void checkIfSoapAddressFieldChanged() {
      if (getWSDLDefinition() != null && !getCurrentSOAPAddress().isEmpty()) {
         if (!getCurrentSOAPAddress().equals(getWSDLDefinition().getServiceAddress())) {
            Tracer.debug("updating address in WSDL");
            getWSDLDefinition().setServiceAddress(getCurrentSOAPAddress());
            updateWSDLViewerPanel();
         }
      }
   }

   /**
    * Ticking remembers the current address, locks the combo and the SSL button and shows the
    * placeholder at index 0; unticking removes the placeholder, restores the remembered address if
    * there is one and re-enables both controls unless the panel is read-only.
    */
   protected void handleCallbackCheckBoxValueChanged() {
      if (isCallbackCheckBox.isSelected()) {
         previousAddress = soapAddressField.getSelectedItem();
         soapAddressField.setEnabled(false);
         soapAddressField.insertItemAt(ADDRESS_OVERWRITTEN_BY_REPLYTO, 0);
         soapAddressField.setSelectedIndex(0);
         soapAddressSSLButton.setEnabled(false);
      } else {
         soapAddressField.removeItem(ADDRESS_OVERWRITTEN_BY_REPLYTO);
         if (previousAddress != null) {
            soapAddressField.setSelectedItem(previousAddress);
         }
         soapAddressField.setEnabled(!isReadOnly());
         soapAddressSSLButton.setEnabled(!isReadOnly());
      }
   }

   /**
    * Resets every widget and the location bookkeeping with the flag raised, so listeners fired by
    * these changes treat them as a programmatic reset.
    */
   @Override
   public void clear() {
      isDataBeingSetOrCleared = true;

      fileRadioButton.setSelected(false);
      urlRadioButton.setSelected(false);
      wsdlFileField.setText("");
      wsdlUrlField.setText("");
      viewer.clear();
      viewer.setFileName(null);
      viewer.setDocument(null);
      servicePortCB.removeAllItems();
      soapAddressField.removeAllItems();
      isCallbackCheckBox.setSelected(false);
      soapActionField.setText("");
      authRequiredCheckBox.setSelected(false);
      userNameField.setText("");
      passwordField.setText("");
      oAuth2AuthorizationConfigPanel.setSelected(false);
      asyncResponseCB.setSelected(false);
      asyncResponseURLField.setText("");
      asyncResponseHintLabel.setVisible(false);
      previousAddress = null;
      lastLoadedLocation = null;

      isDataBeingSetOrCleared = false;
   }

   /**
    * Read-only mode: every interactive control, including the OAuth2 checkbox and its content, is
    * disabled.
    */
   @Override
   protected void disableFields() {
      fileRadioButton.setEnabled(false);
      urlRadioButton.setEnabled(false);
      wsdlFileField.setEnabled(false);
      wsdlUrlField.setEnabled(false);
      loadWsdlButton.setEnabled(false);
      wsdlFileButton.setEnabled(false);
      uriOptionsMenuButton.setEnabled(false);
      servicePortCB.setEnabled(false);
      authSchemeCB.setEnabled(false);
      userNameField.setEnabled(false);
      passwordField.setEnabled(false);
      authDomainField.setEnabled(false);
      soapAddressField.setEnabled(false);
      soapAddressSSLButton.setEnabled(false);
      isCallbackCheckBox.setEnabled(false);
      soapActionField.setEnabled(false);
      authRequiredCheckBox.setEnabled(false);
      requireStaticLoginDataRB.setEnabled(false);
      requireAliasAuthenticationRB.setEnabled(false);
      oAuth2AuthorizationConfigPanel.getCheckBox().setEnabled(false);
      oAuth2AuthorizationConfigPanel.setContentEnabled(false);
      asyncResponseCB.setEnabled(false);
      asyncResponseURLField.setEnabled(false);
   }

   /**
    * Re-enables the controls; the async URL field is left alone because its state follows the
    * async checkbox, and the OAuth2 content follows its own checkbox.
    */
   @Override
   protected void enableFields() {
      fileRadioButton.setEnabled(true);
      urlRadioButton.setEnabled(true);
      wsdlFileField.setEnabled(true);
      wsdlUrlField.setEnabled(true);
      loadWsdlButton.setEnabled(true);
      wsdlFileButton.setEnabled(true);
      uriOptionsMenuButton.setEnabled(true);
      servicePortCB.setEnabled(true);
      authSchemeCB.setEnabled(true);
      userNameField.setEnabled(true);
      passwordField.setEnabled(true);
      authDomainField.setEnabled(true);
      soapAddressField.setEnabled(true);
      soapAddressSSLButton.setEnabled(true);
      isCallbackCheckBox.setEnabled(true);
      soapActionField.setEnabled(true);
      authRequiredCheckBox.setEnabled(true);
      requireStaticLoginDataRB.setEnabled(true);
      requireAliasAuthenticationRB.setEnabled(true);
      oAuth2AuthorizationConfigPanel.getCheckBox().setEnabled(true);
      oAuth2AuthorizationConfigPanel.setContentEnabledOrDisabled();
      asyncResponseCB.setEnabled(true);
   }

   /**
    * Copies the widgets into the endpoint property handler; nothing is written in read-only mode
    * or when there are no endpoint properties. Order matters at the end: the SOAP address is
    * synced into the WSDL definition before updateFromWSDLDefinition reads from it, and the SSL
    * settings are written last.
    */
   @Override
   public void saveData() {

      if (isReadOnly() || getEndpointProperties() == null) {
         return;
      }

      // Filled only when WSDL loading is disabled, by the SOAP body child element map; if it stays
      // empty the namespacesMap property is removed.
      Map<String, String> namespaces = new HashMap<>();

      IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();
      Tracer.debug("savePanel()");
      // For a file the stored WSDL location is only the plain file name while the original
      // location keeps the full path; for a URL both hold the URL text. An empty field leaves the
      // WSDL location as it was but still stores the empty original location.
      if (fileRadioButton.isSelected()) {
         if (!wsdlFileField.getText().isEmpty()) {
            getEndpointProperties().setWSDLLocation(StringUtil.getPlainFileName(wsdlFileField.getText()));
         }
         getEndpointProperties().setOriginalWSDLLocation(wsdlFileField.getText());
      } else if (urlRadioButton.isSelected()) {
         if (!wsdlUrlField.getText().isEmpty()) {
            getEndpointProperties().setWSDLLocation(wsdlUrlField.getText());
         }
         getEndpointProperties().setOriginalWSDLLocation(wsdlUrlField.getText());
      }

      if (isCallbackCheckBox.isSelected()) {
         endpointPropertyHandler.setProperty("isCallback", true);
      } else {
         endpointPropertyHandler.removeProperty("isCallback");
      }

      if (asyncResponseCB.isSelected()) {
         endpointPropertyHandler.setProperty("invokeAsync", true);
         endpointPropertyHandler.setProperty("invokeAsyncReplyTo", asyncResponseURLField.getText());
      } else {
         endpointPropertyHandler.removeProperty("invokeAsync");
         endpointPropertyHandler.removeProperty("invokeAsyncReplyTo");
      }

      // WsdlUseSoap is added only when no ClassName property exists; an existing ClassName leaves
      // the handler without it.
      if (!endpointPropertyHandler.containsProperty("ClassName")) {
         endpointPropertyHandler.setProperty("WsdlUseSoap", true);
      }

      // Auth is always written as true or false; the three branches below then set or clear the
      // credential properties for static login or alias, OAuth2, or none.
      endpointPropertyHandler.setProperty("Auth", authRequiredCheckBox.isSelected());
      if (authRequiredCheckBox.isSelected()) {
         endpointPropertyHandler.setProperty("isOAuth2Selected", false);
         endpointPropertyHandler.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
         if (requireAliasAuthenticationRB.isSelected()) {
            endpointPropertyHandler.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
            endpointPropertyHandler.removeProperty("Login");
            endpointPropertyHandler.removeProperty("Password");
         } else {
            endpointPropertyHandler.setProperty("Login", userNameField.getText());
            PasswordProperty passwordProperty = new PasswordProperty("Password", new String(passwordField.getPassword()));
            endpointPropertyHandler.setProperty(passwordProperty);
         }
         // Display texts map to the stored values "basic" and "auto"; any other text, such as a
         // custom scheme that showDataInternal put into the combo, is stored as shown.
         if (authSchemeCB.getSelectedItemString().equals(AUTH_SCHEME_BASIC_TEXT)) {
            endpointPropertyHandler.setProperty("AuthScheme", "basic");
         } else if (authSchemeCB.getSelectedItemString().equals(AUTH_SCHEME_AUTO_TEXT)) {
            endpointPropertyHandler.setProperty("AuthScheme", "auto");
         } else {
            endpointPropertyHandler.setProperty("AuthScheme", authSchemeCB.getSelectedItemString());
         }
         // The domain is kept only for non-basic schemes: with the auto scheme and domain text
         // "CORP", AuthDomain becomes "CORP", while with basic it becomes an empty string.
         endpointPropertyHandler.setProperty("AuthDomain", !authSchemeCB.getSelectedItemString()
               .equals(AUTH_SCHEME_BASIC_TEXT)
                     ? authDomainField.getText()
                     : "");
      } else if (oAuth2AuthorizationConfigPanel.isSelected()) {
         endpointPropertyHandler.setProperty("isOAuth2Selected", true);
         oAuth2AuthorizationConfigPanel.saveData(endpointPropertyHandler);
      } else {
         endpointPropertyHandler.removeProperty("IsAliasSelected");
         endpointPropertyHandler.removeProperty("Alias");
         endpointPropertyHandler.removeProperty("Login");
         endpointPropertyHandler.removeProperty("Password");
         endpointPropertyHandler.setProperty("AuthScheme", "");
         endpointPropertyHandler.setProperty("AuthDomain", "");
         endpointPropertyHandler.setProperty("isOAuth2Selected", false);
      }

      endpointPropertyHandler.setProperty("SOAPAction", soapActionField.getText());

      // Stored as decimal milliseconds text.
      endpointPropertyHandler.setProperty("UpdateTime", "" + System.currentTimeMillis());

      if (getWSDLDefinition() != null) {
         // Syncs an edited address first so updateFromWSDLDefinition copies the current address
         // into the endpoint properties.
         checkIfSoapAddressFieldChanged();

         boolean useAddressing = false;
         boolean useSecureConversation = false;
         boolean useTrust = false;
         boolean useSecurity = false;
         boolean disableWSDLLoading = false;

         getEndpointProperties().updateFromWSDLDefinition();

         if (getWSDLDefinition().getBinding() != null) {
            // The QOS flags are read from the binding looked up by the QName of the definition's
            // current binding; without a binding all flags stay false.
            Binding binding = (Binding) getWSDLDefinition().getQOSHelper()
                  .getBindingWithSync(getWSDLDefinition().getBinding().getQName());
            useAddressing = getWSDLDefinition().getQOSHelper().isAddressingEnabled(binding);
            useSecureConversation = getWSDLDefinition().getQOSHelper().isSecureConversationEnabled(binding);
            useTrust = getWSDLDefinition().getQOSHelper().isSTSIssuedTokenEnabled(binding);
            useSecurity = getWSDLDefinition().getQOSHelper().isSecurityEnabled(binding);
            // WSDL loading is disabled only when the WSDL has imports and none of addressing,
            // secure conversation, trust or security is enabled; for example, a WSDL with one
            // import and a plain binding gives true.
            disableWSDLLoading = !getWSDLDefinition().getDefinition().getImports().isEmpty() && !useAddressing
                  && !useSecureConversation && !useTrust && !useSecurity;
         }
         endpointPropertyHandler.setProperty("useAddressing", useAddressing);
         endpointPropertyHandler.setProperty("useSecureConversation", useSecureConversation);
         endpointPropertyHandler.setProperty("useTrust", useTrust);

         endpointPropertyHandler.setProperty("disableWSDLLoading", disableWSDLLoading);
         // With loading disabled, SOAP body child element data taken from the WSDL is stored as a
         // map property, which also fills the namespaces map; otherwise that cached entry is
         // removed.
         if (disableWSDLLoading) {
            endpointPropertyHandler.setProperty(
                  SOAPBodyChildElementsMap.getMapPropertyWithDataFromWSDL(getWSDLDefinition(), namespaces));
         } else {
            endpointPropertyHandler.removeProperty("SOAPBodyChildElementsInfoCache");
         }
      } else {
         // Without a WSDL definition the address from the combo is stored as ServerName, and the
         // callback placeholder is stored as an empty string.
         endpointPropertyHandler.setProperty("ServerName", getCurrentSOAPAddress());
      }

      if (!namespaces.isEmpty()) {
         endpointPropertyHandler.setProperty(MapProperty.valueOf("namespacesMap", namespaces));
      } else {
         endpointPropertyHandler.removeProperty("namespacesMap");
      }
      saveServerAuthenticationToModel(endpointPropertyHandler);
      saveClientAuthenticationToModel(endpointPropertyHandler);
   }

   /**
    * Three outcomes: an in-memory truststore without an alias is serialized, encoded and stored
    * with its option (KEY_FILE if unset); an alias is stored instead of the store; otherwise
    * server authentication is switched off and its properties removed. A failure while storing is
    * logged and shown, and properties written before it remain in the handler.
    */
   private void saveServerAuthenticationToModel(IBISPropertyHandler endpointPropertyHandler) {
      if (isServerAuthentication && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
         try {
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
               endpointPropertyHandler.setProperty("SSLAuthServer", true);
               // The truststore is serialized with a fixed password into an in-memory buffer, and
               // the encoded bytes are saved as text.
               trustStore.store(os, "velnonex".toCharArray());
               endpointPropertyHandler.setProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR,
                     new String(Encoder.encode(os.getInputStream())));
               endpointPropertyHandler.removeProperty("SSLTruststoreAlias");
            }
            if (StringUtil.isNotSet(serverAuthOption)) {
               serverAuthOption = KEY_FILE;
               endpointPropertyHandler.setProperty("SSLServerAuthOption", serverAuthOption);
            } else {
               endpointPropertyHandler.setProperty("SSLServerAuthOption", serverAuthOption);
            }
         } catch (Exception ex) {
            Tracer.error(ex);
            IBISMessage.getInstance().showError(this, ex);
         }
      } else if (isServerAuthentication && StringUtil.isSet(trustStoreAlias)) {
         endpointPropertyHandler.setProperty("SSLAuthServer", true);
         endpointPropertyHandler.setProperty("SSLTruststoreAlias", trustStoreAlias);
         endpointPropertyHandler.setProperty("SSLServerAuthOption", serverAuthOption);
         endpointPropertyHandler.removeProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR);
      } else {
         endpointPropertyHandler.setProperty("SSLAuthServer", false);
         endpointPropertyHandler.removeProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty("SSLTruststoreAlias");
         endpointPropertyHandler.removeProperty("SSLServerAuthOption");
      }

   }

   /**
    * Same three outcomes as for the server side, but the store branch also saves the key store
    * password and writes the encoded store under both the key store key and the key key; alias
    * mode and the off case remove all three.
    */
   private void saveClientAuthenticationToModel(IBISPropertyHandler endpointPropertyHandler) {
      if (isClientAuthentication && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
         endpointPropertyHandler.setProperty(
               new PasswordProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR, keyStorePassword));
         try {
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
               endpointPropertyHandler.setProperty("SSLAuthClient", true);
               // The key store is serialized with its own password, which is also saved above,
               // before the encoded bytes are read back from the buffer.
               keyStore.store(os, keyStorePassword.toCharArray());
               endpointPropertyHandler.setProperty(SSL_KEYSTORE_REMOTE_CONNECTOR,
                     new String(Encoder.encode(os.getInputStream())));
               endpointPropertyHandler.setProperty(SSL_KEY_REMOTE_CONNECTOR,
                     new String(Encoder.encode(os.getInputStream())));
               endpointPropertyHandler.removeProperty("SSLKeystoreAlias");
            }
            if (StringUtil.isNotSet(clientAuthOption)) {
               clientAuthOption = KEY_FILE;
               endpointPropertyHandler.setProperty("SSLClientAuthOption", clientAuthOption);
            } else {
               endpointPropertyHandler.setProperty("SSLClientAuthOption", clientAuthOption);
            }
         } catch (Exception ex) {
            Tracer.error(ex);
            IBISMessage.getInstance().showError(this, ex);
         }

      } else if (isClientAuthentication && StringUtil.isSet(keystoreAlias)) {
         endpointPropertyHandler.setProperty("SSLAuthClient", true);
         endpointPropertyHandler.setProperty("SSLKeystoreAlias", keystoreAlias);
         endpointPropertyHandler.setProperty("SSLClientAuthOption", clientAuthOption);
         endpointPropertyHandler.removeProperty(SSL_KEYSTORE_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty(SSL_KEY_REMOTE_CONNECTOR);
      } else {
         endpointPropertyHandler.removeProperty(SSL_KEYSTORE_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty(SSL_KEY_REMOTE_CONNECTOR);
         endpointPropertyHandler.removeProperty("SSLKeystoreAlias");
         endpointPropertyHandler.removeProperty("SSLClientAuthOption");
         endpointPropertyHandler.setProperty("SSLAuthClient", false);
      }
   }

   /**
    * Fills the widgets with the flag raised; without endpoint properties nothing changes and the
    * widgets keep their current content.
    */
   @Override
   public void showData() {
      isDataBeingSetOrCleared = true;

      if (getEndpointProperties() != null) {
         showDataInternal();
      }

      isDataBeingSetOrCleared = false;
   }

   /**
    * Fills the widgets from the endpoint properties, loads the WSDL through
    * updateFieldsFromWSDLDefinition, then restores the authentication widgets and rebuilds the SSL
    * state from scratch.
    */
   private void showDataInternal() {

      IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();
      String originalWSDLLocation = getEndpointProperties().getOriginalWSDLLocation();
      // A non-empty file location selects the file source; anything else, an empty location
      // included, selects the URL source with that text.
      if (!originalWSDLLocation.isEmpty() && StringUtil.isFileLocation(originalWSDLLocation)) {
         fileRadioButton.setSelected(true);
         wsdlFileField.setText(originalWSDLLocation);
         wsdlUrlField.setText("");
      } else {
         urlRadioButton.setSelected(true);
         wsdlFileField.setText("");
         wsdlUrlField.setText(originalWSDLLocation);
      }
      soapActionField.setText(endpointPropertyHandler.getProperty("SOAPAction", ""));
      soapActionField.setVisible(!soapActionField.getText().isEmpty());
      soapActionFieldLabel.setVisible(!soapActionField.getText().isEmpty());
      // Asynchronous replies are offered only with useMetro: then the stored flag and reply-to URL
      // are shown, or the default reply-to URL when the flag is off. Without it the checkbox is
      // unticked and disabled, and the field still gets the default URL.
      if (endpointPropertyHandler.getBoolProperty("useMetro", false)) {
         if (endpointPropertyHandler.getBoolProperty("invokeAsync", false)) {
            asyncResponseCB.setSelected(true);
            asyncResponseURLField.setText(endpointPropertyHandler.getProperty("invokeAsyncReplyTo", ""));
         } else {
            asyncResponseCB.setSelected(false);
            asyncResponseURLField.setText(getDefaultReplyToURL());
         }
         asyncResponseCB.setEnabled(true);
      } else {
         asyncResponseCB.setSelected(false);
         asyncResponseCB.setEnabled(false);
         asyncResponseURLField.setText(getDefaultReplyToURL());
      }

      updateFieldsFromWSDLDefinition();

      // When the WSDL is undefined or yields no SOAP ports, the stored endpoint address is offered
      // as the only way to show an address.
      if ((getEndpointProperties().isWSDLUndefined() || servicePortCB.getItemCount() == 0)
            && StringUtil.isSet(getEndpointProperties().getEndpointAddress())) {
         soapAddressField.addItem(getEndpointProperties().getEndpointAddress());
         soapAddressField.setSelectedItem(getEndpointProperties().getEndpointAddress());
      }

      // Only ticks: a missing or false flag leaves the checkbox unchanged. Ticking triggers
      // handleCallbackCheckBoxValueChanged, which adds the placeholder.
      if (endpointPropertyHandler.getBoolProperty("isCallback", false)) {
         if (!isCallbackCheckBox.isSelected()) {
            isCallbackCheckBox.setSelected(true);
         }
      }

      // Both credential sets are loaded whichever mode is active, and the radio buttons are set
      // before the auth checkbox so its listener enables the inputs for the right mode.
      userNameField.setText(endpointPropertyHandler.getProperty("Login", ""));
      passwordField.setText(endpointPropertyHandler.getProperty("Password", ""));
      aliasTextbox.setText(endpointPropertyHandler.getProperty("Alias", ""));
      requireStaticLoginDataRB.setSelected(!endpointPropertyHandler.getBoolProperty("IsAliasSelected", false));
      requireAliasAuthenticationRB.setSelected(endpointPropertyHandler.getBoolProperty("IsAliasSelected"));
      authRequiredCheckBox.setSelected(endpointPropertyHandler.getBoolProperty("Auth", false));

      authDomainField.setText(endpointPropertyHandler.getProperty("AuthDomain", ""));
      // May be null; "auto".equalsIgnoreCase(null) is false and the not-set check stops the second
      // branch, so a missing or basic scheme leaves the combo's current selection.
      String authScheme = endpointPropertyHandler.getProperty("AuthScheme");
      oAuth2AuthorizationConfigPanel.setSelected(endpointPropertyHandler.getBoolProperty("isOAuth2Selected", false));
      oAuth2AuthorizationConfigPanel.setData(endpointPropertyHandler);

      if ("auto".equalsIgnoreCase(authScheme)) {
         authSchemeCB.setSelectedItem(AUTH_SCHEME_AUTO_TEXT);
      } else if (StringUtil.isSet(authScheme) && !authScheme.equalsIgnoreCase("basic")) {
         // The combo is made editable for a moment because a non-editable JComboBox ignores
         // setSelectedItem for a value that is not in its model; this lets a custom scheme be
         // shown and later saved as is.
         authSchemeCB.setEditable(true);
         authSchemeCB.setSelectedItem(authScheme);
         authSchemeCB.setEditable(false);
      }

      // Enabling is refreshed only after every value is in place, and the source card is switched
      // to match the radio button chosen above.
      enableOrDisableAuthFields();
      wsdlSrcRadioButtonClicked();
      // SSL state is cleared before reading, so fields from an endpoint shown earlier cannot
      // survive; alias mode needs an alias, an option property and that option equal to
      // ALIAS_TEXT, otherwise an encoded store is loaded if present.
      isServerAuthentication = false;
      trustStore = null;
      trustStoreAlias = null;
      serverAuthOption = null;
      isClientAuthentication = false;
      keyStore = null;
      keyStorePassword = null;
      keystoreAlias = null;
      clientAuthOption = null;
      String trustStorePropertyValue = endpointPropertyHandler.getProperty(SSL_TRUSTSTORE_REMOTE_CONNECTOR);
      if (StringUtil.isSet(endpointPropertyHandler.getProperty("SSLTruststoreAlias"))
              && endpointPropertyHandler.containsProperty("SSLServerAuthOption")
              && ALIAS_TEXT.equalsIgnoreCase(endpointPropertyHandler.getProperty("SSLServerAuthOption"))) {
         isServerAuthentication = true;
         trustStoreAlias = endpointPropertyHandler.getProperty("SSLTruststoreAlias", "");
         serverAuthOption = endpointPropertyHandler.getProperty("SSLServerAuthOption", "");
      } else if (StringUtil.isSet(trustStorePropertyValue)) {
         loadTrustStore(trustStorePropertyValue, endpointPropertyHandler);
      }

      String keyStorePropertyValue = endpointPropertyHandler.getProperty(SSL_KEYSTORE_REMOTE_CONNECTOR);
      if (StringUtil.isSet(endpointPropertyHandler.getProperty("SSLKeystoreAlias"))
              && endpointPropertyHandler.containsProperty("SSLClientAuthOption")
              && ALIAS_TEXT.equalsIgnoreCase(endpointPropertyHandler.getProperty("SSLClientAuthOption"))) {
         isClientAuthentication = true;
         keystoreAlias = endpointPropertyHandler.getProperty("SSLKeystoreAlias", "");
         clientAuthOption = endpointPropertyHandler.getProperty("SSLClientAuthOption", "");
      } else if (StringUtil.isSet(keyStorePropertyValue)) {
         loadKeyStore(keyStorePropertyValue, endpointPropertyHandler);
      }
   }

   /**
    * Decodes the stored text and loads it as a JKS key store; the option defaults to KEY_FILE when
    * missing. Failures are logged and shown as a warning.
    */
   private void loadKeyStore(String keyStorePropertyValue, IBISPropertyHandler endpointPropertyHandler) {
      try {
         isClientAuthentication = true;
         keyStore = KeyStore.getInstance("jks");
         keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
         keyStorePassword = endpointPropertyHandler.getProperty(SSL_KEYSTORE_PASSWORD_REMOTE_CONNECTOR, "");
         clientAuthOption = endpointPropertyHandler.getProperty("SSLClientAuthOption", KEY_FILE);
      } catch (Exception ex) {
         Tracer.error(ex);
         IBISMessage.getInstance().showWarning(this, ex);
      }
   }

   /**
    * Truststore counterpart of loadKeyStore, with the same KEY_FILE default for the option and the
    * same warning on failure.
    */
   private void loadTrustStore(String trustStorePropertyValue, IBISPropertyHandler endpointPropertyHandler) {
      try {
         isServerAuthentication = true;
         trustStore = KeyStore.getInstance("jks");
         trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
         serverAuthOption = endpointPropertyHandler.getProperty("SSLServerAuthOption", KEY_FILE);
      } catch (Exception ex) {
         Tracer.error(ex);
         IBISMessage.getInstance().showWarning(this, ex);
      }
   }

   /**
    * Appends "Callback" to the default listener service address from the WSDL definition, so an
    * address ending in "/Orders" gives "/OrdersCallback"; without a definition or an address the
    * result is an empty string.
    */
   private String getDefaultReplyToURL() {
      if (getEndpointProperties() != null && getEndpointProperties().getWSDLDefinition() != null) {
         String address = getEndpointProperties().getWSDLDefinition().getDefaultListenerServiceAddress();
         if (StringUtil.isSet(address)) {
            return address + "Callback";
         }
      }

      return "";
   }

   /**
    * When editable, the scheme, login fields, radio buttons and domain follow the auth checkbox,
    * the login fields also need static mode and the domain a non-basic scheme. In read-only mode
    * they are all disabled, together with the alias widgets and the async checkbox.
    */
   void enableOrDisableAuthFields() {
      if (!isReadOnly()) {
         authSchemeCB.setEnabled(authRequiredCheckBox.isSelected());
         userNameField.setEnabled(authRequiredCheckBox.isSelected() && requireStaticLoginDataRB.isSelected());
         passwordField.setEnabled(authRequiredCheckBox.isSelected() && requireStaticLoginDataRB.isSelected());
         requireAliasAuthenticationRB.setEnabled(authRequiredCheckBox.isSelected());
         requireStaticLoginDataRB.setEnabled(authRequiredCheckBox.isSelected());
         authDomainField.setEnabled(authRequiredCheckBox.isSelected()
               && !AUTH_SCHEME_BASIC_TEXT.equals(authSchemeCB.getSelectedItemString()));
      } else {
         authSchemeCB.setEnabled(false);
         authDomainField.setEnabled(false);
         userNameField.setEnabled(false);
         passwordField.setEnabled(false);
         aliasTextbox.setEnabled(false);
         aliasBrowsableTextComponent.getBrowseButton().setEnabled(false);
         requireAliasAuthenticationRB.setEnabled(false);
         requireStaticLoginDataRB.setEnabled(false);
         asyncResponseCB.setEnabled(false);
      }
   }

   /**
    * OAuth2 and HTTP authentication exclude each other: selecting OAuth2 unticks the auth checkbox
    * and disables its panel, but keeps that checkbox enabled so ticking it can switch back, which
    * in turn deselects OAuth2.
    */
   private JPanel createOAuth2AuthorizationPanel() {
      oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel("Web Services Connector");
      oAuth2AuthorizationConfigPanel.addItemListener(e -> {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            authRequiredCheckBox.setSelected(false);
            authenticationNoListenerPanel.setEnabled(false);
            authRequiredCheckBox.setEnabled(true);
         } else {
            authenticationNoListenerPanel.setEnabled(true);
         }
      });
      return oAuth2AuthorizationConfigPanel;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source.equals(loadWsdlButton)) {
         // Loading replaces the WSDL in the endpoint properties, and the following call rebuilds
         // the service/port and address widgets from it.
         loadExternalWsdl();
         updateFieldsFromWSDLDefinition();
      } else if (source.equals(wsdlFileButton)) {
         chooseFile();
      } else if (source.equals(soapAddressSSLButton)) {
         showSSLDialog();
      } else {
         wsdlSrcRadioButtonClicked();
      }
   }

   /**
    * Opens a file chooser filtered to WSDL files, preselecting the current path if that file
    * exists; after a file is approved, the WSDL is loaded and the widgets refreshed right away.
    */
   private void chooseFile() {
      Tracer.debug("chooseFile()");
      IBISFileChooser fileChooser = new IBISFileChooser(BasePanel.getLangString("WebServiceConnectorSelectWsdlFile"));
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setFileFilter(new IBISFileFilter(".wsdl", BasePanel.getLangString("WSDLDefinitionPanel.WSDLFileDescription")));

      File file = new File(wsdlFileField.getText());
      if (file.exists()) {
         fileChooser.setSelectedFile(file);
      }
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         wsdlFileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
         loadExternalWsdl();
         updateFieldsFromWSDLDefinition();
      }
   }

   /**
    * Rebuilds the service/port list, the address list, the viewer and the async panel from the
    * current WSDL definition. A parse error is shown and handled like a missing definition, which
    * empties the lists and the viewer. The address is captured first so a user-edited address can
    * be kept after the list is rebuilt.
    */
   private void updateFieldsFromWSDLDefinition() {
      final String previousSOAPAddress = getCurrentSOAPAddress();

      boolean wsdlContainsErrors = false;
      if (getEndpointProperties() != null) {
         try {
            getWSDLDefinitionThrowing();
         } catch (WSDLException e) {
            IBISMessage.getInstance().showError(e);
            wsdlContainsErrors = true;
         }
      }

      if (getEndpointProperties() == null || getWSDLDefinition() == null || wsdlContainsErrors) {
         viewer.clear();
         viewer.setFileName(null);
         servicePortCB.removeAllItems();
         soapAddressField.removeAllItems();
         // In callback mode the placeholder is put back so the emptied combo still shows that the
         // reply-to address is used.
         if (isCallbackCheckBox.isSelected()) {
            soapAddressField.addItem(ADDRESS_OVERWRITTEN_BY_REPLYTO);
         }
         resetAsyncPanel();
      } else {
         // Lists every SOAP service/port, then selects the definition's current pair or else the
         // first entry. The lookup item is built with an empty SOAP version, which still matches
         // because equality ignores the version.
         servicePortCB.setModel(new DefaultComboBoxModel<>(
               assembleServicePortComboBoxItems().toArray(new ServicePortComboBoxItem[] {})));

         ServicePortComboBoxItem servicePortToSelect = null;

         QName serviceNameToSelect = getWSDLDefinition().getService() != null
               ? getWSDLDefinition().getService().getQName()
               : null;
         if (serviceNameToSelect != null) {
            String portNameToSelect = getWSDLDefinition().getPort() != null ? getWSDLDefinition().getPort().getName()
                  : null;
            if (portNameToSelect != null) {
               servicePortToSelect = new ServicePortComboBoxItem(serviceNameToSelect, portNameToSelect, "");
            }
         }
         if (servicePortToSelect != null) {
            servicePortCB.setSelectedItem(servicePortToSelect);
         } else if (servicePortCB.getItemCount() > 0) {
            servicePortCB.setSelectedIndex(0);
         }

         // Called explicitly so the address list matches the selected pair even if replacing the
         // model fired no selection event.
         if (servicePortCB.getSelectedItem() != null) {
            servicePortSelected(servicePortCB.getSelectedItem());
         }

         // Keeps a custom address on a reload from the same location or on the first load, when
         // callback is off and the address differs from the WSDL one. For example, with WSDL
         // address A and custom B, the list [A] becomes [A, B], B is selected, then A is moved to
         // the end, giving [B, A]. A is read before B is selected because selecting B writes B
         // into the definition.
         if ((getCurrentLocationId().equals(lastLoadedLocation) || StringUtil.isNotSet(lastLoadedLocation))
               && !isCallbackCheckBox.isSelected() && !previousSOAPAddress.equals(getWSDLDefinition().getServiceAddress())
               && !previousSOAPAddress.isEmpty()) {
            final String originalWSDLSOAPAddress = getWSDLDefinition().getServiceAddress();
            Tracer.debug("adding SOAPAddress from WSDL as CB item");
            soapAddressField.addItem(previousSOAPAddress);
            soapAddressField.setSelectedItem(previousSOAPAddress);
            soapAddressField.removeItem(originalWSDLSOAPAddress);
            soapAddressField.addItem(originalWSDLSOAPAddress);
         }

         soapAddressField.setEditable(!isReadOnly());

         updateWSDLViewerPanel();

         updateAsyncPanel();
      }

      // Updated in both branches, so a failed load also counts as the last location.
      lastLoadedLocation = getCurrentLocationId();
   }

   /**
    * Collects one entry for each port whose binding has a SOAP version, so other bindings never
    * appear. Entries are sorted case-insensitively by service local name, then SOAP version, then
    * port name; for example, service "a" comes before "B", and for the same service version "1.1"
    * comes before "1.2".
    */
   private List<ServicePortComboBoxItem> assembleServicePortComboBoxItems() {
      List<ServicePortComboBoxItem> items = new ArrayList<>();
      Map<QName, Service> services = getWSDLDefinition().getDefinition().getServices();
      for (Service service : services.values()) {
         Map<String, Port> ports = service.getPorts();
         for (Port port : ports.values()) {
            String soapVersion = DefinitionUtil.getSOAPVersion(port.getBinding());
            if (soapVersion != null) {
               items.add(new ServicePortComboBoxItem(service.getQName(), port.getName(), soapVersion));
            }
         }
      }

      Collections.sort(items, (o1, o2) -> {
         if (o1.getServiceName() != null && o2.getServiceName() != null) {
            int compareResult = String.CASE_INSENSITIVE_ORDER.compare(o1.getServiceName().getLocalPart(),
                  o2.getServiceName().getLocalPart());
            if (compareResult != 0) {
               return compareResult;
            }
         }
         int compareResult = String.CASE_INSENSITIVE_ORDER.compare(o1.getSoapVersion(), o2.getSoapVersion());
         if (compareResult != 0) {
            return compareResult;
         }
         return String.CASE_INSENSITIVE_ORDER.compare(o1.getPortName(), o2.getPortName());
      });

      return items;
   }

   /**
    * Needs a non-null WSDL definition. The locators let the viewer resolve imported WSDL and
    * external schemas; the WSDL view gets the definition object, any other view the raw WSDL
    * document.
    */
   private void updateWSDLViewerPanel() {
      viewer.getWSDLComponent().setWSDLLocator(getWSDLDefinition().getWSDLLocator());
      viewer.getWSDLComponent().setExternalXsdLocator(getWSDLDefinition().getXsdLocator().getExternalXsdLocator());
      if (viewer.getActiveComponent() == viewer.getWSDLComponent()) {
         viewer.setData(getWSDLDefinition(), MimeTypes.wsdlMimeType);
      } else {
         viewer.setData(getWSDLDefinition().getWSDLDocument(), MimeTypes.wsdlMimeType);
      }
   }

   /**
    * Fills the default reply-to URL only when the checkbox is enabled and the field is empty, so a
    * typed URL is never overwritten.
    */
   private void initAsyncResponseURLFieldIfNeeded() {
      if (asyncResponseCB.isEnabled() && asyncResponseURLField.getText().isEmpty()) {
         asyncResponseURLField.setText(getDefaultReplyToURL());
      }
   }

   /**
    * Decides whether async replies can be offered. Without useMetro, or with a binding that does
    * not use addressing or that requires anonymous responses, they are marked unsupported. A
    * binding that requires some non-anonymous responses forces the checkbox on (except while data
    * is being set or cleared) and locks it; plain addressing just adds an info note. Without a
    * WSDL binding the panel is reset.
    */
   private void updateAsyncPanel() {
      asyncResponseCB.setEnabled(!isReadOnly());

      if (getEndpointProperties() != null
            && !getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("useMetro", false)) {
         setAsyncResponseNotSupported("WebServiceConnectorInvokeAsync.Note.NotUsingMetro");
         return;
      }

      if (getWSDLDefinition() != null && getWSDLDefinition().getBinding() != null) {
         QName bindingQName = getWSDLDefinition().getBinding().getQName();
         if (getWSDLDefinition().getQOSHelper().isAddressingEnabled(bindingQName)) {
            if (getWSDLDefinition().getQOSHelper().isBindingWithAnonymousResponseRequired(bindingQName)) {
               setAsyncResponseNotSupported("WebServiceConnectorInvokeAsync.Note.NoNonAnonymousResponses");
            } else if (getWSDLDefinition().getQOSHelper()
                  .isBindingWithSomeNonAnonymousResponseRequirement(bindingQName)) {
               if (!isDataBeingSetOrCleared) {
                  asyncResponseCB.setSelected(true);
               }
               asyncResponseCB.setEnabled(false);
               setAsyncResponseSupported("WebServiceConnectorInvokeAsync.Note.NonAnonymousResponsesRequired");
            } else {
               setAsyncResponseSupported("WebServiceConnectorInvokeAsync.Note.JustUsingAddressing");
            }
         } else {
            setAsyncResponseNotSupported("WebServiceConnectorInvokeAsync.Note.NotUsingAddressing");
         }
      } else {
         resetAsyncPanel();
      }
   }

   /**
    * Resets the hint and the info text without giving a reason.
    */
   private void resetAsyncPanel() {
      setAsyncResponseNotSupported(null);
   }

   /**
    * The warning hint is shown only when async is ticked and a reason is given, so an async
    * setting that cannot work is pointed out; the info balloon then shows only the base text.
    */
   private void setAsyncResponseNotSupported(String reasonKey) {
      if (!asyncResponseCB.isSelected() || reasonKey == null) {
         asyncResponseHintLabel.setVisible(false);
      } else {
         asyncResponseHintLabel.setDescription(BasePanel.getLangString(reasonKey));
         asyncResponseHintLabel.setVisible(true);
      }
      asyncResponseInfoBalloonTip.setBalloonTipText(getAsyncResponseInfoText(null));
   }

   /**
    * Hides any warning and adds the reason to the info balloon.
    */
   private void setAsyncResponseSupported(String reasonKey) {
      asyncResponseHintLabel.setVisible(false);
      asyncResponseInfoBalloonTip.setBalloonTipText(getAsyncResponseInfoText(reasonKey));
   }

   /**
    * Base note, then on a new line the specific note when a key is given.
    */
   private String getAsyncResponseInfoText(String specificInfoKey) {
      StringBuilder infoString = new StringBuilder("");
      infoString.append(BasePanel.getLangString("WebServiceConnectorInvokeAsync.Note.BaseInfo"));
      if (specificInfoKey != null) {
         infoString.append("\n");
         infoString.append(BasePanel.getLangString(specificInfoKey));
      }
      return infoString.toString();
   }

   /**
    * Reports a malformed URL with the URL text the user typed; any other failure is shown as is.
    * Without endpoint properties nothing is loaded.
    */
   private void loadExternalWsdl() {
      if (getEndpointProperties() != null) {
         try {
            loadExternalWsdlThrowing();
         } catch (MalformedURLException ex) {
            Tracer.error("getWsdl: ", ex);
            IBISMessage.getInstance().showError(new VelnonexException("MalformedUrlWithParam", wsdlUrlField.getText()));
         } catch (Exception ex) {
            Tracer.error("getWsdl: ", ex);
            IBISMessage.getInstance().showError(ex);
         }
      }
   }

   /**
    * A file source must be an existing regular file; its URI becomes the WSDL document and its
    * bare name the WSDL location. A URL source is fetched through the server. An empty field loads
    * nothing.
    */
   private void loadExternalWsdlThrowing() throws WSDLException, VelnonexException, MalformedURLException {
      if (fileRadioButton.isSelected()) {
         if (!wsdlFileField.getText().isEmpty()) {
            File file = new File(wsdlFileField.getText());
            if (!file.exists() || !file.isFile()) {
               throw new VelnonexException("FileDoesNotExist", wsdlFileField.getText());
            }
            getEndpointProperties().setWSDLDocument(file.toURI());
            getEndpointProperties().setWSDLLocation(file.getName());
         }
      } else if (urlRadioButton.isSelected()) {
         if (!wsdlUrlField.getText().isEmpty()) {
            Document wsdlDocument = readExternalWsdlViaServer(wsdlUrlField.getText());
            getEndpointProperties().setWSDLDocument(wsdlDocument);
         }
      }
   }

   /**
    * Saves the panel first so the serialized property handler sent to the server carries the
    * current settings, SSL included. The URL object is built only to throw MalformedURLException
    * for bad text before any download. Relative locations in the downloaded document are rewritten
    * against the URL so its imports can still be resolved.
    */
   private Document readExternalWsdlViaServer(String url) throws MalformedURLException, VelnonexException {
      if (getEndpointProperties() == null) {
         return null;
      }
      saveData();
      IBISPropertyHandler endpointPropertyHandler = getEndpointProperties().getEndpointPropertyHandler();
      Tracer.debug("readExternalWsdlViaServer: url = " + url);
      new URL(url);
      endpointPropertyHandler.setProperty("WsdlUrl", url);
      FastByteArrayOutputStream out = new FastByteArrayOutputStream();
      IBISClient.getInstance().downloadFile(CurrentUser.getName(), endpointPropertyHandler.saveToString(), "wsdlUrl", out);
      Document wsdlDocument = XmlUtil.getDocument(new BufferedInputStream(out.getInputStream()));
      WSDLDefinitionUtil.adaptRelativeLocations(wsdlDocument, url);
      return wsdlDocument;
   }

   /**
    * Shows the card for the selected source and, when editable, enables only that source's input
    * and the URL options for the URL source; with neither radio selected the card is left as it
    * is.
    */
   private void wsdlSrcRadioButtonClicked() {
      if (fileRadioButton.isSelected()) {
         wsdlDataCardLayoutPanel.showCard(FILE_PANEL_CARD);
      } else if (urlRadioButton.isSelected()) {
         wsdlDataCardLayoutPanel.showCard(URL_PANEL_CARD);
      }
      if (!isReadOnly()) {
         wsdlFileField.setEnabled(fileRadioButton.isSelected());
         wsdlUrlField.setEnabled(urlRadioButton.isSelected());
         uriOptionsMenuButton.setEnabled(urlRadioButton.isSelected());
      }
   }

   /**
    * Passes a snapshot of both SSL sides to the dialog and copies the result back only when the
    * dialog was not cancelled. The flags and key store password are always taken over, while
    * stores, aliases and options are taken only if the returned data is SSLConnectionData.
    */
   void showSSLDialog() {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("showSSLDialog()");
      }
      SSLConnectionData connectionData = new SSLConnectionData();
      connectionData.setServerAuth(isServerAuthentication);
      connectionData.setServerTrustStore(trustStore);
      connectionData.setTrustStoreAlias(trustStoreAlias);
      connectionData.setServerAliasOption(serverAuthOption);
      connectionData.setClientAuth(isClientAuthentication);
      connectionData.setClientKeyStore(keyStore);
      connectionData.setClientKeyStorePassword(keyStorePassword);
      connectionData.setKeyStoreAlias(keystoreAlias);
      connectionData.setClientAliasOption(clientAuthOption);
      SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
      configDialog.setVisible(true);
      if (!configDialog.isCanceled()) {
         ConnectionData newConnectionData = configDialog.getConnectionData();
         isServerAuthentication = newConnectionData.isServerAuth();
         isClientAuthentication = newConnectionData.isClientAuth();
         keyStorePassword = newConnectionData.getClientKeyStorePassword();
         if (newConnectionData instanceof SSLConnectionData) {
            trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
            trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
            serverAuthOption = newConnectionData.getServerAliasOption();
            keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
            keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
            clientAuthOption = newConnectionData.getClientAliasOption();
         }
      }
   }

   /**
    * The callback placeholder counts as no address, so callers see an empty string instead of the
    * display text.
    */
   private String getCurrentSOAPAddress() {
      String currentAddress = soapAddressField.getSelectedItemString();
      if (currentAddress.equals(ADDRESS_OVERWRITTEN_BY_REPLYTO)) {
         currentAddress = "";
      }
      return currentAddress;
   }

   /**
    * Text of the selected source's field, or an empty string when no source is selected.
    */
   private String getCurrentLocationId() {
      String locationId = "";
      if (fileRadioButton.isSelected()) {
         locationId = wsdlFileField.getText();
      } else if (urlRadioButton.isSelected()) {
         locationId = wsdlUrlField.getText();
      }
      return locationId;
   }

   /**
    * Entry of the service/port combo. Equality and hash use only service QName and port name, so
    * an item built without a SOAP version still matches a listed one; toString shows, for example,
    * "Orders / OrdersPort (SOAP 1.1)".
    */
   static class ServicePortComboBoxItem {

      private final QName serviceQName;
      private final String portName;
      private final String soapVersion;

      public ServicePortComboBoxItem(QName serviceQName, String portName, String soapVersion) {
         this.serviceQName = serviceQName;
         // Null port name and SOAP version become empty strings so sorting and display need no
         // null checks for them; the service QName is kept as given.
         this.portName = portName != null ? portName : "";
         this.soapVersion = (soapVersion != null ? soapVersion : "");
      }

      public QName getServiceName() {
         return serviceQName;
      }

      public String getPortName() {
         return portName;
      }

      public String getSoapVersion() {
         return soapVersion;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((portName == null) ? 0 : portName.hashCode());
         result = prime * result + ((serviceQName == null) ? 0 : serviceQName.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         ServicePortComboBoxItem other = (ServicePortComboBoxItem) obj;
         if (portName == null) {
            if (other.portName != null)
               return false;
         } else if (!portName.equals(other.portName))
            return false;
         if (serviceQName == null) {
            if (other.serviceQName != null)
               return false;
         } else if (!serviceQName.equals(other.serviceQName))
            return false;
         return true;
      }

      @Override
      public String toString() {
         return serviceQName.getLocalPart() + " / " + portName + " (SOAP " + soapVersion + ')';
      }
   }

}

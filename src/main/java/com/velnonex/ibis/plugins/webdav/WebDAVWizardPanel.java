/*
 * Swing wizard panel that edits a WebDAV connector's settings stored in a ModulePropertyHandler
 * model. initializePanel builds the settings, authentication, error, test and permission groups,
 * and prepareComponents then copies model properties into those widgets, so it expects the widgets
 * to exist already. validatePanel checks the URL, method and alias before savePanel writes every
 * widget value back under its property key. SSL settings have no widget of their own: they live in
 * fields that the prepare*Component methods load, that SSLConfigListener replaces after its dialog
 * closes, and that the two save*SideAuthentication methods write back.
 */
package com.velnonex.ibis.plugins.webdav;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.IBISAuthenticationStaticPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class WebDAVWizardPanel extends ConnectorWizardBasePanel implements ActionListener
{
   /**
    * Option value that marks SSL server or client authentication as alias-based; the prepare
    * methods compare it case-insensitively and also use it as the default option in alias mode.
    */
   public final static String ALIAS_TEXT = "aliasText";

   private static IBISTracer Tracer = IBISTracer.getTracer(WebDAVWizardPanel.class);
   /**
    * Index 0 ("BASIC") is the default when the model has no auth method; index 1 ("NT") is the
    * only method that makes the domain field editable and keeps webdav.Domain on save.
    */
   private static final String[] AUTH_METHODS = { "BASIC", "NT" };
   /**
    * Choices for the editable method combo; when a stored method is not one of these entries,
    * prepareComponents sees index -1 and falls back to index 0.
    */
   private static final String[] WEBDAV_METHODS = { "GET", "POST", "PUT", "COPY",
                                                    "MOVE", "DELETE", "MKCOL", "SEARCH",
                                                    "PROPFIND", "PROPPATCH", "LOCK", "UNLOCK"};

   /**
    * Widgets created by the create*Panel methods; prepareComponents, validatePanel and savePanel
    * all depend on these fields being assigned first.
    */
   private IBISJTextField urlField;
   private IBISJCheckBox sendInputMessageBox;
   private IBISPropertySheetPanel tableSheet;
   private IBISJComboBox webdavMethodBox;
   private IBISJComboBox authMethodBox;
   private IBISJTextField userNameField;
   private IBISJPasswordField passwordField;
   private IBISJTextField domainField;
   private IBISJCheckBox sendHTTPRedirect;

   /**
    * SSL state edited only through SSLConfigListener's dialog; the three possible outcomes on save
    * are key file mode, alias mode, or no SSL authentication at all.
    */
   private boolean serverAuth;
   /**
    * Server trust store; its property name matches the model key webdav.SSLKeyStore that
    * prepareTrustStoreComponent reads and saveServerSideAuthentication writes.
    */
   private KeyStoreProperty  trustStoreProperty =
       new KeyStoreProperty("webdav.SSLKeyStore");
   private boolean clientAuth;
   /**
    * Client key store, read from and written to webdav.SSLKeyStoreClientAuth; the password below
    * is saved with it only in key file mode.
    */
   private KeyStoreProperty  keyStoreProperty =
       new KeyStoreProperty("webdav.SSLKeyStoreClientAuth");
   private String keyStorePassword;
   private String trustStoreAlias;
   private String serverAuthOption;
   private String keystoreAlias;
   private String clientAuthOption;
   private IBISJCheckBox errorXML;
   /**
    * Created last, in createPermissionPanel, but toggled by the method combo's listener: it stays
    * enabled only while PUT is chosen.
    */
   private IBISJCheckBox readOthers;

   /**
    * Two radio buttons choose between static user/password login and a named alias; the alias text
    * box and browser come from ChooseAliasPanel.
    */
   private IBISJRadioButton requireStaticLoginDataRB;
   private IBISJRadioButton requireAliasAuthenticationRB;
   private IBISJTextField aliasTextbox;
   private BrowsableTextComponent aliasBrowsableTextComponent;

   @Override
   public String getTitle()
   {
      return getLangString("WebDAVConnector.wizard.title");
   }

   @Override
   public String getDescription()
   {
      return getLangString("WebDAVConnector.wizard.description");
   }

   @Override
   protected void initializePanel()
   {
      // RowLayout stacks the groups top to bottom in this order.
      JPanel wizardPanel = new JPanel(new RowLayout());
      wizardPanel.add(createSettingsPanel());
      wizardPanel.add(createAuthentificationPanel());
      wizardPanel.add(createErrorPanel());
      // TestConnectionPanel runs the TestCase returned by getTestCase.
      wizardPanel.add(new TestConnectionPanel(this));
      wizardPanel.add(createPermissionPanel());
      addScrollable(wizardPanel);
   }

   private DialogGroupPanel createSettingsPanel()
   {
      // URL Field
      urlField = IBISComponentFactory
            .createTextField(20).withName("URL");
      urlField.setHint(getLangString("HintURLMissing"));
      urlField.setMandatory(true);

      IBISJButton sslConfigButton = IBISComponentFactory
            .createButton("SSL...").withName("SSL");
      sslConfigButton.addActionListener(new SSLConfigListener());
      // Gives the SSL button the URL field's height so both sit flush in the same row.
      sslConfigButton.setPreferredSize(new Dimension(sslConfigButton.getPreferredSize().width,
            urlField.getPreferredSize().height));

      // WebDAV Method Box
      webdavMethodBox =  (IBISJComboBox)IBISComponentFactory
            .createComboBox(WEBDAV_METHODS).withName("WebDAVMethod");
      // Editable, so a user may type a method that is not in WEBDAV_METHODS; validatePanel rejects
      // only an empty entry.
      webdavMethodBox.setEditable(true);
      webdavMethodBox.setHint(getLangString("HintMethodMissing"));
      webdavMethodBox.setMandatory(true);
      // Selected before the listener is attached, so the listener does not fire here, before
      // readOthers has been created.
      webdavMethodBox.setSelectedIndex(0);
      // For example, choosing MOVE unchecks and disables readOthers, so savePanel then stores
      // webdav.ReadOthers as false; choosing PUT only re-enables it without checking it.
      webdavMethodBox.addActionListener(e -> {
         boolean putSelected =  webdavMethodBox.getSelectedItemString().equalsIgnoreCase("PUT");
         if (putSelected)
         {
           readOthers.setEnabled(true);
         }
         else
         {
            readOthers.setSelected(false);
            readOthers.setEnabled(false);
         }
      });

      // Message Checkbox
      sendInputMessageBox = IBISComponentFactory
            .createCheckBox(getLangString("WebDAVConnector.wizard.settings.SendInputMessage"))
            .withName("SendInputMessage");

      // Send HTTP Redirect
      sendHTTPRedirect = IBISComponentFactory
            .createCheckBox(getLangString("WebDAVConnector.wizard.settings.EnableHttpRedirect"))
            .withName("EnableHttpRedirect");

      // Request Header Table
      tableSheet = new VarBindSheetPanel();
      tableSheet.setPreferredSize(new Dimension(40, 240));
      tableSheet.setToolBarVisible(true);
      tableSheet.setDescriptionFeatureVisible(false);
      tableSheet.setSortingCategories(true);
      tableSheet.setSortingProperties(false);
      tableSheet.setMode(1);

      // Add header names to the column headers in the table
      IBISPropertySheetTable table = tableSheet.getTable();
      table.setHeaderEnabled(true);
      // Column 0 shows the header name, column 1 its value.
      table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("WebDAVConnector.wizard.settings.table.column.key"));
      table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("WebDAVConnector.wizard.settings.table.column.value"));

      // Build Panel
      DialogGroupPanel dialogGroupPanel = new DialogGroupPanel(getLangString("WebDAVConnector.wizard.settings.title"));
      // The URL row shares its line with the SSL button, which opens the SSL configuration dialog.
      dialogGroupPanel.addAsRow(
            "WebDAVConnector.wizard.settings.url", new DlgCellFilled(urlField), new DlgCellSmallButton(sslConfigButton));
      dialogGroupPanel.addAsRow("WebDAVConnector.wizard.settings.method", webdavMethodBox);
      dialogGroupPanel.addAsRow(sendInputMessageBox);
      dialogGroupPanel.addAsRow(sendHTTPRedirect);
      dialogGroupPanel.addAsRow(tableSheet);
      return dialogGroupPanel;
   }

   private JPanel createAuthentificationPanel()
   {
      // Authentication Method Box
      authMethodBox = (IBISJComboBox)IBISComponentFactory
            .createComboBox(AUTH_METHODS)
            .withName("AuthenticationMethod");
      // This panel's actionPerformed switches domain editing on or off whenever the auth method
      // changes.
      authMethodBox.addActionListener(this);

      // Login Buttons
      ButtonGroup radioButtonGroup = new ButtonGroup();

      // Static login
      requireStaticLoginDataRB = IBISComponentFactory
            .createRadioButton(BasePanel.getLangString("UseStaticLogin"))
            .withName("RequireStaticLoginData");

      // Selected before any listener is added, so no item event reaches the still unassigned user
      // name and password fields; prepareComponents later applies the stored choice.
      requireStaticLoginDataRB.setSelected(true); // Default on module creation
      // The radio buttons share a ButtonGroup, so choosing the alias button deselects this one and
      // the DESELECTED event disables both login fields.
      requireStaticLoginDataRB.addItemListener(e -> {
         userNameField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
         passwordField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
      });

      // Connections
      requireAliasAuthenticationRB = IBISComponentFactory
            .createRadioButton(BasePanel.getLangString("UseAlias"))
            .withName("requireAliasAuthentication");
      // Runs only after the alias browser has been assigned in buildAliasAuthenticationPanel,
      // since events come only from later selection changes.
      requireAliasAuthenticationRB.addItemListener(e ->
            aliasBrowsableTextComponent.setEnabled(e.getStateChange() == ItemEvent.SELECTED));

      radioButtonGroup.add(requireStaticLoginDataRB);
      radioButtonGroup.add(requireAliasAuthenticationRB);

      // Domain Field
      domainField = IBISComponentFactory
            .createTextField(20).withName("Domain");
      domainField.setHint(getLangString("HintDomainNameNotset"));

      JPanel staticAuthenticationContainerPanel = new JPanel(new BorderLayout());
      // Left inset of 22 pixels indents each sub panel under its radio button.
      staticAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      staticAuthenticationContainerPanel.add(buildStaticAuthenticationPanel(), BorderLayout.CENTER);

      JPanel aliasAuthenticationContainerPanel = new JPanel(new BorderLayout());
      aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

      DialogGroupPanel dialogGroupPanel = new DialogGroupPanel(getLangString("WebDAVConnector.wizard.auth.title"));
      dialogGroupPanel.addAsRow("WebDAVConnector.wizard.auth.method", authMethodBox);
      dialogGroupPanel.addAsRow(requireStaticLoginDataRB);
      dialogGroupPanel.addAsRow(staticAuthenticationContainerPanel);
      dialogGroupPanel.addAsRow(requireAliasAuthenticationRB);
      dialogGroupPanel.addAsRow(aliasAuthenticationContainerPanel);
      dialogGroupPanel.addAsRow("WebDAVConnector.wizard.auth.domain", domainField);

      return dialogGroupPanel;
   }

   private JPanel buildAliasAuthenticationPanel()
   {
      // Keeps references to the alias text box and browser so prepare, validate and save can reach
      // them directly.
      ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
      aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
      aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
      return aliasAuthenticationPanel;
   }

   private JPanel buildStaticAuthenticationPanel()
    {
        // Keeps references to the user name and password fields for the listener,
        // prepareComponents and savePanel.
        IBISAuthenticationStaticPanel staticAuthenticationPanel = new IBISAuthenticationStaticPanel();
        userNameField = staticAuthenticationPanel.getUserNameField();
        passwordField = staticAuthenticationPanel.getPasswordField();
        return staticAuthenticationPanel;
    }

   private JPanel createErrorPanel()
   {
      // Saved as webdav.ErrorXML.
      errorXML = 
            IBISComponentFactory.createCheckBox(getLangString("WebDAVConnector.wizard.error.xml"))
            .withName("WebDAVConnector.wizard.error.xml");
      DialogGroupPanel dialoguePanel = new DialogGroupPanel(getLangString("WebDAVConnector.wizard.error"));
      dialoguePanel.addAsRow(errorXML);
      return dialoguePanel;
   }

   @Override
   protected void prepareComponents()
   {
      ModulePropertyHandler model = getModel();
      // Missing properties fall back to empty strings, so the widgets never receive null from
      // these calls.
      String url = model.getProperty("webdav.Host", "");
      // SSL fields are loaded before any widget is filled; they do not depend on the widgets.
      prepareTrustStoreComponent(model);
      prepareKeyStoreComponent(model);
      String webdavMethod = model.getProperty("webdav.Method", "");
      String authMethod = model.getProperty("webdav.AuthMethod", AUTH_METHODS[0]);
      String userName = model.getProperty("webdav.Username", "");
      String password = model.getProperty("webdav.Password", "");
      String domain = model.getProperty("webdav.Domain", "");

      // SendInputMessage and SendRedirect default to checked when the model lacks them.
      boolean sendInputMessage = model.getBoolProperty("webdav.SendInputMessage", true);
      boolean sendRedirect = model.getBoolProperty("webdav.SendRedirect", true);

      boolean aliasLogin;
      String aliasName;
      /*
      some connector modules store the alias in different properties
      */
      if (model.containsProperty("IsAliasSelected"))
      {
         aliasLogin = model.getBoolProperty("IsAliasSelected", false);
         aliasName = model.getProperty("Alias", "");
      }
      else
      {
         aliasLogin = model.getBoolProperty("webdav.AliasLogin", false);
         aliasName = model.getProperty("webdav.AliasName", "");
      }

      urlField.setText(url);
      // Setting the item fires the combo's action listener, which updates readOthers for the
      // loaded method.
      webdavMethodBox.setSelectedItem(webdavMethod);
      if (webdavMethodBox.getSelectedIndex() == -1)
      {
         webdavMethodBox.setSelectedIndex(0);
      }

      // Selecting a radio button fires the item listeners, which enable or disable the login
      // fields and the alias browser.
      if (aliasLogin)
      {
         requireAliasAuthenticationRB.setSelected(true);
      }
      else
      {
         requireStaticLoginDataRB.setSelected(true);
      }

      sendInputMessageBox.setSelected(sendInputMessage);
      authMethodBox.setSelectedItem(authMethod);
      userNameField.setText(userName);
      passwordField.setText(password);
      aliasTextbox.setText(aliasName);
      domainField.setText(domain);
      sendHTTPRedirect.setSelected(sendRedirect);

      // Disables the login fields explicitly as well, covering the case where the alias button was
      // already selected and no item event fired.
      if (aliasLogin)
      {
         userNameField.setEnabled(false);
         passwordField.setEnabled(false);
      }

      errorXML.setSelected(model.getBoolProperty("webdav.ErrorXML"));
      // Loaded after the method has been set, so the stored value is applied as it is, whatever
      // the method listener did earlier.
      readOthers.setSelected(model.getBoolProperty("webdav.ReadOthers"));

      // Starts empty, so the table receives an empty array when the key is missing or the stored
      // value cannot be read as a map.
      MapProperty map = new MapProperty();
      if (model.containsProperty("webdav.RequestHeaders"))
      {
         try
         {
            // A failed cast is only logged; the table then shows no headers.
            map = (MapProperty) model.get("webdav.RequestHeaders");
         }
         catch(Exception ex)
         {
            Tracer.error("Unable to load request parameters in properties", ex);
         }
      }

      tableSheet.setProperties(map.getPropertyArray());
   }

    /**
     * Alias mode wins when SSLKeystoreAlias is set and SSLClientAuthOption equals ALIAS_TEXT;
     * otherwise a stored key store switches client auth on and is deserialized into
     * keyStoreProperty, with the option defaulting to keyFile.
     */
    private void prepareKeyStoreComponent(ModulePropertyHandler model){
       IBISProperty clientStore = model.get("webdav.SSLKeyStoreClientAuth");
       if (StringUtil.isSet(model.getProperty("SSLKeystoreAlias")) &&
          model.containsProperty("SSLClientAuthOption") &&
          model.getProperty("SSLClientAuthOption").equalsIgnoreCase(ALIAS_TEXT))
       {
          clientAuth = true;
          keystoreAlias =     model.getProperty("SSLKeystoreAlias", "");
          clientAuthOption =  model.getProperty("SSLClientAuthOption", ALIAS_TEXT);
       }
       else if (clientStore != null)
       {
          clientAuth = true;
          // With option keyFile, the option and password are taken only when deserializing
          // succeeds, and failures are only logged.
          if (model.containsProperty("SSLClientAuthOption") &&
              "keyFile".equalsIgnoreCase(model.getProperty("SSLClientAuthOption")))
          {
             try{
                 keyStoreProperty.setValue(PropertyHelper.deserializeValue(keyStoreProperty.getType(), clientStore.getStringValue()));
                 keyStorePassword = model.getProperty("webdav.SSLKeyStoreClientAuthPassword", "");
                 clientAuthOption = model.getProperty("SSLClientAuthOption", "keyFile");
             } catch (Exception ex) { Tracer.error(ex); }
          }
          else
          {
              // For any other option, the option is taken before deserializing, so it is kept even
              // if deserializing fails, and the failure is shown to the user as a warning.
              try{
                  clientAuthOption = model.getProperty("SSLClientAuthOption", "keyFile");
                  keyStoreProperty.setValue(PropertyHelper.deserializeValue(keyStoreProperty.getType(), clientStore.getStringValue()));
                  keyStorePassword = model.getProperty("webdav.SSLKeyStoreClientAuthPassword", "");
              }
              catch (Exception ex){
                  IBISMessage.getInstance().showWarning(this, ex);
              }
          }
       }
    }

    /**
     * Same selection order as prepareKeyStoreComponent, for the server trust store; the trust
     * store has no password.
     */
    private void prepareTrustStoreComponent(ModulePropertyHandler model){
       IBISProperty trustStore =   model.get("webdav.SSLKeyStore");
       if(StringUtil.isSet(model.getProperty("SSLTruststoreAlias")) &&
          model.containsProperty("SSLServerAuthOption") &&
          ALIAS_TEXT.equalsIgnoreCase(model.getProperty("SSLServerAuthOption")))
       {
          serverAuth =    true;
          trustStoreAlias = model.getProperty("SSLTruststoreAlias", "");
          serverAuthOption =  model.getProperty("SSLServerAuthOption", ALIAS_TEXT);
       }
       else if( trustStore != null)
       {
          serverAuth = true;
          if( model.containsProperty("SSLServerAuthOption") &&
              "keyFile".equalsIgnoreCase(model.getProperty("SSLServerAuthOption")))
          {
             try{
                 trustStoreProperty.setValue(PropertyHelper.deserializeValue(trustStoreProperty.getType(), trustStore.getStringValue()));
                 serverAuthOption = model.getProperty("SSLServerAuthOption", "keyFile");
             }
             catch (Exception ex)
             {
                Tracer.error(ex);
             }
          }
          else
          {
              try{
                 trustStoreProperty.setValue(PropertyHelper.deserializeValue(trustStoreProperty.getType(), trustStore.getStringValue()));
                 serverAuthOption = model.getProperty("SSLServerAuthOption", "keyFile");
             }
             catch (Exception ex)
             {
               IBISMessage.getInstance().showWarning(this, ex);
             }
          }
       }
    }


   @Override
   public void prepareElementsForModeNew()
   {
      Tracer.debug("prepareElementsForModeNew()");
      // Only the header table reacts to the mode: new and edit allow adding and changing entries,
      // and view mode turns that off.
      tableSheet.setFeatureModifyEnabled(true);
   }

   @Override
   public void prepareElementsForModeEdit()
   {
      Tracer.debug("prepareElementsForModeEdit()");
      tableSheet.setFeatureModifyEnabled(true);
   }

   /**
    * changes all feature on this tab to disable mode
    */
   @Override
   public void prepareElementsForModeView()
   {
      Tracer.debug("prepareElementsForModeView()");
      tableSheet.setFeatureModifyEnabled(false);
   }

   @Override
   public WizardErrors validatePanel()
   {
      // Collects every failed check, each tied to the component that needs input; an empty result
      // means the panel is valid.
      WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
      if (StringUtil.isNotSet(urlField.getText()))
      {
         errors.addError(getLangString("WebDAVConnector.wizard.errors.url"), urlField);
      }
      if (StringUtil.isNotSet((String)webdavMethodBox.getSelectedItem()))
      {
         errors.addError(getLangString("WebDAVConnector.wizard.errors.webdavMethod"), webdavMethodBox);
      }

      // The alias is required only while alias login is selected; static login needs no user name
      // here.
      if (requireAliasAuthenticationRB.isSelected() && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText())))
      {
         errors.addError(getLangString("Error.AliasNameMissing"), aliasTextbox);
      }

      return errors;
   }

   @Override
   public void savePanel()
   {
       // Reads all widget values first; the model is written only after that.
       String url = urlField.getText();
       String webdavMethod = (String) webdavMethodBox.getSelectedItem();
       boolean sendInputMessage = sendInputMessageBox.isSelected();
       String authMethod = (String) authMethodBox.getSelectedItem();
       String userName = userNameField.getText();
       // getPassword returns a char array, turned into a String for the property.
       String password = new String(passwordField.getPassword());
       String domain = domainField.getText();
       boolean sendRedirect = sendHTTPRedirect.isSelected();

       boolean aliasLogin = requireAliasAuthenticationRB.isSelected();
       boolean staticLogin = requireStaticLoginDataRB.isSelected();

       ModulePropertyHandler model = getModel();
       model.setProperty("webdav.Host", url);
       // The SSL helpers touch only SSL keys and also store defaults back into the option fields.
       saveServerSideAuthentication(model);
       saveClientSideAuthentication(model);
       model.setProperty("webdav.Method", webdavMethod);
       model.setProperty("webdav.SendInputMessage", sendInputMessage);
       model.setProperty("webdav.AuthMethod", authMethod);
       model.setProperty("webdav.Username", userName);
       // User name and password are saved even in alias mode; the password goes in as a
       // PasswordProperty.
       model.setProperty(new PasswordProperty("webdav.Password", password));
       model.setProperty("webdav.StaticLogin", staticLogin);

       // Always written, making IsAliasSelected and Alias the keys prepareComponents reads next;
       // webdav.AliasLogin and webdav.AliasName are not written here.
       model.setProperty("IsAliasSelected", aliasLogin);
       model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));

       // The domain is kept only for NT; other methods remove it, so a stale domain is not carried
       // over.
       if (AUTH_METHODS[1].equals(authMethod))
       {
           model.setProperty("webdav.Domain", domain);
       }
       else
       {
           model.removeProperty("webdav.Domain");
       }

       // Process request parameters
       MapProperty map = new MapProperty("webdav.RequestHeaders");
       map.setProperties(tableSheet.getIBISProperties());
       model.setProperty(map);

       model.setProperty("webdav.ErrorXML", errorXML.isSelected());
       model.setProperty("webdav.ReadOthers", readOthers.isSelected());
       model.setProperty("webdav.SendRedirect", sendRedirect);
   }

   /**
    * Three outcomes: key file mode when a key store is loaded and no alias is set, alias mode when
    * an alias is set, and otherwise removal of the key store, password and option keys.
    */
   private void saveClientSideAuthentication(ModulePropertyHandler model) {
       if(clientAuth && keyStoreProperty.getKeyStore() != null && StringUtil.isNotSet(keystoreAlias)) {
           model.setProperty(new PasswordProperty("webdav.SSLKeyStoreClientAuthPassword", keyStorePassword));
           model.setProperty(new KeyStoreProperty("webdav.SSLKeyStoreClientAuth", keyStoreProperty.getKeyStore()));
           model.setProperty("SSLClientAuthOption", clientAuthOption);
           model.removeProperty("SSLKeystoreAlias");
           if ("".equalsIgnoreCase(clientAuthOption)) {
               clientAuthOption = "keyFile";
           }
       } else if(clientAuth && StringUtil.isSet(keystoreAlias))  {
           model.setProperty("webdav.SSLKeyStoreClientAuth", keystoreAlias);
           model.setProperty("SSLKeystoreAlias", keystoreAlias);
           model.setProperty("SSLClientAuthOption", clientAuthOption);
           model.removeProperty("webdav.SSLKeyStoreClientAuth");
           model.removeProperty("webdav.SSLKeyStoreClientAuthPassword");
       } else {
           model.removeProperty("webdav.SSLKeyStoreClientAuthPassword");
           model.removeProperty("webdav.SSLKeyStoreClientAuth");
           model.removeProperty("SSLClientAuthOption");
       }
    }

    /**
     * Server-side counterpart: key file mode stores the trust store and clears the alias, alias
     * mode stores the alias and option and clears the trust store, and otherwise both store and
     * option are removed.
     */
    private void saveServerSideAuthentication(ModulePropertyHandler model) {
        if(serverAuth && trustStoreProperty.getKeyStore() != null && StringUtil.isNotSet(trustStoreAlias)) {
            model.setProperty(new KeyStoreProperty("webdav.SSLKeyStore", trustStoreProperty.getKeyStore()));
            model.removeProperty("SSLTruststoreAlias");
            // For example, a trust store chosen in the dialog with an empty option is saved with
            // SSLServerAuthOption set to keyFile.
            if(StringUtil.isNotSet(serverAuthOption)) {
                serverAuthOption = "keyFile";
            }
            model.setProperty("SSLServerAuthOption", serverAuthOption);
        } else if(serverAuth && StringUtil.isSet(trustStoreAlias)) {
            model.setProperty("SSLTruststoreAlias", trustStoreAlias);
            model.setProperty("SSLServerAuthOption", serverAuthOption);
            model.removeProperty("webdav.SSLKeyStore");
        } else {
            model.removeProperty("webdav.SSLKeyStore");
            model.removeProperty("SSLServerAuthOption");
        }
    }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // NT makes the domain editable; BASIC makes it read-only without clearing its text.
      domainField.setEditable(AUTH_METHODS[1].equals(authMethodBox.getSelectedItem()));
   }

   @Override
   public TestCase getTestCase()
   {
      // The test serializes the model with saveToString and passes it, with the current user's
      // name and the connector label, to the client's testConnection.
      return new TestCase(this)
      {
         @Override
         public void runTest() throws Exception
         {
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            client.testConnection(CurrentUser.getName(), "WebDAV Connector", WebDAVWizardPanel.this.getModel().saveToString());
         }
      };
   }

   private JPanel createPermissionPanel()
   {
      readOthers = 
            IBISComponentFactory.createCheckBox(getLangString("WebDAVConnector.wizard.permission.readothers"))
            .withName("WebDAVConnector.wizard.permission.readothers");
      DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebDAVConnector.wizard.permission.title"));
      panel.addAsRow(readOthers);
      return panel;
   }

   @Override
   public String getComponentName()
   {
       // Fixed component name returned for this settings panel.
       return "WebDAVConnectorSettings";
   }

   /**
    * Property sheet whose add action opens AddVarBindDialog instead of the default dialog.
    */
   private class VarBindSheetPanel extends IBISPropertySheetPanel
   {
      @Override
      protected DefaultAddPropertyDialog getAddDialog()
      {
         return new AddVarBindDialog();
      }

      private class AddVarBindDialog extends DefaultAddPropertyDialog
      {
         @Override
         protected String[] getSupportedPropertyTypes()
         {
            // Offers only String, so every header added through the dialog is a text value.
            return new String[] { "String" };
         }

         @Override
         protected String getDialogTitle()
         {
            return getLangString("WebDAVConnector.wizard.settings.table.dialog.title");
         }

         @Override
         protected String getDialogDescription()
         {
            // The dialog shows no description text.
            return null;
         }

         @Override
         protected boolean validateDialog()
         {
            // Accepts every entry without further checks.
            return true;
         }
      }
   }

   /**
    * opens the SSL configuration dialog and takes over the chosen SSL settings
    *
    */
   private class SSLConfigListener implements ActionListener
   {
      /**
       * Copies the SSL fields into SSLConnectionData, opens the dialog, and copies the results
       * back only when the dialog was not canceled.
       */
      @Override
      public void actionPerformed(ActionEvent e)
      {
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("perform SSL config");
         }
         SSLConnectionData connectionData = new SSLConnectionData();
         connectionData.setServerAuth(serverAuth);
         connectionData.setServerTrustStore(trustStoreProperty.getKeyStore());
         connectionData.setClientAuth(clientAuth);
         connectionData.setClientKeyStore(keyStoreProperty.getKeyStore());
         connectionData.setClientKeyStorePassword(keyStorePassword);

         connectionData.setTrustStoreAlias(trustStoreAlias);
         connectionData.setServerAliasOption(serverAuthOption);
         connectionData.setKeyStoreAlias(keystoreAlias);
         connectionData.setClientAliasOption(clientAuthOption);

         SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(WebDAVWizardPanel.this, connectionData, true);

         // In view mode the dialog opens read-only.
         if (isModeView())
         {
            configDialog.setReadOnly();
         }

         configDialog.setVisible(true);
         if (!configDialog.isCanceled())
         {
            ConnectionData newConnectionData = configDialog.getConnectionData();

            // The auth flags and client password are always taken over, whatever type of data the
            // dialog returns.
            serverAuth = newConnectionData.isServerAuth();
            clientAuth = newConnectionData.isClientAuth();
            keyStorePassword = newConnectionData.getClientKeyStorePassword();

            // Stores, aliases and options are updated only when the dialog returns
            // SSLConnectionData; otherwise they keep their previous values.
            if (newConnectionData instanceof SSLConnectionData)
            {
               SSLConnectionData sslConnectionData = (SSLConnectionData) newConnectionData;
               trustStoreProperty.setValue(sslConnectionData.getServerTrustStore());
               keyStoreProperty.setValue(((SSLConnectionData) newConnectionData).getClientKeyStore());

               trustStoreAlias  = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
               serverAuthOption  = newConnectionData.getServerAliasOption();
               keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
               clientAuthOption  = newConnectionData.getClientAliasOption();
            }
         }
      }
   }
}

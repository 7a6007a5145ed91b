/*
 * Shows the wizard page that edits the LDAP connection settings for a user import and checks them
 * by fetching the user list from the server. Fields are built once in initializePanel, filled from
 * a copy of the server's LDAP properties in prepareComponents, and written back to that object by
 * saveFields. validatePanel first checks the mandatory fields; only if all are set does it call
 * the server through getLDAPUserList, which saves the fields first so the call uses what is on
 * screen. savePanel then stores the serialized settings and the fetched user names, joined with
 * ";", in the wizard model under the two public keys.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.user.wizards.servercalls.GetLDAPUserListCall;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ldap.core.LDAPProcessor;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.dom4j.Document;

public class LDAPUserImportConnectionPropertyWizardPanel extends DefaultWizardBasePanel
{


  public static final String PROPERTY_KEY_LDAP_CONNECTION = "ldap_connection";
  public static final String PROPERTY_KEY_LDAP_USERS = "ldap_user_list";
  public static final String USER_LIST_SEPARATOR = ";";

  /**
   * Loaded from ServerConfiguration when the panel is built; saveFields overwrites its entries
   * from the UI before each save or server call.
   */
  private final LDAPUserImportConnectionProperties properties = new LDAPUserImportConnectionProperties();

  private IBISJTextField txtHostName;
  private IBISJButton btnSSL;
  private IBISJTextField txtPort;
  private IBISJTextField txtLoginName;
  private IBISJTextField txtSearchDN;
  private IBISJTextField txtFilter;
  private IBISJPasswordField txtPassword;
  private IBISJCheckBox useGroup;
  private IBISJTextField txtGroupFilter;
  private IBISJTextField txtGroupAttribute;
  /**
   * A working copy of the SSL trust settings that the SSL dialog edits; it goes back into
   * properties only in saveFields.
   */
  private SSLStoreProperty sslProperties = new SSLStoreProperty();
  private IBISJCheckBox enableEncryption;
  private IBISJComboBox<LDAPProcessor.REFERRAL> referralHandling;
  /**
   * Set only by a validatePanel call that passes its mandatory field checks and gets a reply from
   * the server; savePanel depends on it.
   */
  private List<String> ldapUserList;

  @Override
  public String getTitle()
  {
    return BasePanel.getLangString("LDAP.UserImport.settings.title");
  }

  @Override
  public String getDescription()
  {
    return BasePanel.getLangString("LDAP.UserImport.settings.description");
  }


  @Override
  protected void initializePanel()
  {
    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createSettingsPanel());
    addScrollable(wizardPanel);
  }

  private JPanel createSettingsPanel()
  {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAP.UserImport.settings.connectionSettings"));

    panel.addAsRow(createHostNameField());
    // Ticking encryption enables the SSL button and unticking disables it; the host field's key
    // listener can also change this box.
    enableEncryption = IBISComponentFactory.createCheckBox("").withName("EnableEncryption");
    enableEncryption.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        btnSSL.setEnabled(e.getStateChange()== ItemEvent.SELECTED);
      }
    });
    panel.addAsRow("LDAP.UserImport.settings.encryption", enableEncryption);
    panel.addAsRow("LDAP.UserImport.settings.port", createPortField());
    panel.addAsRow("LDAP.UserImport.settings.login", createLoginNameField());
    panel.addAsRow("LDAP.UserImport.settings.password", createPasswordField());

    referralHandling = IBISComponentFactory.createComboBox(LDAPProcessor.REFERRAL.values()).withName("referralHandling");
    // Any value other than REFERRAL.follow, including null, is shown with the ignore label.
    referralHandling.setRenderer(new DefaultListCellRenderer() {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {

            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            setText( getLangString( LDAPProcessor.REFERRAL.follow.equals(value) ?
                    "LDAPReferralFollow" : "LDAPReferralIgnore"));
            return this;

        }

    });

    panel.addAsRow("LDAPReferral", referralHandling);

    panel.addAsRow("LDAP.UserImport.settings.searchDN", createSearchDNField());
    panel.addAsRow("LDAP.UserImport.settings.filter", createFilterField());
    // Turning on group use makes both group fields mandatory, so validatePanel then reports them
    // when they are empty.
    useGroup = IBISComponentFactory.createCheckBox(getLangString("")).withName("UseGroup");
    useGroup.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent arg0) {

          txtGroupFilter.setMandatory(useGroup.isSelected());
          txtGroupAttribute.setMandatory(useGroup.isSelected());
      }
    });
    panel.addAsRow("LDAP.UserImport.settings.group", useGroup);
    panel.addAsRow("LDAP.UserImport.settings.groupfilter", createGroupFilterField());
    panel.addAsRow("LDAP.UserImport.settings.groupattribute", createGroupAttributeField());
    return panel;
  }


  private Component createGroupAttributeField(){
      txtGroupAttribute = IBISComponentFactory.createTextField().withName("GroupAttribute");
      txtGroupAttribute.setHint("member");
      txtGroupAttribute.setMandatory(false);
      return txtGroupAttribute;
  }

  private Component createGroupFilterField(){
      txtGroupFilter = IBISComponentFactory.createTextField().withName("GroupFilter");
      txtGroupFilter.setHint("(objectClass=*)");
      txtGroupFilter.setMandatory(false);
      return txtGroupFilter;
  }

  private Component createFilterField()
  {
      txtFilter = IBISComponentFactory.createTextField().withName("Filter");
      txtFilter.setHint("(objectClass=*)");
      txtFilter.setMandatory(true);
      return txtFilter;
  }

  private Component createSearchDNField()
  {
    txtSearchDN = IBISComponentFactory.createTextField().withName("SearchDN");
    txtSearchDN.setMandatory(true);
    return txtSearchDN;
  }

  private Component createPasswordField()
  {
    txtPassword = IBISComponentFactory.createPasswordField("").withName("Password");
    txtPassword.setDefaultHint();
    txtPassword.setMandatory(true);
    // These connection fields are disabled while LDAP auto-synchronizing is on, but they are still
    // filled in and validated.
    txtPassword.setEnabled(isFullMode());
    return txtPassword;
  }

  private Component createLoginNameField()
  {
    txtLoginName = IBISComponentFactory.createTextField().withName("Login");
    txtLoginName.setHint(getLangString("HintUserNameNotSet"));
    txtLoginName.setMandatory(true);
    txtLoginName.setEnabled(isFullMode());
    return txtLoginName;
  }

  private Component createPortField()
  {
    txtPort = IBISComponentFactory.createTextField().withName("Port");
    txtPort.setHint("389");
    txtPort.setMandatory(true);
    txtPort.setEnabled(isFullMode());
    return txtPort;
  }

  private Component createHostNameField()
  {
    IBISJPanel urlRowPanel = new IBISJPanel(new BorderLayout(5,5));

    JLabel lblHost = new JLabel(getLangString("LDAP.UserImport.settings.host"));
    txtHostName = IBISComponentFactory.createTextField().withName("Host");
    txtHostName.setHint("localhost");
    txtHostName.setMandatory(true);
    txtHostName.setEnabled(isFullMode());
    txtHostName.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e)
        {
            // an ldaps:// URL forces encryption on
            String urlText = txtHostName.getText();
            boolean isSecureUrl = StringUtil.startsWithOneOf(urlText, new String[]{"ldaps://"});

            enableEncryption.setSelected(isSecureUrl);
            enableEncryption.setEnabled(!isSecureUrl);
        }
    });

    btnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
    btnSSL.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            showSSLDialog();
        }
    });
    btnSSL.setMargin(new Insets(0,4,0,4));

    urlRowPanel.add(lblHost,BorderLayout.WEST);
    urlRowPanel.add(txtHostName,BorderLayout.CENTER);
    urlRowPanel.add(btnSSL,BorderLayout.EAST);

    return urlRowPanel;
  }

  private void showSSLDialog()
  {
      // The dialog works on a conversion of the working SSL map, so cancelling it leaves
      // sslProperties unchanged.
      SSLConnectionData connectionData = SSLStoreProperty.toConnectionData(sslProperties.getMapValue());
      SSLConfigDialog configDialog = SSLConfigDialog.buildOnlyTrustStoreDialog(this, connectionData);

      // In view mode the dialog is shown read-only.
      if (isModeView()) {
          configDialog.setReadOnly();
      }

      configDialog.setVisible(true);

      if (!configDialog.isCanceled()) {
          SSLConnectionData newConnectionData = (SSLConnectionData) configDialog.getConnectionData();
          // Copies the accepted values into the existing map of sslProperties; they reach
          // properties only when saveFields runs.
          SSLStoreProperty.copyProperties(newConnectionData, sslProperties.getMapValue());
      }
  }

  private boolean isFullMode()
  {
      // Full mode means LDAP auto-synchronizing is off; it decides whether the host, port, login
      // and password fields are enabled.
      return !ServerConfiguration.isLDAPAutoSynchronizing();
  }
  @Override
  protected void prepareComponents()
  {
    txtHostName.setText(properties.getServerHostName());
    txtPort.setText(properties.getServerPort());
    txtLoginName.setText(properties.getServerLoginName());
    txtPassword.setText(properties.getServerPassword());
    txtSearchDN.setText(properties.getServerSearchDN());
    txtFilter.setText(properties.getServerFilter());
    // Setting the check boxes here can fire their item listeners, so the mandatory flags and the
    // SSL button state follow the loaded values.
    useGroup.setSelected(properties.useGroup());
    txtGroupFilter.setText(properties.getServerGroupFilter());
    txtGroupAttribute.setText(properties.getServerGroupAttribute());
    enableEncryption.setSelected(properties.enableEncryption());
    // Passes the stored referral text to a combo box whose items are REFERRAL values.
    referralHandling.setSelectedItem(properties.getServerReferralHandling());

    SSLStoreProperty ssl = properties.getSSLProperties();
    // Works on a copy so the SSL dialog never edits the entry held in properties directly.
    sslProperties = ssl.copy();
  }

  @Override
  public void savePanel()
  {
    saveFields();
    // Serializes all settings, including the password and SSL values, into one string under the
    // connection key.
    getModel().setProperty(PROPERTY_KEY_LDAP_CONNECTION, properties.toPropertyHandler().saveToString());
    // Joins the names with ";", so ["alice","bob"] is stored as "alice;bob".
    getModel().setProperty(PROPERTY_KEY_LDAP_USERS, StringUtil.implode(USER_LIST_SEPARATOR, ldapUserList));
  }

  /**
   * Copies every UI value into properties; both savePanel and getLDAPUserList call it first, so
   * saved and sent settings match the screen.
   */
  private void saveFields()
  {
    properties.setServerHostName(txtHostName.getText());
    properties.setServerPort(txtPort.getText());
    properties.setServerLoginName(txtLoginName.getText());
    properties.setServerPassword(new String(txtPassword.getPassword()));
    properties.setServerSearchDN(txtSearchDN.getText());
    properties.setSearchFilter(txtFilter.getText());
    properties.setUseGroup(useGroup.isSelected());
    properties.setServerGroupFilter(txtGroupFilter.getText());
    properties.setServerGroupAttribute(txtGroupAttribute.getText());
    properties.setSSLProperties(sslProperties);
    properties.setEnableEncryption(enableEncryption.isSelected());
    properties.setServerReferralHandling(referralHandling.getSelectedItemString());

  }

  @Override
  protected void setNextPanel()
  {
     // After this page the wizard goes from "SettingsPanel" to "SearchPanel".
     getSequenceManager().setNext("SettingsPanel", "SearchPanel");
  }

    @Override
  public WizardErrors validatePanel()
  {
    // Each empty mandatory field adds its own error, so all missing fields are reported together.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if (txtHostName.isMandatory() && StringUtil.isNotSet(txtHostName.getText()))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.hostname"), txtHostName);
    }
    if (txtPort.isMandatory() && StringUtil.isNotSet(txtPort.getText()))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.port"), txtPort);
    }
    if (txtLoginName.isMandatory() && StringUtil.isNotSet(txtLoginName.getText()))
    {
       errors.addError(getLangString("LDAP.UserImport.settings.error.login"), txtLoginName);
    }
    if (txtPassword.isMandatory() && StringUtil.isNotSet(new String(txtPassword.getPassword())))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.password"), txtPassword);
    }
    if (txtSearchDN.isMandatory() && StringUtil.isNotSet(txtSearchDN.getText()))
    {
       errors.addError(getLangString("LDAP.UserImport.settings.error.search.dn"), txtSearchDN);
    }
    if (txtFilter.isMandatory() && StringUtil.isNotSet(txtFilter.getText()))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.filter"), txtFilter);
    }
    if (txtGroupFilter.isMandatory() && StringUtil.isNotSet(txtGroupFilter.getText()))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.group.filter"), txtGroupFilter);
    }
    if (txtGroupAttribute.isMandatory() && StringUtil.isNotSet(txtGroupAttribute.getText()))
    {
      errors.addError(getLangString("LDAP.UserImport.settings.error.group.attribute"), txtGroupAttribute);
    }

    // The server is only contacted when no field error was found, which keeps the lookup from
    // running with incomplete settings.
    if(!errors.existErrors())
    {
        try
        {
            ldapUserList = getLDAPUserList();
        }catch (VelnonexException e)
        {
            Vector<ExceptionInfoStruct> messages;
            // A single exception message can hold several entries; each one becomes its own error.
            messages = VelnonexException.parseExceptionMessage(e.getMessage());
            for(ExceptionInfoStruct info: messages)
            {
                String m = IBISUtilsHandler.getErrorLangString(info.errorKey, info.vars);
                // If no localized text exists for the error key, the short server message is shown
                // instead.
                if (!"".equals(m))
                    errors.addError(m);
                else
                    errors.addError(info.shortServerMessage);

            }
        }
    }
    return errors;
  }

  /**
   * Saves the fields, sends them to the server, and reads the reply as XML whose root element must
   * convert to a StringListProperty; any other type makes the cast fail.
   */
  private List<String> getLDAPUserList() throws VelnonexException
  {
        saveFields();
        GetLDAPUserListCall call = new GetLDAPUserListCall(properties.toPropertyHandler());
        call.send();
        Document document = XmlUtil.getDocument(new StringReader(call.getResult()));
        StringListProperty list = (StringListProperty) PropertyHelper.fromElement(document.getRootElement());
        List<String> userList = Arrays.asList(list.toArray());
        // Sorts case-insensitively, so "bob", "Alice", "carl" becomes "Alice", "bob", "carl".
        Collections.sort(userList, String.CASE_INSENSITIVE_ORDER);
        return userList;
  }
}

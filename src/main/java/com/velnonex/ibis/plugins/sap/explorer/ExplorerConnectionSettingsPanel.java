/*
 * Collects the connection settings for a wizard step: a logon mode (direct host and system number,
 * or message server with group), an optional router string, and client number, user, password and
 * language. prepareComponents refills the module combo box from the server module tree only while
 * the model flag RESET_CONNECTION_SETTINGS is true, then clears the flag, and choosing a module
 * copies its stored properties into the fields. validatePanel checks the fields of the chosen mode
 * plus the shared login fields. When it finds no errors it calls savePanel to write the fields
 * into the wizard model, then passes the serialized model to testConnection, turning any exception
 * into a wizard error. Item listeners on the two radio buttons keep exactly one logon sub-panel
 * visible.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;

public class ExplorerConnectionSettingsPanel extends DefaultWizardBasePanel implements PropertyNames {
   /**
    * Width in columns for the user and password fields, and also the longest user name
    * validateSapUserAndPasswordFields accepts: a 12-character user passes, a 13-character one is
    * reported as wrong.
    */
   public static final int DEFAULT_TEXTFIELD_LENGTH = 12;

   /**
    * Holds the names of existing modules; its Action copies the chosen module's settings into the
    * fields below.
    */
   private IBISJComboBox existingModulesComboBox;
   /**
    * directLogin is created selected, so a fresh panel starts in direct mode; validatePanel and
    * savePanel treat every state other than direct as group logon.
    */
   private IBISJRadioButton directLogin;
   private IBISJRadioButton groupLogin;

   /**
    * Group logon fields, shown only while groupLogin is selected and written to the model only in
    * that mode.
    */
   private IBISJTextField sapMessageServerHostNameText;
   private IBISJTextField sapMessageServerSystemNumberText;
   private IBISJTextField sapGroupNameText;
   private IBISJTextField sapSystemIdText;

   /**
    * Direct logon fields, shown only while directLogin is selected and written to the model only
    * in that mode.
    */
   private IBISJTextField sapHostNameText;
   private IBISJTextField sapSystemNumberText;

   private IBISJTextField sapRouterText;

   private IBISJTextField sapClientNumberText;
   private IBISJTextField sapUserText;
   private IBISJPasswordField sapPasswordText;
   private IBISJTextField sapLanguageText;

   /**
    * Sub-panels are assigned inside their create methods and again by the caller, both times with
    * the same object.
    */
   private DialogPanel groupLogonPanel;
   private DialogPanel directLogonPanel;

   /**
    * Only the title and description are set here; the input components are created later, in
    * initializePanel.
    */
   public ExplorerConnectionSettingsPanel() {
      super();
      setTitle(getLangString("BapiExplorer.ConnectionSettings.title"));
      setDescription(getLangString("BapiExplorer.ConnectionSettings.description"));
   }

   @Override
   protected void initializePanel() {

      // Each create method also assigns the fields that prepareComponents, validatePanel and
      // savePanel read, so initializePanel must run before any of those.
      DialogGroupPanel existingModulesPanel = createChooseExistingModulePanel();
      DialogGroupPanel systemInformationPanel = createSystemInformationPanel();
      DialogGroupPanel loginInformationPanel = createLoginInformationPanel();

      DialogPanel.normalizeDividerPosition(existingModulesPanel, systemInformationPanel, loginInformationPanel);

      IBISJPanel centerPanel = new IBISJPanel(new RowLayout());
      centerPanel.add(existingModulesPanel);
      centerPanel.add(systemInformationPanel);
      centerPanel.add(loginInformationPanel);

      // The three groups are stacked in one row-layout panel and added through addScrollable, so
      // the whole form scrolls as one unit.
      addScrollable(centerPanel);
   }

   private DialogGroupPanel createChooseExistingModulePanel() {
      existingModulesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ExistingModules");
      // Setting an Action means every selection the user makes in the combo box refills the fields
      // from that module.
      existingModulesComboBox.setAction(new ExistingModulesAction());

      DialogGroupPanel chooseExistingModulePanel = new DialogGroupPanel(getLangString("BapiExplorer.ConnectionSettings.takeoverSettings"));
      chooseExistingModulePanel.addAsRow("BapiExplorer.ConnectionSettings.module", existingModulesComboBox);
      return chooseExistingModulePanel;
   }

   /**
    * Builds the logon mode radio buttons, both logon sub-panels and the router field, and wires
    * the buttons to switch the sub-panels.
    */
   private DialogGroupPanel createSystemInformationPanel() {
      /**
       * Logon Mode
       */
      directLogin = IBISComponentFactory.createRadioButton(getLangString("SapJCoDirectLoginMode"), true)
            .withName("SAPDirectLogin");
      // groupLogin starts unselected, leaving direct logon as the default mode.
      groupLogin = IBISComponentFactory.createRadioButton(getLangString("SapJCoGroupLoginMode"), false)
            .withName("SAPGroupLogin");

      /**
       * Logon Mode panels
       */
      groupLogonPanel = createGroupLogonPanel();
      // Both sub-panels must exist before the listeners below can fire, because each listener
      // toggles both of them.
      directLogonPanel = createDirectLogonPanel();

      /**
       * Group the logon mode buttons
       */
      ButtonGroup loginMode = new ButtonGroup();
      // The ButtonGroup makes the two buttons exclusive, so selecting one deselects the other and
      // fires item events on both.
      loginMode.add(directLogin);
      loginMode.add(groupLogin);

      /**
       * Add listeners to the logon mode buttons for show/hide the connect panel
       */
      directLogin.addItemListener(e -> {
         // Item events fire on deselect as well as select; checking isSelected lets only the newly
         // selected button act. Switching to group mode: direct's deselect event does nothing,
         // group's select event shows the group panel and hides the direct one.
         if (directLogin.isSelected()) {
            directLogonPanel.setVisible(true);
            groupLogonPanel.setVisible(false);
         }
      });
      groupLogin.addItemListener(e -> {
         if (groupLogin.isSelected()) {
            directLogonPanel.setVisible(false);
            groupLogonPanel.setVisible(true);
         }
      });

      // The router field is optional: it is never validated and is saved as typed in either mode.
      sapRouterText = IBISComponentFactory.createTextField("").withName("SAPRouter");
      sapRouterText.setEditable(true);

      /*
       * create the main panel and add all sap connection properties into the panel
       */
      DialogGroupPanel systemInformationPanel = new DialogGroupPanel(getLangString("SapJCoSystemInformations"));
      // Both sub-panels are always in the layout; visibility alone decides which one the user
      // sees.
      systemInformationPanel.addAsRow(directLogonPanel);
      systemInformationPanel.addAsRow(groupLogonPanel);
      systemInformationPanel.addAsRow("SapJCoConnectorDialogSAPRouter", sapRouterText);
      return systemInformationPanel;
   }

   private DialogPanel createDirectLogonPanel() {
      directLogonPanel = new DialogPanel();

      sapHostNameText = IBISComponentFactory.createTextField("").withName("SAPHostName");
      sapHostNameText.setEditable(true);
      // Two columns wide and capped at two by setMaxColumns; validateDirectLoginPanel then
      // requires exactly two characters that parse as an integer.
      sapSystemNumberText = IBISComponentFactory.createTextField("", 2).withName("SAPSystemNumber");
      sapSystemNumberText.setMaxColumns(2);
      sapSystemNumberText.setEditable(true);

      directLogonPanel.addAsRow("SapJCoConnectorDialogHostName", sapHostNameText);
      directLogonPanel.addAsRow("SapJCoConnectorDialogSystemNumber", sapSystemNumberText);
      return directLogonPanel;
   }

   private DialogPanel createGroupLogonPanel() {
      groupLogonPanel = new DialogPanel();

      // Group logon fields are validated for presence only; their content is not checked further.
      sapMessageServerHostNameText = IBISComponentFactory.createTextField().withName("SAPMessageServerHostName");
      sapMessageServerHostNameText.setEditable(true);
      sapMessageServerSystemNumberText = IBISComponentFactory.createTextField()
            .withName("SAPMessageServerSystemNumber");
      sapMessageServerSystemNumberText.setEditable(true);
      sapGroupNameText = IBISComponentFactory.createTextField().withName("SAPGroupName");
      sapGroupNameText.setEditable(true);
      sapSystemIdText = IBISComponentFactory.createTextField().withName("SAPSystemID");
      sapSystemIdText.setEditable(true);

      groupLogonPanel.addAsRow("SapJCoConnectorDialogMessageServerHostName", sapMessageServerHostNameText);
      groupLogonPanel.addAsRow("SapJCoConnectorDialogMessageServerSystemNumber", sapMessageServerSystemNumberText);
      groupLogonPanel.addAsRow("SapJCoConnectorDialogGroupName", sapGroupNameText);
      groupLogonPanel.addAsRow("SapJCoConnectorDialogSystemID", sapSystemIdText);

      return groupLogonPanel;
   }

   private DialogGroupPanel createLoginInformationPanel() {
      // Capped at three columns; validateSapClientNumberFields requires exactly three characters
      // that parse as an integer, e.g. "100".
      sapClientNumberText = IBISComponentFactory.createTextField("", 3).withName("SAPClientNumber");
      sapClientNumberText.setMaxColumns(3);
      sapClientNumberText.setEditable(true);
      sapUserText = IBISComponentFactory.createTextField("", DEFAULT_TEXTFIELD_LENGTH).withName("SAPUserName");
      sapUserText.setEditable(true);
      sapPasswordText = IBISComponentFactory.createPasswordField("", DEFAULT_TEXTFIELD_LENGTH)
            .withName("SAPPassword");
      sapPasswordText.setEditable(true);
      // Language is capped at four columns, never validated, and upper-cased when saved.
      sapLanguageText = IBISComponentFactory.createTextField(4).withName("SAPLanguage");
      sapLanguageText.setMaxColumns(4);
      sapLanguageText.setEditable(true);

      DialogGroupPanel loginInformationPanel = new DialogGroupPanel(getLangString("SapJCoConnectorDialogLoginInformation"));
      loginInformationPanel.addAsRow("SapJCoConnectorDialogClientNumber", sapClientNumberText);
      loginInformationPanel.addAsRow("SapJCoConnectorDialogUser", sapUserText);
      loginInformationPanel.addAsRow("SapJCoConnectorDialogPassword", sapPasswordText);
      loginInformationPanel.addAsRow("SapJCoConnectorDialogLanguage", sapLanguageText);
      return loginInformationPanel;
   }

   @Override
   protected void prepareComponents() {
      // The listeners are attached after directLogin is already selected, so no item event has run
      // yet; this sync hides the unused sub-panel on first display and after any state change.
      directLogonPanel.setVisible(directLogin.isSelected());
      groupLogonPanel.setVisible(groupLogin.isSelected());
      // Reloading only while the flag is set, and clearing it at the end, keeps the user's edits
      // when this step is shown again without a reset.
      if (getModel().getBoolProperty("RESET_CONNECTION_SETTINGS")) {
         existingModulesComboBox.removeAllItems();
         Vector<String> existingModules = BasePanel.getModuleEditorPanel().getServerModuleTree()
               .getModuleNamesOfPlugin("SAP Connector");

         // With no modules the combo box is disabled and the fields keep their current content.
         if (existingModules == null || existingModules.isEmpty()) {
            existingModulesComboBox.setEnabled(false);
         } else {
            existingModulesComboBox.setEnabled(true);
            for (String existingModule : existingModules) {
               existingModulesComboBox.addItem(existingModule);
            }
            // After the items are added, fills the fields from whichever module the combo box now
            // has selected.
            fillConnectionSettingsFromSelectedModule();
         }
         getModel().setProperty("RESET_CONNECTION_SETTINGS", false);
      }
   }

   @Override
   public WizardErrors validatePanel() {
      // Every check below adds its message together with the offending field, so all problems are
      // collected in one pass rather than stopping at the first.
      WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

      /**
       * Validate the main relevant input fields for the corresponding settings
       */
      if (directLogin.isSelected()) {
         // Only the fields of the selected logon mode are checked; the hidden sub-panel's content
         // is ignored.
         validateDirectLoginPanel(errors);
      } else {
         validateGroupLoginPanel(errors);
      }
      // Client number, user and password are required in both modes.
      validateSapClientNumberFields(errors);
      validateSapUserAndPasswordFields(errors);

      /**
       * if no errors happen during the relevant fields validation, save all changes
       * and test the connection. Otherwise report each error field to help users in
       * their doing.
       */
      if (errors.getErrors().isEmpty()) {
         // Saving must come before the test because testConnection receives
         // getModel().saveToString(), which must hold the values just entered.
         savePanel();
         try {
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            client.testConnection(CurrentUser.getName(), "SAP Connector", getModel().saveToString());
         } catch (Exception ex) {
            // Any failure is shown to the user and also adds a general error with no field
            // attached, so the returned list is not empty.
            IBISMessage.getInstance().showError(ex);
            errors.addError(getLangString("BapiExplorer.ConnectionSettings.noconnection"));
         }
      }
      return errors;
   }

   private void validateSapUserAndPasswordFields(WizardErrors errors) {
      String userName = sapUserText.getText();
      // An unset user name gets the missing message; a set one longer than
      // DEFAULT_TEXTFIELD_LENGTH gets the wrong message instead.
      if (StringUtil.isNotSet(userName)) {
         errors.addError(getLangString("SapJCoConnectorDialogUser_Missing"), sapUserText);
      } else if (userName.length() > DEFAULT_TEXTFIELD_LENGTH) {
         errors.addError(getLangString("SapJCoConnectorDialogUser_Wrong"), sapUserText);
      }

      // getPassword returns a char array; it is turned into a String only so StringUtil.isNotSet
      // can test it.
      String password = new String(sapPasswordText.getPassword());
      if (StringUtil.isNotSet(password)) {
         errors.addError(getLangString("SapJCoConnectorDialogPassword_Missing"), sapPasswordText);
      }
   }

   private void validateSapClientNumberFields(WizardErrors errors) {
      // The same message covers a missing value, a wrong length and non-numeric input.
      String errorMessage = getLangString("SapJCoConnectorDialogClientNumber_Wrong");

      String clientNumber = sapClientNumberText.getText();
      if (StringUtil.isNotSet(clientNumber)) {
         errors.addError(errorMessage, sapClientNumberText);
      } else if (clientNumber.length() == 3) {
         try {
            Integer.valueOf(clientNumber);
         } catch (NumberFormatException ex) {
            errors.addError(errorMessage, sapClientNumberText);
         }
      } else {
         errors.addError(errorMessage, sapClientNumberText);
      }
   }

   private void validateDirectLoginPanel(WizardErrors errors) {
      String hostName = sapHostNameText.getText();
      if (StringUtil.isNotSet(hostName)) {
         errors.addError(getLangString("SapJCoConnectorDialogHostName_Missing"), sapHostNameText);
      }

      String systemNumber = sapSystemNumberText.getText();
      if (StringUtil.isNotSet(systemNumber)) {
         errors.addError(getLangString("SapJCoConnectorDialogSystemNumber_Missing"), sapSystemNumberText);
      } else if (systemNumber.length() == 2) {
         try {
            Integer.valueOf(systemNumber);
         } catch (NumberFormatException ex) {
            errors.addError(getLangString("SapJCoConnectorDialogSystemNumber_Wrong"), sapSystemNumberText);
         }
      } else {
         errors.addError(getLangString("SapJCoConnectorDialogSystemNumber_Wrong"), sapSystemNumberText);
      }
   }

   private void validateGroupLoginPanel(WizardErrors errors) {
      // Group mode only checks that message server host, message server system number and group
      // name are set.
      String messageServerHostName = sapMessageServerHostNameText.getText();
      if (StringUtil.isNotSet(messageServerHostName)) {
         errors.addError(getLangString("SapJCoConnectorDialogMessageServerHostName_Missing"), sapMessageServerHostNameText);
      }

      String messageServerSystemNumber = sapMessageServerSystemNumberText.getText();
      if (StringUtil.isNotSet(messageServerSystemNumber)) {
         errors.addError(getLangString("SapJCoConnectorDialogMessageServerSystemNumber_Missing"),
               sapMessageServerSystemNumberText);
      }

      String groupName = sapGroupNameText.getText();
      if (StringUtil.isNotSet(groupName)) {
         errors.addError(getLangString("SapJCoConnectorDialogGroupName_Missing"), sapGroupNameText);
      }
   }

   @Override
   public void setNextPanel() {
      // Registers the step that follows this panel in the wizard sequence.
      getSequenceManager().setNext("ConnectionSettingsPanel", "IDocOrRFCPanel");
   }

   @Override
   public void savePanel() {
      // Only the chosen mode's keys are written; keys from the other mode keep whatever value the
      // model already held.
      if (directLogin.isSelected()) {
         getModel().setProperty("LogonMode", "DIRECT_LOGON");
         getModel().setProperty("HostName", sapHostNameText.getText());
         getModel().setProperty("SystemNumber", sapSystemNumberText.getText());
      } else {
         getModel().setProperty("LogonMode", "GROUP_LOGON");
         getModel().setProperty("MessageServerHostName", sapMessageServerHostNameText.getText());
         getModel().setProperty("MessageServerSystemNumber", sapMessageServerSystemNumberText.getText());
         getModel().setProperty("GroupName", sapGroupNameText.getText());
         getModel().setProperty("SystemID", sapSystemIdText.getText());
      }
      getModel().setProperty("SAPRouter", sapRouterText.getText());

      getModel().setProperty("ClientNumber", sapClientNumberText.getText());
      getModel().setProperty("User", sapUserText.getText());
      getModel().setProperty("Password", new String(sapPasswordText.getPassword()));
      // Upper-casing stores, for example, "de" as "DE".
      getModel().setProperty("Language", sapLanguageText.getText().toUpperCase());
   }

   @Override
   public String getComponentName() {
      return "SAPConnectionSettingsExplorer";
   }

   /**
    * Lets the combo box's selection events call back into
    * fillConnectionSettingsFromSelectedModule.
    */
   private class ExistingModulesAction extends AbstractAction {
      @Override
      public void actionPerformed(ActionEvent e) {
         fillConnectionSettingsFromSelectedModule();
      }
   }

   private void fillConnectionSettingsFromSelectedModule() {
      String moduleName = (String) existingModulesComboBox.getSelectedItem();
      ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
            .findModuleTreeNode(moduleName);
      // When no tree node or property handler is found, the fields are left unchanged.
      if (moduleTreeNode != null) {
         ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
         if (moduleProperties != null) {
            if (isDirectLogin(moduleProperties)) {
               // Selecting a radio button fires its item listener, which also switches the visible
               // sub-panel to match the module.
               directLogin.setSelected(true);
               sapHostNameText.setText(moduleProperties.getProperty("HostName"));
               sapSystemNumberText.setText(moduleProperties.getProperty("SystemNumber"));
            } else {
               groupLogin.setSelected(true);
               sapMessageServerHostNameText.setText(moduleProperties.getProperty("MessageServerHostName"));
               sapMessageServerSystemNumberText.setText(moduleProperties.getProperty("MessageServerSystemNumber"));
               sapGroupNameText.setText(moduleProperties.getProperty("GroupName"));
               sapSystemIdText.setText(moduleProperties.getProperty("SystemID"));
            }
            // The router and login fields are filled in both modes, overwriting what the user had
            // typed.
            sapRouterText.setText(moduleProperties.getProperty("SAPRouter"));

            sapClientNumberText.setText(moduleProperties.getProperty("ClientNumber"));
            sapUserText.setText(moduleProperties.getProperty("User"));
            sapPasswordText.setText(moduleProperties.getProperty("Password"));
            sapLanguageText.setText(moduleProperties.getProperty("Language"));
         }
      }

   }

   private boolean isDirectLogin(ModulePropertyHandler moduleProperties) {
      // A missing LogonMode defaults to DIRECT_LOGON and the comparison ignores case, so
      // "direct_logon" counts as direct; any other value is treated as group logon.
      return moduleProperties.getProperty("LogonMode", "DIRECT_LOGON").equalsIgnoreCase("DIRECT_LOGON");
   }
}

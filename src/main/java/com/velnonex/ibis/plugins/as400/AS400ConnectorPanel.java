/*
 * Swing wizard panel that edits the AS/400 connector's module properties: host address, static
 * login and password or a password-manager alias, program name and debug flag. initializePanel
 * builds the settings group plus a test-connection panel, and it must run before the prepare
 * methods, because setFields fills fields that createSettingsPanel creates. validatePanel then
 * checks the fields and savePanel writes them back into the model. A pair of radio buttons
 * switches between the static credential fields and the alias fields. The test case sends the
 * serialized model to the server client for a connection test.
 */
package com.velnonex.ibis.plugins.as400;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Panel used for detailed configuration of the IBM AS400 Connector
 */
public class AS400ConnectorPanel extends ConnectorWizardBasePanel {
    
    private IBISJTextField as400Address;
    private IBISJTextField as400Login;
    private IBISJPasswordField as400Password;
    private IBISJTextField as400ProgramName;
    private IBISJCheckBox debugMode;
    /**
     * The two buttons share a ButtonGroup, so only one is selected at a time. The alias button's
     * state is what is stored as IsAliasSelected.
     */
    private IBISJRadioButton requireStaticLoginDataRB;
    private IBISJRadioButton requireAliasAuthenticationRB;
    /**
     * Both alias references come from the ChooseAliasPanel built in buildAliasAuthenticationPanel
     * and stay null until that method runs.
     */
    private IBISJTextField aliasTextbox;
    private BrowsableTextComponent aliasBrowsableTextComponent;
    
    /** Creates a new instance of AS400ConnectorPanel */
    public AS400ConnectorPanel() {
        setTitle(getLangString("as400.wizard.title"));
        setDescription(getLangString("as400.wizard.description"));
    }
    
    @Override
    protected void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());
        
        wizardPanel.add(createSettingsPanel());
        wizardPanel.add(new TestConnectionPanel(this));
        
        addScrollable(wizardPanel);
    }
    
    private DialogGroupPanel createSettingsPanel() {
        as400Address = IBISComponentFactory.createTextField().withName("AS400Address");
        as400Address.setHint(getLangString("Hint.as400.addressNotSet"));
        as400Address.setMandatory(true);
        
        as400Login = IBISComponentFactory.createTextField().withName("AS4000Login");
        as400Login.setHint(getLangString("HintUserNameNotSet"));

        as400Password = IBISComponentFactory.createPasswordField().withName("AS400Password");
        as400Password.setDefaultHint();
        
        as400ProgramName = IBISComponentFactory.createTextField().withName("AS400ProgramName");
        as400ProgramName.setHint(getLangString("Hint.as400.programName"));
        
        debugMode = IBISComponentFactory.createCheckBox(getLangString("as400.wizard.settings.debug")).withName("Debug");
        
        // Grouping makes the two credential modes mutually exclusive, and static login is the
        // initial choice.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
        requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
        
        radioButtonGroup.add(requireStaticLoginDataRB);
        radioButtonGroup.add(requireAliasAuthenticationRB);
        // This selection happens before the listener is attached, which matters because
        // aliasTextbox and aliasBrowsableTextComponent are still null until
        // buildAliasAuthenticationPanel runs further down.
        requireStaticLoginDataRB.setSelected(true);
        
        requireStaticLoginDataRB.setEnabled(true);
        requireAliasAuthenticationRB.setEnabled(true);
        
        ItemListener radioButtonListener = new ItemListener() {

            // This fires on both selection and deselection of either button, so the state is
            // recomputed from the alias button each time. Login and password are enabled exactly
            // when the alias text box and browse button are disabled.
            public void itemStateChanged(ItemEvent e) {
                as400Login.setEnabled(!requireAliasAuthenticationRB.isSelected());
                as400Password.setEnabled(!requireAliasAuthenticationRB.isSelected());
                
                aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
                aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
            }
        };
        
        requireStaticLoginDataRB.addItemListener(radioButtonListener);
        requireAliasAuthenticationRB.addItemListener(radioButtonListener);
        
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("as400.wizard.settings.title"));
        
        panel.addAsRow("as400.wizard.settings.address", as400Address);
        // Credential controls sit in a nested group in this order: static option, login, password,
        // alias option, alias chooser.
        DialogGroupPanel authPanel = new DialogGroupPanel(getLangString("JMSConnectorDialogAuthConfig"));

        authPanel.addAsRow(requireStaticLoginDataRB);
        authPanel.addAsRow("as400.wizard.settings.login", as400Login);
        authPanel.addAsRow("as400.wizard.settings.password", as400Password);
        authPanel.addAsRow(requireAliasAuthenticationRB);
        authPanel.addAsRow(buildAliasAuthenticationPanel());
        panel.addAsRow(authPanel);

        
        panel.addAsRow("as400.wizard.settings.progname", as400ProgramName);
        panel.addAsRow(debugMode);
        
        return panel;
    }
    
    private JPanel buildAliasAuthenticationPanel() {
        ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
        
        aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        
        return aliasAuthenticationPanel;
    }
    
    public void prepareElementsForModeNew() {
        setFields();
    }
    
    public void prepareElementsForModeEdit() {
        setFields();
    }
    
    public void prepareElementsForModeView() {
        setFields();
    }
    
    @Override
    protected void prepareComponents() {
    }
    
    /**
     * In alias mode only the alias text is loaded, and the login and password fields keep their
     * current text. In static mode login and password are loaded, and the alias text is not
     * touched.
     */
    private void setFields() {
        ModulePropertyHandler model = getModel();
        
        as400Address.setText(model.getProperty(AS400ConnectorOptions.AS400_ADDRESS));
        
        if(model.getBoolProperty("IsAliasSelected")){
            as400Login.setEnabled(false);
            as400Password.setEnabled(false);
            
            // Selecting the alias button fires the listener, which also enables the alias text box
            // and browse button.
            requireAliasAuthenticationRB.setSelected(true);
            requireStaticLoginDataRB.setSelected(false);
            
            aliasTextbox.setText(model.getProperty("Alias", ""));
            // The alias box is made non-editable, so typing cannot change it directly.
            aliasTextbox.setEditable(false);
        }else{
            requireAliasAuthenticationRB.setSelected(false);
            requireStaticLoginDataRB.setSelected(true);

            as400Login.setText(model.getProperty(AS400ConnectorOptions.AS400_LOGIN, ""));
            as400Password.setText(model.getProperty("Password", ""));
        }
        
        // IsAliasSelected and Alias are written back at once, so the model matches the radio state
        // before savePanel. In static mode, Alias gets whatever the text box currently holds.
        model.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
        model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));

        as400ProgramName.setText(model.getProperty(AS400ConnectorOptions.AS400_PROGNAME));
        
        //evaluate debug setting
        debugMode.setSelected("true".equalsIgnoreCase(model.getProperty(AS400ConnectorOptions.AS400_DEBUG)));
    }
    
    public WizardErrors validatePanel() {
        // Errors are collected and returned rather than thrown, each tied to its field. Only the
        // address is always required, and the alias is required only in alias mode, while login,
        // password and program name may stay empty.
        WizardErrors errors = new WizardErrors(getTitle());
        
        if (StringUtil.isNotSet(as400Address.getText())) {
            errors.addError(BasePanel.getLangString("as400.wizard.error.addressNotSet"), as400Address);
        }
        
        if (requireAliasAuthenticationRB.isSelected() && aliasTextbox.getText().length() == 0) {
            errors.addError(BasePanel.getLangString("as400.wizard.error.aliasNotSet"), aliasTextbox);
        }
        
        return errors;
    }
    
    public void savePanel() {
        ModulePropertyHandler model = getModel();
        
        // Both credential sets are saved whatever the mode, so a switch to alias keeps the static
        // login and password in the model. At runtime IsAliasSelected and a non-empty Alias decide
        // which set is used.
        model.setProperty(AS400ConnectorOptions.AS400_ADDRESS, as400Address.getText());
        model.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
        model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
        
        model.setProperty(AS400ConnectorOptions.AS400_LOGIN, as400Login.getText());
        // The password is saved as a PasswordProperty built from the field's getPassword value,
        // while the other settings are saved as plain strings.
        model.setProperty(new PasswordProperty(AS400ConnectorOptions.AS400_PASSWORD, as400Password.getPassword()));

        model.setProperty(AS400ConnectorOptions.AS400_PROGNAME, as400ProgramName.getText());
        
        // Debug is stored as "true" or removed entirely, which fits the connector's
        // case-insensitive check for "true".
        if (debugMode.isSelected()) {
            model.setProperty(AS400ConnectorOptions.AS400_DEBUG, "true");
        } else {
            model.removeProperty(AS400ConnectorOptions.AS400_DEBUG);
        }
    }
    
    public TestCase getTestCase() {
        // Each call builds a new test case bound to this panel.
        return new MyTestCase(this);
    }
    
    private class MyTestCase extends TestCase {
        
        public MyTestCase(WizardBasePanel panel) {
            super(panel);
        }
        
        @Override
        public void runTest() throws Exception {
            // The model is serialized with saveToString and sent with the current user name and
            // plugin name to the client's testConnection. Any exception from the client leaves
            // runTest unchanged.
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            client.testConnection(CurrentUser.getName(), AS400ConnectorPanel.this.getPluginName(), AS400ConnectorPanel.this.getModel().saveToString());
        }
    }
}

/*
 * Swing dialog for the server-side WS-Security settings of a web service connector: a keystore for
 * the service, plus how consumers authenticate. Consumer authentication covers the mechanism, an
 * STS issuer address, an X.509 truststore, or username tokens checked by internal user management
 * or a workflow. prepareComponents copies the relevant keys from the caller's IBISPropertyHandler
 * into a private working handler and sets the widgets from it. The listeners added in
 * activateListener edit that copy and rerun enableDisable, and savePanel writes the copy and the
 * widget states back to the caller's handler. Combo index 0..3 maps to Profile Username,
 * MsgAuthSSL, Transport and STSIssued in validation, enabling, loading and saving, and the static
 * modified flag, reset by showPanel, records whether a save changed anything.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.plugins.smime.SMIMEAskForPasswordDialog;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class WebServiceSecurityConfigurationPanelServer extends WebServiceSecurityPanel{

    private static final IBISTracer         Tracer                  = IBISTracer.getTracer(WebServiceSecurityConfigurationPanelServer.class);
    /**
     * Used as the preferred size of the workflow selection wizard opened from the select-workflow
     * button.
     */
    public static final int                 WIDTH                   = 600;
    public static final int                 HEIGHT                  = 500;
    public static final int                 DIALOG_WIDTH            = 720;
    public static final int                 DIALOGE_HEIGHT          = 400;

    private IBISJComboBox<Object>           securityMechanism;
    private IBISJTextField                  stsIssuerAddress;
    private IBISJLabel                      targetModule;
    private IBISJLabel                      targetWorkFlow;
    private IBISJButton                     setKeystoreButton;
    private IBISJButton                     removeKeystoreButton;
    private IBISJButton                     setTruststoreButton;
    private IBISJButton                     removeTruststoreButton;
    private IBISJButton                     workflowAuthenticationSelectModule;

    private SSLAuthenticationDecoratorLabel keyStoreWarningLabel;
    private SSLAuthenticationDecoratorLabel trustStoreWarningLabel;
    private SSLAuthenticationDecoratorLabel trustStoreLabel;

    private IBISJCheckBox                   wsSecureConversation;
    private IBISJCheckBox                   velnonexISAuthentication;
    private IBISJCheckBox                   workflowAuthentication;
    private IBISJRadioButton                clientAuthX509;
    private IBISJRadioButton                clientAuthUsername;
    /**
     * The caller's handler: read while preparing the components and written only by savePanel, so
     * cancelling the dialog leaves it untouched.
     */
    private final IBISPropertyHandler       propertyHandler;
    protected DialogPanel                   userNamePanel;
    protected DialogPanel                   paneAuth;
    /**
     * Keystore password, taken from the stored password property in prepareComponents or from the
     * password dialog once a keystore has loaded; savePanel stores it only when a keystore is
     * present.
     */
    private char                            password[]              = null;
    private DialogPanel                     typeOfSecurity;
    private DialogPanel                     authX509Panel1;
    private DialogPanel                     authX509Panel;
    /**
     * Working copy of the WS-Security keys that every listener edits; created as a field so it
     * exists before the constructor body runs.
     */
    private final IBISPropertyHandler       localPropertyHandler    = new IBISPropertyHandler();

    public static final int                 MINUTES                 = 60;
    protected static String                 _minStrings[]           = new String[MINUTES];
    public static final int                 YEARS                   = 50;
    protected static String[]               _yearStrings            = new String[YEARS];
    /**
     * Static, so it is shared by every instance of this panel; showPanel clears it and the save
     * helpers set it when a stored value changes.
     */
    private static boolean                  modified                = false;
    static {
        // Fills _yearStrings with 50 consecutive years starting at the current year, so index 0 is
        // this year and index 49 the year 49 years later.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < _yearStrings.length; i++) {
            _yearStrings[i] = String.valueOf(year++);
        }
        // Two-digit minute labels: i = 5 becomes "05" through the zero prefix, i = 42 stays "42",
        // giving "00" to "59" in 60 slots.
        for (int i = 0; i < MINUTES; i++) {
            if (i < 10) {
                _minStrings[i] = "0" + i;
            }
            else {
                _minStrings[i] = String.valueOf(i);
            }
        }
    }


    public WebServiceSecurityConfigurationPanelServer(Component owner, IBISPropertyHandler propertyHandler) {
        super(owner,BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.Title"),BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.Description"));
        this.propertyHandler = propertyHandler;
        // The caller's handler is stored before buildDialog is called, so any overridden method of
        // this class reached from buildDialog can already read it.
        buildDialog();
    }



    /**
     * Collects every missing-input problem for the current selection and returns true only when
     * none were found.
     */
    @Override
    protected boolean validateDialog() {
        Tracer.debug("validateDialog");
        // A new WizardErrors object on each call, so errors from an earlier validation never carry
        // over.
        this.errors = new WizardErrors(getLangString("MissingInput"));
        // Indices 0 and 1 are the Username and MsgAuthSSL profiles, the only ones where the
        // consumer chooses between X.509 and username authentication.
        if ((securityMechanism.getSelectedIndex() == 0) || (securityMechanism.getSelectedIndex() == 1)) {
            if (clientAuthX509.isSelected()) {
                if (!localPropertyHandler.containsProperty(Property.WSSecurityClientTruststore)) {
                    this.errors.addError(getLangString("WSSecurity.noTrustStore"));
                }
            }
            // Username authentication needs at least one assertion handler ticked; with both
            // checkboxes cleared the error is added.
            if (clientAuthUsername.isSelected()) {
                if (!velnonexISAuthentication.isSelected() && !workflowAuthentication.isSelected()) {
                    this.errors.addError(getLangString("WSSecurity.noUsernametokenAssertionHandler"));
                }
            }
            // Workflow authentication needs both a workflow and a module in the working copy,
            // which only the select-workflow wizard or the loaded settings put there.
            if (clientAuthUsername.isSelected() && workflowAuthentication.isSelected()) {
                if (!localPropertyHandler.containsProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow) || !localPropertyHandler.containsProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule)) {
                    this.errors.addError(getLangString("WSSecurity.noUsernametokenWorkflowValidator"));
                }
            }
        }
        // Index 3 is STSIssued, which reuses the truststore property as the STS certificate store,
        // so a missing truststore reports the STS certificate message instead.
        if (securityMechanism.getSelectedIndex() == 3) {
            if (!localPropertyHandler.containsProperty(Property.WSSecurityClientTruststore)) {
                this.errors.addError(getLangString("WSSecurity.noSTSCert"));
            }
        }
        return errors.getErrors().isEmpty();
    }

    /**
     * The dialog body has two stacked groups: the service keystore row first, then the consumer
     * authentication group.
     */
    @Override
    protected JComponent createInputPane() {
        // 720 x 400 are the same numbers as DIALOG_WIDTH and DIALOGE_HEIGHT.
        wizardPanel.setPreferredSize(new Dimension(720, 400));
        wizardPanel.addAsRow(createServiceAutPanel());
        wizardPanel.addAsRow(createConsumerAuthPanel());
        return wizardPanel;
    }

    /**
     * Property keys shared by the working copy and the caller's handler; all of them sit under the
     * "WS-Security.Server." prefix.
     */
    public static final class Property {

        public final static String WSSecurityServerActivated                                 = "WS-Security.Server.Activated";
        public final static String WSSecurityActAsSTS                                        = "WS-Security.Server.ActAsSecurityTokenService";
        public final static String WSSecurityMechanism                                       = "WS-Security.Server.Mechanism";
        public final static String WSSecuritySecureConversation                              = "WS-Security.Server.SecureConversation";
        public final static String WSSecuritySTSIssuerAddress                                = "WS-Security.Server.SecurityTokenServiceIssuerAddress";
        public final static String WSSecurityServerKeyStore                                  = "WS-Security.Server.KeyStore";
        public final static String WSSecurityServerKeyStorePassword                          = "WS-Security.Server.KeyStorePassword";
        public final static String WSSecurityClientTruststoreActivated                       = "WS-Security.Server.TrustStore.Activated";
        public final static String WSSecurityClientTruststore                                 = "WS-Security.Server.TrustStore";
        public final static String WSSecurityUsernameTokenAssertionHandlerActivated          = "WS-Security.Server.UsernameToken.AssertionHandler.Activated";
        public final static String WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated  = "WS-Security.Server.UsernameToken.AssertionHandler.internalUsermanagment";
        public final static String WSSecurityUsernameTokenWorkflowAssertionHandlerActivated  = "WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Activated";
        public final static String WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow   = "WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Workflow";
        public final static String WSSecurityUsernameTokenWorkflowAssertionHandlerModule     = "WS-Security.Server.UsernameToken.AssertionHandler.WorkflowAuthentication.Module";
    }

    /**
     * Values stored under WSSecurityMechanism; this class reads and writes only Username,
     * MsgAuthSSL, Transport and STSIssued, one for each combo entry.
     */
    public final static class Profile {
        public final static String Transport = "Transport Security (SSL)";
        public final static String MsgAuthSSL = "Message Authentication over SSL";
        public final static String SAMLSSL = "SAML Authorization over SSL";
        public final static String Username = "Username Authentication with Symmetric Key";
        public final static String MutualCert = "Mutual Certificates Security";
        public final static String EndorsCert = "Endorsing Certificate";
        public final static String SamlSender = "SAML Sender Vouches with Certificates";
        public final static String SamlHolder = "SAML Holder of Key";
        public final static String Kerberos = "Symmetric Binding with Kerberos Tokens";
        public final static String STSIssued = "STS Issued Token";
        public final static String STSIssuedCert = "STS Issued Token with Service Certificate";
        public final static String STSIssuedEndorse = "STS Issued Endorsing Token";
    }


    /**
     * Opens a fresh panel on the given handler; the name of the parameter is unrelated to the
     * instance field of the same name, since the handler becomes the panel's propertyHandler.
     */
    public static void showPanel(Container parent, IBISPropertyHandler localPropertyHandler) {
        Tracer.debug("showPanel:");

        // Cleared before the panel is built so isModified afterwards reflects only saves made
        // through this panel instance.
        modified = false;
        WebServiceSecurityConfigurationPanelServer panel = new WebServiceSecurityConfigurationPanelServer(parent, localPropertyHandler);
        panel.pack();
        panel.setLocationRelativeToOwner();
        panel.setVisible(true);
    }

    /**
     * Recursively sets the enabled state of every descendant, depth first, including nested
     * containers; callers re-set single controls afterwards because this overrides all of them.
     */
    public void enableComponents(Container container, boolean enable) {
        Component[] components = container.getComponents();
        for (Component component : components) {
            component.setEnabled(enable);
            if (component instanceof Container) {
                enableComponents((Container)component, enable);
            }
        }
    }


    /**
     * Recomputes which controls are usable from the current combo index and radio and checkbox
     * selections; it is called after loading and from every selection listener.
     */
    @Override
    public void enableDisable() {

        Tracer.debug("enableDisable - securityMechanism:" + securityMechanism.getSelectedIndex());

        // Reset on every call so the "STS Truststore :" caption appears only while index 3 is
        // selected.
        trustStoreLabel.setText("Truststore :");

        // Everything is switched off first, and each branch below turns back on only what its
        // mechanism needs; an index outside 0..3 leaves them all disabled.
        securityMechanism.setEnabled(false);
        velnonexISAuthentication.setEnabled(false);
        workflowAuthentication.setEnabled(false);
        workflowAuthenticationSelectModule.setEnabled(false);
        clientAuthX509.setEnabled(false);
        clientAuthUsername.setEnabled(false);
        setTruststoreButton.setEnabled(false);


        // The workflow and module labels follow the workflow checkbox whatever the mechanism is.
        targetWorkFlow.setEnabled(workflowAuthentication.isSelected());
        targetModule.setEnabled(workflowAuthentication.isSelected());

        // Order matters here: enableComponents on the two radio panels also disables the radio
        // buttons themselves, so both are re-enabled right after. Example: with username selected,
        // authX509Panel1 is disabled as a whole, then clientAuthX509 is switched back on so the
        // user can still change to X.509.
        if ((securityMechanism.getSelectedIndex() == 0) || (securityMechanism.getSelectedIndex() == 1)) {
            enableComponents(authX509Panel1, clientAuthX509.isSelected());
            enableComponents(userNamePanel, clientAuthUsername.isSelected());
            clientAuthX509.setEnabled(true);
            clientAuthUsername.setEnabled(true);

            securityMechanism.setEnabled(true);
            // Truststore selection is possible only under X.509, and the select-workflow button
            // only when username and workflow authentication are both ticked.
            setTruststoreButton.setEnabled(clientAuthX509.isSelected());

            velnonexISAuthentication.setEnabled(clientAuthUsername.isSelected());
            workflowAuthentication.setEnabled(clientAuthUsername.isSelected());
            workflowAuthenticationSelectModule.setEnabled(clientAuthUsername.isSelected() && workflowAuthentication.isSelected());

            enableDisableRemoveButtons();
        }
        else if (securityMechanism.getSelectedIndex() == 2) {
            // Index 2 (Transport) disables the whole authorization type area, leaving only the
            // combo usable.
            enableComponents(typeOfSecurity, false);
            velnonexISAuthentication.setEnabled(false);
            workflowAuthentication.setEnabled(false);
            securityMechanism.setEnabled(true);
        } else if (securityMechanism.getSelectedIndex() == 3) {
            // Index 3 (STSIssued) forces X.509 with its truststore row enabled. setSelected does
            // not fire the action listeners added in activateListener, so trustStoreWarningLabel
            // is not changed here.
            enableComponents(typeOfSecurity, false);
            enableComponents(authX509Panel, true);
            securityMechanism.setEnabled(true);
            clientAuthX509.setEnabled(true);
            clientAuthX509.setSelected(true);
            setTruststoreButton.setEnabled(true);
            trustStoreLabel.setText("STS Truststore :" );
            enableDisableRemoveButtons();
        }
    }




    /**
     * Builds the single keystore row: choose button, remove button and a label that later shows
     * the keystore's validity.
     */
    private DialogGroupPanel createServiceAutPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ServerAuth"));

        setKeystoreButton = IBISComponentFactory.createButton(getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseKeystore");
        removeKeystoreButton = (IBISJButton) IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_CONSUMER_KEYS")).withName("removeKeystoreKeystore");
        removeKeystoreButton.setUI(new BlueishButtonUI());
        // Each decorator label in this class is an anonymous subclass whose only change is the
        // fixed name returned by getComponentName.
        keyStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "keystoreValid";
            }
        };

        panel.addAsRow("RemoteConnectorKeyStore",new DlgCellFixed(setKeystoreButton), new DlgCellSmallButton(removeKeystoreButton), new DlgCellFilled(keyStoreWarningLabel));

        return panel;
    }



    /**
     * Builds the consumer authentication group: a secure conversation checkbox above a two-column
     * grid of mechanism combo, STS issuer address field and the authorization type area.
     */
    private DialogGroupPanel createConsumerAuthPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuth"));
        panel.setAutoscrolls(true);

        wsSecureConversation = IBISComponentFactory.createCheckBox(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthSecureConversation")).withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthSecureConversation");
        // The order of these four addItem calls defines the meaning of indices 0..3 used in
        // validateDialog, enableDisable, prepareComponents and savePanel, so it must stay in step
        // with them. The default combo model selects the first item added, so index 0 is the
        // starting selection.
        securityMechanism = IBISComponentFactory.createComboBox().withName("WebServiceConnectorWSSecurityMechanismComboBox");
        securityMechanism.addItem(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.securityMechanisms1"));
        securityMechanism.addItem(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.securityMechanisms2"));
        securityMechanism.addItem(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.securityMechanisms3"));
        securityMechanism.addItem(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.securityMechanisms4"));
        stsIssuerAddress = IBISComponentFactory.createTextField().withName("STSIssuerAddress");
        stsIssuerAddress.setHint(getLangString("Hint.WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthSTSIssuerAddress"));
        clientAuthX509 = IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthX509")).withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthX509");
        clientAuthUsername = IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthUsername")).withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthUsername");
        setTruststoreButton = IBISComponentFactory.createButton(getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseTruststore");
        removeTruststoreButton = (IBISJButton) IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_SERVICE_CERT")).withName("removeTruststore");
        removeTruststoreButton.setUI(new BlueishButtonUI());
        trustStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "truststoreValid";
            }
        };



        // The ButtonGroup makes the X.509 and username radio buttons mutually exclusive; username
        // starts selected.
        ButtonGroup authGroup = new ButtonGroup();
        authGroup.add(clientAuthX509);
        authGroup.add(clientAuthUsername);
        clientAuthUsername.setSelected(true);

        trustStoreLabel = new SSLAuthenticationDecoratorLabel(getLangString("Truststore")) {

            @Override
            public String getComponentName() {
                return "TruststoreLabel";
            }
        };


        DialogPanel velnonexISAuthenticationPanel = new DialogPanel();
        velnonexISAuthentication = IBISComponentFactory.createCheckBox().withName("");
        SSLAuthenticationDecoratorLabel velnonexISAuthenticationLabel = new SSLAuthenticationDecoratorLabel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.velnonexISAuthentication")){

            @Override
            public String getComponentName() {
                return "velnonexISAuthenticationLabel";
            }
        };

        velnonexISAuthenticationPanel.addAsRow(velnonexISAuthentication,velnonexISAuthenticationLabel);

        workflowAuthentication = IBISComponentFactory.createCheckBox().withName("");
        SSLAuthenticationDecoratorLabel workflowAuthenticationLabel = new SSLAuthenticationDecoratorLabel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication")){

            @Override
            public String getComponentName() {
                return "workflowAuthenticationLabel";
            }
        };

        DialogPanel workflowAuthenticationPanel = new DialogPanel();
        workflowAuthenticationPanel.addAsRow(workflowAuthentication,workflowAuthenticationLabel);

        workflowAuthenticationSelectModule = IBISComponentFactory.createButton(getLangString("workflows.select.dialog.title")).withName("SelectWorkflow");

        //single, optional checkbox
        DialogPanel securityCheckBoxPanel = new DialogPanel();
        securityCheckBoxPanel.addAsRow(wsSecureConversation);

        SSLAuthenticationDecoratorLabel typeOfSecurityLabel = new SSLAuthenticationDecoratorLabel("Type Of Authorization:"){

            @Override
            public String getComponentName() {
                return "typeOfSecurityLabel";
            }
        };



        // typeOfSecurity gets two rows: the X.509 radio with its truststore row, then the username
        // radio with its handler options.
        typeOfSecurity = new DialogPanel();

        authX509Panel = new DialogPanel();

        authX509Panel1 = new DialogPanel();
        authX509Panel1.addAsRow(clientAuthX509);
        authX509Panel.addAsRow(trustStoreLabel,new DlgCellFixed(setTruststoreButton),
                new DlgCellSmallButton(removeTruststoreButton), new DlgCellFilled(trustStoreWarningLabel));
        // The truststore row is placed relative to the X.509 radio, so enableDisable can switch
        // the row on its own through authX509Panel.
        ComponentUtils.addComponentRelative(authX509Panel1,authX509Panel);
        typeOfSecurity.addAsRow(authX509Panel1);



        // userNamePanel is the container that enableDisable enables or disables with the username
        // radio.
        userNamePanel = new DialogPanel();
        userNamePanel.addAsRow(clientAuthUsername);

        // paneAuth holds the workflow checkbox with its select button and, under it, the chosen
        // workflow and module names.
        paneAuth = new DialogPanel();

        SSLAuthenticationDecoratorLabel targetWorkFlowLabel = new SSLAuthenticationDecoratorLabel(getLangString("WorkflowConnectorTargetWorkflow")) {

            @Override
            public String getComponentName() {
                return "targetWorkFlowLabel";
            }
        };
        targetWorkFlow = IBISComponentFactory.createLabel().withName("targetWorkFlow");
        targetWorkFlow.setVisible(true);

        SSLAuthenticationDecoratorLabel targetModuleLabel = new SSLAuthenticationDecoratorLabel(getLangString("WorkflowConnectorTargetModul")) {

            @Override
            public String getComponentName() {
                return "targetModuleLabel";
            }
        };
        targetModule = IBISComponentFactory.createLabel().withName("targetModule");
        targetModule.setVisible(true);




        // Label pairs showing the selected workflow and module; their text comes from
        // prepareComponents, prepareLocalPropertiesCopy or the select-workflow wizard.
        DialogPanel targetDetailsPanel = new DialogPanel();
        targetDetailsPanel.addAsRow(targetWorkFlowLabel,targetWorkFlow);
        targetDetailsPanel.addAsRow(targetModuleLabel,targetModule);


        targetDetailsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        targetDetailsPanel.setEnabled(false);


        paneAuth.addAsRow(workflowAuthenticationPanel,workflowAuthenticationSelectModule);

        paneAuth.addAsRow(targetDetailsPanel);

       // The internal user management option and the workflow pane are attached under the username
       // radio in that order.
       ComponentUtils.addComponentRelative(userNamePanel, velnonexISAuthenticationPanel);
       ComponentUtils.addComponentRelative(userNamePanel, paneAuth);
       typeOfSecurity.addAsRow(userNamePanel);



        // One GridBagConstraints object is reused for all six cells, so each setting such as fill
        // or anchor stays in force until it is assigned again.
        DialogPanel authorizationPanel = new DialogPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);

        SSLAuthenticationDecoratorLabel WebServiceConnectorWSSecurityMechanism = new SSLAuthenticationDecoratorLabel(getLangString("WebServiceConnectorWSSecurityMechanism")) {
            @Override
            public String getComponentName() {
                return "WebServiceConnectorWSSecurityMechanism";
            }
        };

        authorizationPanel.add(WebServiceConnectorWSSecurityMechanism,c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        // The control column is indented 20 pixels from the label column.
        c.insets = new Insets(0, 20, 0, 0);
        authorizationPanel.add(securityMechanism,c);
        c.gridx = 0;
        c.gridy = 1;
        // Rows after the first get a 5 pixel top gap.
        c.insets = new Insets(5, 0, 0, 0);
        SSLAuthenticationDecoratorLabel ClientAuthSTSIssuerAddress = new SSLAuthenticationDecoratorLabel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthSTSIssuerAddress")) {

            @Override
            public String getComponentName() {
                return "WebServiceConnectorWSSecurityMechanism";
            }
        };
        authorizationPanel.add(ClientAuthSTSIssuerAddress,c);
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(5, 20, 0, 0);
        authorizationPanel.add(stsIssuerAddress,c);
        c.gridx = 0;
        c.gridy = 2;
        c.insets = new Insets(5, 0, 0, 0);
        // NORTHWEST keeps the "Type Of Authorization:" label at the top left of its tall row
        // instead of centring it beside the two option blocks.
        c.anchor=GridBagConstraints.NORTHWEST;
        authorizationPanel.add(typeOfSecurityLabel,c);
        c.gridx = 1;
        c.gridy = 2;
        c.insets = new Insets(5, 20, 0, 0);
        authorizationPanel.add(typeOfSecurity,c);

        // The checkbox row goes in through addAsRow, while the grid is appended with plain add
        // underneath it.
        panel.addAsRow(securityCheckBoxPanel);
        panel.add(authorizationPanel);

        return panel;
    }


    /**
     * The truststore remove button needs both a stored truststore and the X.509 radio; the
     * keystore remove button needs only a stored keystore.
     */
    private void enableDisableRemoveButtons() {
        this.removeTruststoreButton.setEnabled(localPropertyHandler.containsProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityClientTruststore) && clientAuthX509.isSelected());
        this.removeKeystoreButton.setEnabled(localPropertyHandler.containsProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityServerKeyStore));
    }

    /**
     * Registers every listener; all of them act on the working copy and widgets only, and the
     * caller's handler stays unchanged until savePanel.
     */
    @Override
    public void activateListener() {
        // Combo, radio and workflow checkbox changes all rerun enableDisable so the dependent
        // controls follow the new selection at once.
        securityMechanism.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisable();
            }
        });
        // The truststore validity label is active only under X.509 and dimmed once username is
        // chosen.
        clientAuthX509.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisable();
                trustStoreWarningLabel.setEnabled(true);

            }

        });

        clientAuthUsername.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisable();
                trustStoreWarningLabel.setEnabled(false);
            }

        });

        workflowAuthentication.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisable();
            }
        });

        // Removing drops the key from the working copy, refreshes the remove buttons and clears
        // the validity text by passing a null keystore. savePanel then removes the key from the
        // caller.
        removeKeystoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                localPropertyHandler.removeProperty(Property.WSSecurityServerKeyStore);
                enableDisableRemoveButtons();
                keyStoreWarningLabel.decorateKeyStoreValidityDate(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            }
        });

        removeTruststoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                localPropertyHandler.removeProperty(Property.WSSecurityClientTruststore);
                enableDisableRemoveButtons();
                trustStoreWarningLabel.decorateKeyStoreValidityDate(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            }
        });

        // Both choose buttons share showFileDialog and differ only in the property key and the
        // label that shows the validity date.
        setKeystoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFileDialog("", Property.WSSecurityServerKeyStore, keyStoreWarningLabel);
            }
        });

        setTruststoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFileDialog("", Property.WSSecurityClientTruststore, trustStoreWarningLabel);
            }
        });

        workflowAuthenticationSelectModule.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Two-page wizard, workflow then module, run on a private ModulePropertyHandler so
                // nothing is written unless the user finishes it.
                WorkflowConnectorPanel chooseWorkflowPanel = new WebServiceSecurityUsernameWorkflowValidatorChooseWorkflowPanel();
                WorkflowConnectorChooseModulePanel chooseModulePanel = new WebServiceSecurityUsernameWorkflowValidatorChooseModulePanel();
                // The wizard pages work with the keys "WorkflowName" and "ModuleNameAndId", so the
                // stored values are copied in under those names and read back the same way.
                ModulePropertyHandler mph = new ModulePropertyHandler();
                //get the properties from the local copy

                mph.setProperty("WorkflowName", localPropertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow));
                mph.setProperty("ModuleNameAndId", localPropertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule));
                //show dialog
                ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(mph, WizardMode.EDIT);
                moduleEditorWizard.addPanel(WorkflowConnectorPanel.class.getName(), chooseWorkflowPanel);
                moduleEditorWizard.addPanel(WorkflowConnectorChooseModulePanel.class.getName(), chooseModulePanel);
                moduleEditorWizard.setFirst();
                moduleEditorWizard.setPreferredSize(new Dimension(WIDTH,HEIGHT));
                moduleEditorWizard.showAsDialog("test");
                // Cancelling the wizard leaves the working copy and the labels as they were.
                if (!moduleEditorWizard.finished())
                    return;

              //write the property to the local copy
                localPropertyHandler.setProperty(new StringProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow, mph.getProperty("WorkflowName")));
                // Both values are written together, which keeps the workflow and module check in
                // validateDialog consistent.
                localPropertyHandler.setProperty(new StringProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule, mph.getProperty("ModuleNameAndId")));
                targetWorkFlow.setVisible(true);
                targetModule.setVisible(true);
                targetWorkFlow.setText(mph.getProperty("WorkflowName"));
                String moduleNameAndId = mph.getProperty("ModuleNameAndId");
                // Only the text before the first '(' is shown, so "Orders (17)" appears as "Orders
                // " with its trailing space. The stored value is expected to contain '('.
                targetModule.setText(moduleNameAndId.substring(0,moduleNameAndId.indexOf('(')));
            }
        });
    }

    /**
     * Loads the dialog state: it builds the working copy, applies defaults, overrides them from
     * stored values, then derives the enabled states last because they depend on all selections.
     */
    @Override
    public void prepareComponents() {

        Tracer.debug("prepareComponents:");

        // Filling the working copy first is required, since every read below goes to
        // localPropertyHandler and not to the caller's handler.
        prepareLocalPropertiesCopy(propertyHandler);

        // Defaults applied before the stored values: secure conversation on, username
        // authentication, internal user management ticked.
        wsSecureConversation.setSelected(true);
        clientAuthUsername.setSelected(true);
        velnonexISAuthentication.setSelected(true);
        wsSecureConversation.setSelected(Boolean.parseBoolean(localPropertyHandler.getProperty(Property.WSSecuritySecureConversation, String.valueOf(true))));

        // When the truststore flag is "true" (in any case) X.509 is selected and the truststore's
        // validity date is shown.
        if (localPropertyHandler.getProperty(Property.WSSecurityClientTruststoreActivated, "false").equalsIgnoreCase("true")) {
            clientAuthX509.setSelected(true);
            trustStoreWarningLabel.setEnabled(true);
            setValidityDate(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityClientTruststore, trustStoreWarningLabel);
        }
        else {
            // The radio belongs to a ButtonGroup, so passing false does not deselect it; username
            // then stays selected from the default set above.
            clientAuthUsername.setSelected(Boolean.parseBoolean(localPropertyHandler.getProperty(Property.WSSecurityUsernameTokenAssertionHandlerActivated, "false")));
            trustStoreWarningLabel.setEnabled(false);
        }

        // The stored flag replaces the default tick; with no stored value the box ends up cleared
        // because the fallback is "false".
        velnonexISAuthentication.setSelected(Boolean.parseBoolean(localPropertyHandler.getProperty(Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated, "false")));
        // This writes to the local copy, not the caller's handler. The checkbox has already taken
        // its state from the local copy above, and savePanel writes that state back.
        localPropertyHandler.setProperty(new StringProperty(Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated,String.valueOf(velnonexISAuthentication.isSelected())));

        // Case-sensitive here, unlike the truststore flag: only the exact string "true" restores
        // workflow authentication. The null check leaves the module label empty when no module is
        // stored.
        if (localPropertyHandler.getProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated, "false").equals("true")){
            workflowAuthentication.setSelected(true);
            String moduleNameAndId = localPropertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule);
            targetModule.setText(moduleNameAndId != null ? moduleNameAndId.substring(0, moduleNameAndId.indexOf('(')) : null);
            targetWorkFlow.setText(localPropertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow));
        }

        // With no stored issuer address the field shows this default endpoint, and savePanel then
        // saves it.
        stsIssuerAddress.setText(localPropertyHandler.getProperty(Property.WSSecuritySTSIssuerAddress,
                "http://localhost:8000/ibis/ws/mySecurityTokenService"));

        // "none" matches no profile, so with no stored mechanism the combo keeps index 0,
        // Username. Profile names are compared case-insensitively.
        String key = localPropertyHandler.getProperty(Property.WSSecurityMechanism, "none");

        if (key.equalsIgnoreCase(WebServiceSecurityConfigurationPanelServer.Profile.Username)) {
            securityMechanism.setSelectedIndex(0);
        } else if (key.equalsIgnoreCase(WebServiceSecurityConfigurationPanelServer.Profile.MsgAuthSSL)) {
            securityMechanism.setSelectedIndex(1);
        }else if (key.equalsIgnoreCase(WebServiceSecurityConfigurationPanelServer.Profile.Transport)) {
            securityMechanism.setSelectedIndex(2);
        } else if (key.equalsIgnoreCase(WebServiceSecurityConfigurationPanelServer.Profile.STSIssued)) {
            securityMechanism.setSelectedIndex(3);
        }

        // Shows the keystore's validity only when one was stored.
        if (localPropertyHandler.containsProperty(Property.WSSecurityServerKeyStore)) {
            setValidityDate(Property.WSSecurityServerKeyStore, keyStoreWarningLabel);
        }

        // The stored password string becomes the char array that savePanel writes back when a
        // keystore exists.
        if (localPropertyHandler.containsProperty(Property.WSSecurityServerKeyStorePassword) && localPropertyHandler.getProperty(Property.WSSecurityServerKeyStorePassword) != null) {
            password = localPropertyHandler.getProperty(Property.WSSecurityServerKeyStorePassword).toCharArray();
        }
        enableDisable();
        enableDisableRemoveButtons();
    }


    /**
     * Copies each relevant key that exists in the caller's handler into the working copy as a
     * copy() of the property, so later edits affect only the local handler. Keys absent from the
     * caller's handler are skipped.
     */
    private void prepareLocalPropertiesCopy(IBISPropertyHandler propertyHandler){
        if (propertyHandler.get(Property.WSSecuritySecureConversation) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecuritySecureConversation).copy());
        }
        if (propertyHandler.get(Property.WSSecurityClientTruststoreActivated) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityClientTruststoreActivated).copy());
        }
        if (propertyHandler.get(Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated).copy());
        }
        if (propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated).copy());
        }
        if (propertyHandler.get(Property.WSSecurityMechanism) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityMechanism).copy());
        }
        if (propertyHandler.get(Property.WSSecurityServerKeyStorePassword) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityServerKeyStorePassword).copy());
        }
        if (propertyHandler.get(Property.WSSecuritySTSIssuerAddress) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecuritySTSIssuerAddress).copy());
        }
        if (propertyHandler.get(Property.WSSecurityServerKeyStore) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityServerKeyStore).copy());
        }
        if (propertyHandler.get(Property.WSSecurityClientTruststore) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityClientTruststore).copy());
        }

        //copy workflow properties
        if (propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated).copy());
        }
        // When workflow authentication is active, the workflow and module properties are copied as
        // well and their labels filled. Both properties must then exist in the caller's handler,
        // because get(...) is dereferenced directly.
        if (propertyHandler.getProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated, "false").equals("true")){
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow).copy());
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule).copy());
            targetWorkFlow.setVisible(true);
            targetModule.setVisible(true);
            targetWorkFlow.setText(propertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow));
            String moduleNameAndId = propertyHandler.getProperty(WebServiceSecurityConfigurationPanelServer.Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule);
            // Same display rule as in the wizard listener: the module text is cut before its first
            // '('.
            targetModule.setText(moduleNameAndId.substring(0,moduleNameAndId.indexOf('(')));
        }
    }

    /**
     * Writes the panel back to the caller's handler in four steps: the working copy, the
     * widget-derived flags and mechanism, the key and truststore presence check, then clearing
     * settings the chosen authentication type does not use.
     */
    @Override
    public void savePanel() {


        Tracer.debug("savePanel:");
        // A property whose value is null in the working copy is removed from the caller's handler.
        // Any other value is stored, and modified is set when its string form differs from what
        // the caller held.
        for (IBISProperty property : localPropertyHandler.getPropertyList()) {
            if (property.getValue() == null) {
                propertyHandler.removeProperty(property.getName());
            }
            else {
                if (!propertyHandler.isProperty(property.getName(), localPropertyHandler.getProperty(property.getName()))) {
                    modified = true;
                }
                propertyHandler.setProperty(property);
            }
        }
        // saveStringProperty writes only changed values, so saving an untouched dialog leaves
        // modified false.
        saveStringProperty(propertyHandler, Property.WSSecuritySTSIssuerAddress, stsIssuerAddress.getText());
        saveStringProperty(propertyHandler, Property.WSSecurityClientTruststoreActivated, String.valueOf(clientAuthX509.isSelected()));
        saveStringProperty(propertyHandler, Property.WSSecuritySecureConversation, String.valueOf(wsSecureConversation.isSelected()));
        saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenAssertionHandlerActivated, String.valueOf(clientAuthUsername.isSelected()));
        saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated, String.valueOf(velnonexISAuthentication.isSelected()));
        saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated, String.valueOf(workflowAuthentication.isSelected()));
        // The combo index is turned back into its Profile string; exactly one of these four
        // branches applies for a selected index in 0..3.
        if (securityMechanism.getSelectedIndex() == 0) {
            saveStringProperty(propertyHandler, Property.WSSecurityMechanism, Profile.Username);
        }
        if (securityMechanism.getSelectedIndex() == 1) {
            saveStringProperty(propertyHandler, Property.WSSecurityMechanism, Profile.MsgAuthSSL);
        }
        if (securityMechanism.getSelectedIndex() == 2) {
            saveStringProperty(propertyHandler, Property.WSSecurityMechanism, Profile.Transport);
        }
        if (securityMechanism.getSelectedIndex() == 3) {
            saveStringProperty(propertyHandler, Property.WSSecurityMechanism, Profile.STSIssued);
        }
        // The password is kept only while the caller's handler holds a keystore, which the first
        // loop copied from the working copy.
        if (password != null) {
            if (propertyHandler.containsProperty(Property.WSSecurityServerKeyStore)){
            savePasswordProperty(propertyHandler, Property.WSSecurityServerKeyStorePassword, password);
            }
        }


        // The caller's handler is rebuilt from a ModulePropertyHandler made from itself. A
        // keystore or truststore key that this ModulePropertyHandler does not contain is then
        // removed from the caller.
        ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(propertyHandler);
        propertyHandler.setProperties(modulePropertyHandler);
        if (!modulePropertyHandler.containsProperty(Property.WSSecurityServerKeyStore)) {
            propertyHandler.removeProperty(Property.WSSecurityServerKeyStore);
        }

        if (!modulePropertyHandler.containsProperty(Property.WSSecurityClientTruststore)) {
            propertyHandler.removeProperty(Property.WSSecurityClientTruststore);
        }

        // With username authentication chosen, the truststore flag is forced to "false" and the
        // truststore removed, even if one was loaded earlier.
        if (!clientAuthX509.isSelected()) {
            saveStringProperty(propertyHandler, Property.WSSecurityClientTruststoreActivated, "false");
            propertyHandler.removeProperty(Property.WSSecurityClientTruststore);
        }
        // Without username authentication both handler flags are forced off and the workflow and
        // module keys dropped. Example: X.509 selected gives X.509 flag true, username flag false,
        // both handler flags false, no workflow keys.
        if (!clientAuthUsername.isSelected()) {
            saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated, "false");
            propertyHandler.removeProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow);
            propertyHandler.removeProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule);
            saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated, "false");
        } else {
            // Under username authentication each handler that is unticked is switched off, and an
            // unticked workflow handler also loses its workflow and module keys.
            if (!workflowAuthentication.isSelected()){
            saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenWorkflowAssertionHandlerActivated, "false");
            propertyHandler.removeProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerWorkflow);
            propertyHandler.removeProperty(Property.WSSecurityUsernameTokenWorkflowAssertionHandlerModule);
            }
            if (!velnonexISAuthentication.isSelected()){
                saveStringProperty(propertyHandler, Property.WSSecurityUsernameTokenVelnonexISAssertionHandlerActivated, "false");
            }
        }
    }

    /**
     * Stores the password only if its string form differs from the stored value, and marks the
     * panel as modified when it does.
     */
    private void savePasswordProperty(IBISPropertyHandler propertyHandler, String key, char[] value ) {
        if (!propertyHandler.isProperty(key, String.valueOf(value))) {
            propertyHandler.setProperty(new PasswordProperty(key, value));
            modified = true;
        }
    }

    /**
     * Writes key=value only when the caller's handler does not already hold that value, setting
     * modified in that case. Example: saving "true" over a stored "true" does nothing.
     */
    private void saveStringProperty(IBISPropertyHandler propertyHandler, String key, String value) {
        if (!propertyHandler.isProperty(key, value)) {
            propertyHandler.setProperty(new StringProperty(key, value));
            modified = true;
        }
    }


    /**
     * Reflects saves since the last showPanel; because the flag is static, a second panel instance
     * shares the same value.
     */
    public static boolean isModified() {
        return modified;
    }

    /**
     * Loads the file as a JKS keystore and, on success, stores it under propertyName in the
     * working copy. On any failure the warning is shown and the working copy is left as it was.
     */
    private void saveKeyStore(File file, String propertyName, char[] password) {

        Tracer.debug("saveKeyStore: propertyName = "+ propertyName );

        // A missing file skips loading and reports its path in the warning.
        if (file.exists()) {
            try {
                // Only the JKS type is attempted, so files of other keystore types fail here and
                // end in the warning. The password is null for a truststore, since showFileDialog
                // asks for one only for the service keystore.
                KeyStore keystore = KeyStore.getInstance("JKS");
                FileInputStream fis = new FileInputStream(file);
                try {
                    keystore.load(fis, password);
                }
                finally {
                    // The stream is closed in finally, so it is released whether load succeeds or
                    // throws.
                    fis.close();
                }
                // A new KeyStoreProperty object is set only here, and showFileDialog compares
                // object identity to detect a successful load.
                localPropertyHandler.setProperty(new KeyStoreProperty(propertyName, keystore));
            }
            catch (Exception ex) {
                // Errors from getInstance, the file stream or load, such as a wrong password, end
                // here.
                Tracer.error("saveKeyStore: ",ex);
                IBISMessage.getInstance().showWarning(ex.toString(), "");
            }
        }
        else {
            IBISMessage.getInstance().showWarning(getLangString("ModuleWizardIORemoteConnectorMissingFile") + " " + file, "");
        }
    }

    /**
     * Lets the user pick a keystore or truststore file, loads it into the working copy, refreshes
     * the validity label and keeps the previous value when nothing new was stored.
     */
    private void showFileDialog(String title, String propertyName, SSLAuthenticationDecoratorLabel label) {

        Tracer.debug("showFileDialog: title = " + title + ", propertyName = " + propertyName);

        IBISFileChooser fileChooser = new IBISFileChooser(title);
        fileChooser.addChoosableFileFilter(new SSLTrustStoreCertificateFileFilter());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Nothing changes when the chooser is cancelled or closed.
        if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

            char [] localPassword = null;

            // Only the service keystore asks for a password; the truststore path loads with a null
            // password.
            if (Property.WSSecurityServerKeyStore.equals(propertyName)) {
                SMIMEAskForPasswordDialog AskForPassword = new SMIMEAskForPasswordDialog(ComponentUtils.getTopParentFrame(setKeystoreButton));
                AskForPassword.setTitle("Enter Password");
                AskForPassword.pack();
                AskForPassword.pack();
                AskForPassword.setLocationRelativeTo(ComponentUtils.getTopParentFrame(setKeystoreButton));
                AskForPassword.setVisible(true);
                // this.password is replaced only once the keystore has loaded. savePanel stores it
                // whenever a keystore is present.
                localPassword = AskForPassword.getPassword();
            }

            // The current value is parked under propertyName + "_tmptmp" so it can be put back if
            // the property is missing after loading.
            if (this.localPropertyHandler.containsProperty(propertyName)) {
                this.localPropertyHandler.setProperty(propertyName + "_tmptmp", localPropertyHandler.getProperty(propertyName));
            }
            // The property object before loading; a different object afterwards means saveKeyStore
            // stored a new keystore.
            IBISProperty previous = localPropertyHandler.get(propertyName);
            saveKeyStore(fileChooser.getSelectedFile(), propertyName, localPassword);
            // Example: a wrong password makes load throw, the property object stays the same and
            // this.password keeps its old value; after a successful load the new password replaces
            // it.
            if (Property.WSSecurityServerKeyStore.equals(propertyName) && localPropertyHandler.get(propertyName) != previous) {
                this.password = localPassword;
            }
            setValidityDate(propertyName, label);
            // When the property is absent but a parked value exists, the parked value is restored;
            // the temporary key is removed in every case afterwards.
            if (!localPropertyHandler.containsProperty(propertyName) && localPropertyHandler.containsProperty(propertyName + "_tmptmp")) {
                localPropertyHandler.setProperty(propertyName, localPropertyHandler.getProperty(propertyName + "_tmptmp"));
            }
            localPropertyHandler.removeProperty(propertyName + "_tmptmp");
            // Refreshed last so the remove buttons match the final contents of the working copy.
            enableDisableRemoveButtons();
        }
    }


    /**
     * Shows the validity of the keystore stored under propertyName in the given label; with no
     * such property the label is left unchanged.
     */
    private void setValidityDate(String propertyName, SSLAuthenticationDecoratorLabel label) {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("setValidityDate: propertyName = " + propertyName);
        }
        if (this.localPropertyHandler.containsProperty(propertyName)) {
            try {
                KeyStoreProperty keystoreProp = null;
                // The stored property is cast to KeyStoreProperty and its keystore wrapped in a
                // new property under the name "tempValidy" before being passed to the label.
                KeyStore keystore = ((KeyStoreProperty) localPropertyHandler.get(propertyName)).getKeyStore();
                keystoreProp = new KeyStoreProperty("tempValidy", keystore);
                label.decorateByKeyStoreValidity(keystoreProp, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            }
            catch (Throwable t) {
                // If the stored property is not a KeyStoreProperty the cast fails, and that or any
                // other Throwable is logged as a warning while the label keeps its previous text.
                Tracer.warn("setValidityDate()", t);
            }
        }
    }
}

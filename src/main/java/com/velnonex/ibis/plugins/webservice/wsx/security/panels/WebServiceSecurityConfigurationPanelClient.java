/*
 * Builds and runs a Swing dialog that edits the client-side WS-Security settings of one WSDL
 * binding: a trusted STS certificate, a trusted service certificate and a client keystore, each of
 * which can instead be named by an alias, plus username-token credentials. prepareComponents
 * copies the caller's properties into the private localPropertyHandler and fills the widgets from
 * it. Remove buttons, radio listeners, certificate imports and keystore loads change only that
 * working copy. savePanel then writes the copy back to the caller's handler and deletes keys whose
 * value was cleared. validateDialog and showServiceRequirements compare the working copy with the
 * token types the binding's WSDL policy enables, as reported by wsdlHelper.
 */
package com.velnonex.ibis.plugins.webservice.wsx.security.panels;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.webservice.qos.WSDLDefinitionQOSHelper;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.xml.namespace.QName;

import org.netbeans.modules.websvc.wsitmodelext.security.tokens.UsernameToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.X509Token;

/**
 * <p>A graphical panel for configuring the WebService Security information</p>
 *
 */
public class WebServiceSecurityConfigurationPanelClient extends WebServiceSecurityPanel {

    /**
     * Class-wide tracer, used for debug entries at the main entry points and for error entries
     * when a certificate import or keystore load fails.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceSecurityConfigurationPanelClient.class);

    /**
     * Preferred width in pixels that createInputPane applies to the wizard panel; HEIGHT below is
     * the matching height.
     */
    public static final int WIDTH = 660;
    public static final int HEIGHT = 670;

    /**
     * Language key for the label of the alias radio button, shared by the STS, service and
     * keystore groups.
     */
    private static final String USE_ALIAS = "UseAlias";
    private static final String X509 = "WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509";

    /**
     * Client keystore password. showFileDialog sets it from the alias/password dialog, and
     * prepareComponents restores it from the stored password property; saveKeyStore uses it to
     * load the JKS file.
     */
    private char[] password;
    /**
     * Alias entered together with the keystore password. saveKeyStore stores it under
     * WSSecurityClientKeystoreAlias only after the keystore has loaded.
     */
    private String keystoreAlias;


    /**
     * Username for the UsernameToken. validateDialog requires it when the binding enables that
     * token, and savePanel writes its text straight to the caller's handler.
     */
    private IBISJTextField usernameTokenUsername;

    /**
     * Validity labels for the keystore, STS certificate and service certificate. Before anything
     * is shown, each is reset with null; it is then decorated with the value's validity using the
     * ValidUntil text.
     */
    private SSLAuthenticationDecoratorLabel keyStoreWarningLabel;
    /**
     * Remove buttons for the three credentials. They are enabled only while the matching property
     * is present; see enableDisable and the set*Options methods.
     */
    private IBISJButton removeSTSTruststoreButton;
    private IBISJButton removeTruststoreButton;
    private IBISJButton removeKeystoreButton;
    private SSLAuthenticationDecoratorLabel stsWarningLabel;
    private SSLAuthenticationDecoratorLabel trustStoreWarningLabel;
    /**
     * Password for the UsernameToken. It is read as a char array and turned into a String only for
     * the emptiness checks in validateDialog and showServiceRequirements.
     */
    private IBISJPasswordField usernameTokenPassword;
    /**
     * Text box and selector of the STS alias panel. They are kept in fields so that
     * prepareComponents can fill the text, savePanel can read it and the radio buttons can enable
     * the selector. The server and keystore pairs below serve the same roles for their groups.
     */
    private IBISJTextField aliasSelectionSTSTextbox;
    private BrowsableTextComponent aliasSTSBrowsableTextComponent;
    private IBISJTextField aliasSelectionServerTextbox;
    private BrowsableTextComponent aliasServerBrowsableTextComponent;
    private IBISJTextField aliasSelectionKeyStoreTextbox;
    private BrowsableTextComponent aliasSelectionKeyStoreBrowsableTextComponent;
    /**
     * Source of the token types the binding enables. When this or bindingQName is null, validation
     * passes without checks and no requirement message is shown.
     */
    private final WSDLDefinitionQOSHelper wsdlHelper;
    /**
     * Binding whose policy is queried; it is passed with wsdlHelper to every isAuthTokenEnabled
     * call.
     */
    private final QName bindingQName;


    /**
     * Handler passed in by the caller. It is read when the working copy is prepared and written
     * only by savePanel.
     */
    IBISPropertyHandler propertyHandler = null;


    /**
     * Working copy that holds every edit made in this dialog. An entry whose value is set to null
     * marks a key that savePanel removes from propertyHandler.
     */
    IBISPropertyHandler localPropertyHandler = new IBISPropertyHandler();
    /**
     * Each credential has a file radio button and an alias radio button in one ButtonGroup, so
     * selecting one deselects the other. The chosen side is stored in a boolean IS_*_SELECTED
     * property of the working copy.
     */
    private IBISJRadioButton requireSTSAuthenticationRB;
    private IBISJRadioButton requireSTSAliasAuthenticationRB;
    private IBISJRadioButton requireServerAuthenticationRB;
    private IBISJRadioButton requireServerAliasAuthenticationRB;
    private IBISJRadioButton requireKeystoreAuthenticationRB;
    private IBISJRadioButton requireKeystoreAliasAuthenticationRB;
    /**
     * Path fields and their browse components for the STS certificate, the service certificate and
     * the client keystore. The two certificate browse actions import a single certificate, while
     * the keystore browse action opens the keystore file dialog.
     */
    private IBISJTextField txtSTSAuthenticationTrustStore;
    private BrowsableTextComponent browseSTSTrustStore;
    private IBISJTextField txtServerAuthenticationTrustStore;
    private BrowsableTextComponent browseServerTrustStore;
    private IBISJTextField txtKeyStore;
    private BrowsableTextComponent browseKeyStore;

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        // Returns null, naming no component to receive the first focus.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateDialog() {
        Tracer.debug("validatePanel:");
        // A fresh WizardErrors is built on every call, so messages from an earlier check do not
        // remain.
        errors = new WizardErrors(getLangString("MissingInput"));
        // Without a helper and a binding, no token type is known to be required, so the method
        // skips all checks and returns true.
        if (wsdlHelper != null && bindingQName != null) {
            //certificate authentication
            if (wsdlHelper.isAuthTokenEnabled(bindingQName, X509Token.class)
                    && (localPropertyHandler.get(Property.WSSecurityClientKeystore) == null
                    || ((KeyStoreProperty) localPropertyHandler.get(Property.WSSecurityClientKeystore)).getKeyStore() == null)) {
                // Reached when the binding enables the X509 token and the working copy either has
                // no client keystore property or has one that holds no KeyStore object.
                errors.addError(getLangString("WebServiceConnectorWSSecurityConfiguration.WizzardError.Client.noKeystore"));
            }
            //username token authentication
            if (wsdlHelper.isAuthTokenEnabled(bindingQName, UsernameToken.class)
                    && StringUtil.isNotSet(usernameTokenUsername.getText())) {
                // The username and password checks are separate, so an empty username and an empty
                // password yield two messages in the same list.
                errors.addError(getLangString("WebServiceConnectorWSSecurityConfiguration.WizzardError.Client.UsernameToken.noUsername"));
            }
            // String.valueOf on the char array builds a String of its characters, so the password
            // can use the same StringUtil emptiness test as the username.
            if (wsdlHelper.isAuthTokenEnabled(bindingQName, UsernameToken.class)
                    && StringUtil.isNotSet(String.valueOf(usernameTokenPassword.getPassword()))) {
                errors.addError(getLangString("WebServiceConnectorWSSecurityConfiguration.WizzardError.Client.UsernameToken.noPassword"));
            }
        }

        // The dialog is valid only when no check added an error.
        return errors.getErrors().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createInputPane() {
        // Fixes the preferred size to WIDTH by HEIGHT, then stacks the STS, service and consumer
        // groups as rows in that order. Building each group also creates the fields that the
        // listeners, prepareComponents and savePanel use later.
        wizardPanel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        wizardPanel.addAsRow(createSTSPanel());
        wizardPanel.addAsRow(createServiceAuthenticationPanel());
        wizardPanel.addAsRow(createConsumerAuthenticationPanel());

        return wizardPanel;
    }


    //<editor-fold desc="Properties">
    /**
     * Keys for the property
     */
    public static final class Property {
        /**
         * WebService Security STS Address
         */
        public static final String WSSecuritySTSAddress = "WS-Security.Client.STSAddress";

        /**
         * WebService Security STS Trust Certificate
         */
        public static final String WSSecuritySTSTrustCertificate = "WS-Security.Client.STSTrustCertificate";
        /**
         * Alias that names the STS certificate when the alias radio is chosen. savePanel stores it
         * from the STS alias text box only when that box is not empty.
         */
        public static final String WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS = "WS-Security.Client.STSTrustCertificateAlias";

        /**
         * Boolean key recording whether the STS alias radio is selected.
         * setSTSAuthenticationOptions writes it, and enableDisableAuthenticationButton reads it to
         * restore the selection.
         */
        public static final String IS_WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS_SELECTED = "WS-Security.Client.ISSTSTrustCertificateAliasSelected";

        /**
         * Key that holds the imported service certificate as an X509Property.
         * showServiceRequirements reads its certificate when no client credential is missing.
         */
        public static final String WSSecurityServerTrustCertificate = "WS-Security.Client.TrustCertificate";
        public static final String WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS = "WS-Security.Client.TrustCertificateAlias";
        /**
         * Alias and alias-selected flag for the service side, handled like their STS counterparts.
         */
        public static final String IS_WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS_SELECTED = "WS-Security.Client.ISServerTrustCertificateAliasSelected";

        /**
         * WebService Security Client Keystore
         */
        public static final String WSSecurityClientKeystore = "WS-Security.Client.KeyStore";
        /**
         * Alias typed in the alias/password dialog for the chosen keystore file.
         */
        public static final String WSSecurityClientKeystoreAlias = "WS-Security.Client.KeyStore.Alias";

        /**
         * Keystore password. saveKeyStore stores it as a PasswordProperty, and prepareComponents
         * reads it back as a String.
         */
        public static final String WSSecurityClientKeystorePassword = "WS-Security.Client.KeyStore.Password";
        /**
         * Alias and alias-selected flag for the consumer keystore, written like their STS and
         * service counterparts.
         */
        public static final String WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM = "WS-Security.Client.KeyStore.AliasCM";
        public static final String IS_WS_SECURITY_CLIENT_KEYSTORE_ALIAS_CM_SELECTED = "WS-Security.Client.ISServerClientKeystoreAliasCMSSelected";

        /**
         * WebService Security UsernameToken Username
         */
        public static final String WSSecurityUsernameTokenUsername = "WS-Security.Client.UsernameToken.Username";
        /**
         * WebService Security UsernameToken Password
         */
        public static final String WSSecurityUsernameTokenPassword = "WS-Security.Client.UsernameToken.Password";

        public static final String WSSecurityTransport = "__IBIS__";
    }

    //</editor-fold>

    /**
     * creates an instance of WebServiceSecurityConfigurationPanelClient
     * @param owner
     * @param propertyHandler
     * @param wsdlHelper
     * @param bindingQName
     */
    public WebServiceSecurityConfigurationPanelClient(Component owner,
                                                      IBISPropertyHandler propertyHandler,
                                                      WSDLDefinitionQOSHelper wsdlHelper,
                                                      QName bindingQName) {
        // Title and description text come from language keys.
        super(owner,
                BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.Title"),
                BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.Description"));
        this.propertyHandler = propertyHandler;
        buildDialog();
        this.wsdlHelper = wsdlHelper;
        this.bindingQName = bindingQName;
    }

    /**
     * Shows the panel at the given position
     * @param owner the Container to place this dialog in
     * @param propertyHandler uses the Property Handler
     * @param wsdlHelper uses the wsdlHelper
     * @param bindingQName uses the bindingQName
     */
    public static void showPanel(Container owner, IBISPropertyHandler propertyHandler,
            WSDLDefinitionQOSHelper wsdlHelper, QName bindingQName) {
        // Creates the dialog, sizes it with pack, positions it relative to its owner and shows it.
        Tracer.debug("showPanel:");
        WebServiceSecurityConfigurationPanelClient panel = new WebServiceSecurityConfigurationPanelClient(owner, propertyHandler,
                wsdlHelper, bindingQName);
        panel.pack();
        panel.setLocationRelativeToOwner();
        panel.setVisible(true);
    }

    /**
     * Tells the user what the binding still needs. A missing keystore when X509 is enabled comes
     * first; otherwise, missing username-token fields are reported when UsernameToken is enabled.
     * Because of the else-if, only one of the two can be reported: with both tokens enabled, no
     * keystore and an empty username, only the X509 message appears.
     */
    private void showServiceRequirements() {
        if (wsdlHelper != null && bindingQName != null) {
            String infoMessage = "";
            if (wsdlHelper.isAuthTokenEnabled(bindingQName, X509Token.class)
                    && (localPropertyHandler.get(Property.WSSecurityClientKeystore) == null
                    || ((KeyStoreProperty) localPropertyHandler.get(Property.WSSecurityClientKeystore)).getKeyStore() == null)) {
                infoMessage += getLangString("WSSecurity.X509Requiered") + "\n";
            } else if (wsdlHelper.isAuthTokenEnabled(bindingQName, UsernameToken.class)
                    && (StringUtil.isNotSet(usernameTokenUsername.getText())
                    || StringUtil.isNotSet(String.valueOf(usernameTokenPassword.getPassword())))) {
                infoMessage += getLangString("WSSecurity.UsernameRequiered") + "\n";
            }
            // An empty message means no client credential is missing. If no service certificate is
            // stored either, the hint about service authentication alone is shown.
            if (infoMessage.isEmpty() &&
                    ((X509Property) localPropertyHandler.get(Property.WSSecurityServerTrustCertificate)).getCertificate() == null) {
                IBISMessage.getInstance().showInformation(getLangString("WSSecurity.onlyServiceAuthRequiered"));
            } else if (!infoMessage.isEmpty()) {
                // Otherwise, the collected requirement text is shown as one information message.
                IBISMessage.getInstance().showInformation(infoMessage);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activateListener() {
        // Each remove button clears its validity label, sets the property value to null instead of
        // removing the key, and refreshes the buttons. Keeping the key with a null value lets
        // savePanel delete it from the caller's handler; removing it from the working copy instead
        // would leave the caller's entry in place.
        removeSTSTruststoreButton.addActionListener(e -> {
            stsWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            localPropertyHandler.get(Property.WSSecuritySTSTrustCertificate).setValue(null);
            enableDisable();
        });

        removeTruststoreButton.addActionListener(e -> {
            trustStoreWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            localPropertyHandler.get(Property.WSSecurityServerTrustCertificate).setValue(null);
            enableDisable();
        });

        removeKeystoreButton.addActionListener(e -> {
            keyStoreWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            // The keystore remover also empties the path field, which showFileDialog fills after a
            // load.
            txtKeyStore.setText("");
            localPropertyHandler.get(Property.WSSecurityClientKeystore).setValue(null);
            enableDisable();
        });
    }

    /**
     * Loads the file as a JKS keystore with the given password. Only if loading succeeds does it
     * show the keystore's validity and store the KeyStore, password and alias in the working copy.
     * Any failure, such as a wrong password or a file in another format, is logged, clears the
     * path field and is shown as a warning carrying the exception text; the stored properties keep
     * their old values.
     */
    private void saveKeyStore(File file, char[] password) {
        Tracer.debug("saveKeyStore");
        if (file.exists()) {
            try {
                KeyStore consumerKeystore = KeyStore.getInstance("JKS");
                // try-with-resources closes the stream even when load throws.
                try (FileInputStream keystoreStream = new FileInputStream(file)) {
                    consumerKeystore.load(keystoreStream, password);
                }
                keyStoreWarningLabel.decorateByKeyStoreValidity(consumerKeystore, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
                // The three properties are set together here, so the keystore, password and alias
                // written by this method come from one successful load.
                localPropertyHandler.setProperty(new KeyStoreProperty(Property.WSSecurityClientKeystore, consumerKeystore));
                localPropertyHandler.setProperty(new PasswordProperty(Property.WSSecurityClientKeystorePassword, password));
                localPropertyHandler.setProperty(Property.WSSecurityClientKeystoreAlias, keystoreAlias);
                enableDisable();
            } catch (Exception ex) {
                // The exception is logged before the warning so the trace keeps the full stack.
                Tracer.error("saveKeyStore: ", ex);
                txtKeyStore.setText("");
                IBISMessage.getInstance().showWarning(ex.toString(), "");
            }
        } else {
            // A path that does not exist is reported with the file name and leaves the working
            // copy unchanged.
            txtKeyStore.setText("");
            IBISMessage.getInstance().showWarning(
                    getLangString("ModuleWizardIORemoteConnectorMissingFile") + " " + file,
                    "");
        }
    }

    /**
     * Lets the user pick a keystore file, asks for its alias and password, then passes them to
     * saveKeyStore. If the chooser is cancelled, the method returns before the password dialog, so
     * password, keystoreAlias and the stored properties keep their values.
     */
    private void showFileDialog() {
        Tracer.debug("showFileDialog");
        IBISFileChooser fileChooser = new IBISFileChooser(title);
        // The chooser offers the truststore/certificate file filter and accepts files only, not
        // directories.
        fileChooser.addChoosableFileFilter(new SSLTrustStoreCertificateFileFilter());
        fileChooser.setFileSelectionMode(IBISFileChooser.FILES_ONLY);

        final int returnval = fileChooser.showOpenDialog(null);
        if (returnval == IBISFileChooser.APPROVE_OPTION) {
            // The alias/password dialog is placed relative to the top-level frame that holds the
            // keystore browse component.
            SMIMEAskForAliasPasswordDialog passwordDialog = new SMIMEAskForAliasPasswordDialog(ComponentUtils.getTopParentFrame(browseKeyStore));
            passwordDialog.setTitle("Enter Alias and Password");
            passwordDialog.pack();
            passwordDialog.pack();
            passwordDialog.setLocationRelativeTo(ComponentUtils.getTopParentFrame(browseKeyStore));
            passwordDialog.setVisible(true);

            // The entered password and alias replace the fields before loading, so they are set
            // even when saveKeyStore then rejects the file.
            password = passwordDialog.getPassword();
            keystoreAlias = passwordDialog.getAlias();
            saveKeyStore(fileChooser.getSelectedFile(), password);
            txtKeyStore.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Builds the STS group: the certificate file row and the alias panel, each placed under its
     * own radio button.
     */
    private DialogGroupPanel createSTSPanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.STS-Authentication"));
        final DialogPanel stsDialog = buildSTSAuthenticationPanel();

        // The group makes the two radio buttons mutually exclusive.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        requireSTSAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509.ChooseX509"))
                .withName("RequireSTSAuthenticationRB");
        requireSTSAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString(USE_ALIAS))
                .withName("requireSTSAliasAuthenticationRB");
        radioButtonGroup.add(requireSTSAuthenticationRB);
        radioButtonGroup.add(requireSTSAliasAuthenticationRB);
        // Both sub-panels must exist before setSTSAuthenticationOptions runs, because it enables
        // or disables their components, and those fields are null until then.
        final DialogPanel aliasSelectionSTSPanel = getSTSAliasSelectionPanel();

        // At this point no radio is selected, so the call disables the file controls and the alias
        // selector and stores false for the STS alias flag. The real selection is made later by
        // enableDisableAuthenticationButton.
        setSTSAuthenticationOptions();

        // An ItemListener fires for both the deselected and the selected button, so one switch
        // runs the method twice. The method only reads the current radio state, so the second run
        // repeats the same result.
        ItemListener radioButtonListener = e -> setSTSAuthenticationOptions();
        requireSTSAuthenticationRB.addItemListener(radioButtonListener);
        requireSTSAliasAuthenticationRB.addItemListener(radioButtonListener);

        panel.addAsRow(requireSTSAuthenticationRB);
        panel.addAsRow(stsDialog);
        panel.addAsRow(requireSTSAliasAuthenticationRB);
        panel.addAsRow(aliasSelectionSTSPanel);

        return panel;
    }

    /**
     * Builds the STS certificate row: a read-only path field, a browse action that imports a
     * certificate, a remove button and a validity label.
     */
    private DialogPanel buildSTSAuthenticationPanel() {
        DialogPanel stsAuthenticationPanel = new DialogPanel();
        txtSTSAuthenticationTrustStore = IBISComponentFactory.createTextField().withName("txtSTSAuthenticationTrustStore");
        txtSTSAuthenticationTrustStore.setEditable(false);
        this.browseSTSTrustStore = new BrowsableTextComponent(txtSTSAuthenticationTrustStore,
                getLangString("TooltipBrowse"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The imported certificate is cast to X509Certificate. Import failures and
                    // certificates of another type both end in the catch block, which shows an
                    // error dialog.
                    X509Certificate sTSCert = (X509Certificate) IBISKeyUtils.importCertificate(
                            browseSTSTrustStore, true);
                    // A null result leaves the label and the working copy unchanged.
                    if (sTSCert != null) {
                        stsWarningLabel.decorateByKeyStoreValidity(sTSCert, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
                        localPropertyHandler.setProperty(new X509Property(Property.WSSecuritySTSTrustCertificate, sTSCert));
                        enableDisable();
                    }
                } catch (Exception ex) {
                    Tracer.error("Exception: ", ex);
                    IBISMessage.getInstance().showError(ex);
                }

            }
        });

        // The factory result is cast to IBISJButton so that activateListener can register the
        // remove action on it.
        removeSTSTruststoreButton = (IBISJButton) IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
                BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_STS_CERT"))
                .withName("WebServiceConnectorWSSecurityConfiguration.Panel.Client.STSAuthentication.X509.removeX509");
        removeSTSTruststoreButton.setUI(new BlueishButtonUI());

        // An anonymous subclass gives this label its own component name, distinct from the other
        // two validity labels.
        this.stsWarningLabel = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "WebServiceConnectorWSSecurityConfiguration.Panel.Client.STSTruststoreWarningLabel";
            }
        };

        // The row holds the labelled path field, followed by the browse control, the remove button
        // and the validity label.
        stsAuthenticationPanel.add(new IBISJLabel(BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509")),
                txtSTSAuthenticationTrustStore);
        stsAuthenticationPanel.add(browseSTSTrustStore);
        stsAuthenticationPanel.add(removeSTSTruststoreButton);
        stsAuthenticationPanel.add(stsWarningLabel);

        return stsAuthenticationPanel;
    }

    /**
     * The file controls follow the file radio button, and the remove button also needs a stored
     * STS certificate. The alias selector follows the alias radio, and that choice is written as
     * the STS alias flag so that savePanel carries it to the caller.
     */
    private void setSTSAuthenticationOptions() {
        txtSTSAuthenticationTrustStore.setEnabled(requireSTSAuthenticationRB.isSelected());
        browseSTSTrustStore.setEnabled(requireSTSAuthenticationRB.isSelected());
        removeSTSTruststoreButton.setEnabled(requireSTSAuthenticationRB.isSelected()
                && localPropertyHandler.getProperty(Property.WSSecuritySTSTrustCertificate) != null);
        aliasSTSBrowsableTextComponent.setEnabled(requireSTSAliasAuthenticationRB.isSelected());
        localPropertyHandler.setProperty(Property.IS_WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS_SELECTED, requireSTSAliasAuthenticationRB.isSelected());

    }

    /**
     * Builds an alias picker limited to the certificate and truststore card credential types and
     * keeps its text box and selector in fields. Enabling the selector here is overridden as soon
     * as setSTSAuthenticationOptions runs.
     */
    private DialogPanel getSTSAliasSelectionPanel() {
        ChooseAliasPanel recipientCertificateAliasPanel = getChooseAliasPanelForType(getTypesForCertificateAlias());
        aliasSelectionSTSTextbox =recipientCertificateAliasPanel.getAliasTextBox();
        aliasSTSBrowsableTextComponent=recipientCertificateAliasPanel.getAliasSelection();
        aliasSelectionSTSTextbox.setEditable(true);
        aliasSTSBrowsableTextComponent.setEnabled(true);

        return getDialogPanel(recipientCertificateAliasPanel);
    }

    /**
     * Credential types offered by the STS and service alias pickers. List.of returns an immutable
     * list.
     */
    private List<CredentialType> getTypesForCertificateAlias() {
        return List.of(CredentialType.CERTIFICATE_CARD, CredentialType.TRUSTSTORE_CARD);
    }

    /**
     * Builds the service-authentication group in the same shape as the STS group. It has its own
     * ButtonGroup, so its selection is independent of the STS choice.
     */
    private DialogGroupPanel createServiceAuthenticationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ServiceAuthentication"));
        DialogPanel serverAuthenticationDialog = buildServerAuthenticationFilePanel();

        ButtonGroup radioButtonGroup = new ButtonGroup();
        requireServerAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509.ChooseX509"))
                .withName("RequireServerAuthenticationRB");
        requireServerAliasAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString(USE_ALIAS))
                .withName("RequireServerAliasAuthenticationRB");
        radioButtonGroup.add(requireServerAuthenticationRB);
        radioButtonGroup.add(requireServerAliasAuthenticationRB);
        // Created before setServerAuthenticationOptions, which touches the alias selector.
        final DialogPanel aliasSelectionServerPanel = getServerAliasSelectionPanel();

        setServerAuthenticationOptions();
        ItemListener radioButtonListener = e -> setServerAuthenticationOptions();
        requireServerAuthenticationRB.addItemListener(radioButtonListener);
        requireServerAliasAuthenticationRB.addItemListener(radioButtonListener);

        panel.addAsRow(requireServerAuthenticationRB);
        panel.addAsRow(serverAuthenticationDialog);
        panel.addAsRow(requireServerAliasAuthenticationRB);
        panel.addAsRow(aliasSelectionServerPanel);

        return panel;
    }

    /**
     * Builds the service certificate row. Unlike the STS row, the path field is not made read-only
     * here; setServerAuthenticationOptions toggles its editability instead of enabling or
     * disabling it.
     */
    private DialogPanel buildServerAuthenticationFilePanel() {
        DialogPanel serverAuthenticationFilePanel = new DialogPanel();
        txtServerAuthenticationTrustStore = IBISComponentFactory.createTextField().withName("txtServerAuthenticationTrustStore");
        txtServerAuthenticationTrustStore.setPreferredSize(new Dimension(200, 17));
        this.browseServerTrustStore = new BrowsableTextComponent(txtServerAuthenticationTrustStore,
                BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    X509Certificate sTSCert = (X509Certificate) IBISKeyUtils.importCertificate(
                            browseServerTrustStore, true);
                    // A successful import stores the certificate under
                    // WSSecurityServerTrustCertificate and shows its validity; a null result
                    // changes nothing.
                    if (sTSCert != null) {
                        trustStoreWarningLabel.decorateByKeyStoreValidity(sTSCert, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
                        localPropertyHandler.setProperty(new X509Property(Property.WSSecurityServerTrustCertificate, sTSCert));
                        enableDisable();
                    }
                } catch (Exception ex) {
                    Tracer.error("Exception: ", ex);
                    IBISMessage.getInstance().showError(ex);
                }
            }
        });

        removeTruststoreButton = (IBISJButton) IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
                BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_SERVICE_CERT"))
                .withName("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509.removeX509");

        this.trustStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "WebServiceConnectorWSSecurityConfiguration.Panel.Client.ServerTruststoreWarningLabel";
            }
        };

        serverAuthenticationFilePanel.add(new IBISJLabel(BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509")),
                txtServerAuthenticationTrustStore);
        serverAuthenticationFilePanel.add(browseServerTrustStore);
        serverAuthenticationFilePanel.add(removeTruststoreButton);
        serverAuthenticationFilePanel.add(trustStoreWarningLabel);

        return serverAuthenticationFilePanel;
    }

    /**
     * Applies the STS rules to the service controls. Editability and the browse control follow the
     * file radio, the remove button also needs a stored service certificate, and the alias radio
     * state is written as the service alias flag.
     */
    private void setServerAuthenticationOptions() {
        final boolean isSelected = requireServerAuthenticationRB.isSelected();
        txtServerAuthenticationTrustStore.setEditable(isSelected);
        browseServerTrustStore.setEnabled(isSelected);
        removeTruststoreButton.setEnabled(isSelected
                && localPropertyHandler.getProperty(Property.WSSecurityServerTrustCertificate) != null);
        aliasServerBrowsableTextComponent.setEnabled(requireServerAliasAuthenticationRB.isSelected());
        localPropertyHandler.setProperty(Property.IS_WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS_SELECTED, requireServerAliasAuthenticationRB.isSelected());
    }

    /**
     * Service alias picker, built like the STS picker from the certificate and truststore card
     * types.
     */
    private DialogPanel getServerAliasSelectionPanel() {
        ChooseAliasPanel recipientCertificateAliasPanel = getChooseAliasPanelForType(getTypesForCertificateAlias());
        aliasSelectionServerTextbox = recipientCertificateAliasPanel.getAliasTextBox();
        aliasServerBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();
        aliasSelectionServerTextbox.setEditable(true);
        aliasServerBrowsableTextComponent.setEnabled(true);

        return getDialogPanel(recipientCertificateAliasPanel);
    }

    /**
     * Wraps an alias panel in an untitled DialogGroupPanel with a BorderLayout that has 5-pixel
     * gaps. Placing the panel at NORTH keeps it at its preferred height at the top and stretches
     * only its width.
     */
    private DialogPanel getDialogPanel(ChooseAliasPanel recipientCertificateAliasPanel) {
        DialogPanel dialogPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        dialogPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

        return dialogPanel;
    }

    /**
     * Creates a ChooseAliasPanel that offers only the given credential types.
     */
    private ChooseAliasPanel getChooseAliasPanelForType(List<CredentialType> credentialTypes) {
        return new ChooseAliasPanel(credentialTypes);
    }

    /**
     * Builds the consumer group from two subgroups: X509, with the keystore-file and alias radios,
     * and the username-token fields.
     */
    private DialogGroupPanel createConsumerAuthenticationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication"));
        DialogGroupPanel paneAuthX509 = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.X509"));
        ButtonGroup radioButtonGroup = new ButtonGroup();

        requireKeystoreAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString("RemoteConnectorKeyStore"))
                .withName("RequireKeystoreAuthenticationRB");
        requireKeystoreAliasAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString(USE_ALIAS))
                .withName("RequireKeystoreAliasAuthenticationRB");
        radioButtonGroup.add(requireKeystoreAuthenticationRB);
        radioButtonGroup.add(requireKeystoreAliasAuthenticationRB);

        // Both keystore sub-panels are built before setKeyStoreOptions, which touches their
        // components.
        DialogPanel keyStoreDialog =  buildKeystoreFilePanel();
        final DialogPanel aliasKeystoreServerPanel = getKeyStoreAliasSelectionPanel();

        // With no radio selected yet, this call stores false for the keystore alias flag until
        // enableDisableAuthenticationButton selects a radio.
        setKeyStoreOptions();

        ItemListener radioButtonListener = e -> setKeyStoreOptions();

        requireKeystoreAuthenticationRB.addItemListener(radioButtonListener);
        requireKeystoreAliasAuthenticationRB.addItemListener(radioButtonListener);

        paneAuthX509.addAsRow(requireKeystoreAuthenticationRB);
        paneAuthX509.addAsRow(keyStoreDialog);
        paneAuthX509.addAsRow(requireKeystoreAliasAuthenticationRB);
        paneAuthX509.addAsRow(aliasKeystoreServerPanel);

        ComponentUtils.addComponentRelative(panel, paneAuthX509);

        //username token
        DialogGroupPanel usernamePanel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.UsernameToken.Title"));
        // The hint text is shown while the username field is empty.
        usernameTokenUsername = IBISComponentFactory.createTextField()
                .withName("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.UsernameToken.Username");
        usernameTokenUsername.setHint(getLangString("HintUserNameNotSet"));
        usernameTokenPassword = IBISComponentFactory.createPasswordField()
                .withName("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.UsernameToken.Password");
        usernameTokenPassword.setDefaultHint();
        // When a helper exists, both username-token fields are marked mandatory exactly when the
        // binding enables UsernameToken; without a helper, they keep their default state.
        if (this.wsdlHelper != null) {
            usernameTokenPassword.setMandatory(this.wsdlHelper.isAuthTokenEnabled(this.bindingQName, UsernameToken.class));
            usernameTokenUsername.setMandatory(this.wsdlHelper.isAuthTokenEnabled(this.bindingQName, UsernameToken.class));
        }
        usernamePanel.addAsRow(
                "WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.UsernameToken.Username",
                usernameTokenUsername);
        usernamePanel.addAsRow(
                "WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientAuthentication.UsernameToken.Password",
                usernameTokenPassword);
        ComponentUtils.addComponentRelative(panel, usernamePanel);

        return panel;
    }

    /**
     * Builds the keystore file row. Its browse action runs showFileDialog, which loads a whole
     * keystore rather than importing a single certificate.
     */
    private DialogPanel buildKeystoreFilePanel() {
        DialogPanel keystoreFilePanel = new DialogPanel();

        txtKeyStore = IBISComponentFactory.createTextField().withName("ClientKeystore");
        txtKeyStore.setPreferredSize(new Dimension(200, 17));
        this.browseKeyStore = new BrowsableTextComponent(txtKeyStore,
                BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFileDialog();
            }
        });

        // Cast so that activateListener can register the remove action on it.
        this.removeKeystoreButton = (IBISJButton) IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
                BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_CONSUMER_KEYS"))
                .withName("WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientKeystore.removeKeystore");
        this.keyStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "WebServiceConnectorWSSecurityConfiguration.Panel.Client.ClientKeystoreWarningLabel";
            }
        };

        keystoreFilePanel.add(new IBISJLabel(BasePanel.getLangString("login.dialog.ssl.keyStoreFile")),
                txtKeyStore);
        keystoreFilePanel.add(browseKeyStore);
        keystoreFilePanel.add(removeKeystoreButton);
        keystoreFilePanel.add(keyStoreWarningLabel);

        return keystoreFilePanel;
    }

    /**
     * The keystore file controls follow the file radio, and the remove button also needs a stored
     * keystore. The alias selector follows the alias radio, whose state is stored as the keystore
     * alias flag.
     */
    private void setKeyStoreOptions () {
        final boolean isSelected = requireKeystoreAuthenticationRB.isSelected();
        txtKeyStore.setEditable(isSelected);
        browseKeyStore.setEnabled(isSelected);
        removeKeystoreButton.setEnabled(isSelected
                && localPropertyHandler.getProperty(Property.WSSecurityClientKeystore) != null);

        aliasSelectionKeyStoreBrowsableTextComponent.setEnabled(requireKeystoreAliasAuthenticationRB.isSelected());
        localPropertyHandler.setProperty(Property.IS_WS_SECURITY_CLIENT_KEYSTORE_ALIAS_CM_SELECTED,
                requireKeystoreAliasAuthenticationRB.isSelected());
    }

    /**
     * Keystore alias picker, built from the "Keystore" constructor argument rather than from a
     * list of credential types.
     */
    private DialogPanel getKeyStoreAliasSelectionPanel() {
        ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("Keystore");
        aliasSelectionKeyStoreTextbox =recipientCertificateAliasPanel.getAliasTextBox();
        aliasSelectionKeyStoreBrowsableTextComponent=recipientCertificateAliasPanel.getAliasSelection();
        aliasSelectionKeyStoreTextbox.setEditable(true);
        aliasSelectionKeyStoreBrowsableTextComponent.setEnabled(true);

        return getDialogPanel(recipientCertificateAliasPanel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableDisable() {
        //STS certificate
        this.removeSTSTruststoreButton.setEnabled(requireSTSAuthenticationRB.isSelected()
                && localPropertyHandler.getProperty(Property.WSSecuritySTSTrustCertificate) != null);
        //server certificate
        this.removeTruststoreButton.setEnabled(requireServerAuthenticationRB.isSelected()
                && localPropertyHandler.getProperty(Property.WSSecurityServerTrustCertificate) != null);
        //consumer certificate
        this.removeKeystoreButton.setEnabled(localPropertyHandler.getProperty(Property.WSSecurityClientKeystore) != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareComponents() {
        // Fills the dialog from the caller's settings, in an order that matters. The working copy
        // is prepared first, and the widgets and labels are filled from it. The radios are then
        // selected from the stored flags and the button states refreshed. The requirement message
        // comes last so that it sees the filled fields.
        Tracer.debug("prepareComponents:");
        prepareLocalPropertiesCopy(this.propertyHandler);

        // Restores the keystore alias and password fields from the stored values.
        if (localPropertyHandler.getProperty(Property.WSSecurityClientKeystoreAlias) != null) {
            keystoreAlias = localPropertyHandler.getProperty(Property.WSSecurityClientKeystoreAlias);
        }

        if (localPropertyHandler.getProperty(Property.WSSecurityClientKeystorePassword) != null) {
            // getProperty returns the stored password as a String, which is converted here to a
            // char array to match the field.
            password = localPropertyHandler.getProperty(Property.WSSecurityClientKeystorePassword).toCharArray();
        }

        this.usernameTokenUsername.setText(localPropertyHandler.getProperty(Property.WSSecurityUsernameTokenUsername));
        this.usernameTokenPassword.setText(localPropertyHandler.getProperty(Property.WSSecurityUsernameTokenPassword));

        // All three labels are reset first, so a credential that is not stored shows no validity
        // left from an earlier state.
        trustStoreWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
        stsWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
        keyStoreWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));

        // Each stored credential then decorates its label with its certificate or keystore.
        if (localPropertyHandler.containsProperty(Property.WSSecurityServerTrustCertificate)) {
            trustStoreWarningLabel.decorateByKeyStoreValidity(
                    ((X509Property) localPropertyHandler.get(Property.WSSecurityServerTrustCertificate)).getCertificate(),
                    getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
        }
        if (localPropertyHandler.containsProperty(Property.WSSecuritySTSTrustCertificate)) {
            stsWarningLabel.decorateByKeyStoreValidity(
                    ((X509Property) localPropertyHandler.get(Property.WSSecuritySTSTrustCertificate)).getCertificate(),
                    getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
        }
        if (localPropertyHandler.containsProperty(Property.WSSecurityClientKeystore)) {
            keyStoreWarningLabel.decorateByKeyStoreValidity(((KeyStoreProperty) localPropertyHandler.get(Property.WSSecurityClientKeystore)).getKeyStore(),
                    getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
        }

        // Alias boxes are filled only when an alias is stored; otherwise they keep their current
        // text.
        if (localPropertyHandler.containsProperty(Property.WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS)) {
            aliasSelectionSTSTextbox.setText(localPropertyHandler.getProperty(Property.WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS));
        }
        if (localPropertyHandler.containsProperty(Property.WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS)) {
            aliasSelectionServerTextbox.setText(localPropertyHandler.getProperty(Property.WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS));
        }

        if (localPropertyHandler.containsProperty(Property.WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM)) {
            aliasSelectionKeyStoreTextbox.setText(localPropertyHandler.getProperty(Property.WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM));
        }
        // Selecting a radio here fires the item listeners, which rerun the set*Options methods and
        // write the alias flags back with the same value.
        enableDisableAuthenticationButton();
        enableDisable();
        showServiceRequirements();
    }

    /**
     * Selects each group's alias radio when its stored flag is true and its file radio otherwise,
     * so one radio per group is selected after this call. For example, a caller with only the
     * service alias flag set to true gets the STS file radio, the service alias radio and the
     * keystore file radio.
     */
    private void enableDisableAuthenticationButton() {
        if (localPropertyHandler.getBoolProperty(Property.IS_WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS_SELECTED)) {
            requireSTSAliasAuthenticationRB.setSelected(true);
        } else {
            requireSTSAuthenticationRB.setSelected(true);
        }
        if (localPropertyHandler.getBoolProperty(Property.IS_WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS_SELECTED)) {
            requireServerAliasAuthenticationRB.setSelected(true);
        } else {
            requireServerAuthenticationRB.setSelected(true);
        }
        if (localPropertyHandler.getBoolProperty(Property.IS_WS_SECURITY_CLIENT_KEYSTORE_ALIAS_CM_SELECTED)) {
            requireKeystoreAliasAuthenticationRB.setSelected(true);
        } else {
            requireKeystoreAuthenticationRB.setSelected(true);
        }
    }

    /**
     * Copies each key this dialog edits from the caller's handler into the working copy, using the
     * property's copy method. Value keys are copied when get returns a property, and the three
     * alias-selected flags are checked with containsProperty. Keys absent from the caller's
     * handler are not touched in the working copy.
     */
    private void prepareLocalPropertiesCopy(IBISPropertyHandler propertyHandler) {
        if (propertyHandler.get(Property.WSSecurityClientKeystore) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityClientKeystore).copy());
        }
        if (propertyHandler.get(Property.WSSecurityClientKeystoreAlias) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityClientKeystoreAlias).copy());
        }
        if (propertyHandler.get(Property.WSSecurityClientKeystorePassword) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityClientKeystorePassword).copy());
        }
        if (propertyHandler.get(Property.WSSecurityUsernameTokenUsername) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenUsername).copy());
        }
        if (propertyHandler.get(Property.WSSecurityUsernameTokenPassword) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityUsernameTokenPassword).copy());
        }
        if (propertyHandler.get(Property.WSSecurityServerTrustCertificate) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecurityServerTrustCertificate).copy());
        }
        if (propertyHandler.get(Property.WSSecuritySTSTrustCertificate) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WSSecuritySTSTrustCertificate).copy());
        }


        // Alias keys and their selected flags follow the same pattern as the credentials above.
        if (propertyHandler.get(Property.WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS).copy());
        }
        if (propertyHandler.containsProperty(Property.IS_WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS_SELECTED)) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.IS_WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS_SELECTED).copy());
        }
        if (propertyHandler.get(Property.WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS).copy());
        }
        if (propertyHandler.containsProperty(Property.IS_WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS_SELECTED)) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.IS_WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS_SELECTED).copy());
        }
        if (propertyHandler.get(Property.WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM) != null) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM).copy());
        }
        if (propertyHandler.containsProperty((Property.IS_WS_SECURITY_CLIENT_KEYSTORE_ALIAS_CM_SELECTED))) {
            localPropertyHandler.setProperty(propertyHandler.get(Property.IS_WS_SECURITY_CLIENT_KEYSTORE_ALIAS_CM_SELECTED).copy());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void savePanel() {
        // Alias text is saved only when set, so an emptied alias box leaves any alias already in
        // the working copy as it was.
        if (StringUtil.isSet(aliasSelectionSTSTextbox.getText())) {
            localPropertyHandler.setProperty(Property.WS_SECURITY_STS_TRUST_CERTIFICATE_ALIAS, aliasSelectionSTSTextbox.getText());
        }
        if (StringUtil.isSet(aliasSelectionServerTextbox.getText())) {
            localPropertyHandler.setProperty(Property.WS_SECURITY_SERVER_TRUST_CERTIFICATE_ALIAS, aliasSelectionServerTextbox.getText());
        }
        if (StringUtil.isSet(aliasSelectionKeyStoreTextbox.getText())) {
            localPropertyHandler.setProperty(Property.WS_SECURITY_CLIENT_KEY_STORE_ALIAS_CM, aliasSelectionKeyStoreTextbox.getText());
        }

        // Every entry of the working copy goes back to the caller. A null value, left by a remove
        // button, deletes the key there; any other value replaces the caller's entry.
        for (IBISProperty property : localPropertyHandler.getPropertyList()) {
            if (property.getValue() == null) {
                propertyHandler.removeProperty(property.getName());
            } else {
                propertyHandler.setProperty(property);
            }
        }
        // The username-token values are taken from the fields themselves and written after the
        // loop, so they override whatever the loop copied for these two keys.
        propertyHandler.setProperty(new PasswordProperty(Property.WSSecurityUsernameTokenPassword, usernameTokenPassword.getPassword()));
        propertyHandler.setProperty(Property.WSSecurityUsernameTokenUsername, usernameTokenUsername.getText());
    }
}

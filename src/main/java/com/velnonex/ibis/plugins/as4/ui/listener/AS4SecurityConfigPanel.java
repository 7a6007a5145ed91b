/*
 * Edits the security settings of an AS4 connector in a wizard page: a truststore and a keystore
 * picked from the repository with their passwords, a private key password, and a receiver URL with
 * SSL server and client authentication. initializePanel builds the widgets and then setFields
 * loads the stored properties into them and into the SSL fields. prepareComponents resolves the
 * selected CPAs and fills the derived signing alias, certificate details and receiver URL.
 * validatePanel checks that both stores open and hold the keys and certificates those CPAs
 * reference, and savePanel writes everything back to the model. The SSL fields are shared by
 * setFields, showSSLDialog and the two save methods, and each side is kept either as a serialized
 * store or as an alias.
 */
package com.velnonex.ibis.plugins.as4.ui.listener;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.jks.JKSRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.as4.ui.AS4ConnectorPanel;
import com.velnonex.ibis.plugins.as4.ui.AS4GatewayUIUtil;
import com.velnonex.ibis.plugins.as4.ui.AS4UICommons;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jentrata.ebms.cpa.PartnerAgreement;
import org.jentrata.ebms.cpa.pmode.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State lives in two places: the Swing widgets for the AS4 stores and passwords, and plain fields
 * for SSL authentication, which have no widget here and reach the model only through savePanel.
 */
public class AS4SecurityConfigPanel extends ConnectorWizardBasePanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AS4SecurityConfigPanel.class);
    private static final String CERTIFICATE_LOAD_ERROR = "Could not load certificate(s)!";
    private static final String KEYSTORE_INITIALIZATION_ERROR = "Error retrieving certificate: keystore has not been initialized (loaded)";
    /**
     * Every property whose name starts with this prefix is dropped from the model on each save by
     * removeOldHeaderListFromModel.
     */
    private static final String IDENTIFIER_HTTPHEADER = "httpheader.";
    /**
     * Pattern for every validity date shown in the detail labels or inserted into certificate
     * validity messages.
     */
    public static final String AS4_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Resolved against AS4ConnectorPanel's bundle, so all texts of this page come from that
     * panel's resource file.
     */
    private final ResourceManager bundle;

    private DialogGroupPanel dialogPanel;

    private IBISJTextField repoTrustStorePath;
    private IBISJPasswordField repoTrustStorePassword;
    private IBISJTextField repoKeyStorePath;
    private IBISJPasswordField repoKeyStorePassword;
    private IBISJLabel privateKeyAliasLabel;
    private IBISJPasswordField privateKeyPasswordField;
    private IBISJTextField txtReceiverServerURL;
    /**
     * Server-side SSL state: the flag says whether server authentication is configured, and
     * trustStore holds the store decoded from SSLTrustStore or returned by the SSL dialog.
     */
    private boolean isServerAuthentication;
    private KeyStore trustStore;
    /**
     * Client-side SSL state, mirroring the server side; keyStorePassword is what the store is
     * written with when it is serialized back to the model.
     */
    private boolean isClientAuthentication;
    private KeyStore keyStore;
    private String keyStorePassword;
    /**
     * Filled by prepareComponents through getSelectedCPAs; it starts as an empty list so the
     * isEmpty checks and alias lookups work before any CPA is resolved.
     */
    private List<PartnerAgreement> selectedCPAs = Collections.emptyList();
    private IBISJButton btnAS4SSL = new IBISJButton();
    private IBISJLabel keystoreValidUntil;
    private IBISJLabel keystoreSerialNumber;
    private IBISJLabel keystoreSubject;
    private IBISJLabel trustStoreValidUntil;
    private IBISJLabel trustStoreSerialNumber;
    private IBISJLabel trustStoreSubject;
    /**
     * A non-empty alias puts that side into alias mode; the save methods then write the alias and
     * drop the serialized store.
     */
    private String trustStoreAlias;
    private String keystoreAlias;
    private String clientAuthOption;
    private String serverAuthOption;

    /**
     * Only the bundle is set here; widgets are built later in initializePanel.
     */
    public AS4SecurityConfigPanel() {
        bundle = ResourceManager.getInstance(AS4ConnectorPanel.class, "bundle");
    }

    @Override
    public String getTitle() {
        return getLangString("AS4CPASecurityConfigurationTitle");
    }

    /**
     * The password fields and alias label must exist before the sub-panels add them as rows, and
     * setFields runs last because the certificate labels and the receiver URL field are created
     * inside the sub-panel builders.
     */
    @Override
    protected void initializePanel() {
        repoTrustStorePath = IBISComponentFactory.createTextField().withName("RepositoryTrustStore");
        repoTrustStorePath.setEditable(false);

        repoTrustStorePassword = IBISComponentFactory.createPasswordField()
                .withName("RepositoryTrustStorePassword");

        repoKeyStorePath = IBISComponentFactory.createTextField().withName("RepositoryKeyStore");
        repoKeyStorePath.setEditable(false);

        repoKeyStorePassword = IBISComponentFactory.createPasswordField()
                .withName("RepositoryKeyStorePassword");

        privateKeyAliasLabel = IBISComponentFactory.createLabel().withName("PrivateKeyAlias");

        privateKeyPasswordField = IBISComponentFactory.createPasswordField().
                withName("PrivateKeyPassword");
        dialogPanel = createSecurityConfigurationPanel();
        add(dialogPanel);
        setFields();
    }

    private DialogGroupPanel createSecurityConfigurationPanel() {
        // Rows appear in the order truststore, keystore, SSL/receiver URL.
        dialogPanel = new DialogGroupPanel(getLangString("AS4PanelSecuritySettings"));
        dialogPanel.addAsRow(createTrustStoreChooserFromRepositorySubPanel());
        dialogPanel.addAsRow(createKeyStoreChooserFromRepositorySubPanel());
        dialogPanel.addAsRow(createAS4SSLConfigurationPanel());
        return dialogPanel;
    }

    /**
     * Copies stored model values into the widgets and sets the SSL fields; a missing password
     * property leaves its field empty via fillPasswordField.
     */
    private void setFields() {
        ModulePropertyHandler model = getModel();
        repoTrustStorePath.setText(model.getProperty("AS4CPATrustStore"));
        PasswordProperty trustStorePasswordProperty = (PasswordProperty)model.get("AS4CPATrustStorePassword");
        fillPasswordField(repoTrustStorePassword, trustStorePasswordProperty);
        repoKeyStorePath.setText(model.getProperty("AS4CPAKeyStore"));
        PasswordProperty keyStorePasswordProperty = (PasswordProperty)model.get("AS4CPAKeyStorePasswd");
        fillPasswordField(repoKeyStorePassword, keyStorePasswordProperty);
        PasswordProperty privateKeyPassword = (PasswordProperty)model.get("AS4CPAPrivateKeyPassword");
        fillPasswordField(privateKeyPasswordField, privateKeyPassword);
        String trustStorePropertyValue = getModel().getProperty("SSLTrustStore");
        // Alias mode needs both a non-empty SSLTruststoreAlias and an SSLServerAuthOption equal to
        // aliasText in any case; containsProperty is checked first so equalsIgnoreCase is not
        // called on an absent option.
        if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias")) && getModel().containsProperty("SSLServerAuthOption") && getModel().getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
            isServerAuthentication = true;
            trustStoreAlias = getModel().getProperty("SSLTruststoreAlias","");
            serverAuthOption = getModel().getProperty("SSLServerAuthOption", "");
        } else if (trustStorePropertyValue != null) {
            try {
                isServerAuthentication = true;
                serverAuthOption = getModel().getProperty("SSLServerAuthOption", "keyFile");
                trustStore = KeyStore.getInstance("jks");
                // The stored text is decoded with Encoder, the counterpart of
                // serializeKeyStoreToModel, and loaded with a null password, which per the
                // KeyStore contract skips the integrity check, so the password used when storing
                // does not matter here.
                trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException t) {
                LOGGER.error("setFields()", t);
                // Load failures are logged and shown to the user; the page still opens.
                IBISMessage.getInstance().showError(this, t);
            }
        }
        String keyStorePropertyValue = getModel().getProperty("SSLKeyStoreClientAuth");
        // Same decision for the client side, keyed on SSLKeystoreAlias and SSLClientAuthOption.
        if (StringUtil.isSet(getModel().getProperty("SSLKeystoreAlias")) && getModel().containsProperty("SSLClientAuthOption") && getModel().getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText")) {
            isClientAuthentication = true;
            clientAuthOption = getModel().getProperty("SSLClientAuthOption", "");
            keystoreAlias = getModel().getProperty("SSLKeystoreAlias", "");
        } else  if (keyStorePropertyValue != null) {
            try {
                isClientAuthentication = true;
                clientAuthOption = getModel().getProperty("SSLClientAuthOption", "keyFile");
                keyStore = KeyStore.getInstance("jks");
                keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
                // The client store password is only read in store mode; alias mode leaves
                // keyStorePassword null.
                keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword", "");
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException t) {
                LOGGER.error("setFields()", t);
                IBISMessage.getInstance().showError(this, t);
            }
        }
    }

    /**
     * A null property and a property holding a null value both clear the field, so stale text
     * never survives a reload.
     */
    private void fillPasswordField(IBISJPasswordField passwordField, PasswordProperty passwordProperty) {
        if (passwordProperty != null && !passwordProperty.valueIsNull()) {
            passwordField.setText(passwordProperty.getStringValue());
        } else {
            passwordField.setText("");
        }
    }

    @Override
    protected void prepareComponents() {
        ModulePropertyHandler model = getModel();
        String cpaFileRepositoryPath = null;
        String cpaFileContent = null;
        List<String> cpaIds = null;
        // Input connectors take their ids from the list property cpaIdsListenerMode; any other
        // connector wraps the single cpaId into a one-element list.
        if (model.isInputConnector()) {
            IBISProperty ibisProperty = model.get("cpaIdsListenerMode");
            if (ibisProperty != null) {
                cpaIds = ((StringListProperty) ibisProperty).getValue();
            }
        } else {
            String property = model.getProperty("cpaId");
            if (property != null) {
                cpaIds = List.of(property);
            }
        }
        // Without ids nothing is resolved and cpaFileRepositoryPath stays null, so
        // refreshProtocolAddress returns at once.
        if (cpaIds != null && !cpaIds.isEmpty()) {
            cpaFileRepositoryPath = model.getProperty("AS4CPAFilePath");
            cpaFileContent = model.getProperty("AS4CPAFileContent");
            getSelectedCPAs(cpaFileRepositoryPath, cpaFileContent, cpaIds);
            if (selectedCPAs.isEmpty()) {
                privateKeyAliasLabel.setText("");
            } else {
                AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
                // The alias comes from the first resolved CPA and must be set before the keystore
                // details below, because setKeyStroreCertificateDetails looks the certificate up
                // by this label's text.
                privateKeyAliasLabel.setText(as4GatewayUIUtil.getSigningKeyAlias(selectedCPAs.get(0)));
            }
            // Each store is read in its own try block, so a broken truststore value does not stop
            // the keystore details from being shown.
            try {
                String truststoreProperty = getModel().getProperty("AS4CPATrustStoreContent");
                if (StringUtil.isSet(truststoreProperty)) {
                    // The content properties hold Base64 text written by the browse actions, so
                    // decoding here reverses that encoding.
                    byte[] value = Base64.decodeBase64(truststoreProperty.getBytes(StandardCharsets.UTF_8));
                    setTruststoreCertificateDetails(value);
                }
            } catch (Exception e) {
                LOGGER.error("Exception while getting truststore content.", e);
            }
            try {
                String keystoreProperty = getModel().getProperty("AS4CPAKeyStoreContent");
                if (StringUtil.isSet(keystoreProperty)) {
                    byte[] keyStoreContent = Base64.decodeBase64(keystoreProperty.getBytes(StandardCharsets.UTF_8));
                    setKeyStroreCertificateDetails(keyStoreContent);
                }
            } catch (Exception e) {
                LOGGER.error("Exception while getting keystore content.", e);
            }
        }
        refreshProtocolAddress(cpaFileRepositoryPath, model, cpaIds, cpaFileContent);
        // The SSL button is hidden only when the connector is both an input and a listener
        // connector; an output connector always sees it.
        btnAS4SSL.setVisible(!getModel().isInputConnector() || !getModel().isListenerConnector());
    }

    /**
     * Inline CPA file content is preferred over the repository path; when both are empty,
     * selectedCPAs keeps its previous value.
     */
    private void getSelectedCPAs(String cpaFileRepositoryPath, String cpaFileContent, List<String> cpaIds) {
        CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
        if (cpaFileContent != null && !cpaFileContent.isEmpty()) {
            selectedCPAs = cpaUtils.getCPAsFromFileContent(cpaIds, cpaFileContent).getPartnerAgreements();
        } else if (cpaFileRepositoryPath != null && !cpaFileRepositoryPath.isEmpty()) {
            selectedCPAs = cpaUtils.getCPAs(cpaIds, cpaFileRepositoryPath).getPartnerAgreements();
        }
    }

    /**
     * Shows the first resolved CPA's protocol address as the receiver URL and also writes it to
     * SSLServerUrl right away.
     */
    protected void refreshProtocolAddress(String cpaFileRepositoryPath, ModulePropertyHandler model, List<String> cpaIds, String cpaFileContent) {
        // Returns when no repository path is set, even if inline CPA content exists.
        if(StringUtil.isNotSet(cpaFileRepositoryPath)) {
            return;
        }
        CpaUtils cpaUtils = new CpaUtils(GenericRepositoryAccess.getInstance());
        List<PartnerAgreement> allCPAs;
        // A dynamic CPA lookup always reads from the repository; otherwise the file-system flag or
        // stored content selects the content reader, and the repository is the last fallback.
        if (model.getBoolProperty("IsCPALookupDynamic")) {
            allCPAs = cpaUtils.getCPAs(cpaIds, cpaFileRepositoryPath).getPartnerAgreements();
        } else if (model.getBoolProperty("isCpaFileFromFileSystem")
                || StringUtil.isSet(cpaFileContent)) {
            // CPA taken from the file system or from stored file content
            allCPAs = cpaUtils.getCPAsFromFileContent(cpaIds, cpaFileContent).getPartnerAgreements();
        } else {
            allCPAs = cpaUtils.getCPAs(cpaIds, cpaFileRepositoryPath).getPartnerAgreements();
        }
        Protocol protocol = null;
        if(!allCPAs.isEmpty()) {
            PartnerAgreement partnerAgreement = allCPAs.get(0);
            protocol = partnerAgreement.getProtocol();
        }
        if (null != protocol) {
            // A found address replaces the text, goes into the model and locks the field against
            // editing.
            txtReceiverServerURL.setText(protocol.getAddress());
            model.setProperty("SSLServerUrl", protocol.getAddress());
            txtReceiverServerURL.setEditable(false);
        } else {
            // With no CPA or no protocol the field is only cleared.
            txtReceiverServerURL.setText("");
        }
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        String trustStoreRepoPath = repoTrustStorePath.getText();
        if (StringUtil.isNotSet(trustStoreRepoPath)) {
            errors.addError(getLangString("AS4TrustStoreFileNotSelected"));
        }
        char[] truststorePassword = repoTrustStorePassword.getPassword();
        if (truststorePassword.length == 0) {
            errors.addError(getErrorLangString("AS4TrustStorePasswordMissing"));
        }
        String keystoreRepoPath = repoKeyStorePath.getText();
        if (StringUtil.isNotSet(keystoreRepoPath)) {
            errors.addError(getErrorLangString("AS4KeyStoreFileNotSelected"));
        }
        char[] keystorePassword = repoKeyStorePassword.getPassword();
        if (keystorePassword.length == 0) {
            errors.addError(getErrorLangString("AS4KeyStorePasswordMissing"));
        }
        if (privateKeyPasswordField.getPassword().length == 0) {
            errors.addError(getErrorLangString("AS4PrivateKeyPasswordMissing"));
        }
        // The deeper checks run only when both path and password are present, so an empty input
        // yields only its "missing" error and not a load error as well.
        if (StringUtil.isSet(trustStoreRepoPath) && truststorePassword.length > 0) {
            doTruststoreValidations(errors, trustStoreRepoPath, truststorePassword);
        }
        if (StringUtil.isSet(keystoreRepoPath) && keystorePassword.length > 0) {
            doKeystoreValidations(errors, keystoreRepoPath, keystorePassword);
        }
        return errors;
    }

    /**
     * A failed download is only logged and adds no error; with no selected CPA there is no alias
     * to test, so the key check is skipped.
     */
    private void doKeystoreValidations(WizardErrors errors, String keystoreRepoPath, char[] keystorePassword) {
        byte[] keyStoreContent = null;
        try {
            keyStoreContent = RepositoryUtils.downloadData(keystoreRepoPath);
        } catch (VelnonexException e) {
            LOGGER.error("Error downloading keystore from repository.", e);
        }
        if(keyStoreContent != null && !selectedCPAs.isEmpty()) {
            // The key to test is the signing key alias of the first selected CPA's X509 signature
            // settings.
            String privateKeyAlias = selectedCPAs.get(0).getSecurity().getX509().getSignature().getSigningKeyAlias();
            char[] privateKeyPassword = privateKeyPasswordField.getPassword();

            doKeystoreValidations(errors, keystorePassword, keyStoreContent, privateKeyAlias, privateKeyPassword);
        }
    }

    /**
     * Opens the keystore with the given password and asks for the private key under
     * privateKeyAlias with the private key password.
     */
    private void doKeystoreValidations(WizardErrors errors, char[] keystorePassword, byte[] keyStoreContent, String privateKeyAlias, char[] privateKeyPassword) {
        try {
            AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
            KeyStore keystore = as4GatewayUIUtil.getKeyStore(keyStoreContent, keystorePassword);
            if (keystore != null) {
                Key key = keystore.getKey(privateKeyAlias, privateKeyPassword);
                // getKey returns null when the alias is absent, which is reported as a missing key
                // naming the alias.
                if (key == null) {
                    errors.addError(getErrorLangString("AS4MissingKeyInKeystore", privateKeyAlias));
                }
            }
        } catch(CertificateException e) {
            errors.addError(getErrorLangString("AS4ErrorOnCertificateLoading"));
            LOGGER.error(CERTIFICATE_LOAD_ERROR, e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(CERTIFICATE_LOAD_ERROR, e);
        } catch (IOException e) {
            // A wrong store password shows up as an IOException caused by
            // UnrecoverableKeyException; other IOExceptions add no error.
            if(e.getCause() instanceof UnrecoverableKeyException) {
                errors.addError(getErrorLangString("AS4WrongKeyStorePassword"));
            }
        } catch (KeyStoreException e) {
            LOGGER.error(KEYSTORE_INITIALIZATION_ERROR, e);
        } catch (UnrecoverableKeyException e) {
            errors.addError(getErrorLangString("AS4CanNotRetrieveKey"));
        }
    }

    /**
     * Like the keystore variant, a failed download is only logged; the aliases to check are all
     * certificate aliases referenced by the selected CPAs.
     */
    private void doTruststoreValidations(WizardErrors errors, String trustStoreRepoPath, char[] truststorePassword) {
        byte [] trustStoreContent = null;
        try {
            trustStoreContent = RepositoryUtils.downloadData(trustStoreRepoPath);
        } catch (VelnonexException e) {
            LOGGER.error("Error downloading truststore from repository.", e);
        }
        if(trustStoreContent != null) {
            CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
            List<String> certificateAliases = cpaUtils.getReferencedCertificateAliases(selectedCPAs);
            doTruststoreValidations(errors, truststorePassword, trustStoreContent, certificateAliases);
        }
    }

    /**
     * Opens the truststore and adds one error for each referenced alias that has no certificate.
     */
    private void doTruststoreValidations(WizardErrors errors, char[] truststorePassword, byte[] trustStoreContent, List<String> certificateAliases) {
        try {
            AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
            KeyStore keystore = as4GatewayUIUtil.getKeyStore(trustStoreContent, truststorePassword);
            if(keystore != null) {
                for(String alias : certificateAliases) {
                    Certificate certificate = keystore.getCertificate(alias);
                    if(certificate == null) {
                        errors.addError(getErrorLangString("AS4MissingCertificateInTruststore", alias));
                    }
                }
            }
        } catch(CertificateException e) {
            errors.addError(getErrorLangString("AS4ErrorOnCertificateLoading"));
            LOGGER.error(CERTIFICATE_LOAD_ERROR, e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(CERTIFICATE_LOAD_ERROR, e);
        } catch (IOException e) {
            // As with the keystore, a wrong password arrives as an IOException whose cause is
            // UnrecoverableKeyException.
            if(e.getCause() instanceof UnrecoverableKeyException) {
                errors.addError(getErrorLangString("AS4WrongTrustStorePassword"));
            }
        } catch (KeyStoreException e) {
            LOGGER.error(KEYSTORE_INITIALIZATION_ERROR, e);
        }
    }

    @Override
    public void savePanel() {
        ModulePropertyHandler model = getModel();
        model.setProperty("AS4CPATrustStore", repoTrustStorePath.getText());
        model.setProperty(new PasswordProperty("AS4CPATrustStorePassword", repoTrustStorePassword.getPassword()));
        model.setProperty("AS4CPAKeyStore", repoKeyStorePath.getText());
        model.setProperty(new PasswordProperty("AS4CPAKeyStorePasswd", repoKeyStorePassword.getPassword()));
        model.setProperty(new PasswordProperty("AS4CPAPrivateKeyPassword", privateKeyPasswordField.getPassword()));
        removeOldHeaderListFromModel(model);
        model.setProperty("SSLServerUrl", txtReceiverServerURL.getText());
        saveServerAuthenticationToModel();
        saveClientAuthenticationToModel();
    }

    /**
     * The property array is read from getModel() and matching names are removed from the passed
     * model; savePanel passes getModel(), so both refer to the same handler.
     */
    private void removeOldHeaderListFromModel(ModulePropertyHandler model) {
        IBISProperty[] props = getModel().getPropertyArray();
        for (IBISProperty prop : props) {
            String propName = prop.getName();
            if (propName.startsWith(IDENTIFIER_HTTPHEADER)) {
                model.removeProperty(propName);
            }
        }
    }

    /**
     * Three outcomes: store mode (flag set, store present, no alias) serializes the store and
     * drops the alias; alias mode writes the alias and drops the store; anything else removes all
     * three server properties, for example flag true but store null and alias empty.
     */
    private void saveServerAuthenticationToModel() {
        if (isServerAuthentication && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
            serializeKeyStoreToModel(getModel(), trustStore, "<TRUSTSTORE_PASSWORD>", "SSLTrustStore");
            // An empty option becomes keyFile; a null option is written unchanged.
            if ("".equalsIgnoreCase(serverAuthOption)) {
                serverAuthOption = "keyFile";
            }
            getModel().setProperty("SSLServerAuthOption", serverAuthOption);
            getModel().removeProperty("SSLTruststoreAlias");
        } else if (isServerAuthentication && StringUtil.isSet(trustStoreAlias)) {
            getModel().setProperty("SSLTruststoreAlias", trustStoreAlias);
            getModel().setProperty("SSLServerAuthOption", serverAuthOption);
            getModel().removeProperty("SSLTrustStore");
        } else {
            getModel().removeProperty("SSLTrustStore");
            getModel().removeProperty("SSLTruststoreAlias");
            getModel().removeProperty("SSLServerAuthOption");
        }
    }

    /**
     * Same three outcomes for the client side; store mode also saves the client store password,
     * and alias or no authentication removes it.
     */
    private void saveClientAuthenticationToModel() {
        if (isClientAuthentication && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
            // A null client password is replaced by an empty string, so store() receives a char
            // array.
            serializeKeyStoreToModel(getModel(), keyStore, Optional.ofNullable(keyStorePassword).orElse(""), "SSLKeyStoreClientAuth");
            if ("".equalsIgnoreCase(clientAuthOption)) {
                clientAuthOption = "keyFile";
            }
            getModel().setProperty("SSLClientAuthOption", clientAuthOption);
            getModel().setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
            getModel().removeProperty("SSLKeystoreAlias");
        } else if (isClientAuthentication && StringUtil.isSet(keystoreAlias)) {
            getModel().setProperty("SSLKeystoreAlias", keystoreAlias);
            getModel().setProperty("SSLClientAuthOption", clientAuthOption);
            getModel().removeProperty("SSLKeyStoreClientAuth");
            getModel().removeProperty("SSLKeyStoreClientAuthPassword");
        } else {
            getModel().removeProperty("SSLKeyStoreClientAuth");
            getModel().removeProperty("SSLKeyStoreClientAuthPassword");
            getModel().removeProperty("SSLKeystoreAlias");
            getModel().removeProperty("SSLClientAuthOption");
        }
    }

    /**
     * Writes the store into memory with the given password and stores its Encoder text under
     * propertyName, the format setFields decodes; any failure is shown to the user and the
     * property stays unchanged.
     */
    private void serializeKeyStoreToModel(ModulePropertyHandler model, KeyStore keyStore, String password, String propertyName) {
        try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
            keyStore.store(os,  password.toCharArray());
            model.setProperty(propertyName, new String(Encoder.encode(os.getInputStream())));
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException t) {
            IBISMessage.getInstance().showError(this, t);
        }
    }

    /**
     * Builds the truststore group: info text, repository browser, a hidden red validity pane, the
     * password field and three certificate detail labels.
     */
    protected DialogGroupPanel createTrustStoreChooserFromRepositorySubPanel() {
        this.trustStoreValidUntil = IBISComponentFactory.createLabel().withName("TruststoreValidity");
        this.trustStoreSerialNumber = IBISComponentFactory.createLabel().withName("TruststoreSerialnumber");
        this.trustStoreSubject = IBISComponentFactory.createLabel().withName("TruststoreSubject");
        DialogGroupPanel trustStoreSelectionPanel = new DialogGroupPanel(getLangString("AS4SelectTrustStoreFromRepo"));
        JTextArea infoText =createInfoText(trustStoreSelectionPanel, "AS4PanelSecuritySettingsTruststoreInfo");
        trustStoreSelectionPanel.addAsRow(infoText);
        // Stays hidden until checkCertificateValidity reports at least one message.
        JTextPane certificatesValidityPane = new JTextPane();
        certificatesValidityPane.setVisible(false);
        certificatesValidityPane.setBackground(trustStoreSelectionPanel.getBackground());
        certificatesValidityPane.setForeground(Color.RED);

        BrowsableTextComponent browseRepository = new BrowsableTextComponent(repoTrustStorePath, getLangString("AS4SelectTrustStoreFromRepo.Tooltip"),
                new AbstractToolsetAction() {

                    @Override
                    public void perform(ActionEvent e) throws VelnonexException {
                        // On a chosen repository object the action records the path, downloads the
                        // store, saves it as Base64 in AS4CPATrustStoreContent, checks it against
                        // the current selectedCPAs and refreshes the details and the validity
                        // pane.
                        RepositoryObject repositoryObject = AS4UICommons.openRepositoryPathBrowser(AS4SecurityConfigPanel.this,
                                new JKSRepositoryObjectsPanel(false), repoTrustStorePath);
                        if (repositoryObject != null) {
                            String trustStorePath = repositoryObject.getPath();
                            getModel().setProperty("AS4CPATrustStore", trustStorePath);
                            CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance(CurrentUser.getName()));
                            byte[] trustStoreContent = cpaUtils.getByteContentFromRepositoryFile(trustStorePath);
                            getModel().setProperty("AS4CPATrustStoreContent", new String(Base64.encodeBase64(trustStoreContent)));
                            // Uses selectedCPAs as resolved at click time; before
                            // prepareComponents has run the list is empty.
                            String certificateValidityErrors = checkCertificateValidity(trustStoreContent, selectedCPAs);
                            repoTrustStorePath.setText(trustStorePath);
                            setTruststoreCertificateDetails(trustStoreContent);
                            updateCertificateValidatyPane(trustStoreSelectionPanel, certificatesValidityPane, certificateValidityErrors);
                            }
                    }
                }
        );
        trustStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4SelectTrustStoreFromRepoTitle")+":"), browseRepository);
        trustStoreSelectionPanel.addAsRow(certificatesValidityPane);
        trustStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4TrustStorePassword")+":"), repoTrustStorePassword);
        trustStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASValidity")), this.trustStoreValidUntil);
        trustStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASSerialnumber")), this.trustStoreSerialNumber);
        trustStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASSubject")), this.trustStoreSubject);
        return trustStoreSelectionPanel;
    }

    /**
     * Shows validity end, serial number and subject of the truststore certificate matching the
     * first CPA's encryption certificate.
     */
    private void setTruststoreCertificateDetails(byte[] trustStoreContent) {
        X509Certificate certificate;
        // Null or empty content returns without touching the labels, so earlier details remain.
        if (trustStoreContent == null || (trustStoreContent.length == 0)) {
            return;
        }
        try {
            AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
            // An empty selectedCPAs makes get(0) throw; the generic catch below then clears the
            // labels.
            certificate = as4GatewayUIUtil.getTruststoreCertificate(trustStoreContent, as4GatewayUIUtil.getEncryptionCertificate(selectedCPAs.get(0)));
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException exception) {
            LOGGER.error("Exception occurred in getTruststoreCertificate()...", exception);
            setTruststoreFields("", "", "");
            return;
        } catch (Exception exception) {
            LOGGER.error("Error while getting certificate details from truststore ", exception);
            setTruststoreFields("", "", "");
            return;
        }
        if (certificate == null) {
            LOGGER.warn("Truststore certificate not found");
            setTruststoreFields("", "", "");
            return;
        }
        // The serial number is shown in hexadecimal, so a serial of 255 displays as ff.
        setTruststoreFields(TimestampValidatorUtil.getDateFormatted(certificate.getNotAfter(),AS4_DATE_FORMAT), certificate.getSerialNumber().toString(16), certificate.getSubjectX500Principal().toString());
    }

    private void setTruststoreFields(String validity, String serialNumber, String subject) {
        trustStoreValidUntil.setText(validity);
        trustStoreSerialNumber.setText(serialNumber);
        trustStoreSubject.setText(subject);
        }

    /**
     * Shows the details of the keystore certificate found under the alias currently shown in
     * privateKeyAliasLabel; any failure or a missing certificate clears the three labels.
     */
    private void setKeyStroreCertificateDetails(byte[] keyStoreContent) {
        X509Certificate certificate;
        try {
            AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
            certificate = as4GatewayUIUtil.getKeyStoreCertificate(keyStoreContent, privateKeyAliasLabel.getText());
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException exception) {
            LOGGER.error("Exception occurred in getKeyStoreCertificate()...", exception);
            setKeystoreFields("", "", "");
            return;
        } catch (Exception exception) {
            LOGGER.error("Error while getting certificate details from keystore", exception);
            setKeystoreFields("", "", "");
            return;
        }
        if (certificate == null) {
            LOGGER.warn("Keystore certificate not found");
            setKeystoreFields("", "", "");
            return;
        }
        setKeystoreFields(TimestampValidatorUtil.getDateFormatted(certificate.getNotAfter(),AS4_DATE_FORMAT), certificate.getSerialNumber().toString(16), certificate.getSubjectX500Principal().toString());
    }

    private void setKeystoreFields(String validity, String serialNumber, String subject) {
        keystoreValidUntil.setText(validity);
        keystoreSerialNumber.setText(serialNumber);
        keystoreSubject.setText(subject);
    }

    /**
     * Returns one message per referenced alias whose certificate is expired or not yet valid,
     * joined by newlines; an empty string means nothing to report.
     */
    private String checkCertificateValidity(byte[] keyStoreAndTrustStoreContent, List<PartnerAgreement> selectedCPAs) {
        StringBuilder sb = new StringBuilder();
        if (keyStoreAndTrustStoreContent != null) {
            CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());
            List<String> certificateAliases = cpaUtils.getReferencedCertificateAliases(selectedCPAs);
            try {
                AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
                // Opened with a null password, so the content is read without its integrity check.
                KeyStore keytore = as4GatewayUIUtil.getKeyStore(keyStoreAndTrustStoreContent, null);
                if (keytore != null) {
                    for (String alias : certificateAliases) {
                        Certificate certificate = keytore.getCertificate(alias);
                        String error = validateCertificate(certificate, alias);
                        // A newline is added only before a non-empty message when text already
                        // exists: for aliases a (valid), b and c (both invalid) the result is
                        // message b, newline, message c.
                        if (StringUtil.isSet(error) && !sb.isEmpty()) {
                            sb.append("\n");
                        }
                        sb.append(error);
                    }
                }
            } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
                LOGGER.error(CERTIFICATE_LOAD_ERROR, e);
            } catch (KeyStoreException e) {
                LOGGER.error(KEYSTORE_INITIALIZATION_ERROR, e);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the localized message with the alias and both validity dates when the certificate is
     * outside its validity period at the current time, otherwise an empty string.
     */
    private String validateCertificate(Certificate certificate, String certificateAlias) {
        // A null certificate, as returned for an absent alias, fails this check and counts as
        // valid.
        if (certificate instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate)certificate;
            try {
                x509.checkValidity();
            } catch (CertificateExpiredException|CertificateNotYetValidException e) {
                return getErrorLangString("AS4InvalidCertificate", certificateAlias,
                        DateFormatUtils.format(x509.getNotBefore(), AS4_DATE_FORMAT),
                        DateFormatUtils.format(x509.getNotAfter(), AS4_DATE_FORMAT));
            }
        }
        return "";
    }

    /**
     * Same layout as the truststore group, plus the private key alias label and the private key
     * password field; the browse action saves into AS4CPAKeyStore and AS4CPAKeyStoreContent.
     */
    protected DialogGroupPanel createKeyStoreChooserFromRepositorySubPanel() {
        this.keystoreValidUntil = IBISComponentFactory.createLabel().withName("KeystoreValidity");
        this.keystoreSerialNumber = IBISComponentFactory.createLabel().withName("KeystoreSerialnumber");
        this.keystoreSubject = IBISComponentFactory.createLabel().withName("KeystoreSubject");
        DialogGroupPanel keyStoreSelectionPanel = new DialogGroupPanel(getLangString("AS4SelectKeyStoreFromRepo"));
        JTextArea infoText = createInfoText(keyStoreSelectionPanel, "AS4PanelSecuritySettingsKeystoreInfo");
        keyStoreSelectionPanel.addAsRow(infoText);
        JTextPane certificatesValidityPane = new JTextPane();
        certificatesValidityPane.setVisible(false);
        certificatesValidityPane.setBackground(keyStoreSelectionPanel.getBackground());
        certificatesValidityPane.setForeground(Color.RED);
        BrowsableTextComponent browseRepository = new BrowsableTextComponent(repoKeyStorePath, getLangString("AS4SelectKeyStoreFromRepo.Tooltip"),
                new AbstractToolsetAction() {

                    @Override
                    public void perform(ActionEvent e) throws VelnonexException {
                        RepositoryObject repositoryObject = AS4UICommons.openRepositoryPathBrowser(AS4SecurityConfigPanel.this,
                                new JKSRepositoryObjectsPanel(false), repoKeyStorePath);
                        // Same steps as the truststore browse action, with the keystore content
                        // also checked for the CPA-referenced certificate aliases.
                        if (repositoryObject != null) {
                            String keystorePath = repositoryObject.getPath();
                            getModel().setProperty("AS4CPAKeyStore", keystorePath);
                            CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance(CurrentUser.getName()));
                            byte[] keyStoreContent = cpaUtils.getByteContentFromRepositoryFile(keystorePath);
                            getModel().setProperty("AS4CPAKeyStoreContent", new String(Base64.encodeBase64(keyStoreContent)));
                            String certificateValidityErrors = checkCertificateValidity(keyStoreContent, selectedCPAs);
                            repoKeyStorePath.setText(keystorePath);
                            setKeyStroreCertificateDetails(keyStoreContent);
                            updateCertificateValidatyPane(keyStoreSelectionPanel, certificatesValidityPane, certificateValidityErrors);
                            }
                    }
                }
        );
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4SelectKeyStoreFromRepoTitle")+":"), browseRepository);
        keyStoreSelectionPanel.addAsRow(certificatesValidityPane);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4KeyStorePassword")+":"), repoKeyStorePassword);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4PrivateKeyAlias")+":"), privateKeyAliasLabel);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("AS4PrivateKeyPassword")+":"), privateKeyPasswordField);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASValidity")), this.keystoreValidUntil);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASSerialnumber")), this.keystoreSerialNumber);
        keyStoreSelectionPanel.addAsRow(new IBISJLabel(getLangString("ASSubject")), this.keystoreSubject);
        return keyStoreSelectionPanel;
    }

    /**
     * Creates the receiver URL field and the SSL button that prepareComponents and
     * refreshProtocolAddress later use, which is why this panel must be built before them.
     */
    private DialogGroupPanel createAS4SSLConfigurationPanel() {
        DialogGroupPanel as4SSLBasePanel = new DialogGroupPanel(getLangString("AS4ConnectorSSLConfig"));
        IBISJPanel receiverUrlRowPanel = new IBISJPanel(new BorderLayout(5, 5));
        IBISJLabel labelURL = new IBISJLabel(getLangString("AS4ConnectorDialogHost") + ":");
        txtReceiverServerURL = IBISComponentFactory.createTextField().withName("AS4ReceiverProtocolURL");
        txtReceiverServerURL.setMandatory(true);
        txtReceiverServerURL.setHint(getLangString("AS4ReceiverProtocolURL"));
        btnAS4SSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
        btnAS4SSL.addActionListener(e -> showSSLDialog());
        btnAS4SSL.setMargin(new Insets(0, 4, 0, 4));
        receiverUrlRowPanel.add(labelURL, BorderLayout.WEST);
        receiverUrlRowPanel.add(txtReceiverServerURL, BorderLayout.CENTER);
        receiverUrlRowPanel.add(btnAS4SSL, BorderLayout.EAST);
        as4SSLBasePanel.addAsRow(receiverUrlRowPanel);
        return as4SSLBasePanel;
    }

    /**
     * Hands the current SSL fields to the SSL dialog and, unless the user cancels, takes the
     * edited values back; in view mode the dialog is read-only.
     */
    void showSSLDialog() {
        SSLConnectionData connectionData = new SSLConnectionData();
        connectionData.setServerAuth(isServerAuthentication);
        connectionData.setServerTrustStore(trustStore);
        connectionData.setClientAuth(isClientAuthentication);
        connectionData.setClientKeyStore(keyStore);
        connectionData.setClientKeyStorePassword(keyStorePassword);
        connectionData.setTrustStoreAlias(trustStoreAlias);
        connectionData.setKeyStoreAlias(keystoreAlias);
        connectionData.setServerAliasOption(serverAuthOption);
        connectionData.setClientAliasOption(clientAuthOption);
        SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData,true);
        if (isModeView()) {
            configDialog.setReadOnly();
        }
        configDialog.setVisible(true);
        // The result is read right after setVisible returns; on cancel all SSL fields keep their
        // earlier values.
        if (!configDialog.isCanceled()) {
            ConnectionData newConnectionData = configDialog.getConnectionData();
            // The flags and the client password are copied from any returned ConnectionData, while
            // stores, aliases and options are copied only from an SSLConnectionData.
            isServerAuthentication = newConnectionData.isServerAuth();
            isClientAuthentication = newConnectionData.isClientAuth();
            keyStorePassword = newConnectionData.getClientKeyStorePassword();
            if (newConnectionData instanceof SSLConnectionData) {
                trustStore = ((SSLConnectionData)newConnectionData).getServerTrustStore();
                keyStore = ((SSLConnectionData)newConnectionData).getClientKeyStore();
                trustStoreAlias = ((SSLConnectionData)newConnectionData).getTrustStoreAlias();
                keystoreAlias = ((SSLConnectionData)newConnectionData).getKeyStoreAlias();
                serverAuthOption = newConnectionData.getServerAliasOption();
                clientAuthOption = newConnectionData.getClientAliasOption();
            }
        }
    }

    /**
     * updateUI on the owning group refreshes the layout after the pane is shown or hidden.
     */
    private void updateCertificateValidatyPane(DialogGroupPanel ownerPanel, JTextPane validityPane, String errors) {
        if (StringUtil.isSet(errors)) {
            validityPane.setText(errors);
            validityPane.setVisible(true);
        } else {
            validityPane.setVisible(false);
        }
        ownerPanel.updateUI();
    }

    /**
     * A read-only, word-wrapped text area with the group's background, so the info text reads like
     * a label.
     */
    private JTextArea createInfoText(DialogGroupPanel trustStoreSelectionPanel, String langString) {
        IBISJTextArea infoTextArea = IBISComponentFactory.createTextArea().withName("Info");
        infoTextArea.setText(getLangString(langString));
        infoTextArea.setEditable(false);
        infoTextArea.setBackground(trustStoreSelectionPanel.getBackground());
        infoTextArea.setLineWrap(true);
        infoTextArea.setWrapStyleWord(true);
        return infoTextArea;
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object... params) {
        return bundle.getMessage(keyString, params);
    }

    @Override
    protected String getErrorLangString(String keyString) {
        return getLangString(keyString);
    }
    protected String getErrorLangString(String keyString, Object... params) {
        return getLangString(keyString, params);
    }
}

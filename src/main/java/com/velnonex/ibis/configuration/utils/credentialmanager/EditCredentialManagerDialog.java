/*
 * A Swing dialog that edits one stored credential: alias and type sit read-only at the top, a
 * description area at the bottom, and a card panel in between shows one of five editors (username
 * and password, truststore, keystore, certificate or key pair). A caller first invokes one prepare
 * method, which fills the common fields, writes the stored expiry date into that card's validity
 * label and shows the card. Which card is shown then decides what validateDialog checks and what
 * getExpiryDate and the Base64 file getters return. The browse actions let the user pick a
 * replacement file and load it through CredentialUIHelper with a loader strategy. Only after a
 * successful load do they record the file, password and validity date in fields that the public
 * getters read back as paths, Base64 content, PEM text or plain strings.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.panels.security.CertificateFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.CertificateLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyPairFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.certificate.SelectCertificateDialog;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.server.data.CredentialManagerDateUtil;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyCertificateException;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.validators.KeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;
import com.velnonex.ibis.utils.ssl.validators.X509CertificateValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Credential manager dialog
 */
public class EditCredentialManagerDialog extends AbstractDialog {

    /**
     * Resource keys passed to BasePanel.getLangString, plus two component names. CLIENT_VALIDITY
     * is given to the keystore, certificate and key-pair validity labels alike, so those three
     * share one name while the truststore label uses its own.
     */
    private static final String VALID_UNTIL = "ssl.dialog.valid.until";
    private static final String ERROR_INVALID_DATA = "ssl.dialog.error.invalid.data";
    private static final String CLIENT_VALIDITY = "ClientValidity";
    private static final String KEY_STORE_PASSWORD = "KeyStorePassword";
    private static final String EMPTY_KEYSTORE = "ssl.dialog.error.empty.keystore";
    
    /**
     * Bundle behind this class's getLangString override, which the dialog title, description and
     * the alias, username, password and description labels read. The SSL rows and the error
     * messages go through BasePanel.getLangString instead.
     */
    private final transient ResourceManager resourceBundle;
    
    /**
     * Holds the five credential cards. The card currently shown is what every is...Mode check
     * reads, so validation and the mode-dependent getters follow whichever prepare method ran
     * last.
     */
    private CardLayoutPanel cardPanel;
    
    // generic card controls
    private IBISJTextField aliasNameTextField = null;
    /**
     * Display-only: made non-editable when built and filled only by the prepare methods.
     */
    private IBISJTextField typeNameTextField = null;
    
    // user name and password card controls
    private IBISJTextField userNameTextField = null;
    private IBISJPasswordField passwordTextField = null;
    private IBISJTextArea descriptionTextField = null;
    
    // ssl card controls
    private SSLAuthenticationDecoratorLabel lblClientKeyStoreValidity;
    private SSLAuthenticationDecoratorLabel lblServerTrustStoreValidity;
    private SSLAuthenticationDecoratorLabel lblCertificateValidity;
    private SSLAuthenticationDecoratorLabel lblKeyPairValidity;
    private IBISJTextField truststoreTextField;
    private IBISJTextField keystoreTextField;
    private IBISJTextField certificateTextField;
    private IBISJTextField keyPairTextField;
    
    /**
     * Files and key material chosen through the browse actions. Each stays null until a browse for
     * its card succeeds, and the getters turn a null into an empty string.
     */
    private transient File truststoreFile;
    /**
     * Starts as an empty array, but becomes null when the truststore opens without a password on
     * the first try. getTruststorePassword maps both null and an empty array to an empty string.
     */
    private char[] trustStorePassword = new char[0];
    private transient File keystoreFile;
    /**
     * Replaced with whatever the keystore password prompt returned, once the keystore loads with
     * it.
     */
    private char[] keyStorePassword = new char[0];
    private transient X509Certificate certificate;
    private transient File certificateFile;
    private transient File keyPairFile;
    /**
     * Set together with keyPairFile and keyPairAliasData, and only after the key-pair store has
     * loaded with all three.
     */
    private char[] keyPairPassword = new char[0];
    /**
     * Alias name and alias password entered for the key pair. It is null until a key pair loads,
     * and until then both alias getters return an empty string.
     */
    private KeyPairAlias keyPairAliasData;
    
    /**
     * Only the prepare methods read it, to decide whether a stored expiry date has already passed.
     */
    private final CredentialManagerDateUtil credentialManagerDateUtil;
    private final CredentialUIHelper credentialUIHelper;  

    /**
     * Constructor
     * 
     * @param parent
     */
    public EditCredentialManagerDialog(Component parent) {
        super(parent);
        
        credentialUIHelper = new CredentialUIHelper();
        
        // Assigned before buildDialog, since getLangString depends on it. It is looked up relative
        // to AddCredentialDialog rather than this class.
        resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");
        
        buildDialog();
        
        setSize(600, 400);
        
        credentialManagerDateUtil = new CredentialManagerDateUtil();
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     * 
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("EditCredentialsDialog.Title");
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     * 
     */
    @Override
    protected String getDialogDescription() {
        return getLangString("EditCredentialsDialog.Description");
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
     * 
     */
    @Override
    protected JComponent createInputPane() {
        // Builds each card panel first so that its row components exist. It then stacks the alias
        // rows, the card panel and the description group with RowLayout. All editor fields are
        // created here, so every other method in the class assumes createInputPane has run.
        DialogPanel aliasPanel = createAliasPanel();
        
        // user name - password credential panel
        DialogPanel usernamePasswordPanel = createUsernamePasswordPanel();
        
        // truststore ssl certificate panel
        DialogPanel sslTruststorePanel = createSSLTruststorePanel();
        
        // keystore for ssl certificate panel
        DialogPanel sslKeystorePanel = createSSLKeystorePanel();
        
        // ssl certificate panel
        DialogPanel certificatePanel = createCertificatePanel();
        
        // key pair panel
        DialogPanel keyPairPanel = createKeyPairPanel();
        
        // card layout panel
        cardPanel = new CardLayoutPanel();
        // Each card is registered under its CredentialType name. The is...Mode helpers and the
        // prepare methods use the same names, so a card added under a different name would never
        // be shown or validated.
        cardPanel.addCard(usernamePasswordPanel, CredentialType.USERNAME_CARD.getName());
        cardPanel.addCard(sslTruststorePanel, CredentialType.TRUSTSTORE_CARD.getName());
        cardPanel.addCard(sslKeystorePanel, CredentialType.KEYSTORE_CARD.getName());
        cardPanel.addCard(certificatePanel, CredentialType.CERTIFICATE_CARD.getName());
        cardPanel.addCard(keyPairPanel, CredentialType.KEYPAIR_CARD.getName());
        
        // create the full panel which includes the alias panel
        DialogPanel panel = new DialogPanel(new RowLayout());
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);

        panel.add(aliasPanel);    
        panel.add(cardPanel);
        panel.add(createDescriptionField(), "fill");
        
        // The alias rows and all five cards are passed together, so their divider positions are
        // normalized as one set rather than card by card.
        DialogPanel.normalizeDividerPosition(aliasPanel, usernamePasswordPanel, sslTruststorePanel, sslKeystorePanel, 
                certificatePanel, keyPairPanel);
        
        return panel;
    }   
    
    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
     * 
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        // Focus starts on the alias field even though createAliasPanel makes it read-only.
        return aliasNameTextField;
    }
    
    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
     * 
     */
    @Override
    protected boolean validateDialog() {
        // validateAlias() returns true when the alias is missing
        return !validateAlias()
                && validateUsername()
                && validateTruststore()
                && validateKeystore()
                && validateCertificate()
                && validateKeyPair();
    }

    /**
     * validateDialog negates this result and short-circuits through the per-card checks. The first
     * failing check shows its warning and takes focus, and the later checks do not run. On a blank
     * alias the warning and the focus request happen before true is returned.
     */
    private boolean validateAlias() {
        // check alias name
        String aliasName = aliasNameTextField.getText();        
        
        if (!StringUtil.isSet(aliasName)) {
            IBISMessage.getInstance().showWarning(aliasNameTextField, getLangString("Error.AliasIsMissing"));
            requestFocus(aliasNameTextField);
            return true;
        }
        return false;
    }
    
    /**
     * Enforced only while the username card is shown. On any other card this passes whatever the
     * hidden field holds.
     */
    private boolean validateUsername() {
        // check username
        String username = userNameTextField.getText();
        if (isUsernamePasswordMode() && !StringUtil.isSet(username)) {
            IBISMessage.getInstance().showWarning(userNameTextField, getLangString("Error.UsernameIsMissing"));
            requestFocus(userNameTextField);
            return false;
        }
        return true;
    }
    
    /**
     * Fails only when all of these hold: the truststore card is shown, the path field is empty,
     * and truststoreFile is null or not an existing regular file. prepareTruststore clears the
     * field, so once it has run a file must be browsed before this passes.
     */
    private boolean validateTruststore() {
        // check truststore
        if (isTruststoreMode() && truststoreTextField.getText().isEmpty()
                && (truststoreFile == null || !truststoreFile.isFile() || !truststoreFile.exists())) {
            IBISMessage.getInstance().showWarning(truststoreTextField, getLangString("Error.TruststoreIsMissing"));
            requestFocus(truststoreTextField);
            return false;
        }
        return true;
    }
    
    /**
     * Same rule as validateTruststore for the keystore card. An empty path field with no
     * accessible keystoreFile fails, and prepareKeystore clears that field.
     */
    private boolean validateKeystore() {
        // check keystore
        if (isKeystoreMode() && keystoreTextField.getText().isEmpty()
                && (keystoreFile == null || !keystoreFile.isFile() || !keystoreFile.exists())) {
            IBISMessage.getInstance().showWarning(keystoreTextField, getLangString("Error.KeystoreIsMissing"));
            requestFocus(keystoreTextField);
            return false;
        }
        return true;
    }
    
    /**
     * Same rule for the certificate card, checked against certificateFile. prepareCertificate
     * clears the path field, so a certificate must be browsed before this passes.
     */
    private boolean validateCertificate() {
        // check certificate
        if (isCertificateMode() && certificateTextField.getText().isEmpty()
                && (certificateFile == null || !certificateFile.isFile() || !certificateFile.exists())) {
            IBISMessage.getInstance().showWarning(certificateTextField, getLangString("Error.CertificateIsMissing"));
            requestFocus(certificateTextField);
            return false;
        }
        return true;
    }
    
    /**
     * Same rule for the key-pair card, checked against keyPairFile. prepareKeyPair clears the path
     * field.
     */
    private boolean validateKeyPair() {
        // check key pair
        if (isKeyPairMode() && keyPairTextField.getText().isEmpty()
                && (keyPairFile == null || !keyPairFile.isFile() || !keyPairFile.exists())) {
            IBISMessage.getInstance().showWarning(keyPairTextField, getLangString("Error.KeyPairIsMissing"));
            requestFocus(keyPairTextField);
            return false;
        }
        return true;
    }
    
    /**
     * Each mode check asks the card panel whether its card is the one on display, using the same
     * names as the addCard calls.
     */
    private boolean isUsernamePasswordMode() {
        return cardPanel.isCardShown(CredentialType.USERNAME_CARD.getName());
    }
    
    private boolean isTruststoreMode() {
        return cardPanel.isCardShown(CredentialType.TRUSTSTORE_CARD.getName());
    }
    
    private boolean isKeystoreMode() {
        return cardPanel.isCardShown(CredentialType.KEYSTORE_CARD.getName());
    }
    
    private boolean isCertificateMode() {
        return cardPanel.isCardShown(CredentialType.CERTIFICATE_CARD.getName());
    }
    
    private boolean isKeyPairMode() {
        return cardPanel.isCardShown(CredentialType.KEYPAIR_CARD.getName());
    }
    
    /**
     * Type and alias get the same character filter and no-whitespace rule, and both are then made
     * read-only. In this dialog they only ever show what a prepare method set.
     */
    private DialogPanel createAliasPanel() {
        // type name label + type name text field
        IBISJLabel typeLabel = new IBISJLabel(getLangString("CredentialManagerTable.Header.TypeName") + ":");
        typeNameTextField = IBISComponentFactory.createTextField("").withName("TypeName");
        typeNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
        typeNameTextField.setAllowWhitespaces(false);
        typeNameTextField.setEditable(false);

        DialogPanel aliasPanel = new DialogPanel();
        aliasPanel.addAsRow(typeLabel, typeNameTextField);
        
        // alias name label + alias name text field
        IBISJLabel aliasNameLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Alias") + ":");
        aliasNameTextField = IBISComponentFactory.createTextField("").withName("AliasName");
        aliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
        aliasNameTextField.setAllowWhitespaces(false);
        aliasNameTextField.setEditable(false);

        aliasPanel.addAsRow(aliasNameLabel, aliasNameTextField);
        
        return aliasPanel;
    }
    
    private DialogPanel createDescriptionField() {
        // The description wraps at word boundaries inside a scroll pane, placed in a titled group
        // panel.
        descriptionTextField = IBISComponentFactory.createTabTextArea("", 5, 0).withName("Description");
        
        descriptionTextField.setWrapStyleWord(true);
        descriptionTextField.setLineWrap(true);
        
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("EditCredentialsDialog.Label.Description"), new BorderLayout());
        panel.add(ScrollPaneFactory.createScrollPane(descriptionTextField), BorderLayout.CENTER);

        return panel;
    }  
    
    private DialogPanel createUsernamePasswordPanel() {
        // username label + username text field
        IBISJLabel userNameLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Username") + ":");
        userNameTextField = IBISComponentFactory.createTextField("").withName("UserName");
        // Whitespace is refused in the username. Unlike the alias, it has no character filter and
        // stays editable.
        userNameTextField.setAllowWhitespaces(false);
        
        // password label + password text field
        IBISJLabel passwordLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Password") + ":");
        // getPassword later copies this field's characters into a String.
        passwordTextField = IBISComponentFactory.createPasswordField("").withName("Password");
        
        DialogPanel usernamePasswordPanel = new DialogPanel();

        usernamePasswordPanel.addAsRow(userNameLabel, userNameTextField);
        usernamePasswordPanel.addAsRow(passwordLabel, passwordTextField);
        
        return usernamePasswordPanel;
    }

    private DialogPanel createSSLTruststorePanel() {
        DialogPanel trustStorePanel = new DialogPanel();
        truststoreTextField = IBISComponentFactory
                .createTextField()
                .withName("ServerTruststore");
        
        // The browse action on the path field runs browseForATruststore. The path text is written
        // by that method and cleared by prepareTruststore.
        var browseTrustStore = new BrowsableTextComponent(truststoreTextField,
                BasePanel.getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        browseForATruststore();
                    }
                });
        
        // An anonymous subclass used only to give this label its own component name.
        lblServerTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "ServerValidity";
            }
        };
        
        trustStorePanel.addAsRow("login.dialog.ssl.trustStoreFile", browseTrustStore);
        trustStorePanel.addAsRow(VALID_UNTIL, lblServerTrustStoreValidity);
        
        return trustStorePanel;
    }

    /**
     * Opens the store first with a null-password strategy. Only an EmptyKeyStoreException triggers
     * the password prompt and a second load through loadTrustStore, which reports its own errors.
     * On success it updates the file, the password (still null when no prompt was needed), the
     * validity label and the path field. A cancelled chooser or a failed load leaves all of them
     * as before.
     */
    private void browseForATruststore() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.truststore.upload"));
        if (file.isEmpty()) {
            return;
        }

        Optional<KeyStore> store;
        char[] password = null;
        try {
            // This first load skips the accessibility check that loadKeyStoreFile applies to the
            // retry.
            store = credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(file.get(), getTrustStoreLoaderStrategy(null));
        } catch (EmptyKeyStoreException ex) {
            var simplePasswordDialog = new SimplePasswordDialog(this, true) {
                @Override
                public String getComponentName() {
                    return "TrustStorePassword";
                }
            };
            password = credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
            store = loadTrustStore(file.get(), password);
        }

        // Empty means neither load produced a store. On the retry path loadKeyStoreFile has
        // already shown its message by this point.
        if (store.isEmpty()) {
            return;
        }
        truststoreFile = file.get();
        // Example: a truststore readable without a password never reaches the prompt, so null is
        // stored here and later read back as an empty string.
        trustStorePassword = password;
        decorateKeyStoreValidityDate(store.get(), lblServerTrustStoreValidity);
        truststoreTextField.setText(file.get().getAbsolutePath());
    }

    private DialogPanel createSSLKeystorePanel() {
        DialogPanel keyStorePanel = new DialogPanel();
        keystoreTextField = IBISComponentFactory
                .createTextField()
                .withName("ClientKeyStore");
        
        var browseKeyStore = new BrowsableTextComponent(keystoreTextField,
                BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        browseForAKeystore();
                    }
                });
        
        lblClientKeyStoreValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return CLIENT_VALIDITY;
            }
        };
        
        keyStorePanel.addAsRow("login.dialog.ssl.keyStoreFile", browseKeyStore);
        keyStorePanel.addAsRow(VALID_UNTIL, lblClientKeyStoreValidity);
        
        return keyStorePanel;
    }
    
    private DialogPanel createKeyPairPanel() {
        keyPairTextField = IBISComponentFactory
                .createTextField()
                .withName("KeyPairPanel");
        keyPairTextField.setEditable(false);
        
        var browseKeyPair = new BrowsableTextComponent(keyPairTextField,
                BasePanel.getLangString("login.dialog.ssl.keypair.tooltip"), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        browseForAKeyPair();
                    }
                });
        
        lblKeyPairValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return CLIENT_VALIDITY;
            }
        };
        
        var panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.keypair", browseKeyPair);
        panel.addAsRow(VALID_UNTIL, lblKeyPairValidity);
        
        return panel;
    }

    /**
     * Prompts for the store password, then for the alias name and alias password, all before any
     * load. All prompts therefore appear even if the file turns out to be unreadable.
     */
    private void browseForAKeyPair() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keypair.upload"));
        if (file.isEmpty()) {
            return;
        }
        
        var simplePasswordDialog = new SimplePasswordDialog(this, true) {
            @Override
            public String getComponentName() {
                return KEY_STORE_PASSWORD;
            }
        };
        // keyPairPassword, keyPairAliasData, keyPairFile and the label change only after the load
        // below succeeds.
        char[] password = credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
                
        var aliasPasswordDialog = new SMIMEAskForAliasPasswordDialog(ComponentUtils.getFrame(this)) {
            @Override
            public String getComponentName() {
                return "KeyPairAliasPassword";
            }
        };
        KeyPairAlias aliasData = credentialUIHelper.getKeyPairAliasFromUser(aliasPasswordDialog);
        
        // The alias password is converted to chars for the loader, while the record keeps the
        // String form that getKeyPairAliasPassword returns.
        Optional<KeyStore> keyPair = getKeyPairKeyStore(file.get(), password, aliasData.aliasName(), aliasData.aliasPassword().toCharArray());
        if (keyPair.isEmpty()) {
            return;
        }
        
        keyPairFile = file.get();
        keyPairPassword = password;
        keyPairAliasData = aliasData;
        // The key pair uses its own decorate method, which always uses KeyStoreValidator.
        // Truststores and keystores use the factory-chosen validator instead.
        decorateKeyPairValidityDate(keyPair.get(), lblKeyPairValidity);
        keyPairTextField.setText(file.get().getAbsolutePath());
    }
    
    /**
     * Wraps the loader call so that any exception, including the one thrown for an empty Optional,
     * ends in the empty-keystore message and an empty result, whatever the cause.
     */
    private Optional<KeyStore> getKeyPairKeyStore(File file, char[] password, String aliasName, char[] aliasPassword) {
        try {
            var keyStore = credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(file, new KeyPairFileLoaderStrategy(password, aliasName, aliasPassword))
                    .orElseThrow(() -> new EmptyKeyStoreException("Keystore is empty or invalid"));
            // keyStore cannot be null after orElseThrow, so this Optional is always present.
            return Optional.ofNullable(keyStore);
        }
        catch (Exception e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(EMPTY_KEYSTORE));
            return Optional.empty();
        }
    }
    
    /**
     * A null store leaves the label untouched. A store with no readable date passes null to the
     * label.
     */
    private void decorateKeyPairValidityDate(KeyStore keyPair, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (keyPair == null) {
            return;
        }
        
        Optional<KeyStoreDate> validityDate = getKeyPairDate(keyPair);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }
    
    /**
     * KeyStoreValidator reads the validity date from the given store. A KeyStoreException shows
     * the invalid-data message and yields an empty result.
     */
    private Optional<KeyStoreDate> getKeyPairDate(KeyStore keyPair) {
        try {
            final SSLKeyStoreValidator validator = new KeyStoreValidator(keyPair);
            final KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);

        } catch (KeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(ERROR_INVALID_DATA));
            return Optional.empty();
        }
    }
    
    /**
     * Built like the key-pair card: a read-only path field, a browse action, and a validity label
     * sharing CLIENT_VALIDITY as its name.
     */
    private DialogPanel createCertificatePanel() {
        certificateTextField = IBISComponentFactory
                .createTextField()
                .withName("Certificate1");
        certificateTextField.setEditable(false);
        
        var browseKeyStore = new BrowsableTextComponent(certificateTextField,
                BasePanel.getLangString("login.dialog.ssl.certificate.tooltip"), new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        browseForACertificate();
                    }
                });
        
        lblCertificateValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return CLIENT_VALIDITY;
            }
        };
        
        var panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.certificate", browseKeyStore);
        panel.addAsRow(VALID_UNTIL, lblCertificateValidity);
        
        return panel;
    }  

    /**
     * The file extension picks the reading path. Keystore-style files go through a password step
     * and a certificate picker, and anything else is parsed as a certificate file. The
     * certificate, file, label and path field change only when a certificate comes back.
     */
    private void browseForACertificate() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.certificate.upload"));
        if (file.isEmpty()) {
            return;
        }
        
        Optional<X509Certificate> x509Certificate;
        
        // Lower-casing makes the extension test case-insensitive. "Client.P12" becomes
        // "client.p12" and takes the keystore path, while "client.pem" falls through to
        // loadCertificate.
        String filename = file.get().getName().toLowerCase();        
        if (filename.endsWith(".jks") || filename.endsWith(".p12") || filename.endsWith(".pfx")) {            
            var simplePasswordDialog = new SimplePasswordDialog(this, true) {
                @Override
                public String getComponentName() {
                    return KEY_STORE_PASSWORD;
                }
            };
            
            // If the helper finds certificates readable with a null password, no prompt appears
            // and null is passed on. Otherwise the user is asked for a password.
            char[] password = credentialUIHelper.hasAccessibleCertificatesWithNullPassword(file.get()) ? null 
                    : credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
            x509Certificate = getCertificateFromKeyStore(file.get(), password);
        }
        else {
            x509Certificate = loadCertificate(file.get());
        }
        
        if (x509Certificate.isEmpty()) {
            return;
        }
        certificate = x509Certificate.get();
        certificateFile = file.get();
        decorateCertificateValidityDate(certificate, lblCertificateValidity);
        certificateTextField.setText(file.get().getAbsolutePath());
    }
    
    /**
     * Loads the store, turns an empty Optional into EmptyKeyStoreException, then lets the user
     * pick one certificate in SelectCertificateDialog. A null selection becomes an empty result
     * with no message; only the empty-store case shows an error.
     */
    private Optional<X509Certificate> getCertificateFromKeyStore(File file, char[] password) {
        try {
            var keyStore = credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(file, new KeyStoreFileLoaderStrategy(password))
                    .orElseThrow(() -> new EmptyKeyStoreException("Keystore is empty or invalid"));
            
            var selectCertificateDialog = new SelectCertificateDialog(this, keyStore);

            return Optional.ofNullable(credentialUIHelper.getSelectedCertificateFromKeyStore(selectCertificateDialog));
        }
        catch (EmptyKeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("Certificate.Keystore.Empty.Or.Invalid"));
            return Optional.empty();
        }
    }

    /**
     * Unlike the truststore flow, there is no password-free first try: the prompt always appears,
     * and loadKeyStore reports any failure itself.
     */
    private void browseForAKeystore() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keystore.upload"));
        if (file.isEmpty()) {
            return;
        }
        
        var simplePasswordDialog = new SimplePasswordDialog(this, true) {
            @Override
            public String getComponentName() {
                return KEY_STORE_PASSWORD;
            }
        };
        
        char[] password = credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
        Optional<KeyStore> store = loadKeyStore(file.get(), password);        
        
        if (store.isEmpty()) {
            return;
        }
        keystoreFile = file.get();
        keyStorePassword = password;
        decorateKeyStoreValidityDate(store.get(), lblClientKeyStoreValidity);
        keystoreTextField.setText(file.get().getAbsolutePath());        
    }   
    
    /**
     * Returns the chosen file only when the user approves. Cancel, close or an error all give an
     * empty Optional, and each browse method stops silently on that. The same file filter is used
     * for all four file-based cards.
     */
    private Optional<File> chooseAuthenticationFile(String title) {
        final IBISFileChooser chooser = new IBISFileChooser(title);
        chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
        
        int result = chooser.showOpenDialog(this);
        
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            return Optional.ofNullable(selectedFile);
        }
        return Optional.<File>empty();
    }
    
    /**
     * Called with null for the first, password-free truststore attempt, and with the typed
     * password for the retry.
     */
    private TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
        return new TrustStoreFileLoaderStrategy(password);
    }
    
    private Optional<KeyStore> loadTrustStore(File trustStoreFile, char[] password) {  
        return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
    }
    
    /**
     * Shared loader for truststores and keystores. A missing or non-regular file returns empty
     * with no message. An empty Optional from the helper shows the invalid-data message, and an
     * EmptyKeyStoreException shows the empty-keystore message. Callers show no error of their own
     * when this returns empty.
     */
    private Optional<KeyStore> loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) {
        if (isNotAccessibleFile(keyStoreFile)) {
            return Optional.<KeyStore>empty();
        }
        
        try {          
            Optional<KeyStore> store = credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(keyStoreFile, strategy);
            if (store.isPresent()) {
                return store;
            }
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(ERROR_INVALID_DATA));
        }
        catch (EmptyKeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(EMPTY_KEYSTORE));
        }
            
        return Optional.<KeyStore>empty();
    }
    
    /**
     * Same null guard as the key-pair variant, but getKeyStoreDate takes its validator from the
     * factory.
     */
    private void decorateKeyStoreValidityDate(KeyStore keyStore, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (keyStore == null) {
            return;
        }
        
        Optional<KeyStoreDate> validityDate = getKeyStoreDate(keyStore);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }
    
    /**
     * No null guard; browseForACertificate only calls this with a certificate taken from a present
     * Optional.
     */
    private void decorateCertificateValidityDate(X509Certificate x509Certificate, SSLAuthenticationDecoratorLabel labelToDecorate) {
        Optional<KeyStoreDate> validityDate = getCertificateDate(x509Certificate);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }
    
    /**
     * A KeyStoreException here shows the expiry-not-found message rather than the invalid-data one
     * used for stores.
     */
    private Optional<KeyStoreDate> getCertificateDate(X509Certificate x509Certificate) {
        try {
            final SSLKeyStoreValidator validator = new X509CertificateValidator(x509Certificate);
            final KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);

        } catch (KeyStoreException e) {
            IBISMessage.getInstance()
                    .showError(this, BasePanel.getLangString("Certificate.Expiry.Not.Found"));
            return Optional.empty();
        }
    }
    
    private Optional<KeyStoreDate> getKeyStoreDate(KeyStore keyStore) {
        try {
            // The factory chooses the validator from the store. Both a KeyStoreException and an
            // VelnonexException end in the invalid-data message and an empty result.
            final SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keyStore);
            final KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);

        } catch (KeyStoreException | VelnonexException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(ERROR_INVALID_DATA));
            return Optional.empty();
        }
    }
    
    /**
     * Keystore counterpart of loadTrustStore, using KeyStoreFileLoaderStrategy with the password
     * the user typed.
     */
    private Optional<KeyStore> loadKeyStore(File keyStoreFile, char[] password) {
        return loadKeyStoreFile(keyStoreFile, getKeyStoreLoaderStrategy(password));
    }
    
    private Optional<X509Certificate> loadCertificate(File certificateFile) {
        return loadCertificateFile(certificateFile, new CertificateFileLoaderStrategy());
    }
    
    /**
     * Mirrors loadKeyStoreFile for single certificates. An inaccessible file gives an empty result
     * silently, an empty Optional gives the invalid-data message, and EmptyCertificateException
     * reuses the empty-keystore message.
     */
    private Optional<X509Certificate> loadCertificateFile(File certificateFile, CertificateLoaderStrategy strategy) {
        if (isNotAccessibleFile(certificateFile)) {
            return Optional.<X509Certificate>empty();
        }
        
        try {          
            Optional<X509Certificate> store = credentialUIHelper
                    .loadCertificateFileAndThrowIfEmpty(certificateFile, strategy);
            if (store.isPresent()) {
                return store;
            }
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(ERROR_INVALID_DATA));
        }
        catch (EmptyCertificateException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString(EMPTY_KEYSTORE));
        }
            
        return Optional.<X509Certificate>empty();
    }
    
    private KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(char[] password) {
        return new KeyStoreFileLoaderStrategy(password);
    }
    
    /**
     * Fills the shared fields and both username-card fields, then shows that card. Unlike the
     * other prepare methods, it makes nothing read-only and involves no expiry date.
     */
    public void prepareUsernamePassword(String alias, String type, String description, 
            String username, String password) {
        
        aliasNameTextField.setText(alias);
        typeNameTextField.setText(type);
        descriptionTextField.setText(description);
        userNameTextField.setText(username);
        passwordTextField.setText(password);
        
        cardPanel.showCard(CredentialType.USERNAME_CARD.getName());
    }

    /**
     * Writes the stored expiry date as the validity label text and clears the path field, so no
     * new file is selected. truststoreFile is not reset here, so a file browsed earlier in this
     * dialog still counts in validation and in getTrustStore.
     */
    public void prepareTruststore(String alias, String type, String description, String expiryDate) {
        
        aliasNameTextField.setText(alias);
        typeNameTextField.setText(type);
        descriptionTextField.setText(description);
        truststoreTextField.setText("");
        truststoreTextField.setEditable(false);
        lblServerTrustStoreValidity.setText(expiryDate);
        
        // Only an expired date changes the colour; otherwise the label keeps its current
        // foreground.
        if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
            lblServerTrustStoreValidity.setForeground(Color.RED);
        }
        
        cardPanel.showCard(CredentialType.TRUSTSTORE_CARD.getName());
    }

    /**
     * Same steps as prepareTruststore, applied to the keystore card, its path field and its
     * validity label.
     */
    public void prepareKeystore(String alias, String type, String description, String expiryDate) {
        
        aliasNameTextField.setText(alias);
        typeNameTextField.setText(type);
        descriptionTextField.setText(description);
        keystoreTextField.setText("");
        keystoreTextField.setEditable(false);
        lblClientKeyStoreValidity.setText(expiryDate);
        
        if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
            lblClientKeyStoreValidity.setForeground(Color.RED);
        }
        
        cardPanel.showCard(CredentialType.KEYSTORE_CARD.getName());
    }
    
    /**
     * Same steps as prepareTruststore, applied to the certificate card, its path field and its
     * validity label.
     */
    public void prepareCertificate(String alias, String type, String description, String expiryDate) {
        
        aliasNameTextField.setText(alias);
        typeNameTextField.setText(type);
        descriptionTextField.setText(description);
        certificateTextField.setText("");
        certificateTextField.setEditable(false);
        lblCertificateValidity.setText(expiryDate);
        
        if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
            lblCertificateValidity.setForeground(Color.RED);
        }
        
        cardPanel.showCard(CredentialType.CERTIFICATE_CARD.getName());
    }

    /**
     * Same steps as prepareTruststore, applied to the key-pair card, its path field and its
     * validity label.
     */
    public void prepareKeyPair(String alias, String type, String description, String expiryDate) {
        aliasNameTextField.setText(alias);
        typeNameTextField.setText(type);
        descriptionTextField.setText(description);
        keyPairTextField.setText("");
        keyPairTextField.setEditable(false);
        lblKeyPairValidity.setText(expiryDate);

        if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
            lblKeyPairValidity.setForeground(Color.RED);
        }

        cardPanel.showCard(CredentialType.KEYPAIR_CARD.getName());
    }
    
    /**
     * The text getters trim, so leading or trailing spaces in a field never reach the caller; the
     * description is trimmed as well.
     */
    public String getAliasName() {
        return aliasNameTextField.getText().trim();        
    }
    
    public String getTypeName() {
        return typeNameTextField.getText().trim();        
    }
    
    public String getDesc() {
        return descriptionTextField.getText().trim();     
    }
    
    public String getUserName() {
        return userNameTextField.getText().trim();        
    }
    
    public void setUserName(String username) {
        userNameTextField.setText(username);        
    }
    
    /**
     * Unlike the other text getters, the password is returned untrimmed.
     */
    public String getPassword() {
        return new String(passwordTextField.getPassword());      
    }
    
    public void setPassword(String password) {
        passwordTextField.setText(password);      
    }
    
    /**
     * Returns the validity label text of whichever card is shown. That is the date from the
     * prepare call, or whatever a later successful browse decorated the label with. The username
     * card has no date, so it gets N/A.
     */
    public String getExpiryDate() {
        if (isTruststoreMode()) {
            return lblServerTrustStoreValidity.getText().trim();
        } 
        
        if (isKeystoreMode()) {
            return lblClientKeyStoreValidity.getText().trim();
        }
        
        if (isCertificateMode()) {
            return lblCertificateValidity.getText().trim();
        }
        
        if (isKeyPairMode()) {
            return lblKeyPairValidity.getText().trim();
        }
        
        return "N/A";
    }
    
    /**
     * Reads the whole chosen truststore file and Base64-encodes it; three bytes, for example,
     * become four characters. Off the truststore card, with no file chosen, or on a read error,
     * the result is an empty string.
     */
    public String getTrustStore() {
        if (isTruststoreMode() && truststoreFile != null && truststoreFile.exists()) {
            try {
                byte[] bytes = Files.readAllBytes(truststoreFile.toPath());
                return Base64.getEncoder().encodeToString(bytes);
            } catch (IOException e) {
                return "";
            }
        }
        return "";
    }
    
    /**
     * Same reading and encoding as getTrustStore, gated on the keystore card and keystoreFile.
     */
    public String getKeyStore() {
        if (isKeystoreMode() && keystoreFile != null && keystoreFile.exists()) {
            try {
                byte[] bytes = Files.readAllBytes(keystoreFile.toPath());
                return Base64.getEncoder().encodeToString(bytes);
            } catch (IOException e) {
                return "";
            }
        }
        return "";
    }
    
    /**
     * Same reading and encoding as getTrustStore, gated on the key-pair card and keyPairFile.
     */
    public String getKeyPair() {
        if (isKeyPairMode() && keyPairFile != null && keyPairFile.exists()) {
            try {
                byte[] keyPairBytes = Files.readAllBytes(keyPairFile.toPath());
                return Base64.getEncoder().encodeToString(keyPairBytes);
            } catch (IOException e) {
                return "";
            }
        }
        return "";
    }
    
    /**
     * Converts the certificate picked in this dialog to PEM text through the helper, or returns an
     * empty string when none was picked. A conversion failure shows the invalid-data message and
     * also returns empty. This getter is not gated on the certificate card being shown.
     */
    public String getCertificate() {
        return Optional.ofNullable(certificate)
                .map(x509Certificate -> {
                    try {
                        return credentialUIHelper.convertCertificateToPemString(x509Certificate);
                    } catch (Exception e) {
                        IBISMessage.getInstance().showError(this, BasePanel.getLangString(ERROR_INVALID_DATA));
                        return "";
                    }
                })
                .orElse("");
    }
    
    /**
     * The path getters return the absolute path of the file recorded by a successful browse, or an
     * empty string when none was recorded.
     */
    public String getTruststoreFile() {
        return Optional.ofNullable(truststoreFile).map(File::getAbsolutePath).orElse("");
    }
    
    public String getKeystoreFile() {
        return Optional.ofNullable(keystoreFile).map(File::getAbsolutePath).orElse("");
    }
    
    /**
     * String.valueOf copies the char array into a String. A null array and the initial empty array
     * both give an empty string.
     */
    public String getTruststorePassword() {
        return Optional.ofNullable(trustStorePassword).map(String::valueOf).orElse("");
    }
    
    public String getKeystorePassword() {
        return Optional.ofNullable(keyStorePassword).map(String::valueOf).orElse("");
    }
    
    public String getKeyPairPassword() {
        return Optional.ofNullable(keyPairPassword).map(String::valueOf).orElse("");
    }
    
    public String getKeyPairFile() {
        return Optional.ofNullable(keyPairFile).map(File::getAbsolutePath).orElse("");
    }
    
    /**
     * Both alias getters read the record stored by browseForAKeyPair and fall back to an empty
     * string.
     */
    public String getKeyPairAliasName() {
        return Optional.ofNullable(keyPairAliasData).map(KeyPairAlias::aliasName).orElse("");
    }
    
    public String getKeyPairAliasPassword() {
        return Optional.ofNullable(keyPairAliasData).map(KeyPairAlias::aliasPassword).orElse("");
    }

    
    public String getCertificateFile() {
        return Optional.ofNullable(certificateFile).map(File::getAbsolutePath).orElse("");
    }
    
    /**
     * Takes the current user's name from CurrentUser when called, not when the dialog opened.
     */
    public String getUpdatedBy() {
        return CurrentUser.getName();
    }
    
    /**
     * Instant.toString gives ISO-8601 text in UTC with a trailing Z; the clock's default zone does
     * not affect how an Instant prints.
     */
    public String getUpdatedOn() {
        Clock clock = Clock.systemDefaultZone();
        Instant instant = clock.instant();
        
        return instant.toString();
    }
    
    /**
     * True for null, for a directory, or for a path that does not exist.
     */
    private boolean isNotAccessibleFile(File file) {
        return file == null || !file.isFile() || !file.exists();
    }
    
    /**
     * Resolves this dialog's own keys from resourceBundle; SSL rows and error messages use
     * BasePanel.getLangString instead.
     */
    @Override
    protected String getLangString(String keyString) {
        return resourceBundle.getString(keyString);
    }
}

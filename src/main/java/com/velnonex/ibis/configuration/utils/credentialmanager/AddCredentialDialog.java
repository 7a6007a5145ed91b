/*
 * Collects one new credential from the user: a type combo switches a card panel among
 * username/password, truststore, keystore, certificate and key-pair inputs, while the alias and
 * description fields stay visible around it. Each browse action chooses a file, asks for passwords
 * where needed and loads it through CredentialUIHelper or a loader strategy. Only after a
 * successful load does it store the file, password and parsed data in fields and show a validity
 * date in that card's label. When validateDialog runs, it checks the alias against the server's
 * stored list and then the input of the card being shown. The caller then reads the result through
 * the public getters, which return empty strings for anything never loaded; the mode checks look
 * at which card is shown, so the mode-gated getters depend on the card at read time.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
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
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyCertificateException;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.validators.KeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;
import com.velnonex.ibis.utils.ssl.validators.X509CertificateValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * The protected overrides supply title, description, first focus, input pane and validation to
 * AbstractDialog; the mutable fields below are filled by the browse actions and read back by the
 * getters.
 */
public class AddCredentialDialog extends AbstractDialog {
    /**
     * Also the first combo item and the one createInputPane selects at start; selectPanel compares
     * against it ignoring case.
     */
    private static final String USERNAME_PASSWORD_TYPE = "Username/Password";
    /**
     * Array order sets the combo order; getTypeName returns one of these exact strings, e.g.
     * "Truststore", while selectPanel compares against "TrustStore" and "KeyStore" ignoring case,
     * so the spelling differences still pick the right card.
     */
    private static final String[] CRED_TYPES = new String[]{USERNAME_PASSWORD_TYPE, "Truststore", "Keystore", "Certificate", "KeyPair"};
    private static final String ERROR_INVALID_DATA = "ssl.dialog.error.invalid.data";
    private static final String VALID_UNTIL = "ssl.dialog.valid.until";
    private static final String CLIENT_VALIDITY = "ClientValidity";
    /**
     * Component name given to the password prompts for keystore, key-pair and
     * certificate-in-keystore files; the truststore prompt uses its own name.
     */
    private static final String KEY_STORE_PASSWORD = "KeyStorePassword";
    private static final String EMPTY_KEYSTORE = "ssl.dialog.error.empty.keystore";
    /**
     * Dialog-local bundle behind getLangString; keys fetched with BasePanel.getLangString are
     * resolved elsewhere.
     */
    private final transient ResourceManager resourceBundle;
    private IBISJComboBox<String> type;
    private IBISJTextField aliasNameTextField;
    private IBISJTextField userNameTextField;
    private IBISJPasswordField passwordTextField;
    private IBISJTextField truststoreTextField;
    private IBISJTextField keystoreTextField;
    private IBISJTextField certificateTextField;
    private IBISJTextField keyPairTextField;
    private IBISJTextArea descriptionTextField;
    private CardLayoutPanel cardPanel;
    private SSLAuthenticationDecoratorLabel lblClientKeyStoreValidity;
    private SSLAuthenticationDecoratorLabel lblServerTrustStoreValidity;
    private SSLAuthenticationDecoratorLabel lblCertificateValidity;
    private SSLAuthenticationDecoratorLabel lblKeyPairValidity;
    private transient File truststoreFile;
    /**
     * Starts empty so getTruststorePassword returns "" before any load; after a truststore opens
     * without a password it becomes null, which the getter also turns into "".
     */
    private char[] trustStorePassword = new char[0];
    private transient File keystoreFile;
    /**
     * Parsed certificate held in memory; getCertificate encodes this object, not the file, to PEM.
     */
    private transient X509Certificate certificate;
    private transient File certificateFile;
    private char[] keyStorePassword = new char[0];
    private transient File keyPairFile;
    private char[] keyPairPassword = new char[0];
    /**
     * Alias name and password entered for the key pair; null until a key-pair load succeeds, and
     * the alias getters return "" meanwhile.
     */
    private KeyPairAlias keyPairAliasData;
    /**
     * Set by validateAlias to the stored entry whose alias equals the typed one ignoring case, or
     * null when none does.
     */
    private PasswordManagerData pwdData;
    private final CredentialUIHelper credentialUIHelper = new CredentialUIHelper();

    public AddCredentialDialog(Component parent) {
        super(parent);
        // Assigned before buildDialog so any lookup through getLangString during building finds
        // the bundle; the size is applied after the content exists.
        this.resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");
        this.buildDialog();
        this.setSize(600, 400);
    }

    protected String getDialogTitle() {
        return this.getLangString("AddCredentialsDialog.Title");
    }

    protected String getDialogDescription() {
        return this.getLangString("AddCredentialsDialog.Description");
    }

    /**
     * Initial focus goes to the type combo so the credential kind is chosen before anything else.
     */
    protected JComponent getFirstFocusComponent() {
        return this.type;
    }

    /**
     * Checks run in this order and stop at the first failure, so only one warning appears and
     * focus moves to that field. The alias check contacts the server each time it runs; the
     * mode-specific checks pass automatically when their card is not shown.
     */
    protected boolean validateDialog() {
        if (!this.validateAlias()) {
            return false;
        } else if (!this.validateUsername()) {
            return false;
        } else if (!this.validateTruststore()) {
            return false;
        } else if (!this.validateKeystore()) {
            return false;
        } else if (!this.validateCertificate()) {
            return false;
        } else {
            return this.validateKeyPair();
        }
    }

    private boolean validateAlias() {
        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            // Fetches the current user's stored credentials; each entry is an XML string parsed in
            // the loop below.
            List<String> credentialsList = client.getObjectList(CurrentUser.getName(), "", "alias");
            // Every listed entry is parsed, and the one whose alias equals the typed alias, ignoring
            // case, is kept for the alias clash check below. If the server call fails, the error is
            // shown and validation goes on with the field checks.
            PasswordManagerData match = null;
            for (String credential : credentialsList) {
                PasswordManagerData data = PasswordManagerData.createFromXMLString(credential);
                if (this.aliasNameTextField.getText().equalsIgnoreCase(data.getAlias())) {
                    match = data;
                    break;
                }
            }
            // Assigned only when the fetch succeeds; if it throws, pwdData keeps whatever an
            // earlier run of this method left in it.
            this.pwdData = match;
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e);
        }

        // Order is missing alias, then non-alphanumeric, then clash. StringUtils.isAlphanumeric is
        // false for spaces, dots, hyphens and underscores, so "my-key" or "a.b" stop here.
        if (!StringUtil.isSet(this.aliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(this.aliasNameTextField, this.getLangString("Error.AliasIsMissing"));
            this.requestFocus(this.aliasNameTextField);
            return false;
        } else if (!StringUtils.isAlphanumeric(this.aliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(this.aliasNameTextField, this.getLangString("Error.AliasIsNotAlphaNumeric"));
            this.requestFocus(this.aliasNameTextField);
            return false;
        } else if (this.pwdData != null && this.aliasNameTextField.getText().equalsIgnoreCase(this.pwdData.getAlias())) {
            IBISMessage.getInstance().showError(this.aliasNameTextField, this.getLangString("Error.AliasTypeNotUnique"));
            this.requestFocus(this.aliasNameTextField);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateUsername() {
        // Only the username is required in this mode; an empty password passes.
        if (this.isUsernamePasswordMode() && !StringUtil.isSet(this.userNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(this.userNameTextField, this.getLangString("Error.UsernameIsMissing"));
            this.requestFocus(this.userNameTextField);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateTruststore() {
        // Fails only when the path text is empty and no accessible truststore file is held; a
        // successful browse sets both together, so an untouched card fails and a loaded one
        // passes.
        if (this.isTruststoreMode() && this.truststoreTextField.getText().isEmpty() && this.isNotAccessibleFile(this.truststoreFile)) {
            IBISMessage.getInstance().showWarning(this.truststoreTextField, this.getLangString("Error.TruststoreIsMissing"));
            this.requestFocus(this.truststoreTextField);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateKeystore() {
        // Same rule as the truststore check, for the keystore card; the field is read-only, so its
        // text changes only through browseForAKeystore.
        if (this.isKeystoreMode() && this.keystoreTextField.getText().isEmpty() && this.isNotAccessibleFile(this.keystoreFile)) {
            IBISMessage.getInstance().showWarning(this.keystoreTextField, this.getLangString("Error.KeystoreIsMissing"));
            this.requestFocus(this.keystoreTextField);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateCertificate() {
        // Same rule for the certificate card, whose path is set only by browseForACertificate
        // after a certificate is obtained.
        if (this.isCertificateMode() && this.certificateTextField.getText().isEmpty() && this.isNotAccessibleFile(this.certificateFile)) {
            IBISMessage.getInstance().showWarning(this.certificateTextField, this.getLangString("Error.CertificateIsMissing"));
            this.requestFocus(this.certificateTextField);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateKeyPair() {
        // Same rule for the key-pair card, whose path is set only by browseForAKeyPair after the
        // key pair loads.
        if (this.isKeyPairMode() && this.keyPairTextField.getText().isEmpty() && this.isNotAccessibleFile(this.keyPairFile)) {
            IBISMessage.getInstance().showWarning(this.keyPairTextField, this.getLangString("Error.KeyPairIsMissing"));
            this.requestFocus(this.keyPairTextField);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds all five cards up front and swaps them inside one CardLayoutPanel, with the alias
     * panel above and the description group below whichever card is shown.
     */
    protected JComponent createInputPane() {
        DialogPanel addPanel = this.createAliasPanel();
        DialogPanel usernamePanel = this.createUsernamePanel();
        DialogPanel sslTruststorePanel = this.createSSLTruststorePanel();
        DialogPanel sslKeystorePanel = this.createSSLKeystorePanel();
        DialogPanel certificatePanel = this.createCertificatePanel();
        DialogPanel kayPairPanel = this.createKeyPairPanel();
        // Created after createAliasPanel has registered the combo listener; a selection event
        // before this point would reach selectPanel with cardPanel still null.
        this.cardPanel = new CardLayoutPanel();
        this.cardPanel.addCard(usernamePanel, CredentialType.USERNAME_CARD.getName());
        this.cardPanel.addCard(sslTruststorePanel, CredentialType.TRUSTSTORE_CARD.getName());
        this.cardPanel.addCard(sslKeystorePanel, CredentialType.KEYSTORE_CARD.getName());
        this.cardPanel.addCard(certificatePanel, CredentialType.CERTIFICATE_CARD.getName());
        this.cardPanel.addCard(kayPairPanel, CredentialType.KEYPAIR_CARD.getName());
        // Selecting the username item and showing its card explicitly keeps the combo and the
        // shown card in agreement at start, which the mode checks depend on.
        this.type.setSelectedItem(USERNAME_PASSWORD_TYPE);
        this.cardPanel.showCard(CredentialType.USERNAME_CARD.getName());
        IBISJPanel panel = new IBISJPanel(new RowLayout());
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(addPanel);
        panel.add(this.cardPanel);
        panel.add(this.createDescriptionPanel(), "fill");
        // All six row panels are passed together so they share one divider position; the
        // description group is left out.
        DialogPanel.normalizeDividerPosition(new DialogPanel[]{
                addPanel,
                usernamePanel,
                sslKeystorePanel,
                sslTruststorePanel,
                certificatePanel,
                kayPairPanel
        });
        return panel;
    }

    private DialogPanel createAliasPanel() {
        this.type = (IBISJComboBox) IBISComponentFactory.createComboBox(CRED_TYPES).withName("Type");
        // The listener is registered here, before the cards exist; createInputPane assigns
        // cardPanel before it changes the selection.
        this.type.addItemListener(this::selectPanel);
        this.aliasNameTextField = IBISComponentFactory.createTextField("").withName("Alias");
        // Pattern given to the field's filter with a shared message; validateAlias separately
        // requires letters and digits only.
        this.aliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
        this.aliasNameTextField.setAllowWhitespaces(false);
        this.aliasNameTextField.setMandatory(true);
        this.aliasNameTextField.setMaxChars(30);
        // Anonymous subclass routes row-label keys to this dialog's bundle; the SSL card panels
        // use plain DialogPanel instances instead.
        DialogPanel addPanel = new DialogPanel() {
            protected String getLangString(String id) {
                return AddCredentialDialog.this.getLangString(id);
            }
        };
        addPanel.addAsRow("CredentialManagerTable.Header.TypeName", this.type);
        addPanel.addAsRow("CredentialManagerTable.Header.AliasName", this.aliasNameTextField);
        return addPanel;
    }

    /**
     * The text area wraps at word boundaries inside a scroll pane in a titled group;
     * createInputPane adds the group with the "fill" constraint.
     */
    private DialogPanel createDescriptionPanel() {
        this.descriptionTextField = IBISComponentFactory.createTabTextArea("", 5, 0).withName("Description");
        this.descriptionTextField.setWrapStyleWord(true);
        this.descriptionTextField.setLineWrap(true);
        DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("AddCredentialsDialog.Label.Description"), new BorderLayout());
        panel.add(ScrollPaneFactory.createScrollPane(this.descriptionTextField), "Center");
        return panel;
    }

    private DialogPanel createSSLKeystorePanel() {
        this.keystoreTextField = IBISComponentFactory.createTextField().withName("ClientKeyStore");
        // Read-only: the path appears only after browseForAKeystore loads the file, which
        // validateKeystore relies on.
        this.keystoreTextField.setEditable(false);
        BrowsableTextComponent browseKeyStore = new BrowsableTextComponent(this.keystoreTextField, BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AddCredentialDialog.this.browseForAKeystore();
            }
        });
        // The component name "ClientValidity" is shared with the certificate and key-pair labels;
        // the truststore label uses "ServerValidity".
        this.lblClientKeyStoreValidity = new SSLAuthenticationDecoratorLabel() {
            public String getComponentName() {
                return "ClientValidity";
            }
        };
        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.keyStoreFile", browseKeyStore);
        panel.addAsRow("ssl.dialog.valid.until", this.lblClientKeyStoreValidity);
        return panel;
    }

    /**
     * Order is choose file, ask password, load; the fields and the label change only when the load
     * yields a non-empty keystore, so a cancelled chooser or a bad file leaves the earlier choice
     * in place.
     */
    private void browseForAKeystore() {
        Optional<File> file = this.chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keystore.upload"));
        if (file.isEmpty()) {
            return;
        }

        SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
            public String getComponentName() {
                return AddCredentialDialog.KEY_STORE_PASSWORD;
            }
        };
        // The password is requested before any load attempt, unlike the truststore path, which
        // first tries without one.
        char[] password = this.credentialUIHelper.getPasswordFromUser(simplePasswordDialog);

        // Goes through loadKeyStoreFile, which already shows its own error, so an empty result
        // here just returns.
        Optional<KeyStore> store = this.loadKeyStore(file.get(), password);
        if (store.isEmpty()) {
            return;
        }
        KeyStore keystore = store.get();
        this.keystoreFile = file.get();
        this.keyStorePassword = password;
        this.decorateKeyStoreValidityDate(keystore, this.lblClientKeyStoreValidity);
        this.keystoreTextField.setText(file.get().getAbsolutePath());
    }

    private DialogPanel createSSLTruststorePanel() {
        this.truststoreTextField = IBISComponentFactory.createTextField().withName("ServerTruststore");
        this.truststoreTextField.setEditable(false);
        BrowsableTextComponent browseTrustStore = new BrowsableTextComponent(this.truststoreTextField, BasePanel.getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AddCredentialDialog.this.browseForATruststore();
            }
        });
        this.lblServerTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {
            public String getComponentName() {
                return "ServerValidity";
            }
        };
        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.trustStoreFile", browseTrustStore);
        panel.addAsRow("ssl.dialog.valid.until", this.lblServerTrustStoreValidity);
        return panel;
    }

    private DialogPanel createKeyPairPanel() {
        this.keyPairTextField = IBISComponentFactory.createTextField().withName("KeyPairPanel");
        this.keyPairTextField.setEditable(false);
        BrowsableTextComponent browseKeyPair = new BrowsableTextComponent(this.keyPairTextField, BasePanel.getLangString("login.dialog.ssl.keypair.tooltip"), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AddCredentialDialog.this.browseForAKeyPair();
            }
        });
        this.lblKeyPairValidity = new SSLAuthenticationDecoratorLabel() {
            public String getComponentName() {
                return "ClientValidity";
            }
        };
        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.keypair", browseKeyPair);
        panel.addAsRow("ssl.dialog.valid.until", this.lblKeyPairValidity);
        return panel;
    }

    private void browseForAKeyPair() {
        Optional<File> file = this.chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keypair.upload"));
        if (file.isEmpty()) {
            return;
        }

        SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
            public String getComponentName() {
                return AddCredentialDialog.KEY_STORE_PASSWORD;
            }
        };
        // The password, the alias data, keyPairFile and the label only change once the load
        // succeeds.
        char[] password = this.credentialUIHelper.getPasswordFromUser(simplePasswordDialog);

        // Second prompt for the alias inside the key-pair file and that entry's own password,
        // separate from the file password above.
        SMIMEAskForAliasPasswordDialog aliasPasswordDialog = new SMIMEAskForAliasPasswordDialog(ComponentUtils.getFrame(this)) {
            public String getComponentName() {
                return "KeyPairAliasPassword";
            }
        };
        KeyPairAlias aliasData = this.credentialUIHelper.getKeyPairAliasFromUser(aliasPasswordDialog);
        // The alias password is held as a String in KeyPairAlias and turned into a char array for
        // the loader.
        Optional<KeyStore> keyPair = this.getKeyPairKeyStore(file.get(), password, aliasData.aliasName(), aliasData.aliasPassword().toCharArray());
        if (keyPair.isEmpty()) {
            return;
        }

        this.keyPairPassword = password;
        this.keyPairAliasData = aliasData;
        this.keyPairFile = file.get();
        this.decorateKeyPairValidityDate(keyPair.get(), this.lblKeyPairValidity);
        this.keyPairTextField.setText(file.get().getAbsolutePath());
    }

    /**
     * Every failure, including an empty Optional from the helper that orElseThrow turns into
     * EmptyKeyStoreException, ends in the same empty-keystore message and an empty result.
     */
    private Optional<KeyStore> getKeyPairKeyStore(File keyPairFile, char[] password, String aliasName, char[] aliasPassword) {
        try {
            KeyStore keyStore = this.credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(keyPairFile, new KeyPairFileLoaderStrategy(password, aliasName, aliasPassword))
                    .orElseThrow(() -> {
                        return new EmptyKeyStoreException("Keystore is empty or invalid");
                    });
            // keyStore is non-null after orElseThrow, so this yields a present Optional.
            return Optional.ofNullable(keyStore);
        } catch (Exception e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
            return Optional.empty();
        }
    }

    /**
     * A null key pair leaves the label untouched; otherwise the label receives the date, or null
     * when none could be read.
     */
    private void decorateKeyPairValidityDate(KeyStore keyPair, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (keyPair == null) {
            return;
        }

        Optional<KeyStoreDate> validityDate = this.getKeyPairDate(keyPair);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }

    private Optional<KeyStoreDate> getKeyPairDate(KeyStore keyPair) {
        try {
            // Uses KeyStoreValidator directly, where keystores and truststores go through
            // SSLKeyStoreValidatorFactory.
            SSLKeyStoreValidator validator = new KeyStoreValidator(keyPair);
            KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);
        } catch (KeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
            return Optional.empty();
        }
    }

    private DialogPanel createCertificatePanel() {
        this.certificateTextField = IBISComponentFactory.createTextField().withName("CertificatePanel");
        this.certificateTextField.setEditable(false);
        BrowsableTextComponent browseCertificate = new BrowsableTextComponent(this.certificateTextField, BasePanel.getLangString("login.dialog.ssl.certificate.tooltip"), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AddCredentialDialog.this.browseForACertificate();
            }
        });
        this.lblCertificateValidity = new SSLAuthenticationDecoratorLabel() {
            public String getComponentName() {
                return "ClientValidity";
            }
        };
        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.certificate", browseCertificate);
        panel.addAsRow("ssl.dialog.valid.until", this.lblCertificateValidity);
        return panel;
    }

    /**
     * Picks the loading route by file extension, ignoring case: "ID.PFX" lowercases to "id.pfx"
     * and is opened as a keystore, while any other name, such as "server.pem", is read as a plain
     * certificate file.
     */
    private void browseForACertificate() {
        Optional<File> file = this.chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.certificate.upload"));
        if (file.isEmpty()) {
            return;
        }
        Optional<X509Certificate> x509Certificate;
        String filename = file.get().getName().toLowerCase();
        if (!filename.endsWith(".jks") && !filename.endsWith(".p12") && !filename.endsWith(".pfx")) {
            x509Certificate = this.loadCertificate(file.get());
        } else {
            SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
                public String getComponentName() {
                    return AddCredentialDialog.KEY_STORE_PASSWORD;
                }
            };
            // When the helper finds readable certificates without a password, null is passed and
            // no prompt appears; otherwise the user is asked.
            char[] password = this.credentialUIHelper.hasAccessibleCertificatesWithNullPassword(file.get()) ? null : this.credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
            x509Certificate = this.getCertificateFromKeyStore(file.get(), password);
        }

        // An empty result, whether from a load error or no certificate being picked, leaves the
        // earlier certificate, file and label as they were.
        if (x509Certificate.isEmpty()) {
            return;
        } else {
            this.certificate = x509Certificate.get();
            this.certificateFile = file.get();
            this.decorateCertificateValidityDate(this.certificate, this.lblCertificateValidity);
            this.certificateTextField.setText(file.get().getAbsolutePath());
        }
    }

    /**
     * The user picks one certificate from the loaded keystore; a null pick becomes an empty
     * Optional with no message. Only EmptyKeyStoreException is caught here.
     */
    private Optional<X509Certificate> getCertificateFromKeyStore(File certificateFile, char[] password) {
        try {
            KeyStore keyStore = this.credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(certificateFile, new KeyStoreFileLoaderStrategy(password)).orElseThrow(() -> {
                return new EmptyKeyStoreException("KeyStore is empty or invalid");
            });
            SelectCertificateDialog selectCertificateDialog = new SelectCertificateDialog(this, keyStore);
            return Optional.ofNullable(this.credentialUIHelper.getSelectedCertificateFromKeyStore(selectCertificateDialog));
        } catch (EmptyKeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("Certificate.Keystore.Empty.Or.Invalid"));
            return Optional.empty();
        }
    }

    private Optional<X509Certificate> loadCertificate(File certificateFile) {
        return this.loadCertificateFile(certificateFile, new CertificateFileLoaderStrategy());
    }

    private void decorateCertificateValidityDate(X509Certificate x509Certificate, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (x509Certificate == null) {
            return;
        }

        Optional<KeyStoreDate> validityDate = this.getCertificateDate(x509Certificate);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }

    /**
     * Reads the expiry through X509CertificateValidator; a KeyStoreException shows a not-found
     * message and yields empty.
     */
    private Optional<KeyStoreDate> getCertificateDate(X509Certificate x509Certificate) {
        try {
            SSLKeyStoreValidator validator = new X509CertificateValidator(x509Certificate);
            KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);
        } catch (KeyStoreException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("Certificate.Expiry.Not.Found"));
            return Optional.empty();
        }
    }

    /**
     * Three outcomes besides success: an inaccessible file returns empty with no message, an empty
     * Optional from the helper shows the invalid-data message, and EmptyCertificateException shows
     * the empty-keystore message.
     */
    private Optional<X509Certificate> loadCertificateFile(File certificateFile, CertificateLoaderStrategy strategy) {
        if (this.isNotAccessibleFile(certificateFile)) {
            return Optional.empty();
        } else {
            try {
                Optional<X509Certificate> store = this.credentialUIHelper.loadCertificateFileAndThrowIfEmpty(certificateFile, strategy);
                if (store.isPresent()) {
                    return store;
                }

                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
            } catch (EmptyCertificateException e) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
            }

            return Optional.empty();
        }
    }

    private void browseForATruststore() {
        Optional<File> file = this.chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.truststore.upload"));
        if (file.isEmpty()) {
            return;
        }

        // Stays null when the passwordless attempt succeeds; that null is what gets stored in
        // trustStorePassword below.
        char[] password = null;

        // Try without a password first; ask the user only if that yields nothing.
        Optional<KeyStore> store;
        try {
            // If the helper returns an empty Optional without throwing, no prompt appears and the
            // method returns at the emptiness check with no message.
            store = this.credentialUIHelper.loadKeyStoreFileAndThrowIfEmpty(file.get(), this.getTrustStoreLoaderStrategy(null));
        } catch (EmptyKeyStoreException ex) {
            SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
                public String getComponentName() {
                    return "TrustStorePassword";
                }
            };
            password = this.credentialUIHelper.getPasswordFromUser(simplePasswordDialog);

            // The retry goes through loadKeyStoreFile, which shows its own error for a wrong
            // password or a bad file.
            store = this.loadTrustStore(file.get(), password);
        }

        if (store.isEmpty()) {
            return;
        }

        KeyStore truststore = store.get();
        this.truststoreFile = file.get();
        this.trustStorePassword = password;
        this.decorateKeyStoreValidityDate(truststore, this.lblServerTrustStoreValidity);
        this.truststoreTextField.setText(file.get().getAbsolutePath());
    }

    /**
     * Shared by all four browse actions with the same file filter; a chooser result of 0 yields
     * the selected file, while any other result or a null selection yields empty.
     */
    private Optional<File> chooseAuthenticationFile(String title) {
        IBISFileChooser chooser = new IBISFileChooser(title);
        chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
        int result = chooser.showOpenDialog(this);
        if (result == 0) {
            File selectedFile = chooser.getSelectedFile();
            return Optional.ofNullable(selectedFile);
        } else {
            return Optional.empty();
        }
    }

    private DialogPanel createUsernamePanel() {
        this.userNameTextField = IBISComponentFactory.createTextField().withName("Username");
        this.userNameTextField.setEditable(true);
        this.userNameTextField.setAllowWhitespaces(false);
        this.userNameTextField.selectAll();
        this.passwordTextField = IBISComponentFactory.createPasswordField().withName("Password");
        this.passwordTextField.setEditable(true);
        this.passwordTextField.selectAll();
        DialogPanel panel = new DialogPanel() {
            protected String getLangString(String id) {
                return AddCredentialDialog.this.getLangString(id);
            }
        };
        panel.addAsRow("AddCredentialsDialog.Panel.Username", this.userNameTextField);
        panel.addAsRow("AddCredentialsDialog.Panel.Password", this.passwordTextField);
        return panel;
    }

    /**
     * Changing the combo fires a deselect and a select event; only the select acts. While the
     * combo is disabled no card changes, so the shown card and the selection can differ.
     */
    private void selectPanel(ItemEvent event) {
        if (this.type.isEnabled()) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // Comparisons ignore case, so the items "Truststore" and "Keystore" reach the
                // "TrustStore" and "KeyStore" branches; an unrecognised item falls back to the
                // username card.
                if (this.type.getSelectedItemString().equalsIgnoreCase(USERNAME_PASSWORD_TYPE)) {
                    this.cardPanel.showCard(CredentialType.USERNAME_CARD.getName());
                } else if (this.type.getSelectedItemString().equalsIgnoreCase("TrustStore")) {
                    this.cardPanel.showCard(CredentialType.TRUSTSTORE_CARD.getName());
                } else if (this.type.getSelectedItemString().equalsIgnoreCase("KeyStore")) {
                    this.cardPanel.showCard(CredentialType.KEYSTORE_CARD.getName());
                } else if (this.type.getSelectedItemString().equalsIgnoreCase("Certificate")) {
                    this.cardPanel.showCard(CredentialType.CERTIFICATE_CARD.getName());
                } else if (this.type.getSelectedItemString().equalsIgnoreCase("KeyPair")) {
                    this.cardPanel.showCard(CredentialType.KEYPAIR_CARD.getName());
                } else {
                    this.cardPanel.showCard(CredentialType.USERNAME_CARD.getName());
                }

            }
        }
    }

    private TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
        return new TrustStoreFileLoaderStrategy(password);
    }

    private Optional<KeyStore> loadTrustStore(File trustStoreFile, char[] password) {
        return this.loadKeyStoreFile(trustStoreFile, this.getTrustStoreLoaderStrategy(password));
    }

    /**
     * Shared by keystore and truststore loading. An inaccessible file returns empty with no
     * message; a null or zero-entry keystore shows invalid data; EmptyKeyStoreException shows the
     * empty-keystore message; a KeyStoreException, which size() throws for an uninitialized
     * keystore, shows invalid data.
     */
    private Optional<KeyStore> loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) {
        if (this.isNotAccessibleFile(keyStoreFile)) {
            return Optional.empty();
        } else {
            try {
                KeyStore keyStore = strategy.loadKeyStoreFromFile(keyStoreFile);
                if (keyStore != null && keyStore.size() > 0) {
                    return Optional.of(keyStore);
                } else {
                    IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
                    return Optional.empty();
                }
            } catch (EmptyKeyStoreException e) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
                return Optional.empty();
            } catch (KeyStoreException ex) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
                return Optional.empty();
            }
        }
    }

    private void decorateKeyStoreValidityDate(KeyStore keyStore, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (keyStore == null) {
            return;
        }

        Optional<KeyStoreDate> validityDate = this.getKeyStoreDate(keyStore);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }

    /**
     * The factory picks a validator for the given keystore; both of its failure types show the
     * invalid-data message.
     */
    private Optional<KeyStoreDate> getKeyStoreDate(KeyStore keyStore) {
        try {
            SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keyStore);
            KeyStoreDate validityDate = validator.getValidityDate();
            return Optional.ofNullable(validityDate);
        } catch (KeyStoreException | VelnonexException e) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
            return Optional.empty();
        }
    }

    private Optional<KeyStore> loadKeyStore(File keyStoreFile, char[] password) {
        return this.loadKeyStoreFile(keyStoreFile, this.getKeyStoreLoaderStrategy(password));
    }

    private KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(char[] password) {
        return new KeyStoreFileLoaderStrategy(password);
    }

    /**
     * Trimmed copy; validation already rejects any whitespace in the alias, so trimming changes
     * nothing for an accepted one.
     */
    public String getAliasName() {
        return this.aliasNameTextField.getText().trim();
    }

    public String getUserName() {
        return this.userNameTextField.getText().trim();
    }

    /**
     * Builds a new String from the field's characters on each call and, unlike the other text
     * getters, does not trim.
     */
    public String getPassword() {
        return new String(this.passwordTextField.getPassword());
    }

    public String getDescription() {
        return this.descriptionTextField.getText().trim();
    }

    public String getTypeName() {
        return this.type.getSelectedItemString();
    }

    /**
     * Returns the text of the shown card's validity label; the username card has no such label, so
     * it gets "N/A".
     */
    public String getExpiryDate() {
        if (this.isTruststoreMode()) {
            return this.lblServerTrustStoreValidity.getText().trim();
        }

        if (this.isKeystoreMode()) {
            return this.lblClientKeyStoreValidity.getText().trim();
        }

        if (this.isCertificateMode()) {
            return this.lblCertificateValidity.getText().trim();
        }

        if (this.isKeyPairMode()) {
            return this.lblKeyPairValidity.getText().trim();
        }

        return "N/A";
    }

    /**
     * These path getters ignore the shown card: a truststore loaded before switching to another
     * type still reports its path, and "" comes back only when nothing was ever loaded.
     */
    public String getTruststoreFile() {
        return Optional.ofNullable(this.truststoreFile).map(File::getAbsolutePath).orElse("");
    }

    public String getKeystoreFile() {
        return Optional.ofNullable(this.keystoreFile).map(File::getAbsolutePath).orElse("");
    }

    public String getCertificateFile() {
        return Optional.ofNullable(this.certificateFile).map(File::getAbsolutePath).orElse("");
    }

    public String getKeyPairFile() {
        return Optional.ofNullable(this.keyPairFile).map(File::getAbsolutePath).orElse("");
    }

    /**
     * A null array, as left by a passwordless truststore load, gives ""; the initial empty arrays
     * also give "".
     */
    public String getKeyPairPassword() {
        return this.keyPairPassword != null ? String.valueOf(this.keyPairPassword) : "";
    }

    public String getTruststorePassword() {
        return this.trustStorePassword != null ? String.valueOf(this.trustStorePassword) : "";
    }

    public String getKeystorePassword() {
        return this.keyStorePassword != null ? String.valueOf(this.keyStorePassword) : "";
    }

    public String getUpdatedBy() {
        return CurrentUser.getName();
    }

    /**
     * Instant.toString gives ISO-8601 text in UTC ending in "Z", so the default-zone clock does
     * not affect the result.
     */
    public String getUpdatedOn() {
        Clock clock = Clock.systemDefaultZone();
        Instant instant = clock.instant();
        return instant.toString();
    }

    /**
     * Mode is read from the card panel rather than the combo, so these checks reflect the card
     * being displayed.
     */
    private boolean isUsernamePasswordMode() {
        return this.cardPanel.isCardShown(CredentialType.USERNAME_CARD.getName());
    }

    private boolean isTruststoreMode() {
        return this.cardPanel.isCardShown(CredentialType.TRUSTSTORE_CARD.getName());
    }

    private boolean isKeystoreMode() {
        return this.cardPanel.isCardShown(CredentialType.KEYSTORE_CARD.getName());
    }

    private boolean isCertificateMode() {
        return this.cardPanel.isCardShown(CredentialType.CERTIFICATE_CARD.getName());
    }

    private boolean isKeyPairMode() {
        return this.cardPanel.isCardShown(CredentialType.KEYPAIR_CARD.getName());
    }

    /**
     * Rereads the chosen file at call time and Base64-encodes its raw bytes; each 3 bytes become 4
     * characters, so a 3,000-byte truststore gives 4,000 characters. Outside truststore mode, or
     * with no existing file, the result is "".
     */
    public String getTrustStore() throws IOException {
        if (this.isTruststoreMode() && this.truststoreFile != null && this.truststoreFile.exists()) {
            String trustStorePath = this.truststoreFile.getAbsolutePath();
            byte[] trustStoreBytes = Files.readAllBytes(Paths.get(trustStorePath));
            return Base64.getEncoder().encodeToString(trustStoreBytes);
        } else {
            return "";
        }
    }

    /**
     * Same as getTrustStore for the keystore file, gated on the keystore card being shown.
     */
    public String getKeyStore() throws IOException {
        if (this.isKeystoreMode() && this.keystoreFile != null && this.keystoreFile.exists()) {
            String keyStorePath = this.keystoreFile.getAbsolutePath();
            byte[] keystoreBytes = Files.readAllBytes(Paths.get(keyStorePath));
            return Base64.getEncoder().encodeToString(keystoreBytes);
        } else {
            return "";
        }
    }

    /**
     * Not gated on mode: any certificate loaded earlier is encoded as PEM; an encoding failure
     * shows the invalid-data message and returns "".
     */
    public String getCertificate() {
        return Optional.ofNullable(this.certificate).map((x509Certificate) -> {
            try {
                return this.credentialUIHelper.convertCertificateToPemString(x509Certificate);
            } catch (Exception e) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
                return "";
            }
        }).orElse("");
    }

    /**
     * Gated on the key-pair card and on the path being an existing regular file; the bytes are
     * Base64-encoded as in getTrustStore.
     */
    public String getKeyPair() throws IOException {
        if (this.isKeyPairMode() && this.keyPairFile.exists() && this.keyPairFile.isFile()) {
            String keyPairFilePath = this.keyPairFile.getAbsolutePath();
            byte[] keyPairBytes = Files.readAllBytes(Paths.get(keyPairFilePath));
            return Base64.getEncoder().encodeToString(keyPairBytes);
        } else {
            return "";
        }
    }

    /**
     * Alias name and password come from the last successful key-pair load.
     */
    public String getKeyPairAliasName() {
        return this.keyPairAliasData != null ? this.keyPairAliasData.aliasName() : "";
    }

    public String getKeyPairAliasPassword() {
        return this.keyPairAliasData != null ? this.keyPairAliasData.aliasPassword() : "";
    }

    /**
     * Directories count as not accessible because isFile is false for them.
     */
    private boolean isNotAccessibleFile(File file) {
        return file == null || !file.isFile() || !file.exists();
    }

    /**
     * Resolves keys from this dialog's own bundle; the anonymous DialogPanels in the alias and
     * username panels delegate here too.
     */
    protected String getLangString(String keyString) {
        return resourceBundle.getString(keyString);
    }
}

/*
 * Collects a new credential of one of three kinds (a username and password, a truststore file or a
 * keystore file) in a dialog where a combo box switches a card panel between the matching input
 * cards. The visible card is the only mode flag: validation and the getters check it through
 * isUsernamePasswordMode, isTruststoreMode and isKeystoreMode. Choosing a store file runs a file
 * chooser, a password prompt where needed, and a load. Only a successful load updates the store,
 * file, password and validity label together. Once the dialog is accepted, callers read the
 * results through the public getters, including the chosen store file as Base64 text.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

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
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;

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
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

public class AddCredentialDialog extends AbstractDialog {

    private static final String USERNAME_PASSWORD_TYPE = "Username/Password";
    /**
     * The combo box lists these entries in this order. selectPanel maps "Truststore" and
     * "Keystore" to their cards by case-insensitive comparison, so renaming an entry here needs a
     * matching change there.
     */
    private static final String[] CRED_TYPES = new String[] { USERNAME_PASSWORD_TYPE, "Truststore", "Keystore" };
    private static final String USERNAME_CARD = "username";
    private static final String TRUSTSTORE_CARD = "truststore";
    private static final String KEYSTORE_CARD = "keystore";

    private final transient ResourceManager resourceBundle;

    private IBISJComboBox<String> type;
    private IBISJTextField aliasNameTextField;
    private IBISJTextField userNameTextField;
    private IBISJPasswordField passwordTextField;
    private IBISJTextField truststoreTextField;
    private IBISJTextField keystoreTextField;
    private IBISJTextArea descriptionTextField;

    private CardLayoutPanel cardPanel;

    private SSLAuthenticationDecoratorLabel lblClientKeyStoreValidity;
    private SSLAuthenticationDecoratorLabel lblServerTrustStoreValidity;

    private transient Optional<KeyStore> truststore = Optional.empty();
    private transient Optional<File> truststoreFile = Optional.empty();
    /**
     * Stays an empty array until a truststore loads. It becomes null when the truststore loaded
     * without a password prompt, and getTruststorePassword turns that null into an empty string.
     */
    private char[] trustStorePassword = new char[0];

    private transient Optional<KeyStore> keystore = Optional.empty();
    private transient Optional<File> keystoreFile = Optional.empty();
    /**
     * Set to whatever getPasswordFromUser returned for the last keystore that loaded, which is an
     * empty array if the prompt was cancelled.
     */
    private char[] keyStorePassword = new char[0];

    /**
     * Holds the existing credential whose alias matched the typed alias during the last
     * validateAlias run, or null when no alias matched.
     */
    private PasswordManagerData pwdData;

    public AddCredentialDialog(Component parent) {
        super(parent);
        // The bundle is assigned before buildDialog, because getLangString reads it.
        this.resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");
        buildDialog();
        setSize(600, 400);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("AddCredentialsDialog.Title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("AddCredentialsDialog.Description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return this.type;
    }

    @Override
    protected boolean validateDialog() {
        if (validateAlias()) {
            return false;
        }
        if (validateUsername()) {
            return false;
        }
        if (validateTruststore()) {
            return false;
        }

        return !validateKeystore();
    }

    private boolean validateAlias() {
        try {
            // Fetches every stored credential of the current user from the server as XML. It keeps
            // the first one whose alias equals the typed alias ignoring case, so "Prod" matches an
            // existing "prod". A server error is shown to the user, and the checks below still
            // run.
            final I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            final List<String> credentialsList = client.getObjectList(CurrentUser.getName(), "", "alias");
            pwdData = null;
            for (String credential : credentialsList) {
                var credentialData = PasswordManagerData.createFromXMLString(credential);
                if (aliasNameTextField.getText().equalsIgnoreCase(credentialData.getAlias())) {
                    pwdData = credentialData;
                    break;
                }
            }

        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(this, e);
        }
        // An empty alias is reported before a duplicate one, so a blank field never produces the
        // uniqueness error.
        if (!StringUtil.isSet(aliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(aliasNameTextField, getLangString("Error.AliasIsMissing"));
            requestFocus(aliasNameTextField);
            return true;
        }
        if (pwdData != null && aliasNameTextField.getText().equalsIgnoreCase(pwdData.getAlias())) {
            IBISMessage.getInstance().showError(aliasNameTextField, getLangString("Error.AliasTypeNotUnique"));
            requestFocus(aliasNameTextField);
            return true;
        }
        return false;
    }

    private boolean validateUsername() {
        if (isUsernamePasswordMode() && !StringUtil.isSet(userNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(userNameTextField, getLangString("Error.UsernameIsMissing"));
            requestFocus(userNameTextField);
            return true;
        }
        return false;
    }

    private boolean validateTruststore() {
        // Fails only when a file was chosen and is no longer an existing regular file. With no
        // file chosen at all, this check passes.
        if (isTruststoreMode() && truststoreFile.isPresent() && !isAccessibleFile(truststoreFile.get())) {
            IBISMessage.getInstance().showWarning(truststoreTextField, getLangString("Error.TruststoreIsMissing"));
            requestFocus(truststoreTextField);
            return true;
        }
        return false;
    }

    private boolean validateKeystore() {
        // Same rule as the truststore check, applied to the keystore card and its chosen file.
        if (isKeystoreMode() && keystoreFile.isPresent() && !isAccessibleFile(keystoreFile.get())) {
            IBISMessage.getInstance().showWarning(keystoreTextField, getLangString("Error.KeystoreIsMissing"));
            requestFocus(keystoreTextField);
            return true;
        }
        return false;
    }

    @Override
    protected JComponent createInputPane() {
        // The alias row sits above the card panel, whose three cards share one area and show one
        // at a time. The description area is placed below them.
        DialogPanel addPanel = createAliasPanel();
        final DialogPanel usernamePanel = createUsernamePanel();
        DialogPanel sslTruststorePanel = createSSLTruststorePanel();
        DialogPanel sslKeystorePanel = createSSLKeystorePanel();

        cardPanel = new CardLayoutPanel();
        cardPanel.addCard(usernamePanel, USERNAME_CARD);
        cardPanel.addCard(sslTruststorePanel, TRUSTSTORE_CARD);
        cardPanel.addCard(sslKeystorePanel, KEYSTORE_CARD);

        IBISJPanel panel = new IBISJPanel(new RowLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        panel.add(addPanel);
        panel.add(cardPanel);
        panel.add(createDescriptionPanel(), "fill");

        // Receives every row panel once all their rows have been added.
        DialogPanel.normalizeDividerPosition(addPanel, usernamePanel, sslKeystorePanel, sslTruststorePanel);

        return panel;
    }

    private DialogPanel createAliasPanel() {
        type = IBISComponentFactory.createComboBox(CRED_TYPES).withName("Type");
        // Selection changes go to selectPanel, which switches the visible card. That card is the
        // mode used by validation and by the getters.
        type.addItemListener(this::selectPanel);

        this.aliasNameTextField = IBISComponentFactory.createTextField("").withName("Alias");
        // Besides this pattern filter, the alias is mandatory, takes no whitespace and is capped
        // at 30 characters.
        aliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
        aliasNameTextField.setAllowWhitespaces(false);
        aliasNameTextField.setMandatory(true);
        aliasNameTextField.setMaxChars(30);

        // This anonymous subclass routes label keys to this dialog's bundle, so the row keys below
        // resolve through AddCredentialDialog's resources.
        DialogPanel addPanel = new DialogPanel() {

            @Override
            protected String getLangString(String i18nKey) {
                return AddCredentialDialog.this.getLangString(i18nKey);
            }
        };

        addPanel.addAsRow("CredentialManagerTable.Header.TypeName", type);
        addPanel.addAsRow("CredentialManagerTable.Header.AliasName", aliasNameTextField);
        return addPanel;
    }

    private DialogPanel createDescriptionPanel() {
        descriptionTextField = IBISComponentFactory.createTabTextArea("", 5, 0).withName("Description");
        descriptionTextField.setWrapStyleWord(true);
        descriptionTextField.setLineWrap(true);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("AddCredentialsDialog.Label.Description"), new BorderLayout());
        panel.add(ScrollPaneFactory.createScrollPane(descriptionTextField), BorderLayout.CENTER);

        return panel;
    }

    @SuppressWarnings("CloneableImplementsClone")
    private DialogPanel createSSLKeystorePanel() {
        keystoreTextField = IBISComponentFactory.createTextField().withName("ClientKeyStore");
        // Not editable by typing: the path changes only when browseForAKeystore succeeds.
        keystoreTextField.setEditable(false);

        BrowsableTextComponent browseKeyStore = new BrowsableTextComponent(keystoreTextField, BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                browseForAKeystore();
            }
        });

        lblClientKeyStoreValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "ClientValidity";
            }
        };

        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.keyStoreFile", browseKeyStore);
        panel.addAsRow("ssl.dialog.valid.until", lblClientKeyStoreValidity);
        return panel;
    }

    /**
     * Always prompts for a keystore password and then loads the file. If the chooser is cancelled
     * or the load fails, the previous keystore, file, password and label stay untouched. On a
     * failed load, the loader has already shown the error.
     */
    private void browseForAKeystore() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keystore.upload"));
        if (file.isEmpty()) {
            return;
        }

        char[] password = getPasswordFromUser();
        Optional<KeyStore> store = loadKeyStore(file.get(), password);
        if (store.isEmpty()) {
            return;
        }

        // These three fields are assigned together and only after a successful load, so they
        // always describe the same file.
        keystore = store;
        keystoreFile = file;
        keyStorePassword = password;

        decorateKeyStoreValidityDate(store.get(), lblClientKeyStoreValidity);
        keystoreTextField.setText(file.get().getAbsolutePath());
    }

    @SuppressWarnings("CloneableImplementsClone")
    private DialogPanel createSSLTruststorePanel() {
        truststoreTextField = IBISComponentFactory.createTextField().withName("ServerTruststore");
        // Read-only for the same reason as the keystore field: only browseForATruststore sets the
        // path.
        truststoreTextField.setEditable(false);

        BrowsableTextComponent browseTrustStore = new BrowsableTextComponent(truststoreTextField, BasePanel.getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                browseForATruststore();
            }
        });

        lblServerTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {
            @Override
            public String getComponentName() {
                return "ServerValidity";
            }
        };

        DialogPanel panel = new DialogPanel();
        panel.addAsRow("login.dialog.ssl.trustStoreFile", browseTrustStore);
        panel.addAsRow("ssl.dialog.valid.until", lblServerTrustStoreValidity);
        return panel;
    }

    private void browseForATruststore() {
        Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.truststore.upload"));
        if (file.isEmpty()) {
            return;
        }

        // Stays null when the store loads without a password, and that null is then stored in
        // trustStorePassword.
        char[] password = null;

        // Try without a password first; ask the user only if the store appears empty
        java.util.Optional<KeyStore> store;
        try {
            // The first attempt passes a null password and shows no message. An inaccessible file
            // or a null store simply gives an empty result, and the method returns below.
            store = loadKeyStoreFileAndThrowIfEmpty(file.get(), getTrustStoreLoaderStrategy(null));
        } catch (EmptyKeyStoreException ignored) {
            // The retry goes through loadKeyStoreFile, which reports an invalid or still-empty
            // store to the user. A cancelled prompt retries with an empty password.
            password = getPasswordFromUser();
            store = loadTrustStore(file.get(), password);
        }
        if (store.isEmpty()) {
            return;
        }

        truststore = store;
        truststoreFile = file;
        trustStorePassword = password;

        decorateKeyStoreValidityDate(store.get(), lblServerTrustStoreValidity);
        truststoreTextField.setText(file.get().getAbsolutePath());
    }

    private Optional<File> chooseAuthenticationFile(String title) {
        // Returns the approved file. Cancelling, closing the chooser or approving with no
        // selection gives an empty result.
        IBISFileChooser chooser = new IBISFileChooser(title);
        chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
        final var result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            return ofNullable(selectedFile);
        }
        return empty();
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

            @Override
            protected String getLangString(String i18nKey) {
                return AddCredentialDialog.this.getLangString(i18nKey);
            }
        };
        panel.addAsRow("AddCredentialsDialog.Panel.Username", this.userNameTextField);
        panel.addAsRow("AddCredentialsDialog.Panel.Password", this.passwordTextField);
        return panel;
    }

    private void selectPanel(java.awt.event.ItemEvent event) {

        // Ignores any change while the combo box is disabled, and ignores the deselection event
        // that accompanies each new selection.
        if (!type.isEnabled()) {
            return;
        }

        if (event.getStateChange() != ItemEvent.SELECTED) {
            return;
        }

        // Matches ignore case, so the "Truststore" and "Keystore" entries reach their cards. Any
        // other value falls back to the username card.
        if (type.getSelectedItemString().equalsIgnoreCase(USERNAME_PASSWORD_TYPE)) {
            cardPanel.showCard(USERNAME_CARD);
        } else if (type.getSelectedItemString().equalsIgnoreCase("TrustStore")) {
            cardPanel.showCard(TRUSTSTORE_CARD);
        } else if (type.getSelectedItemString().equalsIgnoreCase("KeyStore")) {
            cardPanel.showCard(KEYSTORE_CARD);
        } else {
            cardPanel.showCard(USERNAME_CARD);
        }
    }

    private Optional<KeyStore> loadKeyStoreFileAndThrowIfEmpty(File keyStoreFile, KeyStoreLoaderStrategy strategy) throws EmptyKeyStoreException {
        // A missing path, or one that is not a regular file, gives an empty result without calling
        // the strategy. A null from the strategy also becomes empty, while EmptyKeyStoreException
        // passes to the caller.
        if (isAccessibleFile(keyStoreFile)) {
            KeyStore store = strategy.loadKeyStoreFromFile(keyStoreFile);
            return ofNullable(store);
        }

        return empty();
    }

    private TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
        return new TrustStoreFileLoaderStrategy(password);
    }

    protected char[] getPasswordFromUser() {
        // Returns an empty array when the prompt is cancelled and the entered password otherwise.
        // The method is protected, so a subclass can supply the password another way.
        SimplePasswordDialog dialog = new SimplePasswordDialog(this, true) {
            @Override
            public String getComponentName() {
                return "KeyStorePassword";
            }
        };
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return new char[0];
        }
        return dialog.getPassword();
    }

    private java.util.Optional<KeyStore> loadTrustStore(File trustStoreFile, char[] password) {
        return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
    }

    private java.util.Optional<KeyStore> loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) {
        // Turns the two failure cases into different messages: a null store is reported as invalid
        // data, and an EmptyKeyStoreException as an empty keystore. An inaccessible file returns
        // empty without any message.
        if (isAccessibleFile(keyStoreFile)) {

            try {
                Optional<KeyStore> store = loadKeyStoreFileAndThrowIfEmpty(keyStoreFile, strategy);
                if (store.isPresent()) {
                    return store;
                }
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
            } catch (EmptyKeyStoreException ignored) {
                IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
            }

        }

        return empty();
    }

    private void decorateKeyStoreValidityDate(KeyStore keyStore, SSLAuthenticationDecoratorLabel labelToDecorate) {
        if (keyStore == null){
            return;
        }
        // When the date cannot be read, the label receives null; getKeyStoreDate has already shown
        // an error in the exception case.
        Optional<KeyStoreDate> validityDate = getKeyStoreDate(keyStore);
        labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
    }

    private Optional<KeyStoreDate> getKeyStoreDate(KeyStore keyStore) {
        try {
            // The factory picks a validator for the loaded store. Any KeyStoreException or
            // VelnonexException is shown as invalid data and gives an empty result.
            SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keyStore);
            KeyStoreDate validityDate = validator.getValidityDate();
            return ofNullable(validityDate);
        } catch (KeyStoreException | VelnonexException ignored) {
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
            return empty();
        }
    }

    private Optional<KeyStore> loadKeyStore(File keyStoreFile, char[] password) {
        return loadKeyStoreFile(keyStoreFile, getKeyStoreLoaderStrategy(password));
    }

    private KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(char[] password) {
        return new KeyStoreFileLoaderStrategy(password);
    }

    public String getAliasName() {
        // The result is trimmed, so text typed as " ab " comes back as "ab".
        return aliasNameTextField.getText().trim();
    }

    public String getUserName() {
        return userNameTextField.getText().trim();
    }

    public String getPassword() {
        // Copies the password field's characters into a new String.
        return new String(passwordTextField.getPassword());
    }

    public String getDescription() {
        return descriptionTextField.getText().trim();
    }

    public String getTypeName() {
        return type.getSelectedItemString();
    }
    public String getExpiryDate() {
        // Returns the validity label's text for the store card shown, and "N/A" for the username
        // card. If no store has loaded yet, the result is whatever the label currently shows.
        if (isTruststoreMode()){
            return lblServerTrustStoreValidity.getText().trim();
        }else if (isKeystoreMode()){
            return lblClientKeyStoreValidity.getText().trim();
        }
        return "N/A";
    }
    public String getTruststoreFile() {
        // Returns the last successfully loaded truststore path, whichever card is shown; with no
        // load, it returns "".
        if (truststoreFile.isPresent()) {
            return truststoreFile.get().getAbsolutePath();
        }
        return "";
    }
    public String getKeystoreFile() {
         if (keystoreFile.isPresent()) {
            return keystoreFile.get().getAbsolutePath();
        }
        return "";
    }
    public String getTruststorePassword() {
        // Null occurs only after a truststore loaded without a prompt, and that case returns "".
        if (trustStorePassword != null) {
            return String.valueOf(trustStorePassword);
        }
        return "";
    }
    public String getKeystorePassword() {
        if (keyStorePassword != null) {
            return String.valueOf(keyStorePassword);
        }
        return "";
    }
    private boolean isUsernamePasswordMode() {
        // Mode follows the visible card, which selectPanel sets from the combo box.
        return cardPanel.isCardShown(USERNAME_CARD);
    }

    private boolean isTruststoreMode() {
        return cardPanel.isCardShown(TRUSTSTORE_CARD);
    }

    private boolean isKeystoreMode() {
        return cardPanel.isCardShown(KEYSTORE_CARD);
    }

    public String getTrustStore() throws IOException {
        // Reads the whole chosen file and returns it as Base64, so 3 bytes become 4 characters.
        // Returns "" outside truststore mode or when no file was chosen. The bytes come from the
        // file at call time, so an IOException is thrown if the file can no longer be read.
        if (isTruststoreMode() && truststoreFile.isPresent()) {
            String trustStorePath = truststoreFile.get().getAbsolutePath();

            // Read the file bytes
            byte[] trustStoreBytes = Files.readAllBytes(Paths.get(trustStorePath));

            // Encode the bytes to a Base64 string
            return Base64.getEncoder().encodeToString(trustStoreBytes);
        }
        return "";
    }

    public String getKeyStore() throws IOException {
        // Same as getTrustStore for the keystore card: the whole file is read at call time and
        // Base64-encoded, with "" outside keystore mode or when no file was chosen.
        if (isKeystoreMode() && keystoreFile.isPresent()) {
            String keyStorePath = keystoreFile.get().getAbsolutePath();

            // Read the file bytes
            byte[] keystoreBytes = Files.readAllBytes(Paths.get(keyStorePath));

            // Encode the bytes to a Base64 string
            return Base64.getEncoder().encodeToString(keystoreBytes);
        }
        return "";
    }

    private boolean isAccessibleFile(File file) {
        // True only for a non-null path naming an existing regular file; directories fail.
        return file != null && file.isFile() && file.exists();
    }

    @Override
    protected String getLangString(String keyString) {
        return resourceBundle.getString(keyString);
    }

}

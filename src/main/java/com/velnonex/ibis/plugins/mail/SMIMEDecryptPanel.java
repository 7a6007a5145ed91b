/*
 * Wizard panel that turns S/MIME decryption on or off and picks the private key in one of two
 * modes: importing a key file, or naming a keypair alias. A radio pair swaps which of two
 * sub-panels fills the key area. importPrivateKey fills the shared fields myPK and myCerts,
 * updateView shows their first certificate, validatePanel checks whichever mode is selected, and
 * savePanel writes the module properties. setFields reads those properties back and rebuilds the
 * key from the stored keystore bytes. initializePanel must run before the prepare methods, because
 * they use the radio buttons and panels it builds.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.credentialmanager.CredentialUIHelper;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.SecurePasswordGenerator;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMIMEDecryptPanel extends ModuleEditorWizardBasePanel {

    private final Logger logger = LoggerFactory.getLogger(SMIMEDecryptPanel.class);

    /**
     * Read-only view of the imported key's first certificate; its text turns red once that
     * certificate has expired.
     */
    private final IBISJTextArea info = IBISComponentFactory.createTabTextArea(20).withName("Info");
    /**
     * Message key shown for every import failure that reaches the user.
     */
    private static final String PRIVATE_KEY_IMPORT_FAILED = "SMIMEPrivateKeyImportFailed";
    /**
     * Entry alias under which savePanel stores the key in its generated keystore; setFields does
     * not use it and reads the alias from the property instead.
     */
    private static final String DEFAULT_ALIAS = "velnonex";

    /**
     * The checkbox of decryptPanel; while it is unchecked, validatePanel reports nothing and
     * savePanel only removes properties.
     */
    protected IBISJCheckBox decryptButton;

    // Panels

    private DialogPanel privateKeySelectionPanel;
    private DialogPanel manualPrivatePanel;
    private DialogPanel aliasSelectionPrivatePanel;
    private DialogPanel radioButtonSelectionPanel;

    private IBISJTextField aliasPrivateTextbox;
    private IBISJRadioButton requirePrivateKeyAliasSelection;
    private IBISJRadioButton requirePrivateKeyDirectSelection;

    /**
     * Set by an import or by setFields and cleared together by updateView when either is missing;
     * savePanel persists them only in direct mode.
     */
    private PrivateKey myPK;
    private Certificate[] myCerts;
    private CheckBoxedGroupPanel decryptPanel;
    /**
     * Source of the random password that savePanel uses for both the key entry and the keystore; a
     * new one is made on every save.
     */
    private final SecurePasswordGenerator securePasswordGenerator;

    public SMIMEDecryptPanel() {
        super();

        setTitle(getLangString("SMIMEDecryptDialogTitle"));
        securePasswordGenerator = SecurePasswordGenerator.createWithDefaultRandom();
    }

    @Override
    public String getDescription() {
        return getLangString("SMIMEDecryptDialogDesc");

    }

    @Override
    public void initializePanel() {
        decryptPanel = new CheckBoxedGroupPanel(getLangString("SMIMEDecryptDialogActivateButton"), false) {
            @Override
            public String getComponentName() {
                return "ActivateDecryption";
            }
        };

        // Reuses the group's own checkbox, so toggling it also re-applies the content enabled
        // state through updateDecryptPanel.
        decryptButton = decryptPanel.getCheckBox();

        decryptButton.addItemListener(e -> updateDecryptPanel());
        // On the first call the alias box is still null, because createPrivateKeyPanel only
        // creates it at the addAsRow call below.
        if (aliasPrivateTextbox != null) {
            aliasPrivateTextbox.setEditable(false);
        }

        decryptPanel.addAsRow(createPrivateKeyPanel());
        addScrollable(decryptPanel);
        // Both sub-panels were added to CENTER, where the later add replaces the earlier one, so
        // the alias panel would be showing; this call shows the manual panel instead, to match the
        // preselected direct radio button.
        switchToPrivateManual();
    }

    private IBISJPanel createPrivateKeyPanel() {
        privateKeySelectionPanel = new DialogGroupPanel(getLangString("SMIMEDecryptDialogEncryptPrivateKey"),
                new BorderLayout(5, 5));
        manualPrivatePanel = getPrivateManualSelectionPanel();
        aliasSelectionPrivatePanel = getPrivateAliasSelectionPanel();
        privateKeySelectionPanel.add(createPrivateKeySelectionTypePanel(), BorderLayout.NORTH);
        privateKeySelectionPanel.add(manualPrivatePanel, BorderLayout.CENTER);
        // BorderLayout keeps one component per region, so this add displaces the manual panel
        // added just above.
        privateKeySelectionPanel.add(aliasSelectionPrivatePanel, BorderLayout.CENTER);
        return privateKeySelectionPanel;

    }

    private DialogPanel createPrivateKeySelectionTypePanel() {
        radioButtonSelectionPanel = new DialogPanel();
        requirePrivateKeyAliasSelection = IBISComponentFactory
                .createRadioButton(BasePanel.getLangString("UseAlias"))
                .withName("requirePrivateKeyAliasSelectionInDecryptPanel");
        requirePrivateKeyDirectSelection = IBISComponentFactory
                .createRadioButton(BasePanel.getLangString("UseStaticLogin"))
                .withName("requirePrivateKeyDirectSelectionInDecryptPanel");

        // Direct import is the default mode, and the ButtonGroup keeps the two modes exclusive.
        requirePrivateKeyDirectSelection.setSelected(true);
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(requirePrivateKeyDirectSelection);
        radioButtonGroup.add(requirePrivateKeyAliasSelection);

        radioButtonSelectionPanel.add(DialogPanel
                .createBoxLayoutPanel(new Component[]{requirePrivateKeyDirectSelection, requirePrivateKeyAliasSelection}));

        return radioButtonSelectionPanel;
    }

    private DialogPanel getPrivateManualSelectionPanel() {
        manualPrivatePanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        manualPrivatePanel.setLayout(new BorderLayout());

        IBISJButton addPrivateKeyButton = IBISComponentFactory
                .createButton(getLangString("SMIMEDecryptDialogEncryptButton") + "...")
                .withName("AddPrivateKeyInDecryptPanel");

        // updateView runs even after a cancelled or failed import; it clears myPK and myCerts if
        // either one ended up null.
        addPrivateKeyButton.addActionListener(e -> {
            importPrivateKey();
            updateView();
        });
        manualPrivatePanel.setAlignmentX(0);

        manualPrivatePanel.add(addPrivateKeyButton, BorderLayout.WEST);
        manualPrivatePanel.add(createViewPanel(), BorderLayout.SOUTH);
        return manualPrivatePanel;
    }

    private DialogPanel getPrivateAliasSelectionPanel() {
        aliasSelectionPrivatePanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("KeyPair");

        aliasPrivateTextbox = recipientCertificateAliasPanel.getAliasTextBox();
        BrowsableTextComponent aliasPrivateBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();
        aliasPrivateBrowsableTextComponent.setEnabled(true);
        // The alias cannot be typed; it is filled only through the browsable selection component
        // enabled above.
        aliasPrivateTextbox.setEditable(false);

        aliasSelectionPrivatePanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);
        return aliasSelectionPrivatePanel;
    }

    private DialogGroupPanel createViewPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SMIMEDecryptDialogEncryptKeyData"),
                new BorderLayout(5, 5), false);

        info.setEditable(false);

        panel.add(ScrollPaneFactory.createScrollPane(info), BorderLayout.CENTER);
        return panel;
    }

    void updateDecryptPanel() {
        // After the content state changes, the info area and the alias box are made read-only
        // again.
        decryptPanel.setContentEnabledOrDisabled();
        info.setEditable(false);
        if (aliasPrivateTextbox != null) {
            aliasPrivateTextbox.setEditable(false);
        }
    }

    @Override
    public void prepareComponents() {
        // Setting up a new module: no stored properties are read here, so the checkbox keeps its
        // initial state.
        installListeners();
        updateDecryptPanel();
    }

    /**
     * set init data to fields
     */
    @Override
    public void prepareElementsForModeEdit() {
        installListeners();
        // setFields must follow installListeners so that the radio buttons it selects already have
        // their panel-switching listeners.
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        installListeners();
        setFields();
        super.prepareElementsForModeView();
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Each mode checks only its own input: direct mode needs an imported key, and alias mode
        // needs non-empty alias text.
        if (decryptButton.isSelected()) {

            if (!requirePrivateKeyAliasSelection.isSelected()) {
                if (myPK == null) {
                    errors.addError(getLangString("SMIMEDecryptDialogKeystoreMissing"));
                }
            } else {
                if (aliasPrivateTextbox.getText().isEmpty()) {
                    errors.addError(getLangString("SMIMEDialogCredentialAliasMissing"));
                }

            }
        }
        return errors;
    }

    /**
     * Restores the panel from the properties savePanel writes; any other combination leaves the
     * checkbox unchecked.
     */
    private void setFields() {
        ModulePropertyHandler model = getModel();
        boolean isDecryptEnabled = model.getBoolProperty("smime.decrypt", false);
        boolean isPrivateKeyAliasSelected = model.getBoolProperty("IsPrivateKeyAlias", false);

        // Direct mode restores only when all three keystore properties exist, decryption is on,
        // and the alias flag is false.
        if (isSMIMEPropertiesSet(model) && isDecryptEnabled && !isPrivateKeyAliasSelected) {
            byte[] keyStoreData = Encoder.decode(model.getProperty("smime.keystore.data"));

            if (keyStoreData != null) {
                try (ByteArrayInputStream bais = new ByteArrayInputStream(keyStoreData)) {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    // A null store password makes JKS skip the integrity check; the entry is still
                    // opened with the stored alias password below.
                    ks.load(bais, null);

                    myPK = (PrivateKey) ks.getKey(model.getProperty("smime.keystore.alias"),
                            model.getProperty("smime.keystore.alias.password").toCharArray());
                    myCerts = ks.getCertificateChain(model.getProperty("smime.keystore.alias"));
                    updateView();
                    switchToPrivateManual();
                    decryptButton.setSelected(true);
                } catch (Exception ex) {
                    logger.warn("setFields()", ex);
                }

            }
        } else if (!isSMIMEPropertiesSet(model) && isDecryptEnabled && isPrivateKeyAliasSelected) {
            requirePrivateKeyAliasSelection.setSelected(true);
            requirePrivateKeyDirectSelection.setSelected(false);
            aliasPrivateTextbox.setText(model.getProperty("PrivateKeyAlias"));
            switchToPrivateAlias();
            decryptButton.setSelected(true);

        } else {
            decryptButton.setSelected(false);
        }

    }

    /**
     * A partial set, such as data present but no alias password, counts as not set.
     */
    private boolean isSMIMEPropertiesSet(ModulePropertyHandler model) {
        return model.containsProperty("smime.keystore.data") && model.containsProperty("smime.keystore.alias")
                && model.containsProperty("smime.keystore.alias.password");
    }

    private void switchToPrivateManual() {

        // The revalidate and repaint after swapping are needed for the layout to show the new
        // sub-panel.
        privateKeySelectionPanel.remove(aliasSelectionPrivatePanel);
        manualPrivatePanel.setEnabled(true);
        privateKeySelectionPanel.add(manualPrivatePanel);
        privateKeySelectionPanel.revalidate();
        privateKeySelectionPanel.repaint();
    }

    private void switchToPrivateAlias() {

        privateKeySelectionPanel.remove(manualPrivatePanel);
        aliasSelectionPrivatePanel.setEnabled(true);
        privateKeySelectionPanel.add(aliasSelectionPrivatePanel);
        privateKeySelectionPanel.revalidate();
        privateKeySelectionPanel.repaint();
    }

    private void installListeners() {
        // The mode buttons stay usable in every mode, since the shown panel depends on them.
        radioButtonSelectionPanel.setEnabled(true);
        radioButtonSelectionPanel.setVisible(true);

        requirePrivateKeyAliasSelection.addActionListener(e -> {
            switchToPrivateAlias();
        });

        requirePrivateKeyDirectSelection.addActionListener(e -> {
            switchToPrivateManual();
        });

    }

    private void updateView() {
        // Either both key fields are valid or both are cleared, so later code can test myPK alone;
        // the index 0 check assumes a non-empty chain.
        if ((myPK == null) || (myCerts == null) || (myCerts[0] == null)) {
            myPK = null;
            myCerts = null;
            info.setText("");
        } else {
            Date today = new Date();
            try {
                X509Certificate certificateToValidate = (X509Certificate) myCerts[0];
                // The certificate counts as expired when notAfter is before now; a certificate
                // that is not X.509 leaves the colour unchanged.
                if (certificateToValidate.getNotAfter().before(today)) {
                    info.setForeground(Color.red);
                } else {

                    info.setForeground(Color.black);
                }
            } catch (Exception e) {
                //do nothing
            }
            info.setText(myCerts[0].toString());
        }
    }

    /**
     * store the settings made
     */
    @Override
    public void savePanel() {
        ModulePropertyHandler model = getModel();

        // Every related property, including the public-key and encryption ones, is removed first,
        // so an unchecked box saves none of them.
        model.removeProperty("smime.keystore.data");
        model.removeProperty("smime.keystore.alias");
        model.removeProperty("smime.keystore.alias.password");
        model.removeProperty("smime.decrypt");
        model.removeProperty("smime.encrypt");
        model.removeProperty("IsPrivateKeyAlias");
        model.removeProperty("PrivateKeyAlias");
        model.removeProperty("IsPublicKeyAlias");
        model.removeProperty("PublicKeyAlias");
        String securePassword = securePasswordGenerator.generatePassword();
        if (decryptButton.isSelected()) {
            model.setProperty(new BooleanProperty("IsPrivateKeyAlias", requirePrivateKeyAliasSelection.isSelected()));
            // If direct mode is selected but no key was imported, the else branch still writes the
            // alias text and smime.decrypt.
            if (!requirePrivateKeyAliasSelection.isSelected() && (myPK != null)) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(null, null);
                    ks.setKeyEntry(DEFAULT_ALIAS, myPK, securePassword.toCharArray(), myCerts);
                    ks.store(baos, securePassword.toCharArray());
                    // The module plugin name decides the storage form: a KeyStoreProperty holding
                    // the keystore object, or the encoded bytes as ASCII text.
                    if ("Mail Connector".equals(model.getProperty("module_plugin_name"))) {
                        KeyStoreProperty keyStoreProperty = new KeyStoreProperty("smime.keystore.data");
                        keyStoreProperty.setValue(ks);
                        model.setProperty(keyStoreProperty);
                    } else {
                        model.setProperty("smime.keystore.data", new String(
                                Objects.requireNonNull(Encoder.encode(baos.toByteArray())), StandardCharsets.US_ASCII));
                    }


                    // The alias and the random password written here are what setFields later
                    // passes to getKey.
                    model.setProperty("smime.keystore.alias", DEFAULT_ALIAS);
                    model.setProperty(new PasswordProperty("smime.keystore.alias.password", securePassword));
                    model.setProperty("smime.decrypt", true);

                } catch (Exception ex) {
                    // On failure IsPrivateKeyAlias is already written but smime.decrypt is not, so
                    // setFields later leaves decryption off.
                    logger.warn("savePanel()", ex);

                }
            } else {
                model.setProperty("PrivateKeyAlias", aliasPrivateTextbox.getText());
                model.setProperty("smime.decrypt", true);
            }
        }
    }

    private void importPrivateKey() {

        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMEDecryptDialogEncryptPrivateKey"));
        // Only an explicit cancel aborts; any other result goes on to read the selected file.
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        File f = fileChooser.getSelectedFile();

        // PKCS12 is tried first, and a false result falls back to JKS, which also happens after a
        // cancelled alias dialog.
        if (importAsPks12(f)) {
            return;
        }

        importAsKeyStore(f);
    }

    private void importAsKeyStore(File file) {

        try (FileInputStream fis = new FileInputStream(file)) {
            // Creation of KeyStore Object with JKS format
            KeyStore ks = KeyStore.getInstance("JKS");

            SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
                @Override
                public String getComponentName() {
                    return "KeyStorePassword";
                }
            };
            final CredentialUIHelper credentialUIHelper = new CredentialUIHelper();
            credentialUIHelper.hasAccessibleCertificatesWithNullPassword(file);
            // When the certificate chain is readable without a password, no prompt is shown;
            // otherwise the user supplies the store password.
            char[] keyPairPassword = (credentialUIHelper.hasAccessibleCertificateChainWithNullPassword(file)) ? null :
                    credentialUIHelper.getPasswordFromUser(simplePasswordDialog);

            ks.load(fis, keyPairPassword);
            // The second dialog asks which entry to use and that entry's key password.
            SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(getParentFrame());
            dialog.setVisible(true);
            if (!dialog.isCanceled()) {
                myPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
                myCerts = ks.getCertificateChain(dialog.getAlias());
                // The error is shown, but the fields keep any partial result until updateView
                // clears them.
                if ((myPK == null) || (myCerts == null)) {
                    IBISMessage.getInstance().showErrorByKey(PRIVATE_KEY_IMPORT_FAILED);
                }
            }
        } catch (Exception ex) {
            IBISMessage.getInstance().showErrorByKey(PRIVATE_KEY_IMPORT_FAILED, ex);
        }
    }

    private boolean importAsPks12(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Uses the Bouncy Castle provider registered as BC; if it is missing, the general
            // catch shows an error and returns false.
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");

            SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {
                @Override
                public String getComponentName() {
                    return "KeyStorePassword";
                }
            };
            final CredentialUIHelper credentialUIHelper = new CredentialUIHelper();
            char[] keyPairPassword = (credentialUIHelper.hasAccessibleCertificateChainWithNullPassword(file)) ? null :
                    credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
            ks.load(fis, keyPairPassword);

            SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(getParentFrame());
            dialog.setVisible(true);
            if (!dialog.isCanceled()) {
                myPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
                myCerts = ks.getCertificateChain(dialog.getAlias());
                // True only when the key and its chain were both found, and that ends the import
                // without a JKS attempt.
                return (myPK != null) && (myCerts != null);
            }
        } catch (IOException ex) {
            logger.debug("Exception: ", ex);
            logger.debug("File seems not to be pkcs12.");
        } catch (Exception ex) {
            IBISMessage.getInstance().showErrorByKey(PRIVATE_KEY_IMPORT_FAILED, ex);
        }

        return false;
    }

    @Override
    public String getComponentName() {
        return "SMIMEDecryptionSettings";
    }
}

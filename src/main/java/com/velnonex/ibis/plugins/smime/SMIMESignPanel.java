/*
 * Wizard panel that configures S/MIME signing for a module: the user picks a hash and signature
 * algorithm and supplies the signing key either by importing a PKCS12 or JKS file or by naming a
 * credential alias. The imported private key and certificate chain are kept in fields shared by
 * the import, display, validation and save steps; updateView derives the displayed certificate
 * from them and clears all of them if any part is missing. initializePanel must run first because
 * it builds the components the other methods use, and the prepare methods then install the
 * radio-button listeners and load existing properties. savePanel clears the S/MIME and alias
 * properties and, when signing is selected, writes either a freshly packed keystore protected by a
 * new random password or the chosen alias name.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.credentialmanager.CredentialUIHelper;
import com.velnonex.ibis.plugins.AliasSelectionPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SecurePasswordGenerator;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the panel for signing S/MIME content
 */
public class SMIMESignPanel extends ModuleEditorWizardBasePanel {
    /**
     * Message key shown to the user for import failures and for failures while saving.
     */
    public static final String SMIME_PRIVATE_KEY_IMPORT_FAILED = "SMIMEPrivateKeyImportFailed";
    private final Logger logger = LoggerFactory.getLogger(SMIMESignPanel.class);
    /**
     * Alias under which savePanel stores the key entry in the rebuilt keystore; setFields reads
     * back whatever alias the model holds.
     */
    public static final String DEFAULT_ALIAS = "velnonex";

    /**
     * Disabled and preselected, so signing stays on unless setFields finds smime.sign false and
     * unticks it; with it off, savePanel only clears properties.
     */
    protected IBISJCheckBox signButton;

    /**
     * Leaf certificate derived by updateView from myCerts[0]; savePanel stores it alongside the
     * keystore.
     */
    private X509Certificate myCert;
    private final IBISJTextArea info = new IBISJTextArea(20, 45);
    private final AliasSelectionPanel keyPairAliasPanel = new AliasSelectionPanel("KeyPair");

    /**
     * Set together with myCerts by importPrivateKey or setFields; updateView nulls both if either
     * is missing, so a non-null myPK after updateView comes with a chain.
     */
    private PrivateKey myPK;
    private Certificate[] myCerts;
    private IBISJComboBox<String> myAlgorithm;
    private IBISJComboBox<String> mySignature;

    private DialogPanel privateKeySelectionPanel;
    private DialogPanel manualPrivatePanel;
    private DialogPanel aliasSelectionPrivatePanel;
    private IBISJRadioButton requirePrivateKeyAliasSelection;
    private IBISJRadioButton requirePrivateKeyDirectSelection;

    /**
     * A new password is generated from this on each save and protects both the keystore and its
     * key entry.
     */
    private final SecurePasswordGenerator securePasswordGenerator;

    protected static final String[] HASHING_ALGORITHMS = {"SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    /**
     * The first entry is a placeholder and is also the default setFields selects when no signature
     * algorithm is stored; savePanel saves whichever entry is selected.
     */
    protected static final String[] SIGNATURE_ALGORITHMS = {"-select-", "RSASSA-PSS", "RSASSA-PKCS1-v1_5", "ED25519", "ECDSA"};

    public SMIMESignPanel() {
        setTitle(getLangString("SMIMESignDialogTitle"));
        setDescription(getLangString("SMIMESignDialogDesc"));
        this.securePasswordGenerator = SecurePasswordGenerator.createWithDefaultRandom();
    }

    @Override
    public void initializePanel() {
        signButton = IBISComponentFactory.createCheckBox(getLangString("SMIMESignDialogActivateButton"))
                .withName("Sign");
        signButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        signButton.setEnabled(false);
        signButton.setSelected(true);

        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
        wizardPanel.add(signButton);
        wizardPanel.add(createHashingAlgorithmList());
        wizardPanel.add(createPrivateKeyPanel());
        addCentered(wizardPanel);
        // createPrivateKeyPanel added both key panels to the centre region; this removes the alias
        // panel so only the manual panel remains, matching the preselected direct radio button.
        switchToPrivateManual();
    }

    @Override
    public void prepareComponents() {
    }

    @Override
    public void prepareElementsForModeNew() {
        // Only the new and edit modes get the listeners, so in view mode the radio buttons do not
        // swap panels.
        installListeners();
    }

    @Override
    public void prepareElementsForModeEdit() {
        // installListeners runs updateView before setFields loads any stored key; setFields calls
        // updateView again once the key is loaded.
        installListeners();
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
        super.prepareElementsForModeView();
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Direct mode needs a loaded key; alias mode needs only a non-empty alias name. Example:
        // alias mode with a key imported earlier but no alias typed still reports the missing
        // alias.
        if (!requirePrivateKeyAliasSelection.isSelected()) {
            if (myPK == null) {
                errors.addError(getLangString("SMIMESignDialogKeystoreMissing"));
            }
        } else if (!StringUtil.isSet(keyPairAliasPanel.getAliasName())) {
            errors.addError(getLangString("SMIMEDialogCredentialAliasMissing"));
        }
        return errors;
    }

    private void switchToPrivateManual() {
        // Adding without a constraint places the panel in BorderLayout's centre; revalidate and
        // repaint are needed because the container's children changed after it was laid out.
        privateKeySelectionPanel.remove(aliasSelectionPrivatePanel);
        privateKeySelectionPanel.add(manualPrivatePanel);
        privateKeySelectionPanel.revalidate();
        privateKeySelectionPanel.repaint();
    }

    private void switchToPrivateAlias() {
        aliasSelectionPrivatePanel.setEnabled(true);
        privateKeySelectionPanel.remove(manualPrivatePanel);
        privateKeySelectionPanel.add(aliasSelectionPrivatePanel);
        privateKeySelectionPanel.revalidate();
        privateKeySelectionPanel.repaint();
    }

    private void installListeners() {

        // Each radio button swaps the centre panel; the ButtonGroup built in
        // createPrivateKeySelectionTypePanel keeps the two exclusive.
        requirePrivateKeyAliasSelection.addActionListener(e -> switchToPrivateAlias());

        requirePrivateKeyDirectSelection.addActionListener(e -> switchToPrivateManual());
        updateView();
    }

    protected void setFields() {
        ModulePropertyHandler model = getModel();
        if (model.getBoolProperty("smime.sign")) {
            // If any of the three keystore properties is missing the key cannot be rebuilt, so
            // only the alias settings are restored, and only when IsPrivateKeyAlias was saved.
            if (model.getProperty("smime.keystore.data") == null || model.getProperty("smime.keystore.alias") == null
                    || model.getProperty("smime.keystore.alias.password") == null) {
                if (model.containsProperty("IsPrivateKeyAlias")) {
                    requirePrivateKeyAliasSelection.setSelected(model.getBoolProperty("IsPrivateKeyAlias"));
                    keyPairAliasPanel.setAliasName(model.getProperty("PrivateKeyAlias"));
                }
            } else {
                try {
                    // Reverses the non-Mail-Connector save path: the Encoder-decoded bytes are a
                    // JKS keystore, and the key is recovered with the stored alias and its
                    // generated password.
                    byte[] decodedKeystoreData = Encoder.decode(model.getProperty("smime.keystore.data"));
                    if (null == decodedKeystoreData) {
                        throw new VelnonexException("Keystore data is null");
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
                    KeyStore ks = KeyStore.getInstance("JKS");
                    // A null store password loads the JKS without an integrity check, so only the
                    // key password is needed.
                    ks.load(bais, null);
                    bais.close();
                    myPK = (PrivateKey) ks.getKey(model.getProperty("smime.keystore.alias"),
                            model.getProperty("smime.keystore.alias.password").toCharArray());
                    myCerts = ks.getCertificateChain(model.getProperty("smime.keystore.alias"));
                    updateView();
                } catch (Exception ex) {
                    // A failure is only logged at debug level; myPK and myCerts keep whatever they
                    // held and the user sees no message.
                    logger.debug("Exception when loading private key and certificate : {}", ex.getMessage(), ex);
                }
            }
        } else {
            signButton.setSelected(false);
        }

        // Defaults apply when no value is stored: SHA-256 and the placeholder entry.
        myAlgorithm.setSelectedItem(model.getProperty("smime.hashing.algo", "SHA-256"));
        mySignature.setSelectedItem(model.getProperty("smime.signature.algo", "-select-"));

        // Puts the panel matching the restored radio state into the centre region.
        if (requirePrivateKeyAliasSelection.isSelected()) {
            switchToPrivateAlias();
        } else {
            switchToPrivateManual();
        }
    }

    private void updateView() {
        // Any missing part clears all three fields and the info text, so a key without a chain is
        // dropped rather than shown or saved.
        if ((myPK == null) || (myCerts == null) || (myCerts[0] == null)) {
            myPK = null;
            myCerts = null;
            myCert = null;
            info.setText("");
        } else {
            Date today = new Date();
            // The first chain entry is taken as the signer's certificate; if its notAfter lies
            // before now it is shown in red, e.g. a certificate that expired yesterday appears red
            // while one valid until next year appears black.
            X509Certificate certificateToValidate = (X509Certificate) myCerts[0];
            if (certificateToValidate.getNotAfter().before(today)) {
                info.setForeground(Color.red);
            } else {
                info.setForeground(Color.BLACK);
            }
            info.setText(myCerts[0].toString());
            myCert = (X509Certificate) myCerts[0];
        }
    }

    @Override
    public void savePanel() {
        ModulePropertyHandler model = getModel();
        // reset old values
        model.removeProperty("smime.keystore.data");
        model.removeProperty("smime.keystore.alias");
        model.removeProperty("smime.keystore.alias.password");
        model.removeProperty("IsPrivateKeyAlias");
        model.removeProperty("PrivateKeyAlias");

        // IsPublicKeyAlias and PublicKeyAlias are removed here and never written back by this
        // method; smime.certificate.data is rewritten only when a key is saved directly.
        model.removeProperty("smime.certificate.data");
        model.removeProperty("IsPublicKeyAlias");
        model.removeProperty("PublicKeyAlias");

        model.removeProperty("smime.sign");
        model.removeProperty("smime.hashing.algo");
        model.removeProperty("smime.signature.algo");

        // Generated before the branch, so one password protects the keystore and the key entry and
        // is also stored as the alias password.
        String securePassword = securePasswordGenerator.generatePassword();
        // All S/MIME properties were cleared above, so with signing off none are written. If an
        // exception occurs below, only the properties set before it exist, and the error is logged
        // and shown to the user.
        if (signButton.isSelected()) {
            try {
                // The else branch runs in alias mode and also in direct mode when no key is
                // loaded; either way the alias panel's name is saved as PrivateKeyAlias.
                if (!requirePrivateKeyAliasSelection.isSelected() && myPK != null) {

                    KeyStore ks = KeyStore.getInstance("JKS");
                    // Loading with a null stream creates an empty keystore to receive the single
                    // entry.
                    ks.load(null, null);
                    ks.setKeyEntry(DEFAULT_ALIAS, myPK, securePassword.toCharArray(), myCerts);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Serialised with the same password as the key entry; the bytes are used only
                    // by the non-Mail-Connector branch.
                    ks.store(baos, securePassword.toCharArray());
                    baos.close();

                    // A module whose module_plugin_name is Mail Connector receives typed keystore
                    // and certificate properties; any other module gets Encoder-encoded strings,
                    // which setFields decodes again.
                    if ("Mail Connector".equals(model.getProperty("module_plugin_name"))) {
                        KeyStoreProperty keyStoreProperty = new KeyStoreProperty("smime.keystore.data");
                        keyStoreProperty.setValue(ks);
                        model.setProperty(keyStoreProperty);
                        X509Property x509Property = new X509Property("smime.certificate.data");
                        x509Property.setValue(myCert);
                        model.setProperty(x509Property);
                    } else {
                        byte[] encodedKeystoreData = Encoder.encode(baos.toByteArray());
                        validateData(encodedKeystoreData, "Encoded keystore data is null");
                        model.setProperty("smime.keystore.data", new String(encodedKeystoreData));
                        byte[] encodedCertificate = Encoder.encode(myCert.getEncoded());
                        validateData(encodedCertificate, "Encoded certificate data is null");
                        model.setProperty("smime.certificate.data", new String(encodedCertificate));
                    }
                    // Written in both storage branches, so setFields finds all three keystore
                    // properties on the next load.
                    model.setProperty("smime.keystore.alias", DEFAULT_ALIAS);
                    model.setProperty(new PasswordProperty("smime.keystore.alias.password", securePassword));
                } else {
                    model.setProperty("PrivateKeyAlias", keyPairAliasPanel.getAliasName());
                }
                // Written in both modes so setFields can restore which radio button was chosen.
                model.setProperty(new BooleanProperty("IsPrivateKeyAlias", Boolean.valueOf(requirePrivateKeyAliasSelection.isSelected())));
                model.setProperty("smime.sign", true);
                model.setProperty("smime.hashing.algo", myAlgorithm.getSelectedItemString());
                model.setProperty("smime.signature.algo", mySignature.getSelectedItemString());
            } catch (Exception ex) {
                logger.error("Exception: ", ex);
                IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
            }
        }
    }

    /**
     * Turns a null Encoder result into a checked exception with a readable message, which
     * savePanel's catch logs and shows.
     */
    private void validateData(byte[] data, String exceptionMessage) throws VelnonexException {
        if (null == data) {
            throw new VelnonexException(exceptionMessage);
        }
    }

    private DialogPanel createHashingAlgorithmList() {
        DialogPanel signAlgoPanel = new DialogPanel();
        myAlgorithm = IBISComponentFactory.createComboBox(HASHING_ALGORITHMS).withName("Algorithm");
        myAlgorithm.setEnabled(true);

        mySignature = IBISComponentFactory.createComboBox(SIGNATURE_ALGORITHMS).withName("Signature");
        mySignature.setEnabled(true);
        // ED25519 has its own built-in hashing, so the hash selection is disabled for it
        mySignature.addItemListener(e -> myAlgorithm.setEnabled(!"ED25519".equals(e.getItem())));

        InfoButtonWithBalloonTip signatureInfoButton =
                IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.SignAlgorithm.Combo.Info"))
                        .withName("InfoButton.mySignatureDescription");

        signAlgoPanel.addAsRow(new IBISJLabel(getLangString("SMIMESignDialogHashAlgorithm")),
                DialogPanel.createKeepPreferredSizePane(myAlgorithm));
        signAlgoPanel.addAsRow(new IBISJLabel(getLangString("SMIMESignDialogSignAlgorithm")),
                new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(mySignature)), new DlgCellFixed(signatureInfoButton));

        return signAlgoPanel;
    }

    private IBISJPanel createPrivateKeyPanel() {
        // Uses BorderLayout: the mode radio buttons sit north, and one key panel occupies the
        // centre once a switch method has run.
        privateKeySelectionPanel = new DialogGroupPanel(getLangString("SMIMESignDialogEncryptPrivateKey"), new BorderLayout(5, 5), true);
        manualPrivatePanel = getPrivateManualSelectionPanel();
        aliasSelectionPrivatePanel = keyPairAliasPanel.getAliasSelectionPanel();
        privateKeySelectionPanel.add(createPrivateKeySelectionTypePanel(), BorderLayout.NORTH);
        privateKeySelectionPanel.add(manualPrivatePanel, BorderLayout.CENTER);
        privateKeySelectionPanel.add(aliasSelectionPrivatePanel, BorderLayout.CENTER);
        return privateKeySelectionPanel;
    }

    private DialogPanel createPrivateKeySelectionTypePanel() {
        DialogPanel radioButtonSelectionPanel = new DialogPanel();

        requirePrivateKeyAliasSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
                .withName("requirePrivateKeyAliasSelectionInSignPanel");

        requirePrivateKeyDirectSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin"))
                .withName("requirePrivateKeyDirectSelectionInSignPanel");

        // Direct selection is the default, matching the manual panel shown after initialisation.
        requirePrivateKeyDirectSelection.setSelected(true);
        ButtonGroup radioButtonGroup = new ButtonGroup();

        radioButtonGroup.add(requirePrivateKeyDirectSelection);
        radioButtonGroup.add(requirePrivateKeyAliasSelection);

        radioButtonSelectionPanel
                .add(DialogPanel.createBoxLayoutPanel(new Component[] {requirePrivateKeyDirectSelection, requirePrivateKeyAliasSelection}));

        return radioButtonSelectionPanel;
    }

    private DialogPanel getPrivateManualSelectionPanel() {
        IBISJButton addPrivateKeyButton =
                IBISComponentFactory.createButton(getLangString("SMIMEDecryptDialogEncryptButton") + "...")
                        .withName("AddPrivateKeyInSignPanel");

        // updateView runs after every import attempt, including a cancelled one, so a partial
        // result such as a key without a chain is cleared before display.
        addPrivateKeyButton.addActionListener(e -> {
            importPrivateKey();
            updateView();
        });
        // The field is assigned here and again by createPrivateKeyPanel with the same object.
        manualPrivatePanel = new DialogPanel();
        manualPrivatePanel.addAsRow(DialogPanel.createKeepPreferredSizePane(addPrivateKeyButton));
        manualPrivatePanel.addAsRow(createViewPanel());
        return manualPrivatePanel;
    }

    private IBISJPanel createViewPanel() {
        info.setLineWrap(true);
        // With opaque set to false the black background is not painted; the text colour is set by
        // updateView.
        info.setBackground(Color.black);
        info.setWrapStyleWord(true);
        info.setOpaque(false);
        info.setVisible(true);
        info.setEditable(false);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBackground(Colors.backgroundColor);
        scrollPane.getViewport().add(info, null);

        IBISJPanel panel = new DialogGroupPanel(getLangString("SMIMESignDialogEncryptKeyData"), new BorderLayout(), false);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    private void importPrivateKey() {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMESignDialogEncryptPrivateKey"));
        // Only an explicit cancel stops here; the file is then tried as PKCS12 and, failing that,
        // as JKS.
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }

        File f = fileChooser.getSelectedFile();
        try {
            // first try PKCS12

            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            // The anonymous subclass only supplies a component name for the password dialog.
            SimplePasswordDialog simplePasswordDialog = new SimplePasswordDialog(this, true) {

                @Override
                public String getComponentName() {
                    return "KeyStorePassword";
                }
            };
            CredentialUIHelper credentialUIHelper = new CredentialUIHelper();
            char[] keyPairPassword;
            // A file whose chain opens without a password gets an empty char array instead of a
            // prompt.
            if (credentialUIHelper.hasAccessibleCertificateChainWithNullPassword(f)) {
                keyPairPassword = new char[0];
            } else {
                keyPairPassword = credentialUIHelper.getPasswordFromUser(simplePasswordDialog);
            }

            // An IOException here, from a file that is not PKCS12 or a wrong store password, is
            // caught below and leads to the JKS attempt.
            ks.load(new FileInputStream(f), keyPairPassword);
            SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(getParentFrame());
            dialog.setVisible(true);

            if (dialog.isCanceled()) {
                return;
            }

            // The alias dialog supplies both the entry name and its key password; an unknown alias
            // makes getKey and getCertificateChain return null.
            myPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
            myCerts = ks.getCertificateChain(dialog.getAlias());

            // Both outcomes return, so the JKS fallback runs only when an exception left this try
            // block.
            if ((myPK != null) && (myCerts != null)) {
                return;
            } else {
                IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED);
                return;
            }
        } catch (final IOException ex) {
            logger.debug("Exception: ", ex);
            logger.debug("File seems not to be pkcs12.");
        } catch (Exception ex) {
            IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
        }
        // loading as PKCS12 failed - fall back to JKS

        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // The JKS store is opened without a password, so only the key password from the dialog
            // is checked.
            ks.load(new FileInputStream(f), null);
            SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(getParentFrame());
            dialog.setVisible(true);

            if (dialog.isCanceled()) {
                return;
            }

            myPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
            myCerts = ks.getCertificateChain(dialog.getAlias());

            // A failed lookup leaves myPK or myCerts null, which updateView then clears along with
            // the other field.
            if ((myPK == null) || (myCerts == null)) {
                IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED);
            }
        } catch (Exception ex) {
            // A file that loads in neither format ends with this message, and updateView then
            // shows whatever key values remain.
            IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
        }

    }
}

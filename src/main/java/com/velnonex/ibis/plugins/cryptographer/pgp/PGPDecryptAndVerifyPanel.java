/*
 * Wizard page for PGP decrypt-and-verify settings: a password, a private key, a public key and
 * whether to strip the signature from the data. Keys are picked from files, checked by
 * PGPProcessor and shown in read-only text areas. savePanel first removes the properties listed in
 * cleanUp and then, only while the activation checkbox is ticked, stores both keys and the
 * password run through Encoder, plus the decryptVerify flag; setFields reverses this and loads
 * values only when that flag and all four other properties exist. initializePanel creates the
 * checkbox, the password field and the group panel, so it must run before the prepare, validate
 * and save methods.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class PGPDecryptAndVerifyPanel extends ModuleEditorWizardBasePanel {

    private final IBISTracer tracer = IBISTracer.getTracer(PGPDecryptAndVerifyPanel.class);
    /**
     * Both key areas are created with the panel and are the only source savePanel reads the key
     * text from; their content changes only through the import methods.
     */
    private final IBISJTextArea publicKey = IBISComponentFactory.createTabTextArea(20).withName("Info");
    private final IBISJTextArea privateKey = IBISComponentFactory.createTabTextArea(20).withName("Info");
    private IBISJCheckBox extractDataCB; //extract data by removing signature
    private IBISJPasswordField password;
    private CheckBoxedGroupPanel decryptAndVerifyPanel;
    /**
     * This is the group panel's own checkbox, taken in initializePanel, and it decides whether
     * validation and saving do anything.
     */
    protected IBISJCheckBox decryptAndVerifyButton;

    /**
     * A new module starts active with the checkbox locked on, and signature removal ticked by
     * default; nothing is loaded from the model here.
     */
    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();
        this.decryptAndVerifyButton.setSelected(true);
        this.decryptAndVerifyButton.setEnabled(false);
        this.extractDataCB.setSelected(true);
    }

    /**
     * Locks activation on, then loads any stored values over the controls.
     */
    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();
        this.decryptAndVerifyButton.setSelected(true);
        this.decryptAndVerifyButton.setEnabled(false);
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        // View mode only loads stored values and leaves the checkbox's enabled state alone.
        setFields();
    }

    public PGPDecryptAndVerifyPanel() {
        setTitle(getLangString("PGPDecryptAndVerifyDialogTitle"));
        setDescription(getLangString("PGPDecryptAndVerifyDialogDesc"));
    }

    @Override
    public String getDescription() {
        return getLangString("PGPDecryptAndVerifyDialogDesc");
    }

    @Override
    public void initializePanel() {
        // The anonymous subclass only gives the group a fixed component name.
        this.decryptAndVerifyPanel = new CheckBoxedGroupPanel(getLangString("PGPDecryptAndVerifyDialogActivateButton")) {
            @Override
            public String getComponentName() {
                return "ActivateDecryptionAndVerify";
            }
        };
        this.decryptAndVerifyButton = decryptAndVerifyPanel.getCheckBox();
        // Each toggle of the checkbox re-syncs the group's content with it.
        this.decryptAndVerifyButton.addItemListener(e -> updateDecryptAndVerifyPanel());

        this.extractDataCB = IBISComponentFactory
                .createCheckBox(getLangString("PGPVerifyDialogSignRemove")).withName("RemoveSign");
        // The order of these addAsRow calls is the on-screen order: removal option, password,
        // private key button and view, then public key button and view.
        this.decryptAndVerifyPanel.addAsRow(this.extractDataCB);
        this.password = new IBISJPasswordField();
        this.decryptAndVerifyPanel.addAsRow(new JLabel(getLangString("PGPEncryptDialogDecryptPassword")), password);
        this.decryptAndVerifyPanel.addAsRow(createPrivateKeyPanel());
        this.decryptAndVerifyPanel.addAsRow(createPrivateKeyViewPanel());
        this.decryptAndVerifyPanel.addAsRow(createPublicKeyPanel());
        this.decryptAndVerifyPanel.addAsRow(createPublicKeyViewPanel());
        addScrollable(decryptAndVerifyPanel);
    }

    private DialogGroupPanel createPublicKeyPanel() {
        DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        IBISJButton addPublicKeyButton = IBISComponentFactory
                .createButton(getLangString("PGPPublicKeyButton")).withName("AddPublicKey");
        addPublicKeyButton.addActionListener(e -> importPublicKey());
        panel.add(addPublicKeyButton, BorderLayout.WEST);
        return panel;
    }

    private void importPublicKey() {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
        // Cancel leaves the current key text untouched; once a file is chosen the text is cleared
        // first, so a rejected file leaves the area empty and validatePanel then reports the key
        // as missing.
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        this.publicKey.setText("");
        File f = fileChooser.getSelectedFile();
        try (FileInputStream fis = new FileInputStream(f)) {
            // Validation consumes fis, so the key text is read through a second, fresh stream on
            // the same file.
            if (PGPProcessor.validatePublicKey(fis)) {
                this.publicKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
            } else {
                tracer.warn("Can't find pgp public key in the file.");
                IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
            }
        } catch (Exception ex) {
            tracer.error("Error While importing public key", ex);
            IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
        }
    }

    private DialogGroupPanel createPublicKeyViewPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPEncryptPublicKeyData"), new BorderLayout(5, 5), false);
        // Read-only, so the text can only come from a validated import.
        this.publicKey.setEditable(false);
        panel.add(ScrollPaneFactory.createScrollPane(this.publicKey), BorderLayout.CENTER);
        return panel;
    }

    private DialogGroupPanel createPrivateKeyPanel() {
        DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        IBISJButton addPublicKeyButton = IBISComponentFactory
                .createButton(getLangString("PGPPrivateKeyButton")).withName("AddPrivateKey");
        addPublicKeyButton.addActionListener(e -> importPrivateKey());
        panel.add(addPublicKeyButton, BorderLayout.WEST);
        return panel;
    }

    private void importPrivateKey() {
        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMEDialogUploadCertificate"));
        // Same flow as importPublicKey: cancel keeps the old text, anything else clears it before
        // the file is checked with validatePrivateKey.
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        this.privateKey.setText("");
        File f = fileChooser.getSelectedFile();
        try (FileInputStream fis = new FileInputStream(f)) {
            if (PGPProcessor.validatePrivateKey(fis)) {
                // As with the public key, the first stream is spent on validation and a new one
                // supplies the text.
                this.privateKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
            } else {
                tracer.warn("Can't find pgp private key in the file.");
                IBISMessage.getInstance().showWarning(getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
            }
        } catch (Exception ex) {
            tracer.error("Error while importing private Key", ex);
            IBISMessage.getInstance().showWarning(getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
        }
    }

    private DialogGroupPanel createPrivateKeyViewPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPDecryptPrivateKeyData"), new BorderLayout(5, 5), false);
        this.privateKey.setEditable(false);
        panel.add(ScrollPaneFactory.createScrollPane(this.privateKey), BorderLayout.CENTER);
        return panel;
    }

    /**
     * After the group content is toggled, both key areas are set back to non-editable, so they
     * stay import-only whatever the toggle did to them.
     */
    void updateDecryptAndVerifyPanel() {
        this.decryptAndVerifyPanel.setContentEnabledOrDisabled();
        this.privateKey.setEditable(false);
        this.publicKey.setEditable(false);
    }

    @Override
    public void prepareComponents() {
        // Brings the content's enabled state into line with the checkbox before the page is shown.
        updateDecryptAndVerifyPanel();
    }

    @Override
    public WizardErrors validatePanel() {
        // Always returns an errors object; it stays empty when the checkbox is off. Example:
        // active, password typed, no keys imported gives two errors, one for each key.
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        if (decryptAndVerifyButton.isSelected()) {
            // getPassword returns a char array, and String.valueOf turns it into its text, so an
            // empty field yields an empty string.
            if (StringUtil.isNotSet(String.valueOf(password.getPassword()))) {
                errors.addError(getLangString("PGPDecryptDialogPasswordMissing"));
            }
            if (StringUtil.isNotSet(this.privateKey.getText())) {
                errors.addError(getLangString("PGPDecryptDialogPrivateKeyMissing"));
            }
            if (StringUtil.isNotSet(this.publicKey.getText())) {
                errors.addError(getLangString("PGPEncryptDialogKeyMissing"));
            }
        }
        return errors;
    }

    @Override
    public void savePanel() {
        tracer.debug("Saving the panel details for PGP decrypt and verify signature");
        ModulePropertyHandler model = getModel();
        // Removing first means an unticked checkbox saves as no PGP settings at all, and that also
        // drops properties of the other PGP modes listed in cleanUp.
        cleanUp(model);//clean the properties if they have already been set
        if (decryptAndVerifyButton.isSelected()) {
            // The key text is turned into bytes with the platform default charset, passed through
            // Encoder and stored as a US-ASCII string; setFields reverses this with
            // getBytes(US_ASCII) and Encoder.decode.
            byte[] encodedPublicKey = Encoder.encode(this.publicKey.getText().getBytes());
            model.setProperty("pgp.public.key", new String(encodedPublicKey, StandardCharsets.US_ASCII));
            byte[] encodePrivateKey = Encoder.encode(this.privateKey.getText().getBytes());
            model.setProperty("pgp.private.key", new String(encodePrivateKey, StandardCharsets.US_ASCII));
            // Stored as a boolean and read back in setFields with Boolean.parseBoolean on the
            // property string.
            model.setProperty("pgp.sign.remove", extractDataCB.isSelected());
            byte[] encodedPassword = Encoder.encode(String.valueOf(password.getPassword()).getBytes());
            // The password is decoded in setFields through the Encoder.decode overload that takes
            // the String.
            model.setProperty("pgp.password", new String(encodedPassword));
            // isPGPPropertiesSet requires this flag, so without it nothing saved here would be
            // loaded again.
            model.setProperty("pgp.decryptVerify", true);
        }
    }

    private void setFields() {
        ModulePropertyHandler model = getModel();
        // When the set is incomplete the controls keep their current values, such as the defaults
        // chosen for a new module.
        if (isPGPPropertiesSet(model)) {
            this.extractDataCB.setSelected(Boolean.parseBoolean(model.getProperty("pgp.sign.remove")));
            byte[] passwordDecoded = Encoder.decode(model.getProperty("pgp.password"));
            password.setText(new String(passwordDecoded));
            byte[] decodedPublicKey = Encoder.decode(model.getProperty("pgp.public.key").getBytes(StandardCharsets.US_ASCII));
            publicKey.setText(new String(decodedPublicKey));
            byte[] decodedPrivateKey = Encoder.decode(model.getProperty("pgp.private.key").getBytes(StandardCharsets.US_ASCII));
            privateKey.setText(new String(decodedPrivateKey));
            decryptAndVerifyButton.setSelected(true);
        }
    }

    private boolean isPGPPropertiesSet(ModulePropertyHandler model) {
        // All five must be present: with the flag true and one key missing, nothing at all is
        // loaded.
        return model.getBoolProperty("pgp.decryptVerify", false) &&
                model.containsProperty("pgp.private.key") &&
                model.containsProperty("pgp.password") &&
                model.containsProperty("pgp.sign.remove") &&
                model.containsProperty("pgp.public.key");
    }

    @Override
    public String getComponentName() {
        return "PGPDecryptAndVerifySignSettings";
    }

    /**
     * Removes the properties of this panel and of the other PGP operations (encrypt, sign, verify,
     * sign-and-encrypt), so after a save only decrypt-and-verify settings can remain.
     */
    public void cleanUp(ModulePropertyHandler model) {
        model.removeProperty("pgp.public.key");
        model.removeProperty("pgp.encrypt");
        model.removeProperty("pgp.encryption.algo");
        model.removeProperty("pgp.password");
        model.removeProperty("pgp.private.key");
        model.removeProperty("pgp.decrypt");
        model.removeProperty("pgp.hashing.algo");
        model.removeProperty("pgp.sign");
        model.removeProperty("pgp.verify");
        model.removeProperty("pgp.sign.remove");
        model.removeProperty("pgp.sign.type");
        model.removeProperty("pgp.output.mode");
        model.removeProperty("pgp.signEncrypt");
        model.removeProperty("pgp.decryptVerify");
    }
}

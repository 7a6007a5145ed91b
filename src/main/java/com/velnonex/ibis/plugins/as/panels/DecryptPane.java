/*
 * Builds the decrypt section of a settings wizard: a panel headed by a checkbox, where the user
 * picks the decryption key in one of two ways. In the first, the user uploads a private keystore.
 * In the second, the user chooses an alias from a key-pair list. setFields loads the model into
 * the widgets and swaps the matching sub-panel into view, validatePanel reports missing input, and
 * savePanel writes the choice back. The single keyStoreProperty object is shared by setFields, the
 * upload listener, updateValidity, validatePanel and savePanel. The radio buttons and the upload
 * button react only after installListeners has run.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.swing.ButtonGroup;

/**
 * The constructor builds all widgets, and the public methods then move values between them and a
 * ModulePropertyHandler.
 */
public class DecryptPane extends CheckBoxedGroupPanel {

    private final static IBISTracer TRACER = IBISTracer.getTracer(DecryptPane.class);

    /**
     * These labels show the certificate's expiry, serial number and subject, and updateValidity
     * fills them.
     */
    IBISJLabel myKeystoreValidity;
    IBISJLabel myKeystoreSerialnr;
    IBISJLabel myKeystoreSubject;
    IBISJButton myUploadKeystore; //upload private keystore button

    /**
     * manualPanel and aliasSelectionPanel take turns in the center of keySelectionPanel, and only
     * one of them is a child at a time.
     */
    private DialogPanel manualPanel;
    private DialogPanel aliasSelectionPanel;
    private IBISJTextField aliasTextbox;

    private IBISJRadioButton requireAliasSelection;
    private IBISJRadioButton requireDirectSelection;

    private DialogPanel keySelectionPanel;

    /**
     * Created once and never replaced, only its value changes, so savePanel stores this same
     * object in the model.
     */
    private KeyStoreProperty keyStoreProperty;

    public DecryptPane() {
        super(BasePanel.getLangString("ASDecrypt"));
        TRACER.debug("DecryptPane: constructor");

        // The key name matches the property that savePanel removes and then puts back.
        keyStoreProperty = new KeyStoreProperty("Mime.Decrypt.Keystore");

        // The button must exist before createSelectionPanel runs, because getManualSelectionPanel
        // disables it and adds it to a row.
        myUploadKeystore = IBISComponentFactory.createButton(getLangString("ASUploadKeystore")).
                withName("UploadKeystore");

        // Each toggle of the header checkbox re-applies the enabled state of the content.
        addItemListener(e -> setContentEnabledOrDisabled());

        addAsRow(createSelectionPanel());// key selection panel

        // This brings the content in line with the checkbox's starting state before any toggle
        // happens.
        setContentEnabledOrDisabled(); //enable or disable content according to the checkbox
    }

    private DialogPanel createSelectionPanel() {
        // The radio buttons sit in NORTH and the current sub-panel sits in CENTER.
        keySelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        DialogPanel radioButtonSelectionPanel = createRadioButtonSelectionPanel();
        radioButtonSelectionPanel.setEnabled(false);
        radioButtonSelectionPanel.setVisible(true);

        manualPanel = getManualSelectionPanel();
        // The alias panel is built now but is only attached later by switchToAlias.
        aliasSelectionPanel = getAliasSelectionPanel();
        keySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
        keySelectionPanel.add(manualPanel, BorderLayout.CENTER);

        return keySelectionPanel;
    }

    private DialogPanel createRadioButtonSelectionPanel() {
        DialogPanel radioButtonPanel = new DialogPanel();
        this.requireAliasSelection = IBISComponentFactory.createRadioButton(
                BasePanel.getLangString("UseAlias")).
                withName("requireAliasSelectionForDecrypt");
        this.requireDirectSelection = IBISComponentFactory.createRadioButton(
                "Use static data").
                withName("requireDirectSelectionForDecrypt");
        // Direct selection is the default, and the alias radio button starts disabled.
        this.requireDirectSelection.setSelected(true);
        this.requireAliasSelection.setEnabled(false);
        // The ButtonGroup makes the two modes mutually exclusive.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(requireDirectSelection);
        radioButtonGroup.add(requireAliasSelection);
        radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{requireDirectSelection, requireAliasSelection}));

        return radioButtonPanel;
    }

    private DialogPanel getManualSelectionPanel() {
        /*
         * certificate
         */
        myKeystoreValidity = new IBISJLabel();
        myKeystoreSerialnr = new IBISJLabel();
        myKeystoreSubject = new IBISJLabel();
        // The labels stay empty until a keystore is loaded.
        myKeystoreValidity.setText("");
        myKeystoreSerialnr.setText("");
        myKeystoreSubject.setText("");

        DialogPanel dialogPanel = new DialogPanel();
        myUploadKeystore.setEnabled(false);
        dialogPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(myUploadKeystore));
        dialogPanel.addAsRow("ASValidity", myKeystoreValidity);
        dialogPanel.addAsRow("ASSerialnumber", myKeystoreSerialnr);
        dialogPanel.addAsRow("ASSubject", myKeystoreSubject);

        return dialogPanel;
    }

    private DialogPanel getAliasSelectionPanel() {
        // This assigns the field as well as returning it, and the caller assigns the same object
        // again.
        aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("KeyPair");
        this.aliasTextbox = recipientCertificateAliasPanel.getAliasTextBox();
        BrowsableTextComponent aliasBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();
        // The alias text is read-only, so its value arrives only through the browse component.
        this.aliasTextbox.setEditable(false);
        aliasBrowsableTextComponent.setEnabled(true);
        aliasSelectionPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);
        return aliasSelectionPanel;
    }

    public void validatePanel(WizardErrors errors) {
        TRACER.debug("validatePanel:");
        // In manual mode a missing keystore is an error only while the decrypt checkbox is on. In
        // alias mode an empty alias is an error likewise only while the checkbox is on.
        if (!requireAliasSelection.isSelected()) {
            if (isSelected() && keyStoreProperty.getKeyStore() == null) {
                errors.addError(getLangString("ASDecryptErrorMissingKeystore"));
            }
        } else if (StringUtil.isNotSet(aliasTextbox.getText()) && isSelected()) {
            errors.addError(getLangString("ASErrorMissingDecryptAlias"));
        }
    }

    public void setFields(ModulePropertyHandler model) {
        TRACER.debug("setFields:");
        setSelected(model.getBoolProperty("Mime.Decrypt"));

        // At this point the radio button still holds its state from before this load (direct on
        // first use), because the model's alias flag is applied only further down. So the keystore
        // is read only if the panel was in manual mode.
        if (!requireAliasSelection.isSelected()) {
            IBISProperty p = model.get("Mime.Decrypt.Keystore");
            // A stored KeyStoreProperty hands over its value directly. Any other property is
            // deserialized from its string form, and an absent one leaves the current keystore
            // untouched.
            if (p instanceof KeyStoreProperty) {
                keyStoreProperty.setValue(p.getValue());
            } else if (p != null) {
                keyStoreProperty.setValue(PropertyHelper.deserializeValue(keyStoreProperty.getType(), p.getStringValue()));
            }
        }

        // savePanel writes DecryptAlias only in alias mode, so after a manual save this block is
        // skipped and the radio button keeps its state.
        if (model.containsProperty("DecryptAlias")) {
            requireAliasSelection.setSelected(model.getBoolProperty("IsAliasSelectedDecrypt"));
            aliasTextbox.setText(model.getProperty("DecryptAlias"));
        }

        // The labels are refreshed from whatever keystore is held now, even in alias mode.
        updateValidity();

        if (requireAliasSelection.isSelected()) {
            switchToAlias();
        } else {
            switchToManual();
        }
    }

    private void switchToManual() {
        // When a Container is asked to remove a component that is not its child, nothing happens.
        // An add without a constraint lands in BorderLayout CENTER. revalidate and repaint are
        // needed for Swing to lay out children changed at runtime.
        keySelectionPanel.remove(aliasSelectionPanel);
        keySelectionPanel.add(manualPanel);
        keySelectionPanel.revalidate();
        keySelectionPanel.repaint();
    }

    private void switchToAlias() {
        keySelectionPanel.remove(manualPanel);
        keySelectionPanel.add(aliasSelectionPanel);
        keySelectionPanel.revalidate();
        keySelectionPanel.repaint();
    }

    private void updateValidity() {
        TRACER.debug("updateValidity:");
        // Without a keystore all three labels keep their previous text.
        if (keyStoreProperty.getKeyStore() != null) {
            Date date = null;
            BigInteger serialNumber = null;
            Principal subject = null;
            try {
                // The chain is read under the fixed alias "velnonex", the same alias that
                // savePanel stores. If that alias has no entry, certs is null, and the resulting
                // exception is caught below and shown as an import failure.
                Certificate[] certs = keyStoreProperty.getKeyStore().getCertificateChain("velnonex");
                int size = certs.length;
                // The loop keeps the X509 certificate with the latest notAfter. With two
                // certificates where the second expires later, the second certificate's date,
                // serial and subject win. On a tie the earlier one stays, because after is strict.
                for (int i = 0; i < size; i++) {
                    if (certs[i] instanceof X509Certificate) {
                        if (date == null
                                || ((X509Certificate) certs[i]).getNotAfter()
                                .after(date)) {
                            date = ((X509Certificate) certs[i]).getNotAfter();
                            serialNumber = ((X509Certificate) certs[i])
                                    .getSerialNumber();
                            subject = ((X509Certificate) certs[i])
                                    .getSubjectDN();
                        }
                    }
                }
            } catch (Exception ex) {
                TRACER.log(ex);
                IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed", ex);
            }

            KeyStoreDate keyStoreDate = null;
            // This check is independent of the first: it only supplies the expired flag, and if it
            // fails the labels are still updated.
            try {
                KeyStoreProperty keystoreProp = new KeyStoreProperty("tempValidy", keyStoreProperty.getKeyStore());

                SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keystoreProp);
                keyStoreDate = validator.getValidityDate();
            } catch (Exception ex) {
                TRACER.log(ex);
                IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed", ex);
            }

            // If no date was found, the validity label keeps its old text, whereas the serial and
            // subject labels below are cleared.
            if (date != null) {
                // The date is shown in red only when the validator reports it expired, and in
                // black otherwise, including when the validator threw.
                if (null != keyStoreDate && keyStoreDate.isExpired()) {
                    myKeystoreValidity.setForeground(Color.red);
                } else {
                    myKeystoreValidity.setForeground(Color.BLACK);
                }
                myKeystoreValidity.setText(Formatter
                        .getDateFormattedForBMEcat(date));

            }

            if (serialNumber != null) {
                myKeystoreSerialnr.setText(ASUtils.bigIntToHexString(serialNumber, 2));
            } else {
                myKeystoreSerialnr.setText("");
            }

            if (subject != null) {
                myKeystoreSubject.setText(subject.toString());
            } else {
                myKeystoreSubject.setText("");
            }
        }
    }

    public void savePanel(ModulePropertyHandler model) {
        TRACER.debug("savePanel:");
        // All three keys are cleared first, so that values from the other mode do not linger after
        // a mode change.
        model.removeProperty("DecryptAlias");
        model.removeProperty("IsAliasSelectedDecrypt");
        model.removeProperty("Mime.Decrypt.Keystore");
        model.setProperty("Mime.Decrypt", isSelected());
        // The fixed alias and password are written in both modes.
        model.setProperty("Mime.Decrypt.Alias", "velnonex");
        model.setProperty(new PasswordProperty("Mime.Decrypt.Password", "velnonex"));
        model.setProperty(new BooleanProperty("IsAliasSelectedDecrypt", requireAliasSelection.isSelected()));
        // Manual mode writes the keystore only if one is loaded, and alias mode writes
        // DecryptAlias instead. Manual mode without a keystore writes neither value.
        if (keyStoreProperty.getKeyStore() != null && !requireAliasSelection.isSelected()) {
            model.setProperty(keyStoreProperty);
        } else if (requireAliasSelection.isSelected()) {
            model.setProperty("DecryptAlias", aliasTextbox.getText());
        }
    }

    public void installListeners() {
        TRACER.debug("installListeners:");
        // Each call registers new listeners on top of any added earlier.
        requireDirectSelection.addActionListener(e -> switchToManual());
        requireAliasSelection.addActionListener(e -> switchToAlias());

        myUploadKeystore.addActionListener(e -> {
            // importPrivateKey may return null; only a non-null keystore replaces the current
            // value and refreshes the labels.
            Optional<KeyStore> newValue = Optional.ofNullable(ASUtils.importPrivateKey(myUploadKeystore));
            if (newValue.isPresent()) {
                keyStoreProperty.setValue(newValue.get());
                updateValidity();
            }
        });
    }

    @Override
    public String getComponentName() {
        return "Decrypt";
    }
}

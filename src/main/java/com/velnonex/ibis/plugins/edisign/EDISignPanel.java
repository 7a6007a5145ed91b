/*
 * Lets the user pick, as one wizard page, the private key and certificate chain used for signing,
 * together with hashing and signature algorithm names. importPrivateKey reads a key and chain from
 * a JKS file through an alias and password dialog, and updateView then shows the first certificate
 * or drops the partial result. savePanel copies the key into a new in-memory keystore, stores it
 * and the certificate encoded in the model and sets edi.sign; setFields reverses this in edit and
 * view modes. validatePanel requires a key, and initializePanel must run first to build the
 * components.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EDISignPanel extends ModuleEditorWizardBasePanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(EDISignPanel.class);

    private IBISJButton addPrivateKeyButton;

    /**
     * Set from myCerts[0] by updateView and written as edi.certificate.data.
     */
    private X509Certificate myCert;
    private JTextArea info = new JTextArea(20, 45);
    /**
     * The signing key; updateView keeps it only together with a chain, and validatePanel requires
     * it.
     */
    private PrivateKey myPK;
    private Certificate[] myCerts;

    private IBISJComboBox myAlgorithm;
    private IBISJComboBox mySignature;

    /**
     * The alias chosen in the source keystore, saved as edi.private.key.alias; the stored keystore
     * itself uses a fixed alias.
     */
    private String privateKeyAlias;

    /**
     * Choices offered in the hashing combo box; setFields selects the stored value by its name.
     */
    public static final String[] HASHING_ALGORITHMS = new String[]{
        "SHA-1"
    };

    public static final String[] SIGNATURE_ALGORITHMS = new String[]{
        "RSA"
    };


    public EDISignPanel() {

        setTitle(getLangString("EDISignDialogTitle"));
        setDescription(getLangString("EDISignDialogDesc"));
    }

    public void initializePanel() {

        JPanel wizardPanel = new JPanel(new RowLayout());

        wizardPanel.add(createHashingAlgorithmList());
        wizardPanel.add(createPrivateKeyPanel());
        wizardPanel.add(createViewPanel(), "fill");

        this.addCentered(wizardPanel);
    }

    public void prepareComponents() {

    }

    public void prepareElementsForModeNew() {
        installListeners();
    }


    public void prepareElementsForModeEdit() {

        installListeners();
        setFields();
    }

    public void prepareElementsForModeView() {

        setFields();
        super.prepareElementsForModeView();
    }

    public WizardErrors validatePanel() {

        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        if( myPK == null ) {

            errors.addError(getLangString("EDISignDialogKeystoreMissing"));
        }

        return errors;
    }

    private void installListeners() {

        // After each import, updateView either shows the new chain or clears the key, chain and
        // certificate together.
        addPrivateKeyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                importPrivateKey();
                updateView();
            }});
    }

    protected void setFields() {

        ModulePropertyHandler model = getModel();

        // All four properties written by savePanel must be present; otherwise the panel starts
        // without a key.
        if( model.getBoolProperty("edi.sign") && model.getProperty("edi.keystore.data") != null && model.getProperty("edi.keystore.alias") != null && model.getProperty("edi.keystore.alias.password") != null ) {

            try {

                ByteArrayInputStream bais = new ByteArrayInputStream(Encoder.decode(model.getProperty("edi.keystore.data")));
                KeyStore ks = KeyStore.getInstance("JKS");

                // With a null password, the keystore is read without an integrity check; the key
                // itself is recovered with the stored alias password.
                ks.load(bais, null);

                bais.close();

                myPK = (PrivateKey) ks.getKey(model.getProperty("edi.keystore.alias"), model.getProperty("edi.keystore.alias.password").toCharArray());
                myCerts = ks.getCertificateChain(model.getProperty("edi.keystore.alias"));

                // Runs updateView so that a key without a chain is discarded; a load failure is
                // only logged and the fields stay as they were.
                updateView();
            }
            catch( Exception ex ) {

                Tracer.log(ex);
            }
        }

        addPrivateKeyButton.setEnabled(true);
        myAlgorithm.setSelectedItem(model.getProperty("edi.hashing.algo", "SHA-256"));
        mySignature.setSelectedItem(model.getProperty("edi.signature.algo", "-select-"));
    }

    /**
     * Keeps the three fields consistent. For example, a key found under an alias with no
     * certificate chain gives myCerts null, so myPK and myCert are cleared too, and validatePanel
     * then reports the keystore as missing.
     */
    private void updateView() {

        if( myPK == null || myCerts == null || myCerts[0] == null ) {

            myPK = null;
            myCerts = null;
            myCert = null;

            info.setText("");

        }
        else {

            info.setText(myCerts[0].toString());

            myCert = (X509Certificate)myCerts[0];
        }
    }

    public void savePanel() {

        ModulePropertyHandler model = getModel();

        // All settings are removed first, so with no key the module is saved without signing; if
        // an exception occurs below, they stay removed.
        model.removeProperty("edi.keystore.data");
        model.removeProperty("edi.keystore.alias");
        model.removeProperty("edi.keystore.alias.password");
        model.removeProperty("edi.sign");

        model.removeProperty("edi.hashing.algo");
        model.removeProperty("edi.signature.algo");

        if( myPK != null ) {

            try {

                KeyStore ks = KeyStore.getInstance("JKS");

                // Loading from null creates an empty keystore that holds just the one key entry.
                ks.load(null, null);
                // The key is re-wrapped under a fixed alias and password, which are saved below so
                // setFields can open it again without the source keystore's password.
                ks.setKeyEntry("acme", myPK, "changeit".toCharArray(), myCerts);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                ks.store(baos, "changeit".toCharArray());

                baos.close();

                model.setProperty("edi.keystore.data", new String(Encoder.encode(baos.toByteArray())));
                // myCert is non-null here because updateView sets it whenever it keeps myPK.
                model.setProperty("edi.certificate.data", new String(Encoder.encode(myCert.getEncoded())));
                model.setProperty("edi.private.key.alias", privateKeyAlias);
                model.setProperty("edi.keystore.alias", "acme");
                model.setProperty("edi.keystore.alias.password", "changeit");
                model.setProperty("edi.sign", true);

                // Stored by display string, the same form setFields passes back to
                // setSelectedItem.
                model.setProperty("edi.hashing.algo", myAlgorithm.getSelectedItem().toString());
                model.setProperty("edi.signature.algo", mySignature.getSelectedItem().toString());
            }
            catch (Exception ex) {

                Tracer.log(ex);
            }
        }
    }

    private JComponent createHashingAlgorithmList() {

        DialogGroupPanel signAlgoPanel = new DialogGroupPanel("Sign");
        signAlgoPanel.setTitle(getLangString("EDISignDialogSignGroupPanel"));

        // Both combo boxes are created here, so initializePanel must run before setFields uses
        // them.
        myAlgorithm = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Algorithm");
        myAlgorithm.setModel(new DefaultComboBoxModel(HASHING_ALGORITHMS));
        myAlgorithm.setEnabled(true);

        mySignature = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Signature");
        mySignature.setModel(new DefaultComboBoxModel(SIGNATURE_ALGORITHMS));
        mySignature.setEnabled(true);

        signAlgoPanel.addAsRow(new JLabel(getLangString("EDISignDialogHashAlgorithm")), DialogPanel.createKeepPreferredSizePane(myAlgorithm));
        signAlgoPanel.addAsRow(new JLabel(getLangString("EDISignDialogSignAlgorithm")), new DlgCell[] {new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(mySignature))});

        return signAlgoPanel;
    }

    private JComponent createPrivateKeyPanel() {

        JPanel panel = new DialogGroupPanel(getLangString("EDISignDialogEncryptPrivateKey"));
        panel.setLayout(new BorderLayout());

        addPrivateKeyButton = IBISComponentFactory.createButton(getLangString("EDISignDialogEncryptButton")).withName("AddPrivateKey");

        panel.setAlignmentX(0.0f);

        panel.add(addPrivateKeyButton, BorderLayout.WEST);

        return panel;
    }

    private JComponent createViewPanel() {

        info.setLineWrap(true);
        info.setBackground(Color.black);
        info.setWrapStyleWord(true);
        info.setOpaque(false);
        info.setVisible(true);
        info.setEditable(false);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBackground(Colors.backgroundColor);
        scrollPane.getViewport().add(info, null);

        JPanel panel = new DialogGroupPanel(getLangString("EDISignDialogEncryptKeyData"), new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Loads a JKS file, asks for an alias and password, and reads the key and chain; cancelling
     * the file chooser or the dialog keeps the earlier key.
     */
    private void importPrivateKey() {

        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("EDISignDialogEncryptPrivateKey"));

        // show modal; 1 means cancelled
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {

            return;
        }

        // get selected file
        File f = fileChooser.getSelectedFile();

        try {

            KeyStore ks = KeyStore.getInstance("JKS");

            // Opened without a store password; only the alias password from the dialog is needed
            // to recover the key.
            ks.load(new FileInputStream(f), null);

            SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(getParentFrame());

            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(getParentFrame());
            dialog.setVisible(true);

            // is cancel?
            if (dialog.isCanceled()) {

                return;
            }

            // getKey returns null for an unknown alias or one that is not a key entry, and throws
            // for a wrong password, which the catch reports.
            myPK = (PrivateKey)ks.getKey(dialog.getAlias(), dialog.getPassword());
            privateKeyAlias = dialog.getAlias();

            myCerts = ks.getCertificateChain(dialog.getAlias());

            // The error is reported here, and the updateView run by the listener then clears the
            // partial result.
            if( myPK == null || myCerts == null ) {

                IBISMessage.getInstance().showErrorByKey("EDISignaturePrivateKeyImportFailed");
            }
        }
        catch (Exception ex) {

            IBISMessage.getInstance().showErrorByKey("EDISignaturePrivateKeyImportFailed", ex);
        }
    }
}

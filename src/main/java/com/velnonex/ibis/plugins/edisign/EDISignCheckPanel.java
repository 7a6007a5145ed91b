/*
 * Lets the user pick, as one wizard page, the certificate for checking signatures and whether an
 * acknowledgement is generated. importCertificate reads a chosen file as an X.509 certificate or,
 * if that throws, takes a certificate entry from a JKS keystore, and the certificate's text is
 * shown in a read-only area. The myCert field is the state these steps share: validatePanel
 * demands it, savePanel stores it encoded under edi.certificate.data, and setFields restores it in
 * edit and view modes. initializePanel must run before the prepare methods, which use the
 * components it builds.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EDISignCheckPanel extends ModuleEditorWizardBasePanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(EDISignCheckPanel.class);

    /**
     * Bound to edi.generate.acknowledgement: savePanel writes its state as true or false, and
     * setFields only ever turns it on.
     */
    protected IBISJCheckBox generateAUTOACK;
    private IBISJButton addPublicKeyButton;
    /**
     * The certificate picked by importCertificate or restored by setFields; null means none, which
     * makes validatePanel report an error and savePanel remove the stored certificate.
     */
    private X509Certificate myCert;
    /**
     * Read-only display of the certificate's toString text, set up by createPublicKeyViewPanel.
     */
    private JTextArea info = new JTextArea(20, 45);


    public EDISignCheckPanel() {

        setTitle(getLangString("EDISignCheckDialogTitle"));
        setDescription(getLangString("EDISignCheckDialogDesc"));
    }


    /**
     * Builds the checkbox and button that installListeners and setFields use, so it must run
     * before the prepare methods.
     */
    public void initializePanel() {

        generateAUTOACK = IBISComponentFactory.createCheckBox(getLangString("EDISignCheckDialogGetAutoack")).withName("GenerateAck");
        addPublicKeyButton = IBISComponentFactory.createButton(getLangString("EDISignCheckDialogAddPublicKey")).withName("AddPublicKey");



        JPanel wizardPanel = new JPanel(new RowLayout());

        JPanel checkPanel = new JPanel(new PropertyLayout());
        checkPanel.add(generateAUTOACK);
        wizardPanel.add(checkPanel);

        wizardPanel.add(DialogPanel.createKeepPreferredSizePane(addPublicKeyButton));
        wizardPanel.add(createPublicKeyViewPanel(), "fill");
        this.addCentered(wizardPanel);
    }

    public void prepareElementsForModeNew() {
        installListeners();
    }

    protected void prepareComponents() {

    }


    public void prepareElementsForModeEdit() {

        // Listeners are installed first, then the saved certificate and checkbox state are loaded
        // into the fields.
        installListeners();
        setFields();
    }



    public void prepareElementsForModeView() {

        setFields();
        super.prepareElementsForModeView();
    }

    public WizardErrors validatePanel() {

        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        if (myCert == null) {

            errors.addError(getLangString("EDISignCheckDialogCertificateMissing"));
        }


        return errors;

    }

    public void savePanel() {

        ModulePropertyHandler model = getModel();

        if( myCert != null ) {

            try {
                // The bytes from getEncoded are turned into text by Encoder; a failure is only
                // logged and leaves any earlier stored value in place.
                model.setProperty("edi.certificate.data", new String(Encoder.encode(myCert.getEncoded())));

            } catch (Exception ex) {

                Tracer.log(ex);
            }
        }
        else {

            // With no certificate, both the stored certificate and the edi.sign flag are removed,
            // which also drops a signing setup written by EDISignPanel.
            model.removeProperty("edi.certificate.data");
            model.removeProperty("edi.sign");
        }

        if (generateAUTOACK.isSelected()) {

            getModel().setProperty("edi.generate.acknowledgement", true);
        }
        else {

            getModel().setProperty("edi.generate.acknowledgement", false);
        }


    }

    private void installListeners() {

        addPublicKeyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                importCertificate();

                // The text area is only refreshed on success; importCertificate has already
                // cleared it once a file was chosen.
                if (myCert != null) {

                    info.setText(myCert.toString());
                }
            }});
    }

    protected void setFields() {

        ModulePropertyHandler model = getModel();

        // Loaded only when edi.sign is not true, because EDISignPanel stores its signing
        // certificate under edi.certificate.data together with edi.sign=true, and that one is not
        // shown here as a check certificate.
        if( !model.getBoolProperty("edi.sign") && model.getProperty("edi.certificate.data") != null ) {

            try {

                ByteArrayInputStream bais = new ByteArrayInputStream(Encoder.decode(model.getProperty("edi.certificate.data")));
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                myCert = (X509Certificate) cf.generateCertificate(bais);

                info.setText(myCert.toString());

            }
            catch (Exception e) {

                // ignore

            }
        }

        // The box is only ever selected here; when the property is false, its current state is
        // kept.
        if (getModel().getBoolProperty("edi.generate.acknowledgement")) {

            generateAUTOACK.setSelected(true);
        }
    }

    private JComponent createPublicKeyViewPanel() {

        info.setLineWrap(true);
        info.setBackground(Color.black);
        info.setWrapStyleWord(true);
        info.setOpaque(false);
        info.setVisible(true);
        info.setEditable(false);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().add(info, null);
        scrollPane.setBackground(Colors.backgroundColor);

        JPanel panel = new DialogGroupPanel(getLangString("EDISignCheckDialogPublicKeyData"), new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Tries the file as an X.509 certificate first and, if parsing throws, as a JKS keystore; once
     * a file is chosen, myCert ends as the loaded certificate or null.
     */
    private void importCertificate() {

        IBISFileChooser fileChooser = new IBISFileChooser(getLangString("EDISignCheckDialogPublicKeyData"));

        // show modal; 1 means cancelled
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {

            return;
        }

        // Cleared only after a file was chosen, so cancelling keeps the earlier certificate; from
        // here on a failed import leaves myCert null.
        info.setText("");
        myCert = null;

        // get selected file
        File f = fileChooser.getSelectedFile();

        try {
            // test for DER X.509 certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            myCert = (X509Certificate) cf.generateCertificate(new FileInputStream(f));

            if (myCert == null) {

                IBISMessage.getInstance().showErrorByKey("EDICertificateImportFailed");
            }

        }
        catch (Exception ex) {

            // ok, not a DER X.509 certificate (let's hope it's a Public Keystore)
            Tracer.debug("File is not DER X.509 certificate.");

            try {

                KeyStore ks = KeyStore.getInstance("JKS");

                // A null password loads the keystore without an integrity check, so no store
                // password is asked for.
                ks.load(new FileInputStream(f), null);

                SMIMEAskForAliasDialog dialog = new SMIMEAskForAliasDialog(getParentFrame());

                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeTo(getParentFrame());
                dialog.setVisible(true);

                // is cancel?
                if (dialog.isCanceled()) {

                    return;
                }

                String alias = dialog.getAlias();

                // An empty alias means taking the first trusted-certificate entry in the
                // keystore's enumeration order, skipping key entries. If there is none, the alias
                // stays empty, getCertificate returns null and the import is reported as failed
                // below.
                if (dialog.getAlias().length() == 0) {

                    Enumeration e = ks.aliases();

                    while (e.hasMoreElements()) {

                        String ksAlias = (String) e.nextElement();

                        if (ks.isCertificateEntry(ksAlias)) {

                            // use first available certificate
                            alias = ksAlias;

                            break;
                        }
                    }
                }
                else {

                    // A named alias must be a trusted-certificate entry; a private-key entry is
                    // rejected even though it holds a certificate.
                    if (!ks.isCertificateEntry(alias)) {

                        IBISMessage.getInstance().showErrorByKey("EDICertificateImportFailed");

                        return;
                    }
                }

                myCert = (X509Certificate) ks.getCertificate(alias);

                if (myCert == null) {

                    IBISMessage.getInstance().showErrorByKey("EDICertificateImportFailed");
                }
            }
            catch (Exception ex1) {

                // Any failure in the keystore path ends here, with the exception passed to the
                // error message.
                IBISMessage.getInstance().showErrorByKey("EDICertificateImportFailed", ex1);
            }
        }
    }
}

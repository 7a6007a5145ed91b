/*
 * Shows an X.509 certificate in a property sheet cell as its expiry date, lets the user load a new
 * certificate from a file with the edit button, and opens a read-only view of its serial number
 * and subject with the open button. The loaded certificate is the editor's value; loading a file
 * replaces it and fires a property change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.plugins.as.ASUtils;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A certificate editor, enabling you to view a certificate
 *
 */
public class X509Editor extends ComplexEditor {

    /**
     * Null when the current value is not an X509Certificate.
     */
    private X509Certificate certificate;

    public X509Editor() {
        super();
        getTextField().setEditable(false);
        getTextField().setBorder(null);
        getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);

        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
        getOpenButton().setVisible(true);
    }

    @Override
    public Object getValue() {
        return certificate;
    }

    public void setValue(Object value) {
        if(value instanceof X509Certificate){
            certificate = (X509Certificate)value;
            this.getOpenButton().setEnabled(true);
            // The cell text is the certificate's notAfter date, formatted with the default
            // date-time DateFormat.
            this.getTextField().setText(DateFormat.getInstance().format(this.certificate.getNotAfter()));
        }
        else{
            certificate = null;
        }

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Rendering goes through setValue, so drawing a cell replaces the certificate held by this
        // editor.
        setValue(value);
        getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    protected void openDialog() {
        TrustStoreViewDialog dialog = new TrustStoreViewDialog(getOwner());
        // The dialog is filled before pack so its size accounts for the text.
        dialog.setValue(certificate);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(this.getOwner());
        dialog.setVisible(true);
    }

    @Override
    protected void editDialog() {
        try {

            final IBISFileChooser fileChooser = new IBISFileChooser();
            int result = fileChooser.showOpenDialog(null);

            // Only an explicit cancel returns early; after any other result the selected file is
            // read.
            if (result == JFileChooser.CANCEL_OPTION) {
                return;
            }
            File file = fileChooser.getSelectedFile();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The stream is closed by try-with-resources whether or not parsing succeeds.
            try (FileInputStream in = new FileInputStream(file)) {
                Object old = certificate;
                // generateCertificate returns a Certificate; one that is not an X509Certificate
                // makes setValue store null.
                this.setValue(cf.generateCertificate(in));
                firePropertyChange(old, certificate);
            }
        } catch (Throwable ex) {
            // A failure while choosing, reading or parsing the file is shown to the user as an
            // error, and the value stays as it was.
            IBISMessage.getInstance().showError(ex);
        }

    }


    /**
     * Read-only dialog with two non-editable text fields, one for the serial number and one for
     * the subject, filled by setValue.
     */
    protected static class TrustStoreViewDialog extends AbstractDialog {

        protected JTextField srlNum;
        protected JTextField subject;

        public TrustStoreViewDialog(Component parent) {
            super(parent);
            buildDialog();
        }

        protected String getDialogTitle() {
            return getLangString("AS2KeyStoreEditorViewDialogTitle");
        }

        protected String getDialogDescription() {
            return null;
        }

        protected JComponent getFirstFocusComponent() {
            return srlNum;
        }

        protected JComponent createInputPane() {
            DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);

            srlNum = (JTextField) IBISComponentFactory.createTextField().withName("Srl Num");
            subject = (JTextField) IBISComponentFactory.createTextField().withName("Subject");

            srlNum.setEditable(false);
            subject.setEditable(false);

            srlNum.setBorder(null);
            subject.setBorder(null);

            panel.addAsRow(srlNum);
            panel.addAsRow(subject);

            return panel;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }

        public void setValue(X509Certificate crt) {
            try {
                // A null certificate leaves both fields as they were.
                if (crt != null) {

                    // Each field shows its localized label, followed by the value when present;
                    // the serial number is converted by ASUtils.bigIntToHexString.
                    srlNum.setText(crt.getSerialNumber() != null ? getLangString("ASSerialnumber") + " " + ASUtils.bigIntToHexString(crt.getSerialNumber(), 2) : getLangString("ASSerialnumber"));
                    subject.setText(crt.getSubjectDN() != null ? getLangString("ASSubject") + " " + crt.getSubjectDN().toString() : getLangString("ASSubject"));
                 }
            } catch (Exception ex) {
                IBISMessage.getInstance().showError(ex);
            }
        }
    }

}

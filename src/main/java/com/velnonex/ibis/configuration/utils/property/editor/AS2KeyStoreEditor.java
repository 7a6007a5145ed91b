/*
 * Property-sheet editor that holds a java.security.KeyStore and shows a one-line summary of it in
 * the cell's text field. The edit button replaces the keystore through ASUtils.importPrivateKey,
 * and the open button lists its entries in a read-only dialog. setValue is the single place that
 * stores the keystore, sets the text and enables or disables the open and clear buttons; both the
 * renderer and editDialog go through it. editDialog fires a property change with the previous and
 * new keystore, but only after an import returns a non-null keystore.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.AS2KeyStoreViewer;
import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class AS2KeyStoreEditor extends ComplexEditor{
    
    /**
     * Shared by the editor and its nested dialog for logging read and import failures.
     */
    static IBISTracer Tracer = IBISTracer.getTracer(AS2KeyStoreEditor.class);
    /**
     * Current value; it is set to null whenever setValue receives anything that is not a KeyStore.
     */
    private KeyStore keyStore;

    /**
     * The text field is display-only. Clear, edit and open are shown, but open and clear are
     * enabled only after setValue receives a KeyStore.
     */
    public AS2KeyStoreEditor() {
        getTextField().setEditable(false);
        getTextField().setBorder(null);
        getClearButton().setVisible(true);
        getEditButton().setEnabled(true);
        getEditButton().setVisible(true);
        getOpenButton().setVisible(true);
    }
    
    @Override
    public Object getValue() {
        return keyStore;
    }
    
    @Override
    public void setValue(Object value) {
        // Key entries and certificate entries are counted separately, and an alias that is neither
        // is not counted. For example, a keystore with one private key and two trusted
        // certificates gives the counts 1 and 2.
        if(value instanceof KeyStore){
            this.keyStore = (KeyStore) value;
            // A failure while walking the aliases is logged. The keystore stays stored, but the
            // open and clear buttons keep whatever enabled state they had before.
            try{
                int keyCnt = 0;
                int certCnt = 0;
                Enumeration<String> en = keyStore.aliases();
                while(en.hasMoreElements()){
                    String alias = en.nextElement();
                    if(keyStore.isKeyEntry(alias)){
                        keyCnt++;
                    }else if(keyStore.isCertificateEntry(alias)){
                        certCnt++;
                    }
                }
                getTextField().setText(BasePanel.getLangString("PropertyEditorKeyStoreValueInfo", 
                                                     new String[]{String.valueOf(keyCnt), 
                                                                  String.valueOf(certCnt)}));
                getOpenButton().setEnabled(true);
                getClearButton().setEnabled(true);
            }catch(Throwable t){
                Tracer.error(t);
            }
        }else{
            // Any other value, including null, clears the stored keystore and disables open and
            // clear.
            this.keyStore = null;
            getOpenButton().setEnabled(false);
            getClearButton().setEnabled(false);
        }
        // For a stored keystore, the summary above is replaced by a localized label and the total
        // entry count from size(). If size() throws, the earlier summary text stays.
        if(this.keyStore != null){
            try {
                getTextField().setText(BasePanel.getLangString("AS2KeyStoreEditorViewDialogEntries") + " " 
                                       + String.valueOf(keyStore.size()));
            } catch (Exception e) {
                //lets not crash if we cannot access the keystore
            }
        }else{
            getTextField().setText("");
        }
    }
    
    /**
     * The editor itself is the rendered component. setValue updates the text and buttons for this
     * cell's value, and then the field takes the row background from the table, which must be an
     * IBISPropertySheetTable for the cast to work. For the viewer subclass, clear and edit are
     * disabled after setValue, so they stay off in rendered cells.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setValue(value);
        getTextField().setBackground( ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row) );
        if (this instanceof AS2KeyStoreViewer) {
            getClearButton().setEnabled(false);
            getEditButton().setEnabled(false);
        }
        return editor;
    }

    @Override
    protected void editDialog() {
        try {
            // A null result counts as nothing chosen: the stored keystore stays as it is and no
            // event is fired.
            KeyStore ks = ASUtils.importPrivateKey(null);
            if (ks != null) {
                // The old value is captured before setValue, so the change event carries both the
                // previous keystore and the newly stored one.
                Object old = keyStore;
                setValue(ks);
                firePropertyChange(old, this.keyStore);
            }
        } catch (Exception ex) {
            // Import failures are logged, and the user sees the localized error text followed by
            // the exception message.
            Tracer.log(ex);
            IBISMessage.getInstance().showError(getOwner(), BasePanel.getLangString("AS2KeyStoreEditorViewDialogChangeKeyStoreError") + "\n" +ex.getMessage());
        }        
    }
    
    @Override
    protected void openDialog() {
        // The dialog is filled from the current keystore before it is packed, so its size accounts
        // for the text. A null keystore leaves the text area empty.
        TrustStoreViewDialog dialog = new TrustStoreViewDialog(getOwner());
        dialog.setValue(this.keyStore);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(getOwner());
        dialog.setVisible(true);
    }
    
    /**
     * Read-only dialog that shows the keystore contents in a scrollable text area with word wrap.
     * The cancel button is hidden, so OK is the only action offered.
     */
    protected static class TrustStoreViewDialog extends AbstractDialog{
        
        protected JTextArea info;
        protected JScrollPane scrollPane;
        
        public TrustStoreViewDialog(Component parent){
            super(parent);
            buildDialog();
            getCancelButton().setVisible(false);
        }
        
        @Override
        protected String getDialogTitle() {
            return getLangString("AS2KeyStoreEditorViewDialogTitle");
        }

        @Override
        protected String getDialogDescription() {
            return null;
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return this.info;
        }

        @Override
        protected JComponent createInputPane() {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            this.info = (JTextArea) IBISComponentFactory.createTextArea(30, 60).withName("Info");
            info.setLineWrap(true);
            info.setBackground(Color.black);
            info.setWrapStyleWord(true);
            info.setOpaque(false);
            info.setVisible(true);
            info.setEditable(false);
            this.scrollPane = new JScrollPane();    
            this.scrollPane.getViewport().add(info, null);
            this.scrollPane.setBackground(Colors.backgroundColor);
            panel.add(scrollPane, BorderLayout.CENTER);
            return panel;
        }

        @Override
        protected boolean validateDialog() {
            return true;
        }
        
        /**
         * Builds one block per alias: a localized label with the alias name, and then, for a key
         * entry, the serial number and subject of each certificate in its chain. For a certificate
         * entry it writes the certificate's full toString followed by the same details. The caret
         * is reset to 0 so the view opens at the top, and a null keystore changes nothing.
         */
        public void setValue(KeyStore ks){
            if(ks != null){
                try{
                    StringBuilder buf = new StringBuilder();
                    Enumeration<String> e = ks.aliases();
                    while (e.hasMoreElements()) {
                        String ksAlias = e.nextElement();
                        buf.append(BasePanel.getLangString("AS2KeyStoreEditorViewDialogAliasLabel"));
                        buf.append(" "+ ksAlias);
                        buf.append('\n');
                        if (ks.isKeyEntry(ksAlias)) {
                            Certificate[] certs = ks.getCertificateChain(ksAlias);
                            for(Certificate c : certs){
                                X509Certificate cert = (java.security.cert.X509Certificate)c;
                                // Null elements in the chain are skipped.
                                buf = cert != null ? appendCertDetails(cert, buf) : buf;
                            }
                        } else if (ks.isCertificateEntry(ksAlias)) {
                            X509Certificate cert = (java.security.cert.X509Certificate)ks.getCertificate(ksAlias);
                            buf.append(cert.toString());
                            buf = appendCertDetails(cert, buf);
                        }
                    }
                    info.setText(buf.toString());
                    info.setCaretPosition(0);            
                }catch(Exception ex){
                    //In case we cannot read the keystore we don't want to show details
                    //but we also won't crash
                    Tracer.error("Ignoring exception reading keystore data:");
                    Tracer.log(ex);
                }
            }
        }
        
        /**
         * Appends the serial number (as hex through ASUtils) and the subject, each only when
         * present and each preceded by a newline, then a final newline. It returns the same
         * builder it was given.
         */
        private StringBuilder appendCertDetails(X509Certificate cert, StringBuilder strBuff){
            if(cert.getSerialNumber() != null){
                strBuff.append('\n');
                strBuff.append("Serial number : " + ASUtils.bigIntToHexString(cert.getSerialNumber(), 2));
            }
            if(cert.getSubjectDN() != null){
                strBuff.append('\n');
                strBuff.append("Subject : " + cert.getSubjectDN().toString());
            }
            strBuff.append('\n');
            return strBuff;
        }

        @Override
        public String getComponentName()
        {
          return "KeyStoreView";
        }
        
    }

}

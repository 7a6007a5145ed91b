/*
 * Builds the dialog panel for S/MIME settings of incoming messages: an upload button turns a
 * chosen file into a KeyStore, and setKeyStore fills two alias lists from it, key entries for
 * decryption and entries with X.509 certificates for signature verification. Each list sits in a
 * checkbox group whose checkbox stays disabled until setKeyStore finds at least one alias for it,
 * and ticking a checkbox enables the fields inside. validatePanel proves the decryption password
 * by reading the private key, and the getters and setters let a caller load and store the chosen
 * aliases and password.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;

public class SMIMEInputConfigurationPanel extends DialogPanel {

   private static final IBISTracer Tracer = IBISTracer.getTracer(SMIMEInputConfigurationPanel.class);

   private DialogGroupPanel keyStorePanel;
   
   /**
    * Null until a key store is uploaded or set; validatePanel reads keys from it.
    */
   private KeyStore keyStore;

   private CheckBoxedGroupPanel decryptPanel;

   /**
    * Decryption and verification use separate models because setKeyStore puts different subsets of
    * aliases into each.
    */
   private DefaultComboBoxModel<String> decryptAliasModel;

   private IBISJComboBox decryptAlias;

   private IBISJPasswordField decryptPassword;

   private CheckBoxedGroupPanel verifyPanel;

   private DefaultComboBoxModel<String> verifyAliasModel;

   private IBISJComboBox verifyAlias;

   public SMIMEInputConfigurationPanel() {
      super();

      initKeyStorePanel();
      initCryptPanel();
      initSignPanel();
   }

   private void initKeyStorePanel() {
      keyStorePanel = new DialogGroupPanel(getLangString("smime.keystore.title"));
      IBISJButton upload = IBISComponentFactory.createButton(getLangString("smime.keystore.upload")).withName("Upload");
      // The listener uses decryptAlias and verifyAlias, which the constructor creates after this
      // method, but it can only run on a click after construction.
      upload.addActionListener(new ActionListener() {

         public void actionPerformed(final ActionEvent e) {
            try {
               // Uses the output panel's shared file loader; null means the file dialog was
               // cancelled and nothing changes.
               byte[] data = SMIMEOutputConfigurationPanel.loadFile(SMIMEInputConfigurationPanel.this);
               if (data == null) {
                  return;
               }
               KeyStoreHelper importer = new KeyStoreHelper(data);
               importer.startImport();
               KeyStore ks = importer.getKeyStore();
               // A null key store means KeyStoreHelper could not read the data, so the user sees
               // an error and the current key store stays.
               if (ks == null) {
                  IBISMessage.getInstance().showError(SMIMEInputConfigurationPanel.this, getLangString("ssl.dialog.error.invalid.data"));
                  return;
               }
               // Resets both groups and refills both lists before the importer's alias is
               // preselected below.
               setKeyStore(ks);
               if (importer.getUsedAlias() != null) {
                  decryptAlias.setSelectedItem(importer.getUsedAlias());
                  verifyAlias.setSelectedItem(importer.getUsedAlias());
               }
            } catch (Throwable t) {
               // Any failure, including a KeyStoreException from setKeyStore, is shown to the user
               // instead of escaping the event handler.
               IBISMessage.getInstance().showError(SMIMEInputConfigurationPanel.this, t);
            }
         }
      });
      keyStorePanel.addAsRow(createKeepPreferredSizePane(upload));
      addAsRow(keyStorePanel);
      
   }

   private void initCryptPanel() {
      decryptPanel = new CheckBoxedGroupPanel(getLangString("smime.decrypt.title")) {
         @Override
         public String getComponentName() {
            return "SMIMEDecryption";
         }
      };
      decryptPanel.addItemListener(new ItemListener() {

         public void itemStateChanged(ItemEvent e) {
            // Ticking or clearing the group checkbox enables or disables the alias and password
            // fields.
            decryptPanel.setContentEnabledOrDisabled();
         }
      });
      decryptAliasModel = new DefaultComboBoxModel<>();
      decryptAlias = (IBISJComboBox) IBISComponentFactory.createComboBox(decryptAliasModel).withName("DecryptAlias");
      decryptPassword = IBISComponentFactory.createPasswordField().withName("DecryptPassword");
      decryptPanel.addAsRow("smime.keystore.alias", createBoxLayoutPanel(new Component[] { decryptAlias, new IBISJLabel(getLangString("smime.keystore.password")), decryptPassword }));
      // The group starts disabled; setKeyStore enables its checkbox once the key store has a key
      // entry.
      decryptPanel.setEnabled(false);
      decryptPanel.setContentEnabled(false);
      addAsRow(decryptPanel);
   }

   private void initSignPanel() {

      verifyPanel = new CheckBoxedGroupPanel(getLangString("smime.verify.title")) {
         @Override
         public String getComponentName() {
            return "SMIMEVerify";
         }
      };
      verifyPanel.addItemListener(new ItemListener() {

         public void itemStateChanged(ItemEvent e) {
            verifyPanel.setContentEnabledOrDisabled();
         }
      });
      verifyAliasModel = new DefaultComboBoxModel<String>();
      verifyAlias = (IBISJComboBox) IBISComponentFactory.createComboBox(verifyAliasModel).withName("VerifyAlias");
      verifyPanel.addAsRow("smime.keystore.alias", createKeepPreferredSizePane(verifyAlias));
      verifyPanel.setEnabled(false);
      verifyPanel.setContentEnabled(false);
      addAsRow(verifyPanel);
   }

   public KeyStore getKeyStore() {
      return keyStore;
   }
   
   /**
    * Both groups are unticked and their checkboxes disabled on every call, so earlier choices
    * never survive a new key store; with null the old alias lists stay but cannot be selected.
    * Example: a store with one key entry holding an X.509 certificate and one certificate-only
    * entry gives one decryption alias and two verification aliases, so both checkboxes are enabled
    * but unticked.
    */
   public void setKeyStore(KeyStore keyStore) throws KeyStoreException {
      Tracer.debug("setKeyStore");
      this.keyStore = keyStore;
      decryptPanel.setSelected(false);
      decryptPanel.setCbEnabled(false);
      verifyPanel.setSelected(false);
      verifyPanel.setCbEnabled(false);
      if (keyStore != null) {
         decryptAliasModel.removeAllElements();
         verifyAliasModel.removeAllElements();
         Enumeration<String> en = keyStore.aliases();
         while (en.hasMoreElements()) {
            String alias = en.nextElement();
            // Key entries are always offered for decryption and, when their certificate is X.509,
            // also for verification.
            if (keyStore.isKeyEntry(alias)) {
               if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                  verifyAliasModel.addElement(alias);
               }
               decryptAliasModel.addElement(alias);
            } else {
               // Entries without a key can only verify, and only with an X.509 certificate.
               if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                  verifyAliasModel.addElement(alias);
               }
            }
         }
         if (decryptAliasModel.getSize() > 0) {
            decryptPanel.setCbEnabled(true);
         }
         if (verifyAliasModel.getSize() > 0) {
            verifyPanel.setCbEnabled(true);
         }
      }
      decryptPanel.repaint();
      verifyPanel.repaint();
   }
   
 /**
  * Checks only when decryption is ticked: getKey must recover the key of the selected alias with
  * the typed password, and any failure, such as a wrong password, adds an error pointing at the
  * password field.
  */
 public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    if (decryptPanel.isSelected()) {
      try {
        keyStore.getKey((String) decryptAlias.getSelectedItem(), decryptPassword.getPassword());
      } catch (Throwable t) {
         Tracer.error(t);
        errors.addError(getLangString("smime.keystore.passwordError"), decryptPassword);
      }
    }
   return errors;
 }

    public CheckBoxedGroupPanel getDecryptPanel() {
        return decryptPanel;
    }

    public String getDecryptAlias() {
        // Null when the list has no selection.
        return (String) decryptAlias.getSelectedItem();
    }

    public void setDecryptAlias(String alias) {
        decryptAlias.setSelectedItem(alias);
    }
    
    public String getDecryptPassword() {
        // Copies the field's characters into a String; an empty field gives an empty string.
        return new String(decryptPassword.getPassword());
    }

    public void setDecryptPassword(String password) {
        decryptPassword.setText(password);
    }
    
    public CheckBoxedGroupPanel getVerifyPanel() {
        return verifyPanel;
    }

    public String getVerifyAlias() {
        return (String) verifyAlias.getSelectedItem();
    }

    public void setVerifyAlias(String alias) {
        verifyAlias.setSelectedItem(alias);
    }
   
}

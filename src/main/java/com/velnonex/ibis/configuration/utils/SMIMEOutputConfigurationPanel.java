/*
 * Builds the dialog panel for S/MIME settings of outgoing messages in the same pattern as the
 * input panel: an uploaded file becomes a KeyStore and setKeyStore fills two alias lists,
 * certificates for encryption and key entries for signing, each in a checkbox group that opens
 * only when its list is not empty. Encryption also picks an algorithm from
 * MIMEUtils.ENCRYPTION_ALGORITHMS, and signing picks a key password and a MIC algorithm.
 * validatePanel proves the signing password by reading the private key. The static loadFile reads
 * a user-chosen file into memory and is shared with the input panel.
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
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.mime.MIMEUtils;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;

public class SMIMEOutputConfigurationPanel extends DialogPanel {

   private static final IBISTracer TRACER = IBISTracer.getTracer(SMIMEOutputConfigurationPanel.class);

   private KeyStore keyStore;

   private CheckBoxedGroupPanel cryptPanel;

   private DefaultComboBoxModel<String> cryptAliasModel;

   /**
    * Typed with String so the alias getters need no cast, unlike the raw algorithm combos.
    */
   private IBISJComboBox<String> cryptAlias;

   private IBISJComboBox cryptAlg;

   private CheckBoxedGroupPanel signPanel;

   private DefaultComboBoxModel<String> signAliasModel;

   private IBISJComboBox<String> signAlias;

   private IBISJPasswordField signPassword;

   private IBISJComboBox signMicAlg;

   public SMIMEOutputConfigurationPanel() {
      super();
      initKeyStorePanel();
      initCryptPanel();
      initSignPanel();
   }

   private void initKeyStorePanel() {
      DialogGroupPanel keyStorePanel = new DialogGroupPanel(getLangString("smime.keystore.title"));
      IBISJButton upload = IBISComponentFactory.createButton(getLangString("smime.keystore.upload")).withName("Upload");
      // Inside the lambda this is the panel itself, so it serves as the dialog parent and the
      // owner of error messages.
      upload.addActionListener(e -> {

         try {
            byte[] data = loadFile(this);
            if (data == null) {
               return;
            }
            KeyStoreHelper importer = new KeyStoreHelper(data);
            importer.startImport();
            KeyStore ks = importer.getKeyStore();
            // A null key store means KeyStoreHelper did not recognize the data, so nothing changes
            // beyond the error message.
            if (ks == null) {
               IBISMessage.getInstance().showError(this, getLangString("ssl.dialog.error.invalid.data"));
               return;
            }
            // Clears both lists and selections, so the importer's alias and key password are
            // applied afterwards.
            setKeyStore(ks);
            if (importer.getUsedAlias() != null) {
               cryptAlias.setSelectedItem(importer.getUsedAlias());
               signAlias.setSelectedItem(importer.getUsedAlias());
            }
            // When the importer reports a key password it goes straight into the signing password
            // field, ready for validatePanel.
            if (importer.getUsedSecKey() != null) {
               signPassword.setText(importer.getUsedSecKey());
            }

         } catch (Throwable t) {
            // Any failure, including an IOException from loadFile, is shown to the user rather
            // than thrown from the event handler.
            IBISMessage.getInstance().showError(this, t);
         }
      });
      keyStorePanel.addAsRow(createKeepPreferredSizePane(upload));
      addAsRow(keyStorePanel);

   }

   private void initCryptPanel() {
      this.cryptPanel = new CheckBoxedGroupPanel(getLangString("smime.crypt.title")) {
         @Override
         public String getComponentName() {
            return "SMIMEEncryption";
         }
      };
      cryptPanel.addItemListener(e -> {
         cryptPanel.setContentEnabledOrDisabled();
      });
      cryptAliasModel = new DefaultComboBoxModel<>();
      cryptAlias = IBISComponentFactory.createComboBox(cryptAliasModel).withName("CryptAlias");
      cryptPanel.addAsRow("smime.keystore.alias", createKeepPreferredSizePane(cryptAlias));
      // The raw combo is cast; getCryptAlgorithm casts each selection back to String.
      cryptAlg = (IBISJComboBox) IBISComponentFactory.createComboBox(MIMEUtils.ENCRYPTION_ALGORITHMS).withName("CryptAlg");

      cryptPanel.addAsRow("smime.crypt.alg", createKeepPreferredSizePane(cryptAlg));
      // Checkbox and content start disabled until setKeyStore finds an alias for encryption.
      cryptPanel.setCbEnabled(false);
      cryptPanel.setContentEnabled(false);
      addAsRow(cryptPanel);
   }

   private void initSignPanel() {
      this.signPanel = new CheckBoxedGroupPanel(getLangString("smime.sign.title")) {
         @Override
         public String getComponentName() {
            return "SMIMESign";
         }
      };
      signPanel.addItemListener(e -> {
         signPanel.setContentEnabledOrDisabled();
      });
      signAliasModel = new DefaultComboBoxModel<>();
      signAlias = IBISComponentFactory.createComboBox(signAliasModel).withName("SignAlias");
      signPassword = IBISComponentFactory.createPasswordField().withName("SignPassword");
      signPanel.addAsRow("smime.keystore.alias", createBoxLayoutPanel(new Component[] { signAlias, new IBISJLabel(getLangString("smime.keystore.password")), signPassword }));

      // The MIC algorithm is one of these two names.
      signMicAlg = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] { "SHA-1", "MD5" }).withName("SignMicAlg");
      signPanel.addAsRow("smime.sign.micalg", createKeepPreferredSizePane(signMicAlg));
      signPanel.setCbEnabled(false);
      signPanel.setContentEnabled(false);
      addAsRow(signPanel);
   }

   public KeyStore getKeyStore() {
      return keyStore;
   }

   /**
    * Every call unticks both groups and disables their checkboxes before refilling the lists, and
    * a null store leaves the old lists unreachable. Example: an RSA key entry goes to both lists,
    * a DSA key entry only to signing, an RSA certificate-only entry only to encryption, and a DSA
    * certificate-only entry to neither.
    */
   public void setKeyStore(KeyStore keyStore) throws KeyStoreException {
      TRACER.debug("setKeyStore");
      this.keyStore = keyStore;
      cryptPanel.setSelected(false);
      cryptPanel.setCbEnabled(false);
      signPanel.setSelected(false);
      signPanel.setCbEnabled(false);
      if (keyStore != null) {
         cryptAliasModel.removeAllElements();
         signAliasModel.removeAllElements();
         Enumeration<String> en = keyStore.aliases();
         while (en.hasMoreElements()) {
            String alias = en.nextElement();
            if (keyStore.isKeyEntry(alias)) {
               if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                  Certificate cert = keyStore.getCertificate(alias);
                  PublicKey pk = cert.getPublicKey();
                  // Lower-casing makes the test case-insensitive, so any algorithm name containing
                  // dsa, such as DSA or ECDSA, is kept out of the encryption list while RSA
                  // passes.
                  if (pk.getAlgorithm().toLowerCase().indexOf("dsa") == -1) {
                     cryptAliasModel.addElement(alias);
                  }
               }
               // Every key entry can sign, whatever its certificate type.
               signAliasModel.addElement(alias);
            } else {
               if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                  Certificate cert = keyStore.getCertificate(alias);
                  PublicKey pk = cert.getPublicKey();
                  if (pk.getAlgorithm().toLowerCase().indexOf("dsa") == -1) {
                     cryptAliasModel.addElement(alias);
                  }
               }
            }
         }
         // A checkbox is enabled only when its list has at least one alias.
         if (cryptAliasModel.getSize() > 0) {
            cryptPanel.setCbEnabled(true);
         }
         if (signAliasModel.getSize() > 0) {
            signPanel.setCbEnabled(true);
         }
      }
      cryptPanel.repaint();
      signPanel.repaint();
   }

   /**
    * Checks only when signing is ticked: getKey must recover the selected alias's key with the
    * typed password, and a failure, such as a wrong password, adds an error at the password field.
    */
   public WizardErrors validatePanel() {
      WizardErrors errors = new WizardErrors();
      if (signPanel.isSelected()) {
         try {
            keyStore.getKey(signAlias.getSelectedItem(), signPassword.getPassword());
         } catch (Exception t) {
            TRACER.error(t);
            errors.addError(getLangString("smime.keystore.passwordError"), signPassword);
         }
      }
      return errors;
   }

   public CheckBoxedGroupPanel getCryptPanel() {
      return cryptPanel;
   }

   public String getCryptAlias() {
      // Null when the list has no selection.
      return cryptAlias.getSelectedItem();
   }

   public void setCryptAlias(String alias) {
      cryptAlias.setSelectedItem(alias);
   }

   public String getCryptAlgorithm() {
      return (String) cryptAlg.getSelectedItem();
   }

   public void setCryptAlgorithm(String alg) {
      cryptAlg.setSelectedItem(alg);
   }

   public CheckBoxedGroupPanel getSignPanel() {
      return signPanel;
   }

   public String getSignAlias() {
      return signAlias.getSelectedItem();
   }

   public void setSignAlias(String alias) {
      signAlias.setSelectedItem(alias);
   }

   public String getSignPassword() {
      // An empty field gives an empty string.
      return new String(signPassword.getPassword());
   }

   public void setSignPassword(String password) {
      signPassword.setText(password);
   }

   public String getSignMICAlg() {
      return (String) signMicAlg.getSelectedItem();
   }

   public void setSignMICAlg(String micAlg) {
      signMicAlg.setSelectedItem(micAlg);
   }

   /**
    * Opens a file chooser over parent and returns the whole chosen file as bytes, or null when the
    * user cancels; read errors propagate as IOException to the caller, and both upload handlers
    * catch them.
    */
   public static byte[] loadFile(Component parent) throws IOException {
      IBISFileChooser fileChooser = new IBISFileChooser();
      fileChooser.setKeepSize(false);
      // 1: the dialog was cancelled
      if (fileChooser.showOpenDialog(parent) == JFileChooser.CANCEL_OPTION) {
         return null;
      }
      FileInputStream fi = null;
      try {
         fi = new FileInputStream(fileChooser.getSelectedFile().getAbsolutePath());
         FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
         // Copies the whole file into the in-memory buffer.
         IBISPluginStreamUtils.readStream(fi, bos);
         fi.close();
         return bos.toByteArray();
      } finally {
         // Closes the stream here as well, so it is also released when reading throws.
         FileUtil.close(fi);
      }
   }

}

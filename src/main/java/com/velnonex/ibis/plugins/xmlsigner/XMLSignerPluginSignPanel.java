/*
 * Builds the wizard page for signing XML: the user picks a signature algorithm, hash algorithm and
 * key type, then imports a PEM private key plus either a public key or an X.509 certificate from
 * files. Each import parses the file through a key handler, checks it against the selected
 * algorithm and, only on success, shows the raw file text in a read-only area. The shared text
 * areas, the passphrase and two key-type flags are the page's state: validatePanel checks the
 * areas for missing input, savePanel encodes them into a new plugin model, and prepareComponents
 * restores them from stored module properties. initializePanel must run first, because it creates
 * the combo boxes and the certificate validity label that the other methods use.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

public class XMLSignerPluginSignPanel extends ModuleEditorWizardBasePanel {

  /**
   * Default-constructed model used only for its key-type list, key-type constants and method
   * lookup maps; the saved settings go into a separate model built in savePanel.
   */
  private XMLSignerPluginModel pluginModel = new XMLSignerPluginModel();

  private static final IBISTracer TRACER = IBISTracer.getTracer(XMLSignerPluginSignPanel.class);

  private IBISJComboBox<XMLSignerRSADSAHashAlgo> hashAlgorithm;

  private IBISJComboBox<XMLSignerSignatureAlgo> signatureAlgorithm;

  /**
   * Resource bundle behind both getLangString overrides; it is assigned in the constructor before
   * any text lookup.
   */
  private final transient ResourceManager bundle;

  /**
   * Read-only areas that hold the raw text of the imported key files; validatePanel checks their
   * text and savePanel encodes it.
   */
  private final IBISJTextArea privateKey = 
          IBISComponentFactory.createTabTextArea(10).withName("Info");

  private final IBISJTextArea publicKey = 
          IBISComponentFactory.createTabTextArea(10).withName("Info");

  private final IBISJTextArea x509CertificateKey = 
          IBISComponentFactory.createTabTextArea(10).withName("info");

  /**
   * Passphrase for an encrypted private key; cleared at the start of each private key import,
   * restored by prepareComponents and saved with the other settings.
   */
  private String encryptionKey = "";

  private IBISJComboBox<Object> signatureKeyType;

  /**
   * Wrappers that the key-type listener shows or hides: the private key panel stays visible, while
   * the public key and certificate panels swap.
   */
  private DialogPanel privateKeyPanel = new DialogPanel();
  private DialogPanel publicKeyPanel = new DialogPanel();
  private DialogPanel x509CertificateKeyPanel = new DialogPanel();

  /**
   * Created in createX509CertificateKeyPanel, so it is null until initializePanel has run; the
   * listeners and prepareComponents write to it.
   */
  private IBISJLabel x509CertKeyValidity;

  /**
   * Bundle key reused as the private key button label, the file chooser title and the passphrase
   * dialog title.
   */
  private static final String XML_SIGN_DIGEST_PRIVATE_KEY = "XMLSignDialogEncryptPrivateKey";

  /**
   * Exactly one of these flags is true; the key-type listener keeps them in step with the combo
   * box, and savePanel stores both.
   */
  private boolean isPrivatePublicKey = true;
  private boolean isX509CertificateKey = false;

  public XMLSignerPluginSignPanel() {
    // The bundle has to be assigned before setTitle, because getLangString reads it.
    this.bundle = ResourceManager.getInstance(XMLSignerPluginSignPanel.class, "bundle");
    setTitle(getLangString("XMLSignDialogTitle"));
  }

  /**
   * Puts the algorithm group first, then the three key panels, each built from a button row above
   * a scrolling view of the key text.
   */
  @Override
  public void initializePanel() {
    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createHashingAlgorithmList());
    this.privateKeyPanel.addAsRow(createPrivateKeyPanel());
    this.privateKeyPanel.addAsRow(createPrivateKeyViewPanel());
    this.publicKeyPanel.addAsRow(createPublicKeyPanel());
    this.publicKeyPanel.addAsRow(createPublicKeyViewPanel());
    this.x509CertificateKeyPanel.addAsRow(createX509CertificateKeyPanel());
    this.x509CertificateKeyPanel.addAsRow(createX509CertificateViewPanel());
    wizardPanel.addAsRow(privateKeyPanel);
    wizardPanel.addAsRow(publicKeyPanel);
    wizardPanel.addAsRow(x509CertificateKeyPanel);
    addCentered(wizardPanel);
  }

  private JComponent createHashingAlgorithmList() {
    // Builds the three combo boxes and the yellow SHA1 warning, and wires the listeners that keep
    // the hash list, the visible panels and the key texts consistent.
    DialogGroupPanel signAlgoPanel = new DialogGroupPanel(getLangString("XMLSignerDialogSignXML"));
    JTextArea warningMultilineLabel = new JTextArea();

    signatureAlgorithm = IBISComponentFactory.createComboBox(
                    XMLSignerSignatureAlgo.values()).withName("SignatureAlgorithm");
    signatureAlgorithm.setEnabled(true);
    signatureAlgorithm.setSelectedItem(XMLSignerSignatureAlgo.RSA);
    hashAlgorithm = IBISComponentFactory.createComboBox(
            XMLSignerRSADSAHashAlgo.values()).withName("HashAlgorithm");
    hashAlgorithm.setEnabled(true);
    hashAlgorithm.setSelectedItem(XMLSignerRSADSAHashAlgo.SHA512);
    // A full hash model for RSA and a reduced one for any other algorithm, built once so the
    // listener below can swap between them.
    ComboBoxModel<XMLSignerRSADSAHashAlgo> xmlRSAHashAlgValuesEnum = new DefaultComboBoxModel<>(
            XMLSignerRSADSAHashAlgo.values());
    // The reduced list keeps each entry whose RSA hash type equals that of SHA1, plus SHA256.
    List<XMLSignerRSADSAHashAlgo> dsaHashAlgoList = XMLSignerRSADSAHashAlgo.stream()
            .filter(algo -> algo.getRsaHashAlgoType().equals(XMLSignerRSADSAHashAlgo.SHA1.getRsaHashAlgoType()) ||
                    algo.equals(XMLSignerRSADSAHashAlgo.SHA256)).collect(Collectors.toList());
    ComboBoxModel<XMLSignerRSADSAHashAlgo> xmlDSAHashAlgValuesEnum = new DefaultComboBoxModel<>(
            dsaHashAlgoList.toArray(new XMLSignerRSADSAHashAlgo[dsaHashAlgoList.size()]));
    // The key-type choices are the model's list minus the "Public Key" entry, so signing offers
    // only a key pair or a certificate.
    signatureKeyType = IBISComponentFactory.createComboBox(
            this.pluginModel.getXmlSignatureKeyTypeList().stream().filter(type -> !"Public Key".equals(type)).toArray())
            .withName("SignatureType");
    signatureKeyType.setEnabled(true);
    signatureKeyType.setSelectedItem(this.pluginModel.getXmlPrivatePublicKeyConst());
    // Initial visibility matches the default key-pair selection; the certificate panel appears
    // only once a certificate type is chosen.
    this.privateKeyPanel.setVisible(true);
    this.publicKeyPanel.setVisible(true);
    this.x509CertificateKeyPanel.setVisible(false);
    // Imports compare keys with the selected signature algorithm, so changing it swaps the hash
    // model and clears every loaded key and the validity label, forcing a re-import.
    signatureAlgorithm.addActionListener((e) -> {
      if (XMLSignerSignatureAlgo.RSA.equals(signatureAlgorithm.getSelectedItem())) {
        // With RSA the hash resets to SHA512; otherwise it falls back to SHA256 from the reduced
        // list.
        hashAlgorithm.setModel(xmlRSAHashAlgValuesEnum);
        hashAlgorithm.setSelectedItem(XMLSignerRSADSAHashAlgo.SHA512);
      } else {
        hashAlgorithm.setModel(xmlDSAHashAlgValuesEnum);
        hashAlgorithm.setSelectedItem(XMLSignerRSADSAHashAlgo.SHA256);
        x509CertificateKey.setText("");
        x509CertKeyValidity.setText("");
      }
      warningMultilineLabel.setVisible(false);
      privateKey.setText("");
      publicKey.setText("");
      x509CertificateKey.setText("");
      x509CertKeyValidity.setText("");
    });
    TRACER.debug("Signature Key type: " + signatureKeyType.getSelectedItem());
    // A certificate type shows the private key and certificate panels; anything else shows the
    // private and public key panels. The flags follow the choice and all key texts are cleared.
    signatureKeyType.addActionListener((e) -> {
      TRACER.debug("Signature Key type: " + signatureKeyType.getSelectedItem());
      if (this.pluginModel.getXmlX509CertificateConst().equals(signatureKeyType.getSelectedItem())) {
        this.publicKeyPanel.setVisible(false);
        this.privateKeyPanel.setVisible(true);
        this.x509CertificateKeyPanel.setVisible(true);
        this.isX509CertificateKey = true;
        this.isPrivatePublicKey = false;
      } else {
        this.publicKeyPanel.setVisible(true);
        this.privateKeyPanel.setVisible(true);
        this.x509CertificateKeyPanel.setVisible(false);
        this.isX509CertificateKey = false;
        this.isPrivatePublicKey = true;
      }
      // Refreshes the warning here as well, since the hash item listener fires only when the hash
      // selection changes.
      warningMultilineLabel.setVisible(hashAlgorithm.getSelectedItemString().equalsIgnoreCase("SHA1"));
      privateKey.setText("");
      publicKey.setText("");
      x509CertificateKey.setText("");
      x509CertKeyValidity.setText("");
    });
    JComponent signatureInfoButton = (JComponent) IBISComponentFactory.createInfoButtonWithBalloonTip(
            getLangString("XMLSignDialog.SignAlgorithm.Combo.Info")).withName("InfoButton.mySignatureDescription");
    signAlgoPanel.addAsRow(new JLabel(getLangString("XMLSignDialogSignAlgorithm")),
            new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(signatureAlgorithm)),
            new DlgCellFixed(signatureInfoButton));
    signAlgoPanel.addAsRow(new JLabel(getLangString("XMLSignDialogHashAlgorithm")),
            DialogPanel.createKeepPreferredSizePane(hashAlgorithm));
    signAlgoPanel.addAsRow(new JLabel(getLangString("XMLSignDialogSignatureType")),
            DialogPanel.createKeepPreferredSizePane(signatureKeyType));
    warningMultilineLabel.setText(getLangString("XMLSignDialog.HashAlgorithm.SHA1.Info"));
    signAlgoPanel.addAsRow(warningMultilineLabel);
    warningMultilineLabel.setVisible(false);
    warningMultilineLabel.setBackground(Color.yellow);
    warningMultilineLabel.setOpaque(true);
    warningMultilineLabel.setLineWrap(true);
    // The fixed preferred size with line wrapping makes the warning text wrap in the dialog rather
    // than widen it.
    warningMultilineLabel.setPreferredSize(new Dimension(40, 50));
    // Shows the warning whenever the selected hash's string equals SHA1, ignoring case; the
    // listener stays attached when the list model is swapped.
    hashAlgorithm.addItemListener((e) -> warningMultilineLabel.setVisible(
            hashAlgorithm.getSelectedItemString().equalsIgnoreCase("SHA1")));
    return signAlgoPanel;
  }

  private IBISJPanel getDialogGroupPanel() {
    // Border layout with 5-pixel gaps; callers put the button at "West" and the validity label at
    // "Center".
    return new IBISJPanel(new BorderLayout(5, 5));
  }

  private IBISJPanel createPrivateKeyPanel() {
    IBISJPanel privateKeyAddButtonPanel = getDialogGroupPanel();
    IBISJButton addPrivateKeyButton = IBISComponentFactory.createButton(getLangString(
            XML_SIGN_DIGEST_PRIVATE_KEY)).withName("AddPrivateKey");
    // The button only starts the import; all checks and messages live in importPrivateKey.
    addPrivateKeyButton.addActionListener((e) -> importPrivateKey());
    privateKeyAddButtonPanel.add(addPrivateKeyButton, "West");
    return privateKeyAddButtonPanel;
  }

  private DialogGroupPanel createPrivateKeyViewPanel() {
    DialogGroupPanel privateKeyTextLabel = new DialogGroupPanel(getLangString("XMLSignDialogPrivateKeyData"),
            new BorderLayout(5, 5), false);
    this.privateKey.setEditable(false);
    privateKeyTextLabel.add(ScrollPaneFactory.createScrollPane(this.privateKey), "Center");
    return privateKeyTextLabel;
  }

  private IBISJPanel createPublicKeyPanel() {
    IBISJPanel publicKeyAddButtonPanel = getDialogGroupPanel();
    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString(
            "XMLSignCheckDialogAddPublicKey")).withName("AddPublicKey");
    addPublicKeyButton.addActionListener((e) -> importPublicKey());
    publicKeyAddButtonPanel.add(addPublicKeyButton, "West");
    return publicKeyAddButtonPanel;
  }

  private DialogGroupPanel createPublicKeyViewPanel() {
    DialogGroupPanel publicKeyTextLabel = new DialogGroupPanel(getLangString("XMLSignDialogPublicKeyData"),
            new BorderLayout(5, 5), false);
    this.publicKey.setEditable(false);
    publicKeyTextLabel.add(ScrollPaneFactory.createScrollPane(this.publicKey), "Center");
    return publicKeyTextLabel;
  }

  private IBISJPanel createX509CertificateKeyPanel() {
    IBISJPanel x509CertificateKeyAddButtonPanel = getDialogGroupPanel();
    IBISJButton x509CertificateKeyAddButton = IBISComponentFactory.createButton(getLangString(
            "XMLSignCheckDialogAddX509Key")).withName("AddX509Certificate");
    x509CertKeyValidity = new IBISJLabel("");
    // The validity label goes to the import method so the handler can write the certificate's
    // validity dates into it.
    x509CertificateKeyAddButton.addActionListener((e) -> importX509CertificateKey(x509CertKeyValidity));
    x509CertificateKeyAddButtonPanel.add(x509CertificateKeyAddButton, "West");
    x509CertificateKeyAddButtonPanel.add(x509CertKeyValidity, "Center");
    return x509CertificateKeyAddButtonPanel;
  }

  private DialogGroupPanel createX509CertificateViewPanel() {
    DialogGroupPanel x509CertificateKeyTextLabel = new DialogGroupPanel(getLangString("XMLSignDialogX509KeyData"),
            new BorderLayout(5, 5), false);
    this.x509CertificateKey.setEditable(false);
    x509CertificateKeyTextLabel.add(ScrollPaneFactory.createScrollPane(this.x509CertificateKey), "Center");
    return x509CertificateKeyTextLabel;
  }

  private void importPrivateKey() {
    // Offers a .pem filter and keeps the all-files filter as well.
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString(XML_SIGN_DIGEST_PRIVATE_KEY));
    FileNameExtensionFilter pemFilter = new FileNameExtensionFilter(getLangString("XMLPrivateKeyFileFilter"), new String[]{"pem"});
    fileChooser.addChoosableFileFilter(pemFilter);
    fileChooser.setAcceptAllFileFilterUsed(true);
    // Only an explicit cancel returns early; any other chooser result goes on to read the selected
    // file.
    if(fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) return;

    privateKey.setText("");
    // Clears the old text and passphrase first, so a failed import leaves nothing stale that
    // validatePanel would accept.
    this.encryptionKey = "";
    File selectedFile = fileChooser.getSelectedFile();
    try {
      byte[] keyBytes = Files.readAllBytes(selectedFile.toPath());
      XMLSignerPrivateKeyHandler privateKeyHandler = new XMLSignerPrivateKeyHandler();
      // The handler decides from the file bytes and the key-type string whether the key is
      // encrypted; only then is a passphrase requested.
      boolean isEncryptedKeyPair = privateKeyHandler.isEncryptedKeyPair(keyBytes,
              String.valueOf(signatureKeyType.getSelectedItem()));

      if(isEncryptedKeyPair) {
        this.encryptionKey = getEncryptionKey();
      }

      byte[] parsedPrivateKeyBytes = privateKeyHandler.parsePrivateKeyPEMFile(keyBytes, this.encryptionKey,
              String.valueOf(signatureKeyType.getSelectedItem()));
      // An empty parse result is routed to the invalid-key warning by throwing
      // InvalidKeySpecException.
      if (parsedPrivateKeyBytes.length == 0) {
        throw new InvalidKeySpecException();
      }
      PrivateKey privateKeyData = privateKeyHandler.getPrivateKey(this.signatureAlgorithm.getSelectedItemString(),
              parsedPrivateKeyBytes);

      // The key's own algorithm must equal the selected one: a DSA key chosen while RSA is
      // selected is rejected with the invalid-key warning.
      if (!this.signatureAlgorithm.getSelectedItemString().equals(privateKeyData.getAlgorithm())) {
        throw new InvalidKeySpecException();
      }

      // Stores the original file text, not the parsed bytes, decoded with the platform default
      // charset.
      this.privateKey.setText(new String(keyBytes));
    } catch (ClassCastException | InvalidKeySpecException ik) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidPrivateKey"), "Hint");
    } catch (NoSuchAlgorithmException ex) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignInvalidSigningAlgorithm"), "Hint");
    } catch (Exception e) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignaturePrivateKeyImportFailed"), "Hint");
    }
  }

  /**
   * Get Encryption key
   */
  protected String getEncryptionKey() {
    // Returns an empty passphrase unless the user confirms; the empty string then goes to the PEM
    // parser.
    String keyPass = "";
    EncryptedKeyPanel encryptedKeyPanel = new EncryptedKeyPanel();
    encryptedKeyPanel.setSize(new Dimension(240, 180));
    // Option type 2 is OK_CANCEL_OPTION and message type -1 is PLAIN_MESSAGE; the dialog is
    // centred on the parent's first child.
    int option = JOptionPane.showConfirmDialog(this.getParent().getComponent(0),
            encryptedKeyPanel, getLangString(XML_SIGN_DIGEST_PRIVATE_KEY),
            2, -1);
    // 0 is OK_OPTION; cancel or closing the dialog keeps the empty passphrase.
    if(option == 0) {
      keyPass = String.valueOf(encryptedKeyPanel.getPassword());
    }
    return keyPass;
  }

  private void importPublicKey() {
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("XMLSignDialogEncryptKeyData"));
    FileNameExtensionFilter pemFilter = new FileNameExtensionFilter(getLangString("XMLPublicKeyFileFilter"), new String[]{"pem"});
    fileChooser.addChoosableFileFilter(pemFilter);
    fileChooser.setAcceptAllFileFilterUsed(true);
    if(fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) return;

    this.publicKey.setText("");
    File selectedFile = fileChooser.getSelectedFile();
    try {
      // Only read errors reach the catch below; an empty parse result shows the invalid-key hint
      // and leaves the area empty.
      byte[] keyBytes = Files.readAllBytes(selectedFile.toPath());
      XMLSignerPublicKeyHandler xmlSignerPublicKeyHandler = new XMLSignerPublicKeyHandler();
      byte[] parsedBytes = xmlSignerPublicKeyHandler.parsePublicPEMFile(keyBytes);
      if(parsedBytes.length == 0) {
        IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidPublicKey"), "Hint");
        return;
      }
      this.publicKey.setText(new String(keyBytes));
    } catch (IOException ioe) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignaturePublicKeyImportFailed"), "Hint");
    }
  }

  private void importX509CertificateKey(IBISJLabel x509CertKeyValidity) {
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("XMLSignCheckDialogAddX509Key"));
    // Certificates may come as .pem, .cer or .crt, and the all-files filter stays available.
    FileNameExtensionFilter x509CertFileFilter = new FileNameExtensionFilter(getLangString("X509CertificateFileFilter"),
            new String[]{"pem", "cer", "crt"});
    fileChooser.addChoosableFileFilter(x509CertFileFilter);
    fileChooser.setAcceptAllFileFilterUsed(true);
    if(fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) return;

    this.x509CertificateKey.setText("");
    // Clears the text and the validity label before parsing, so any rejected file leaves both
    // empty.
    x509CertKeyValidity.setText("");
    File selectedFile = fileChooser.getSelectedFile();
    try {
      byte[] keyBytes = Files.readAllBytes(selectedFile.toPath());
      XMLSignerX509CertificateKeyHandler x509CertificateKeyHandler = new XMLSignerX509CertificateKeyHandler();
      byte[] parsedBytes = x509CertificateKeyHandler.parseX509PEMFile(keyBytes);
      if(parsedBytes.length == 0) {
        IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidX509CertificateKey"), "Hint");
        return;
      }
      List<X509Certificate> x509CertificateList = x509CertificateKeyHandler.getX509CertKey(keyBytes);
      // The first certificate in the file is the one checked and dated; the whole list is used for
      // path validation.
      X509Certificate clientX509Certificate = x509CertificateList.get(0);
      // Substring match on the signature algorithm name: "SHA256withRSA" passes when RSA is
      // selected, but a DSA-signed certificate does not.
      if (!clientX509Certificate.getSigAlgName().contains(this.signatureAlgorithm.getSelectedItemString())) {
        IBISMessage.getInstance().showWarning(getLangString("X509CertificateAlgoMismatch"), "Hint");
        return;
      }
      // When validateCertPath returns true, the import stops before the validity date and the text
      // are set, so the certificate area stays empty.
      if(x509CertificateKeyHandler.validateCertPath(x509CertificateList)) return;
      x509CertificateKeyHandler.setValidityDate(clientX509Certificate, x509CertKeyValidity);
      this.x509CertificateKey.setText(new String(keyBytes));
    } catch (IOException ioe) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignatureX509CertificateKeyImportFailed"), "Hint");
    } catch (CertificateException e) {
      IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidX509CertificateKey"), "Hint");
    }
  }

  void updateSignPanel() {
    // Re-applies read-only mode on every preparation, so the key areas can only be filled through
    // the import buttons.
    this.privateKey.setEditable(false);
    this.publicKey.setEditable(false);
    this.x509CertificateKey.setEditable(false);
  }

  @Override
  public void prepareComponents() {
    updateSignPanel();
    // Wraps the stored module properties; settings are restored only when they are marked as XML
    // signing.
    XMLSignerPluginModel model = new XMLSignerPluginModel(getModel());
    if(model.isSignXML()) {
      // Selecting combo items runs their action listeners, which clear the key texts and validity
      // label, so those values are restored only after all three selections.
      this.signatureAlgorithm.setSelectedItem(model.getXmlSignatureAlgo());
      this.hashAlgorithm.setSelectedItem(model.getXmlHashingAlgo());
      this.signatureKeyType.setSelectedItem(model.getXmlSignKeyType());
      this.x509CertKeyValidity.setText(model.getXmlX509KeyValidity());
      this.privateKey.setText(model.getXmlPrivateKey());
      this.publicKey.setText(model.getXmlPublicKey());
      this.x509CertificateKey.setText(model.getXmlX509Key());
      this.encryptionKey = model.getEncryptionKey();
    }
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // A certificate key type needs a private key and a certificate; any other type needs a private
    // key and a public key. Each missing text adds its own error.
    if(this.pluginModel.getXmlX509CertificateConst().equals(signatureKeyType.getSelectedItem())) {
      if(StringUtil.isNotSet(this.privateKey.getText())) {
        errors.addError(getLangString("XMLSignDialogPrivateKeyMissing"));
      }
      if(StringUtil.isNotSet(this.x509CertificateKey.getText())) {
        errors.addError(getLangString("XMLSignDialogX509CertKeyMissing"));
      }
    } else {
      if(StringUtil.isNotSet(this.privateKey.getText())) {
        errors.addError(getLangString("XMLSignDialogPrivateKeyMissing"));
      }
      if(StringUtil.isNotSet(this.publicKey.getText())) {
        errors.addError(getLangString("XMLSignDialogPublicKeyMissing"));
      }
    }

    return errors;
  }

  @Override
  public void savePanel() {
    try {
      // All three texts are encoded, including the one unused by the chosen key type, which is
      // then empty.
      byte[] encodedPrivateKey = Encoder.encode(this.privateKey.getText().getBytes());
      byte[] encodedPublicKey = Encoder.encode(this.publicKey.getText().getBytes());
      byte[] encodedX509CertKey =  Encoder.encode(this.x509CertificateKey.getText().getBytes());

      // Method strings come from the plugin model's maps: the hash key is the hash name, and the
      // signature key joins both names, so RSA with SHA512 looks up "RSA_SHA512".
      String hashingAlgorithmMethod = this.pluginModel.getXmlHashingAlgorithmMethodMap()
              .get(hashAlgorithm.getSelectedItem().name());
      String signatureMethod = this.pluginModel.getXmlSignatureMethodMap().get(this.signatureAlgorithm.getSelectedItem()
              .name() + "_" + hashAlgorithm.getSelectedItem().name());
      // A fresh model carries the selections, encoded keys as US-ASCII strings, validity text,
      // passphrase and both flags, and its properties replace the module's before saving.
      XMLSignerPluginModel signerPluginModel = new XMLSignerPluginModel(signatureAlgorithm.getSelectedItem(),
              hashAlgorithm.getSelectedItem(), this.signatureKeyType.getSelectedItemString(), "",
              new String(encodedPrivateKey, StandardCharsets.US_ASCII),
              new String(encodedPublicKey, StandardCharsets.US_ASCII),
              new String(encodedX509CertKey, StandardCharsets.US_ASCII), this.x509CertKeyValidity.getText(),
              this.encryptionKey, true, false, this.isX509CertificateKey, this.isPrivatePublicKey, signatureMethod,
              hashingAlgorithmMethod, XMLSignerPluginMode.SIGN_XML);
      ModulePropertyHandler model = getModel();
      model.setProperties(signerPluginModel.getPropertyHandler());
      model.save();
    } catch (Exception ex) {
      // Failures are only logged; the user sees no message and the module is not saved.
      TRACER.error("savePanel()", ex);
    }
  }

  @Override
  protected String getLangString(String i18nKey) {
    // Plain lookup by key; the overload below formats the message with the given parameters.
    return this.bundle.getString(i18nKey);
  }

  @Override
  protected String getLangString(String i18nKey, Object... params) {
    return this.bundle.getMessage(i18nKey, params);
  }
}

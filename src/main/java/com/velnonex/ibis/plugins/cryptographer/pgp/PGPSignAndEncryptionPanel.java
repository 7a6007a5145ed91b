/*
 * Wizard panel that collects the settings for PGP signing and encryption: hash and cipher names,
 * the MDC flag, armored or binary output, a password, and private and public key text loaded from
 * files. initializePanel must run first, because it creates every component that the prepare,
 * validate and save methods use. savePanel encodes the values into model properties under the same
 * pgp.* keys that signingAndEncryption reads, and setFields decodes them back when pgp.signEncrypt
 * is set. Key files are accepted only when their first OpenPGP packet has the expected tag.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Panel to provide PGP sign and encryption settings
 *
 */
public class PGPSignAndEncryptionPanel extends ModuleEditorWizardBasePanel {

  private final IBISTracer tracer = IBISTracer.getTracer(PGPSignAndEncryptionPanel.class);

  /**
   * Read-only text areas holding the full text of the imported key files; only the import methods
   * and setFields fill them.
   */
  private final IBISJTextArea publicKey = IBISComponentFactory.createTabTextArea(20).withName("Info");
  private final IBISJTextArea privateKey = IBISComponentFactory.createTabTextArea(20).withName("PrivateKey");
  /**
   * Set in initializePanel from the group panel's own checkbox, so its item events toggle the
   * whole group.
   */
  protected IBISJCheckBox signEncryptionButton;
  private IBISJComboBox<String> myAlgorithm;
  private CheckBoxedGroupPanel encryptionPanel;
  private IBISJRadioButton ascii, binary;
  private IBISJCheckBox mdcCheck;
  private IBISJPasswordField password;
  private IBISJComboBox<String> hashAlgorithm;

  /**
   * In new and edit modes the checkbox is forced on and disabled, so validatePanel always checks
   * the inputs and savePanel always writes the settings.
   */
  @Override
  public void prepareElementsForModeNew() {
    super.prepareElementsForModeNew();
    signEncryptionButton.setSelected(true);
    signEncryptionButton.setEnabled(false);
  }

  @Override
  public void prepareElementsForModeEdit() {
    super.prepareElementsForModeEdit();
    signEncryptionButton.setSelected(true);
    signEncryptionButton.setEnabled(false);
    setFields();
  }

  /**
   * View mode only loads the stored values and leaves the checkbox state to setFields.
   */
  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  /**
   * Constructor of the class
   */
  public PGPSignAndEncryptionPanel() {
    super();
    setTitle(getLangString("PGPSignAndEncryptDialogTitle"));
  }

  @Override
  public String getDescription() {
    return getLangString("PGPSignAndEncryptDialogDesc");
  }

  @Override
  public void initializePanel() {
    // The anonymous subclass only overrides the component name used to identify the group panel.
    encryptionPanel = new CheckBoxedGroupPanel(getLangString("PGPSignAndEncryptDialogActivateButton")) {
      @Override
      public String getComponentName() {
        return "ActivateSignAndEncryption";
      }
    };
    signEncryptionButton = encryptionPanel.getCheckBox();
    signEncryptionButton.addItemListener(e -> updateSignEncryptionPanel());

    hashAlgorithm = IBISComponentFactory.createComboBox(PGPProcessor.HASHING_ALGORITHMS)
            .withName("HashAlgorithm");
    hashAlgorithm.setEnabled(true);
    // SHA1 here and CAST5 below are the same defaults setFields falls back on when a property is
    // missing.
    hashAlgorithm.setSelectedItem("SHA1");
    encryptionPanel.addAsRow(new JLabel(getLangString("pgp.sign.alg")),
            DialogPanel.createKeepPreferredSizePane(hashAlgorithm));

    // The combo entries come from PGPProcessor, and a selected name must also be a key in the
    // PGPSignAndEncryption maps, or encryption fails when it is unboxed.
    myAlgorithm = IBISComponentFactory.createComboBox(PGPProcessor.ENCRYPTION_ALGORITHMS)
            .withName("Algorithm");
    myAlgorithm.setEnabled(true);
    myAlgorithm.setSelectedItem("CAST5");
    mdcCheck = IBISComponentFactory.createCheckBox("").withName("mdcCheck");
    mdcCheck.setSelected(false);
    encryptionPanel.addAsRow(new JLabel(getLangString("pgp.crypt.alg")),
            DialogPanel.createKeepPreferredSizePane(myAlgorithm));
    encryptionPanel.addAsRow("PGPEncryptionMDCStatus", mdcCheck, "PGPEncryptionMDCStatusTip");

    IBISJLabel outputMode = IBISComponentFactory.createLabel(getLangString("pgp.sign.outputMode")).withName("outputMode_lbl");
    ascii = IBISComponentFactory.createRadioButton(getLangString("pgp.sign.ascii")).withName("asciiMode");
    ascii.setSelected(true);
    binary = IBISComponentFactory.createRadioButton(getLangString("pgp.sign.binary")).withName("binaryMode");
    // Grouping the radio buttons makes exactly one output mode selected, with ASCII as the initial
    // choice.
    ButtonGroup outputModeGrp = new ButtonGroup();
    outputModeGrp.add(ascii);
    outputModeGrp.add(binary);

    encryptionPanel.addAsRow(outputMode, DialogPanel.createBoxLayoutPanel(new Component[]{ascii, binary}));

    password = new IBISJPasswordField();
    encryptionPanel.addAsRow(new JLabel(getLangString("PGPSignDialogEncryptPassword")), password);
    encryptionPanel.addAsRow(createPrivateKeyPanel());
    encryptionPanel.addAsRow(createPrivateKeyViewPanel());
    encryptionPanel.addAsRow(createPublicKeyPanel());
    encryptionPanel.addAsRow(createPublicKeyViewPanel());
    addScrollable(encryptionPanel);
  }

  private DialogGroupPanel createPublicKeyPanel() {
    DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("PGPPublicKeyButton")).withName("AddPublicKey");
    addPublicKeyButton.addActionListener((e) -> importPublicKey());

    panel.add(addPublicKeyButton, BorderLayout.WEST);
    return panel;
  }

  private void importPublicKey() {

    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
    // Only an explicit cancel returns early; any other dialog result continues, and a null
    // selected file then fails in the stream constructor and lands in the catch block with a
    // warning.
    if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
      return;
    }
    // Clearing first means a rejected or unreadable file leaves the field empty, which
    // validatePanel then reports as a missing key.
    publicKey.setText("");
    File f = fileChooser.getSelectedFile();
    try (FileInputStream fis = new FileInputStream(f)) {
      if (PGPSignAndEncryptionPanel.validatePublicKey(fis)) {
        // The file is opened a second time because validation has already consumed the first
        // stream's leading bytes.
        publicKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
      } else {
        tracer.warn("Can't find pgp public key in the file.");
        IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
      }
    } catch (Exception ex) {
      tracer.error("Error While importing public key", ex);
      IBISMessage.getInstance().showWarning(getLangString("PGPEncryptPublicKeyWarning"), "Hint");
    }
  }

  /**
   * Validates if the input stream is a public key
   *
   * @param keyIn
   * @return true if the first packet is a public key packet
   * @throws IOException
   */
  public static boolean validatePublicKey(InputStream keyIn) throws IOException {
    // PGPUtil.getDecoderStream accepts both armored and binary input, so either key file format
    // can be checked.
    BCPGInputStream bIn = new BCPGInputStream(PGPUtil.getDecoderStream(keyIn));
    int tag = bIn.nextPacketTag();
    // Only the first packet is inspected: a file starting with a public key packet passes whatever
    // follows, while a secret key file fails.
    return tag == PacketTags.PUBLIC_KEY;
  }

  private DialogGroupPanel createPublicKeyViewPanel() {

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPEncryptPublicKeyData"),
        new BorderLayout(5, 5), false);

    publicKey.setEditable(false);
    panel.add(ScrollPaneFactory.createScrollPane(publicKey), BorderLayout.CENTER);

    return panel;
  }

  private DialogGroupPanel createPrivateKeyPanel() {
    DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("PGPPrivateKeyButton")).withName("AddPrivateKey");
    addPublicKeyButton.addActionListener((e) -> importPrivateKey());

    panel.add(addPublicKeyButton, BorderLayout.WEST);
    return panel;
  }

  private void importPrivateKey() {

    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
    if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
      return;
    }
    privateKey.setText("");
    File privateKeyFile = fileChooser.getSelectedFile();
    try (FileInputStream fileInputStream = new FileInputStream(privateKeyFile)) {
      if (PGPProcessor.validatePrivateKey(fileInputStream)) {
        privateKey.setText(FileUtil.readInputStream(new FileInputStream(privateKeyFile), true));
      }
      else {
        tracer.warn("Can't find pgp private key in the file.");
        IBISMessage.getInstance().showWarning(BasePanel.getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
      }
    } catch (Exception ex) {
      tracer.error("Error while importing private Key", ex);
      IBISMessage.getInstance().showWarning(BasePanel.getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
    }
  }

  private DialogGroupPanel createPrivateKeyViewPanel() {

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPDecryptPrivateKeyData"),
        new BorderLayout(5, 5), false);
    privateKey.setEditable(false);
    panel.add(ScrollPaneFactory.createScrollPane(privateKey), BorderLayout.CENTER);

    return panel;
  }

  /**
   * Updates status of the panel
   */
  void updateSignEncryptionPanel() {
    // The key areas are set read-only again after the enable toggle, so their text can come only
    // from an import or from stored settings.
    encryptionPanel.setContentEnabledOrDisabled();
    publicKey.setEditable(false);
    privateKey.setEditable(false);
  }

  @Override
  public void prepareComponents() {
    this.updateSignEncryptionPanel();
  }

  @Override
  public WizardErrors validatePanel() {
    // Each check adds its own message, so a panel with all three inputs empty reports three errors
    // at once.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if (signEncryptionButton.isSelected()) {
      // String.valueOf on the char array gives the typed password text for the emptiness check.
      if (StringUtil.isNotSet(String.valueOf(password.getPassword()))) {
        errors.addError(getLangString("PGPDecryptDialogPasswordMissing"));
      }
      if (StringUtil.isNotSet(privateKey.getText())) {
        errors.addError(getLangString("PGPDecryptDialogPrivateKeyMissing"));
      }
      if (StringUtil.isNotSet(publicKey.getText())) {
        errors.addError(getLangString("PGPEncryptDialogKeyMissing"));
      }
    }
    return errors;

  }

  @Override
  public void savePanel() {
    tracer.debug("Saving the panel details for PGP sign and encrypt");
    ModulePropertyHandler model = getModel();
    PGPDecryptAndVerifyPanel pgpDecryptVerifySignaturePanel = new PGPDecryptAndVerifyPanel();
    // Before writing its own properties, the panel calls cleanUp on a fresh decrypt-and-verify
    // panel with the same model.
    pgpDecryptVerifySignaturePanel.cleanUp(model);

    if (signEncryptionButton.isSelected()) {
      // Keys are encoded from their platform-charset bytes and stored as US-ASCII text, which
      // matches the US-ASCII getBytes used before decoding in signingAndEncryption.
      byte[] encodedPrivateKey = Encoder.encode(privateKey.getText().getBytes());
      model.setProperty("pgp.private.key", new String(encodedPrivateKey, StandardCharsets.US_ASCII));
      byte[] encodedPassword = Encoder.encode(String.valueOf(password.getPassword()).getBytes());
      // The password is stored with the default charset and decoded from the String overload on
      // reading, unlike the two keys.
      model.setProperty("pgp.password", new String(encodedPassword));
      model.setProperty("pgp.hashing.algo", hashAlgorithm.getSelectedItemString());
      byte[] encodedPublicKey = Encoder.encode(publicKey.getText().getBytes());
      model.setProperty("pgp.public.key", new String(encodedPublicKey, StandardCharsets.US_ASCII));
      // This flag is what setFields checks before loading anything back into the form.
      model.setProperty("pgp.signEncrypt", true);
      model.setProperty("pgp.encryption.algo", myAlgorithm.getSelectedItemString());
      model.setProperty("pgp.mdc.status", mdcCheck.isSelected());
      // The radio group keeps exactly one button selected, so exactly one of these two values is
      // written.
      if (ascii.isSelected()) {
        model.setProperty("pgp.output.mode", "ASCII");
      }
      if (binary.isSelected()) {
        model.setProperty("pgp.output.mode", "BINARY");
      }
    }
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    // Without the flag nothing is loaded, so the form keeps the defaults set in initializePanel.
    if (model.getBoolProperty("pgp.signEncrypt", false)) {
      byte[] decodedPrivateKey = Encoder.decode(model.getProperty("pgp.private.key").getBytes(StandardCharsets.US_ASCII));
      privateKey.setText(new String(decodedPrivateKey));
      byte[] passwordDecoded = Encoder.decode(model.getProperty("pgp.password"));
      password.setText(new String(passwordDecoded));
      hashAlgorithm.setSelectedItem(model.getProperty("pgp.hashing.algo", "SHA1"));
      byte[] decodedPublicKey = Encoder.decode(model.getProperty("pgp.public.key").getBytes(StandardCharsets.US_ASCII));
      publicKey.setText(new String(decodedPublicKey));
      myAlgorithm.setSelectedItem(model.getProperty("pgp.encryption.algo", "CAST5"));
      signEncryptionButton.setSelected(true);
      mdcCheck.setSelected(model.getBoolProperty("pgp.mdc.status"));
      // If the stored mode is neither value, the radio selection is left as it was, which is ASCII
      // from initializePanel unless changed.
      if (model.isProperty("pgp.output.mode", "ASCII")) {
        ascii.setSelected(true);
      } else if (model.isProperty("pgp.output.mode", "BINARY")) {
        binary.setSelected(true);
      }
    }
  }

  @Override
  public String getComponentName() {
    return "PGPSignAndEncryptionSettings";
  }
}

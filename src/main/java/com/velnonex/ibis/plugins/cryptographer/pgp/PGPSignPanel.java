/*
 * Builds a wizard page where the user turns PGP signing on, picks a hash algorithm and a sign
 * type, enters a password and imports a private key from a file, then stores these as "pgp.*"
 * module properties. The output-mode choice (ASCII or binary) is shown only for the encrypted sign
 * type. initializePanel must run before the prepare, validate and save methods, because they use
 * the components it creates. The prepareElementsForMode methods preset the activation checkbox,
 * and in edit and view mode setFields loads stored values. validatePanel asks for the password and
 * key only while signing is on; savePanel first deletes every pgp key it knows and then writes
 * back only the signing settings.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class PGPSignPanel extends ModuleEditorWizardBasePanel {

  /**
   * Shared by all instances; it logs key-import, load and save failures.
   */
  private final static IBISTracer Tracer = IBISTracer.getTracer(PGPSignPanel.class);

  /**
   * Created with the field so it exists before initializePanel places it in the view panel;
   * importPrivateKey fills it, validatePanel checks that it is not empty, and savePanel encodes
   * it.
   */
  private final IBISJTextArea privateKey = IBISComponentFactory.createTabTextArea(20).withName("Info");

  /**
   * The activation checkbox of signPanel; savePanel writes signing properties only while it is
   * selected.
   */
  protected IBISJCheckBox signButton;

  private CheckBoxedGroupPanel signPanel;
  private IBISJPasswordField password;
  private IBISJComboBox<String> hashAlgorithm;
  private IBISJRadioButton clearTextSign;
  private IBISJRadioButton encryptedSign;
  private IBISJRadioButton ascii;
  private IBISJRadioButton binary;
  /**
   * Label for the output-mode row, hidden together with the ascii and binary buttons unless
   * encryptedSign is selected.
   */
  private IBISJLabel ouputMode;

  public PGPSignPanel() {
    super();
    setTitle(getLangString("PGPSignDialogTitle"));
  }

  @Override
  public String getDescription() {
    return getLangString("PGPSignDialogDesc");
  }

  @Override
  public void initializePanel() {

    signPanel = new CheckBoxedGroupPanel(getLangString("PGPSignDialogActivateButton")) {

      @Override
      public String getComponentName() {
        return "ActivateSigning";
      }

    };

    signButton = signPanel.getCheckBox();
    // Each toggle calls updateSignPanel so the group's contents follow the checkbox.
    signButton.addItemListener(e -> updateSignPanel());
    hashAlgorithm = IBISComponentFactory.createComboBox(PGPProcessor.HASHING_ALGORITHMS)
      .withName("HashAlgorithm");
    hashAlgorithm.setEnabled(true);
    // Preselected default; setFields uses the same "SHA1" fallback when the stored algorithm is
    // missing.
    hashAlgorithm.setSelectedItem("SHA1");
    signPanel.addAsRow(new JLabel(getLangString("pgp.sign.alg")),
      DialogPanel.createKeepPreferredSizePane(hashAlgorithm));

    IBISJLabel signType = IBISComponentFactory.createLabel(
      getLangString("pgp.sign.type")).withName(
      "signType_lbl");
    clearTextSign = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.clearText")).withName(
      "clearTextSign");
    // Clear text is the default, which is why the output-mode row below starts hidden.
    clearTextSign.setSelected(true);
    encryptedSign = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.encrypted")).withName(
      "encryptedSign");

    ButtonGroup signTypeGrp = new ButtonGroup();
    signTypeGrp.add(clearTextSign);
    signTypeGrp.add(encryptedSign);
    // Switching inside the ButtonGroup fires a deselect event and a select event, so the listener
    // runs twice; both runs give the same result because it reads only the current selection.
    clearTextSign.addItemListener(new MyItemListener());
    encryptedSign.addItemListener(new MyItemListener());

    signPanel.addAsRow(signType, DialogPanel.createBoxLayoutPanel(new Component[] { clearTextSign, encryptedSign }));

    ouputMode = IBISComponentFactory.createLabel(
      getLangString("pgp.sign.outputMode")).withName(
      "outputMode_lbl");
    ascii = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.ascii")).withName(
      "asciiMode");
    // The ButtonGroup keeps one of ascii or binary selected, so savePanel writes pgp.output.mode
    // even when clear-text signing is chosen.
    ascii.setSelected(true);
    binary = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.binary")).withName(
      "binaryMode");

    ButtonGroup ouputModeGrp = new ButtonGroup();
    ouputModeGrp.add(ascii);
    ouputModeGrp.add(binary);

    signPanel.addAsRow(ouputMode, DialogPanel.createBoxLayoutPanel(new Component[] { ascii, binary }));
    ouputMode.setVisible(false);
    ascii.setVisible(false);
    binary.setVisible(false);

    password = new IBISJPasswordField();
    signPanel.addAsRow(new JLabel(getLangString("PGPSignDialogEncryptPassword")), password);
    signPanel.addAsRow(createPrivateKeyPanel());
    signPanel.addAsRow(createPrivateKeyViewPanel());
    addScrollable(signPanel);

  }

  /**
   * Shows the output-mode row while encryptedSign is selected and hides it while clearTextSign is;
   * visibility is left unchanged if neither is selected.
   */
  private class MyItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      if (encryptedSign.isSelected()) {
        ouputMode.setVisible(true);
        ascii.setVisible(true);
        binary.setVisible(true);
      } else if (clearTextSign.isSelected()) {
        ouputMode.setVisible(false);
        ascii.setVisible(false);
        binary.setVisible(false);
      }
    }

  }

  private DialogGroupPanel createPrivateKeyPanel() {
    DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("PGPPrivateKeyButton"))
      .withName("AddPrivateKey");
    // The button opens the private-key import dialog.
    addPublicKeyButton.addActionListener(e -> importPrivateKey());
    panel.add(addPublicKeyButton, BorderLayout.WEST);
    return panel;
  }

  private void importPrivateKey() {
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
    if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
      return;
    }
    // The area is cleared before reading, so an invalid file or an exception leaves it empty, and
    // validatePanel then reports the missing key.
    privateKey.setText("");
    File f = fileChooser.getSelectedFile();
    try (FileInputStream fis = new FileInputStream(f)) {
      // Validation consumes the first stream, so the text is read through a second stream on the
      // same file.
      if (PGPProcessor.validatePrivateKey(fis)) {
        privateKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
      } else {
        Tracer.warn("Can't find pgp private key in the file.");
        IBISMessage.getInstance().showWarning(
          BasePanel.getLangString("PGPEncryptDialogPrivateKeyMissing"),
          "Hint");
      }
    } catch (Exception ex) {
      // Any failure, such as an unreadable file, shows the same warning as a file without a
      // private key.
      Tracer.error("importPrivateKey()", ex);
      IBISMessage.getInstance().showWarning(
        BasePanel.getLangString("PGPEncryptDialogPrivateKeyMissing"),
        "Hint");
    }
  }

  private DialogGroupPanel createPrivateKeyViewPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPDecryptPrivateKeyData"), new BorderLayout(5, 5),
      false);
    // Read-only, so importPrivateKey is the only way to fill the key.
    privateKey.setEditable(false);
    panel.add(ScrollPaneFactory.createScrollPane(privateKey), BorderLayout.CENTER);
    return panel;
  }

  void updateSignPanel() {
    signPanel.setContentEnabledOrDisabled();
    // After the group's contents are refreshed, the key area is made read-only again.
    privateKey.setEditable(false);
  }

  @Override
  public void prepareComponents() {
    updateSignPanel();
  }

  @Override
  public void prepareElementsForModeNew() {
    super.prepareElementsForModeNew();
    // A new module always has signing switched on, and the user cannot untick it.
    signButton.setSelected(true);
    signButton.setEnabled(false);
  }

  @Override
  public void prepareElementsForModeEdit() {
    super.prepareElementsForModeEdit();
    signButton.setSelected(true);
    signButton.setEnabled(false);
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    // View mode only loads values and leaves the checkbox's enabled state as it is.
    setFields();
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if (signButton.isSelected()) {
      // The password char array is turned into a String only for the emptiness check.
      if (StringUtil.isNotSet(String.valueOf(password.getPassword()))) {
        errors.addError(getLangString("PGPDecryptDialogPasswordMissing"));
      }
      if (StringUtil.isNotSet(privateKey.getText())) {
        errors.addError(getLangString("PGPDecryptDialogPrivateKeyMissing"));
      }
    }
    return errors;
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    // Values load only when pgp.sign is true; otherwise the defaults from initializePanel stay.
    if (isPGPSignPropertiesSet(model)) {
      try {
        signButton.setSelected(true);
        // The key is stored as US-ASCII encoded text; the decoded bytes become a String in the
        // platform default charset, the same charset savePanel used with getBytes().
        byte[] decodedPrivateKey = Encoder.decode(model.getProperty("pgp.private.key")
          .getBytes(StandardCharsets.US_ASCII));
        privateKey.setText(new String(decodedPrivateKey));
        byte[] passwordDecoded = Encoder.decode(model.getProperty("pgp.password"));
        password.setText(new String(passwordDecoded));
        hashAlgorithm.setSelectedItem(model.getProperty("pgp.hashing.algo", "SHA1"));
        // If the type is neither CLEAR_TEXT nor ENCRYPTED, both radios keep their current state.
        if (model.isProperty("pgp.sign.type", "CLEAR_TEXT")) {
          clearTextSign.setSelected(true);
          ouputMode.setVisible(false);
          ascii.setVisible(false);
          binary.setVisible(false);
        } else if (model.isProperty("pgp.sign.type", "ENCRYPTED")) {
          encryptedSign.setSelected(true);
          if (model.isProperty("pgp.output.mode", "ASCII")) {
            ascii.setSelected(true);
          } else if (model.isProperty("pgp.output.mode", "BINARY")) {
            binary.setSelected(true);
          }
        }
      } catch (Exception ex) {
        // A failure part way through leaves the fields set so far and keeps the rest as they were.
        Tracer.error("setFields()", ex);
      }
    }
  }

  private boolean isPGPSignPropertiesSet(ModulePropertyHandler model) {
    return model.getBoolProperty("pgp.sign", false);
  }

  @Override
  public void savePanel() {
    ModulePropertyHandler model = getModel();
    // Removing every encrypt, decrypt, verify and sign key means the module keeps only signing
    // settings, and no pgp keys at all when the checkbox is off.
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
    if (signButton.isSelected()) {
      try {
        byte[] encodedPrivateKey = Encoder.encode(privateKey.getText().getBytes());
        model.setProperty("pgp.private.key", new String(encodedPrivateKey, StandardCharsets.US_ASCII));
        byte[] encodedPassword = Encoder.encode(String.valueOf(password.getPassword()).getBytes());
        // The encoded password is turned into a String in the default charset, while the key above
        // uses US-ASCII explicitly.
        model.setProperty("pgp.password", new String(encodedPassword));
        model.setProperty("pgp.hashing.algo", hashAlgorithm.getSelectedItemString());
        model.setProperty("pgp.sign", true);
        // The ButtonGroup keeps exactly one sign type selected, so only one of these two writes
        // happens.
        if (clearTextSign.isSelected()) {
          model.setProperty("pgp.sign.type", "CLEAR_TEXT");
        }
        if (encryptedSign.isSelected()) {
          model.setProperty("pgp.sign.type", "ENCRYPTED");
        }
        if (ascii.isSelected()) {
          model.setProperty("pgp.output.mode", "ASCII");
        }
        if (binary.isSelected()) {
          model.setProperty("pgp.output.mode", "BINARY");
        }
      } catch (Exception ex) {
        // Keys written before the exception stay set; the rest stay removed.
        Tracer.error("savePanel()", ex);
      }
    }
  }

  @Override
  public String getComponentName() {
    return "PGPSignSettings";
  }
}

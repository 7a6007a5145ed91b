/*
 * Builds a wizard page that configures PGP signature checking: an activation checkbox, an option
 * to remove the signature, a sign type, and a public key imported from a file, all stored as
 * "pgp.*" module properties. initializePanel creates the components, and the
 * prepareElementsForMode methods, validatePanel and savePanel depend on them. In edit and view
 * mode setFields loads stored values when pgp.verify is true. savePanel deletes every pgp key it
 * knows and then writes the verify settings only while checking is selected.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

public class PGPVerfiySignPanel extends ModuleEditorWizardBasePanel {

  /**
   * An instance logger used for import and save failures.
   */
  private final IBISTracer tracer = IBISTracer.getTracer(PGPVerfiySignPanel.class);

  /**
   * Filled only by importPublicKey; savePanel encodes it, and validatePanel requires it to be
   * non-empty.
   */
  private final IBISJTextArea publicKey = IBISComponentFactory.createTabTextArea(20).withName("Info");

  /**
   * Saved as pgp.sign.remove, and only while checkSignatureCB is selected.
   */
  private IBISJCheckBox extractDataCB;

  /**
   * The group's activation checkbox; when it is off, savePanel writes no pgp properties at all.
   */
  private IBISJCheckBox checkSignatureCB;

  private IBISJRadioButton clearTextSign;

  private IBISJRadioButton encryptedSign;

  private CheckBoxedGroupPanel verifyPanel;

  /**
   * New modules start with both options on, and signature checking is locked on.
   */
  @Override
  public void prepareElementsForModeNew() {
    super.prepareElementsForModeNew();
    extractDataCB.setSelected(true);
    checkSignatureCB.setSelected(true);
    checkSignatureCB.setEnabled(false);
  }

  @Override
  public void prepareElementsForModeEdit() {
    super.prepareElementsForModeEdit();
    checkSignatureCB.setSelected(true);
    checkSignatureCB.setEnabled(false);
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  public PGPVerfiySignPanel() {
    super();
    setTitle(getLangString("PGPVerifyDialogTitle"));
    // getDescription returns the same language key, so both paths give the same text.
    setDescription(getLangString("PGPVerifyDialogDesc"));
  }

  @Override
  public String getDescription() {
    return getLangString("PGPVerifyDialogDesc");
  }

  @Override
  public void initializePanel() {

    verifyPanel = new CheckBoxedGroupPanel(getLangString("PGPVerifyDialogActivateButton")) {

      @Override
      public String getComponentName() {
        return "CheckSignature";
      }

    };

    checkSignatureCB = verifyPanel.getCheckBox();
    checkSignatureCB.addItemListener(e -> updateSignPanel());
    extractDataCB = IBISComponentFactory.createCheckBox(
      getLangString("PGPVerifyDialogSignRemove")).withName(
      "RemoveSign");
    // Added as a row inside the group, so it is enabled and disabled along with the other
    // contents.
    verifyPanel.addAsRow(extractDataCB);

    IBISJLabel signType = IBISComponentFactory.createLabel(
      getLangString("pgp.sign.type")).withName(
      "signType_lbl");
    clearTextSign = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.clearText")).withName(
      "clearTextSign");
    // Clear text is the default; unlike the sign panel, this page has no output-mode choice.
    clearTextSign.setSelected(true);
    encryptedSign = IBISComponentFactory.createRadioButton(
      getLangString("pgp.sign.encrypted")).withName(
      "encryptedSign");

    ButtonGroup signTypeGrp = new ButtonGroup();
    signTypeGrp.add(clearTextSign);
    signTypeGrp.add(encryptedSign);
    verifyPanel.addAsRow(signType, DialogPanel.createBoxLayoutPanel(new Component[] { clearTextSign, encryptedSign }));

    verifyPanel.addAsRow(createPublicKeyPanel());
    verifyPanel.addAsRow(createPublicKeyViewPanel());
    addScrollable(verifyPanel);
  }

  private DialogGroupPanel createPublicKeyPanel() {
    DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("PGPPublicKeyButton"))
      .withName("AddPublicKey");
    addPublicKeyButton.addActionListener(e -> importPublicKey());
    panel.add(addPublicKeyButton, BorderLayout.WEST);
    return panel;
  }

  private void importPublicKey() {
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("PGPDialogUploadPrivateKey"));
    if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
      return;
    }
    // Cleared first, so a failed import leaves it empty for validatePanel to report.
    publicKey.setText("");
    File f = fileChooser.getSelectedFile();
    try (FileInputStream fis = new FileInputStream(f)) {
      // Validation consumes this stream, so the text is read from a freshly opened one.
      if (PGPProcessor.validatePublicKey(fis)) {
        publicKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
      } else {
        tracer.warn("Can't find pgp public key in the file.");
        IBISMessage.getInstance().showWarning(
          getLangString("PGPEncryptPublicKeyWarning"),
          "Hint");
      }
    } catch (Exception ex) {
      // Any exception shows the same warning as a file without a public key.
      tracer.error("importPublicKey()", ex);
      IBISMessage.getInstance().showWarning(
        getLangString("PGPEncryptPublicKeyWarning"),
        "Hint");
    }
  }

  private DialogGroupPanel createPublicKeyViewPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPEncryptPublicKeyData"), new BorderLayout(5, 5),
      false);
    publicKey.setEditable(false);
    panel.add(ScrollPaneFactory.createScrollPane(publicKey), BorderLayout.CENTER);
    return panel;
  }

  void updateSignPanel() {
    verifyPanel.setContentEnabledOrDisabled();
    // The public key area is made read-only again after the group's contents are refreshed.
    publicKey.setEditable(false);
  }

  @Override
  public void prepareComponents() {
    updateSignPanel();
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // At least one option must be on; in new and edit mode checkSignatureCB is forced on, so this
    // passes there.
    if (!checkSignatureCB.isSelected() && !extractDataCB.isSelected()) {
      errors.addError(getLangString("PGPVerifyDialogEitherRemoveOrVerify"));
    }
    // The key is required whether or not checking is selected.
    if (StringUtil.isNotSet(publicKey.getText())) {
      errors.addError(getLangString("PGPEncryptDialogKeyMissing"));
    }
    return errors;
  }

  @Override
  public void savePanel() {
    ModulePropertyHandler model = getModel();
    // Clearing every pgp key, signing and encryption ones included, leaves the module with only
    // the verify settings.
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
    if (checkSignatureCB.isSelected()) {
      try {
        byte[] encodedPublicKey = Encoder.encode(publicKey.getText().getBytes());
        model.setProperty("pgp.public.key", new String(encodedPublicKey, StandardCharsets.US_ASCII));
        model.setProperty("pgp.verify", true);
        // Stored as a boolean; setFields reads it back with Boolean.parseBoolean.
        model.setProperty("pgp.sign.remove", extractDataCB.isSelected());
        if (clearTextSign.isSelected()) {
          model.setProperty("pgp.sign.type", "CLEAR_TEXT");
        }
        if (encryptedSign.isSelected()) {
          model.setProperty("pgp.sign.type", "ENCRYPTED");
        }

      } catch (Exception ex) {
        tracer.error("savePanel()", ex);
      }
    }
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    // Nothing here catches decoding exceptions, so they reach the caller of the prepare method.
    if (model.getBoolProperty("pgp.verify", false)) {
      byte[] decodedPublicKey = Encoder.decode(model.getProperty("pgp.public.key")
        .getBytes(StandardCharsets.US_ASCII));
      publicKey.setText(new String(decodedPublicKey));
      checkSignatureCB.setSelected(true);
      // A missing value parses as false, so extraction is unticked.
      extractDataCB.setSelected(Boolean.parseBoolean(model.getProperty("pgp.sign.remove")));
      // An unknown or missing type leaves the radios as they were.
      if (model.isProperty("pgp.sign.type", "CLEAR_TEXT")) {
        clearTextSign.setSelected(true);
      } else if (model.isProperty("pgp.sign.type", "ENCRYPTED")) {
        encryptedSign.setSelected(true);
      }
    }
  }

  @Override
  public String getComponentName() {
    return "PGPVerifySignSettings";
  }

}

package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for encrypting outgoing messages: content algorithm, key encryption algorithm, the
 * recipient certificate (chosen directly or by alias), and for ECDH the sender key pair.
 */
public class EncryptPane extends CheckBoxedGroupPanel {

  private static final Logger LOGGER = LoggerFactory.getLogger(EncryptPane.class);

  // Fixed alias and password of the stored sender keystore
  private static final String VELNONEX_ALIS_OR_PW = "velnonex";

  /**
   * Message key shown when a private key cannot be imported.
   */
  public static final String SMIME_PRIVATE_KEY_IMPORT_FAILED = "SMIMEPrivateKeyImportFailed";

  /** The my algorithm. */
  IBISJComboBox<String> myAlgorithm;

  /** The my truststore validity. */
  IBISJLabel myTruststoreValidity;

  /** The my truststore serialnr. */
  IBISJLabel myTruststoreSerialnr;

  /** The my truststore subject. */
  IBISJLabel myTruststoreSubject;

  /** The my upload truststore. */
  IBISJButton myUploadTruststore;

  /** The Key encryption algorithm. */
  IBISJComboBox<String> keyEncryptionAlg;
  
  /** KeyDerivation function selection */
  IBISJComboBox<String> keyDerivationFunction;
  
  
  /** Key wrapping algorithm selection */ 
  IBISJComboBox<String> keyWrappingAlg;

  /** The my private key validity. */
  IBISJLabel myPrivateKeyValidity;
  /** The my private key serial number. */
  IBISJLabel myPrivateKeySerialNr;
  /** The my private key subject. */
  IBISJLabel myPrivateKeySubject;

  /** The add private key button. */
  private IBISJButton addPrivateKeyButton;

  /** The radio button selection panel. */
  private DialogPanel radioButtonSelectionPanel;

  /** The manual panel. */
  private DialogPanel manualPanel;
  /** The alias selection panel. */
  private DialogPanel aliasSelectionPanel;

  /** The manual private panel. */
  private DialogPanel manualPrivatePanel;
  /** The alias selection private panel. */
  private DialogPanel aliasSelectionPrivatePanel;
  
  /** The public key selection panel. */ 
  private DialogPanel publicKeySelectionPanel;

  /** The require public key alias selection. */
  private IBISJRadioButton requirePublicKeyAliasSelection;
  /** The require direct selection for encrypt. */
  private IBISJRadioButton requirePublicKeyDirectSelection;

  /** The require private key alias selection. */
  private IBISJRadioButton requirePrivateKeyAliasSelection;
  /** The require private key direct selection. */
  private IBISJRadioButton requirePrivateKeyDirectSelection;
  
  /** The alias channel selection receiver textbox. */
  private IBISJTextField aliasPublicTextbox;

  /** The alias sender private key textbox. */
  private IBISJTextField aliasPrivateTextbox;

  /** The key agreement selection panel. */
  DialogPanel keyAgreementSelectionPanel;
  
  /** The private key selection panel. */
  DialogPanel privateKeySelectionPanel;

  /** The sender certificate. */
  X509Certificate senderCert;

  /** The sender private key. */
  PrivateKey senderPK;

  /** The x 509 property. */
  private X509Property x509Property = new X509Property("Mime.Encrypt.X509");

  /** The Constant KEY_ENCRYPTION_ALGORITHMS. */
  protected static final String[] KEY_ENCRYPTION_ALGORITHMS =
      new String[] {"-select-", "RSAES-OAEP", "RSAES-PKCS1-v1_5", "ECDH"};
  
  /**
   * Enabled only while RSAES-OAEP is the selected key encryption algorithm.
   */
  private IBISJComboBox<String> oaepHashAlgo;
  private HintLabel hintlabel;

  /**
   * Instantiates a new encrypt pane. The method installs listeners and adds the panels to the group
   * panel
   */
  public EncryptPane() {
    super(BasePanel.getLangString("ASEncryption"));
    LOGGER.debug("EncryptPane: construstor");
    // After the group content is enabled or disabled, the OAEP hash selection is always forced
    // off. Only the key encryption listener below turns it back on, and only for RSAES-OAEP.
    this.addItemListener(e -> {
      setContentEnabledOrDisabled();
      this.oaepHashAlgo.setEnabled(false);
    });


    // OAEP hash algorithm
    this.oaepHashAlgo = IBISComponentFactory.createComboBox(MIMEUtils.HASHING_ALGORITHMS_RSAESOAEP_PARAMS)
        .withName("OAEPPaddingHashing");
    this.oaepHashAlgo.setEnabled(false);
    // The hint shows only while SHA-1 is chosen. The description text is rebuilt for every item
    // event.
    this.oaepHashAlgo.addItemListener(e -> {
        String selectedHashAlgorithm = e.getItem().toString();
        String description =
            getLangString("SMIMEInsecureAlgorithmHint", new String[] {selectedHashAlgorithm});
        this.hintlabel.setDescription(description);
        this.hintlabel.setVisible("SHA-1".equals(selectedHashAlgorithm));
    });
  
    // The listener above reads this field only when an item event fires, so it is enough for the
    // field to exist before the first selection change.
    this.hintlabel = new HintLabel();
    this.hintlabel.setVisible(false);
    
    // upload truststore button
    this.myUploadTruststore =
        IBISComponentFactory.createButton(getLangString("ASUploadTruststore")).withName("UploadTruststore");
    this.myUploadTruststore.setEnabled(false);

    // my algorithm
    this.myAlgorithm = IBISComponentFactory.createComboBox(MIMEUtils.ENCRYPTION_ALGORITHMS).withName("Algorithm");
    this.myAlgorithm.setEnabled(false);

    // key encryption algorithm. RSA/ECDH
    this.keyEncryptionAlg =
        IBISComponentFactory.createComboBox(KEY_ENCRYPTION_ALGORITHMS).withName("KeyEncryptionAlgorithm");
    this.keyEncryptionAlg.setEnabled(false);

    // The hash selection is enabled only for RSAES-OAEP. The SHA-1 hint also needs that selection,
    // so it disappears when another algorithm is chosen.
    this.keyEncryptionAlg.addItemListener(e -> {
        boolean enableHashAlgorithmSelection = this.keyEncryptionAlg.getSelectedItemString().equals("RSAES-OAEP");
        this.oaepHashAlgo.setEnabled(enableHashAlgorithmSelection);
        this.hintlabel.setVisible(enableHashAlgorithmSelection 
            && this.oaepHashAlgo.getSelectedItemString().equals("SHA-1"));
    });

    InfoButtonWithBalloonTip keyEncryptionInfoButton = IBISComponentFactory
        .createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyAlgorithm.Combo.Info"))
        .withName("InfoButton.myKeyEncryptionAlgorithmDescription");

    addAsRow(new IBISJLabel(getLangString("ASEncryptionAlgorithm")), DialogPanel.createKeepPreferredSizePane(this.myAlgorithm), 0);
    addAsRow(new IBISJLabel(getLangString("ASKeyEncryptionAlgorithm")), new DlgCellFixed(DialogPanel
        .createKeepPreferredSizePane(this.keyEncryptionAlg)),
        new DlgCellFixed(keyEncryptionInfoButton));

    InfoButtonWithBalloonTip rsaoaepHashAlgoInfoButton = 
        IBISComponentFactory.createInfoButtonWithBalloonTip(
            BasePanel.getLangString("SMIMESignDialog.RsaoaepAlgorithm.Combo.Info"))
              .withName("InfoButton.myRsaoaepHashAlgorithmDescription");
    
    addAsRow(new IBISJLabel(getLangString("AS2SignDialogSignAlgorithm")), 
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(this.oaepHashAlgo)), 
        new DlgCellFixed(rsaoaepHashAlgoInfoButton));
    
    // Row order sets the layout. The key agreement section sits above the SHA-1 hint and the key
    // panels, and it is invisible unless ECDH is chosen.
    addAsRow(createKeyAgreementPanel());
    addAsRow(hintlabel);
    addAsRow(createPublicKeyPanel());
    addAsRow(createPrivateKeyPanel());
  }

  /**
   * Return the manual selection panel.
   *
   * @return the manual selection panel
   */
  private DialogPanel getManualSelectionPanel() {

    // Create labels for the public truststore
    this.myTruststoreValidity = new IBISJLabel();
    this.myTruststoreSerialnr = new IBISJLabel();
    this.myTruststoreSubject = new IBISJLabel();
    this.myTruststoreValidity.setText("");
    this.myTruststoreSerialnr.setText("");
    this.myTruststoreSubject.setText("");

    // create panel
    DialogPanel dialogPanel = new DialogPanel();

    dialogPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(this.myUploadTruststore));
    this.myUploadTruststore.setEnabled(false);
    dialogPanel.addAsRow("ASValidity", myTruststoreValidity);
    dialogPanel.addAsRow("ASSerialnumber", myTruststoreSerialnr);
    dialogPanel.addAsRow("ASSubject", myTruststoreSubject);

    return dialogPanel;
  }

  /**
   * Creates a panel to select the  key derivation function and the key wrapping alg.
   *
   * @return a reference to the key agreement panel
   */
  private DialogPanel createKeyAgreementPanel() {

    this.keyAgreementSelectionPanel = new DialogPanel();
    // Hidden and disabled until ECDH is chosen as the key encryption algorithm.
    this.keyAgreementSelectionPanel.setEnabled(false);
    this.keyAgreementSelectionPanel.setVisible(false);

    // key derivation function selection
    this.keyDerivationFunction = IBISComponentFactory.createComboBox(MIMEUtils.KEY_DERIVATION_FUNCTION).withName("KeyAgreement");
    // This default must match the fallback used in setFields.
    this.keyDerivationFunction.setSelectedItem(MIMEUtils.KEY_DERIVATION_FUNCTION[2]);
    this.keyDerivationFunction.setEnabled(false);

    // key wrapping selection
    this.keyWrappingAlg = IBISComponentFactory.createComboBox(MIMEUtils.KEY_WRAPPING_ALGORITHMS).withName("KeyWrapping");
    this.keyWrappingAlg.setSelectedItem(MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]);
    this.keyWrappingAlg.setEnabled(false);

    // Key Derivation function info Button
    InfoButtonWithBalloonTip keyDerivationFunctionInfoButton = IBISComponentFactory
    .createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyDerivationFunction.Combo.Info"))
    .withName("InfoButton.myKeyDerivationFunctionDescription");

    this.keyAgreementSelectionPanel.addAsRow(new IBISJLabel(getLangString("smime.keyderivation.function")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(this.keyDerivationFunction)),
        new DlgCellFixed(keyDerivationFunctionInfoButton));

    // key wrapping info Button
    InfoButtonWithBalloonTip keyWrappingInfoButton = IBISComponentFactory
    .createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyWrapping.Combo.Info"))
    .withName("InfoButton.myKeyWrappingAlgorithmDescription");

    this.keyAgreementSelectionPanel.addAsRow(new IBISJLabel(getLangString("smime.keywrappingalgo")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(this.keyWrappingAlg)),
        new DlgCellFixed(keyWrappingInfoButton));

    return this.keyAgreementSelectionPanel;
  }
  
  /**
   * Creates the public key panel.
   *
   * @return the public key panel
   */
  private DialogPanel createPublicKeyPanel() {
    
    this.radioButtonSelectionPanel = createPublicKeySelectionTypePanel();
    // The manual panel uses myUploadTruststore, so the button must already exist when this is
    // called. The constructor creates it first.
    manualPanel = getManualSelectionPanel();
    aliasSelectionPanel = getAliasSelectionPanel();
    
    this.publicKeySelectionPanel =
      new DialogGroupPanel(getLangString("SMIMEEncryptDialogEncryptPublicKey"), new BorderLayout(5, 5));
    this.publicKeySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    // The manual panel starts in CENTER. The alias panel is only built here and is added later by
    // switchToPublicAlias.
    this.publicKeySelectionPanel.add(manualPanel, BorderLayout.CENTER);
    
    return this.publicKeySelectionPanel;

  }

  /**
   * Returns an AliasSelectionPanel for choosing the recipient's certificate by alias.
   *
   * @return a panel to handle public key alias selection
   */
  private DialogPanel getAliasSelectionPanel() {

    this.aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);


    ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("Certificate");

    this.aliasPublicTextbox = recipientCertificateAliasPanel.getAliasTextBox();
    BrowsableTextComponent aliasBrowsableTextComponent =
        recipientCertificateAliasPanel.getAliasSelection();

    // The alias cannot be typed. It is filled only through the browse component, which stays
    // enabled.
    this.aliasPublicTextbox.setEditable(false);
    aliasBrowsableTextComponent.setEnabled(true);
    

    this.aliasSelectionPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

    return this.aliasSelectionPanel;

  }

  /**
   * Panel with selectable option allowing the choice to get the recipient's certificate by means of
   * Alias import or direct import.
   *
   * @return a panel containing the selection possibility with user choice between direct import and
   *         select from truststore (alias)
   */
  private DialogPanel createPublicKeySelectionTypePanel() {
    
    DialogPanel radioButtonPanel = new DialogPanel();

    this.requirePublicKeyAliasSelection =
        IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasSelectionForEncrypt");
    this.requirePublicKeyDirectSelection =
        IBISComponentFactory.createRadioButton("Use static data").withName("requireDirectSelectionForEncrypt");
    // Direct selection is the default. Everywhere else, "alias not selected" is taken to mean
    // direct mode.
    this.requirePublicKeyDirectSelection.setSelected(true);
    this.requirePublicKeyDirectSelection.setEnabled(false);
    this.requirePublicKeyAliasSelection.setEnabled(false);

    // The ButtonGroup keeps exactly one of the two modes selected.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(this.requirePublicKeyDirectSelection);
    radioButtonGroup.add(this.requirePublicKeyAliasSelection);

    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(
        new Component[] {this.requirePublicKeyDirectSelection, this.requirePublicKeyAliasSelection}));

    return radioButtonPanel;
  }

  /**
   * Creates the private key panel.
   *
   * @return the private key panel
   */
  private IBISJPanel createPrivateKeyPanel() {
    privateKeySelectionPanel =
        new DialogGroupPanel(getLangString("SMIMESignDialogEncryptPrivateKey"), new BorderLayout(5, 5));

    // This overwrites the field that createPublicKeyPanel filled. From here on, the public-key
    // radio panel can only be reached through publicKeySelectionPanel.
    radioButtonSelectionPanel = createPrivateKeySelectionTypePanel();
    manualPrivatePanel = getPrivateManualSelectionPanel();
    aliasSelectionPrivatePanel = getPrivateAliasSelectionPanel();

    // The private key section stays hidden until ECDH is selected.
    privateKeySelectionPanel.setEnabled(false);
    privateKeySelectionPanel.setVisible(false);
    privateKeySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    privateKeySelectionPanel.add(manualPrivatePanel, BorderLayout.CENTER);

    return privateKeySelectionPanel;
  }

  /**
   * Return the manual selection panel for the private key.
   *
   * @return the manual selection panel
   */
  private DialogPanel getPrivateManualSelectionPanel() {
    DialogPanel dialogPanel = new DialogPanel();

    // Create labels for the private key
    this.myPrivateKeyValidity = new IBISJLabel();
    this.myPrivateKeySerialNr = new IBISJLabel();
    this.myPrivateKeySubject = new IBISJLabel();
    this.myPrivateKeyValidity.setText("");
    this.myPrivateKeySerialNr.setText("");
    this.myPrivateKeySubject.setText("");

    // add private key button
    this.addPrivateKeyButton =
        IBISComponentFactory.createButton(getLangString("ASUploadKeystore")).withName("AddPrivateKey");
    this.addPrivateKeyButton.setEnabled(false);

    dialogPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(this.addPrivateKeyButton));

    dialogPanel.addAsRow("ASValidity", myPrivateKeyValidity);
    dialogPanel.addAsRow("ASSerialnumber", myPrivateKeySerialNr);
    dialogPanel.addAsRow("ASSubject", myPrivateKeySubject);

    return dialogPanel;
  }

  /**
   * Panel with selectable option allowing the choice to get the sender's private key by means of
   * Alias import or direct import.
   *
   * @return a panel containing the selection possibility with user choice between direct import
   *         keystore and select by alias
   */
  private DialogPanel createPrivateKeySelectionTypePanel() {
    DialogPanel radioButtonPanel = new DialogPanel();

    this.requirePrivateKeyAliasSelection =
        IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requirePrivateKeyAliasSelection");
    this.requirePrivateKeyDirectSelection =
        IBISComponentFactory.createRadioButton("Use static data").withName("requirePrivateKeyDirectSelection");
    this.requirePrivateKeyDirectSelection.setSelected(true);
    this.requirePrivateKeyDirectSelection.setEnabled(false);
    this.requirePrivateKeyAliasSelection.setEnabled(false);

    // The ButtonGroup keeps exactly one of the two modes selected.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(this.requirePrivateKeyDirectSelection);
    radioButtonGroup.add(this.requirePrivateKeyAliasSelection);

    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(
        new Component[] {this.requirePrivateKeyDirectSelection, this.requirePrivateKeyAliasSelection}));

    return radioButtonPanel;

  }

  /**
   * Returns an AliasSelectionPanel for choosing the sender's key pair by alias.
   *
   * @return the private alias selection panel
   */
  private DialogPanel getPrivateAliasSelectionPanel() {
    this.aliasSelectionPrivatePanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("KeyPair");

    this.aliasPrivateTextbox = recipientCertificateAliasPanel.getAliasTextBox();
    BrowsableTextComponent aliasPrivateBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();

    // The alias cannot be typed. It is filled only through the browse component.
    this.aliasPrivateTextbox.setEditable(false);
    aliasPrivateBrowsableTextComponent.setEnabled(true);

    this.aliasSelectionPrivatePanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

    return this.aliasSelectionPrivatePanel;

  }

  /**
   * Validate panel.
   *
   * @param errors - the object used to keep the errors
   */
  public void validatePanel(WizardErrors errors) {
    LOGGER.debug("validatePanel:");

    // if alias selection
    if (!this.requirePublicKeyAliasSelection.isSelected()) {
      // The direct mode needs a certificate only while encryption is switched on.
      if (isSelected() && (x509Property.getCertificate() == null)) {
        errors.addError(getLangString("ASSMIMEErrorMissingTruststore"));
      }
    } else {
      // In alias mode, a missing alias is reported only while encryption is switched on.
      if (isSelected() && StringUtil.isNotSet(aliasPublicTextbox.getText())) {
        errors.addError(getLangString("ASErrorMissingEncryptAlias"));
      }
    }

    // with ECDH a keystore is required in case of direct selection of the private key,
    // otherwise an alias
    if (isSelected() && keyEncryptionAlg.getSelectedItemString().equalsIgnoreCase("ECDH")
        && (senderCert == null) && !requirePrivateKeyAliasSelection.isSelected()) {

      // With ECDH and direct selection, an imported sender certificate is required.
      errors.addError(getLangString("ASEncryptionErrorMissingKeystore"));

    } else if (isSelected() && keyEncryptionAlg.getSelectedItemString().equals("ECDH")
        && StringUtil.isNotSet(aliasPrivateTextbox.getText()) && requirePrivateKeyAliasSelection.isSelected()) {

      // In alias mode for the private key, an empty alias is reported only while encryption is
      // switched on.
      errors.addError(getLangString("ASErrorMissingEncryptAlias"));
    }
  }

  /**
   * Switch to the alias selection instead of manual import of the public key. Called by action
   * listener when AliasSelection button is selected
   */
  private void switchToPublicAlias() {
    // remove the manual public key import panel
    this.publicKeySelectionPanel.remove(manualPanel);
    // Without a constraint, BorderLayout places the panel in CENTER. The manual panel is removed
    // first so that only one component occupies that slot. Removing a panel that is not attached
    // does nothing, so repeated switches are harmless.
    publicKeySelectionPanel.add(aliasSelectionPanel);
    // After a change to the component tree, revalidate and repaint are needed for the new panel to
    // be laid out and drawn.
    this.publicKeySelectionPanel.revalidate();
    this.publicKeySelectionPanel.repaint();
  }

  /**
   * Switch to the manual selection instead of alias selection of the public key. Called by action
   * listener when DirectSelection button is selected
   */
  private void switchToPublicManual() {
    // remove the alias selection panel
    publicKeySelectionPanel.remove(aliasSelectionPanel);
    // add the manual import public key panel
    publicKeySelectionPanel.add(manualPanel);

    publicKeySelectionPanel.revalidate();
    publicKeySelectionPanel.repaint();
  }

  /**
   * Switch to the alias selection instead of manual import of the private key. Called by action
   * listener when AliasSelectionPrivate button is selected
   */
  private void switchToPrivateAlias() {
    // add the private alias selection panel
    this.aliasSelectionPrivatePanel.setEnabled(true);
    // The manual panel is removed before the alias panel is added, so the CENTER slot holds only
    // one component.
    this.privateKeySelectionPanel.remove(manualPrivatePanel);
    this.privateKeySelectionPanel.add(aliasSelectionPrivatePanel);
    this.privateKeySelectionPanel.revalidate();
    this.privateKeySelectionPanel.repaint();
  }

  /**
   * Switch to the manual selection instead of alias selection of the private key Called by action
   * listener when DirectSelectionPrivate button is selected
   */
  private void switchToPrivateManual() {
    // remove the alias selection panel
    this.privateKeySelectionPanel.remove(aliasSelectionPrivatePanel);
    // add the manual import private key panel
    this.privateKeySelectionPanel.add(manualPrivatePanel);

    this.privateKeySelectionPanel.revalidate();
    this.privateKeySelectionPanel.repaint();
  }

  /**
   * Sets the initial fields for choosing the right permission values.
   *
   * @param model from {@link ModulePropertyHandler}
   */
  public void setFields(ModulePropertyHandler model) {
    LOGGER.debug("setFields:");
    // Default values used when the model has no stored value: DES_EDE3_CBC for the content
    // algorithm and "-select-" for the key algorithm.
    setSelected(model.getBoolProperty("Mime.Encrypt"));
    myAlgorithm.setSelectedItem(model.getProperty("Mime.Encrypt.Algorithm", "DES_EDE3_CBC"));
    this.keyEncryptionAlg
        .setSelectedItem(model.getProperty("Mime.Key.Algorithm", KEY_ENCRYPTION_ALGORITHMS[0]));
    this.oaepHashAlgo.setSelectedItem(model.getProperty("Mime.Rsaoaep.Hashing.Algorithm", "-select-"));

    // The certificate arrives either as a typed property or as a string that is deserialized here.
    // If it is absent, the current value is kept.
    IBISProperty p = model.get("Mime.Encrypt.X509");
    if (p instanceof X509Property) {
      x509Property.setValue(p.getValue());
    } else if (p != null) {
      x509Property.setValue(PropertyHelper.deserializeValue(x509Property.getType(), p.getStringValue()));
    }

    // These defaults must match the initial selections set in createKeyAgreementPanel.
    this.keyDerivationFunction
        .setSelectedItem(model.getProperty("Mime.Key.Derivation.Function", MIMEUtils.KEY_DERIVATION_FUNCTION[2]));
    this.keyWrappingAlg.setSelectedItem(
        model.getProperty("Mime.Key.Wrapping.Algorithm", MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]));

    // If the flag is absent, the constructor default applies, which is direct selection.
    if (model.containsProperty("IsPublicKeyAlias")) {
      requirePublicKeyAliasSelection.setSelected(model.getBoolProperty("IsPublicKeyAlias"));
      aliasPublicTextbox.setText(model.getProperty("PublicKeyAlias"));
    }
    // remember switch button for private key by alias
    if (model.containsProperty("IsPrivateKeyAlias")) {
      requirePrivateKeyAliasSelection.setSelected(model.getBoolProperty("IsPrivateKeyAlias"));
      aliasPrivateTextbox.setText(model.getProperty("PrivateKeyAlias"));
    }

    // This runs after x509Property is set, so the labels show the restored certificate.
    updateValidity();
    validatePrivateKeySelectionPanel(model);

    // Calling setSelected on a radio button does not fire its ActionListeners, so the matching
    // panel has to be swapped in here by hand. Without this, the layout would keep showing the
    // direct-selection panels even when alias mode was restored.
    if (requirePublicKeyAliasSelection.isSelected()) {
      switchToPublicAlias();
    } else {
      switchToPublicManual();
    }
    if (requirePrivateKeyAliasSelection.isSelected()) {
      switchToPrivateAlias();
    } else {
      switchToPrivateManual();
    }
  }

  /**
   * Loads the sender's private key and certificate from the keystore stored in the model, if
   * encryption is on and keystore, alias and password are present, and fills the fields.
   *
   * @param model the model, an object of {@link ModulePropertyHandler}
   */
  private void validatePrivateKeySelectionPanel(ModulePropertyHandler model) {
    // The stored keystore is read only when encryption is on and keystore, alias and password are
    // all present. Otherwise senderPK and senderCert stay as they were.
    if (model.getBoolProperty("Mime.Encrypt") 
        && model.getProperty("Mime.Encrypt.Keystore") != null && 
          model.getProperty("Mime.Encrypt.Alias") != null && 
            model.getProperty("Mime.Encrypt.Password") != null) {

      try {

        byte[] decodedKeystoreData = Encoder.decode(model.getProperty("Mime.Encrypt.Keystore"));

        if(null == decodedKeystoreData){
          throw new VelnonexException("Keystore data is null");
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
        // Loading with a null password skips the keystore integrity check. Only the entry password
        // from the model is needed to recover the key.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(bais, null);
        bais.close();

        // The alias and password read here are the fixed values that savePanel writes for ECDH.
        this.senderPK = (PrivateKey) ks.getKey(model.getProperty("Mime.Encrypt.Alias"),
            model.getProperty("Mime.Encrypt.Password").toCharArray());

        // Element 0 of the chain is the certificate that belongs to the key. If the alias has no
        // chain, the call returns null and indexing it throws, which is caught below.
        this.senderCert =
            (X509Certificate) ks.getCertificateChain(model.getProperty("Mime.Encrypt.Alias"))[0];

        updateView();

      } catch (Exception ex) {
    	  // Any failure is only logged. senderPK may already have been replaced before the
    	  // certificate lookup failed, while the labels keep their previous state.
    	  LOGGER.debug("Exception when loading private key and certificate : {}", ex.getMessage(), ex);
      }
    }
  }

  /**
   * Update validity fields.
   *
   */
  private void updateValidity() {

    // Without a certificate, all three labels are blank.
    if (x509Property.getCertificate() == null) {
      this.myTruststoreValidity.setText("");
      this.myTruststoreSerialnr.setText("");
      this.myTruststoreSubject.setText("");
    } else {
      Date today = new Date();
      if ((null != x509Property.getCertificate())
          && (x509Property.getCertificate().getNotAfter().before(today))) {
        // An expired recipient certificate shows its validity date in red.
        this.myTruststoreValidity.setForeground(Color.red);
      } else {
        this.myTruststoreValidity.setForeground(Color.BLACK);
      }
      this.myTruststoreValidity
          .setText(new ISO8601DateFormat().format(x509Property.getCertificate().getNotAfter()));

      BigInteger serialNumber = x509Property.getCertificate().getSerialNumber();
      if (serialNumber != null) {
        this.myTruststoreSerialnr.setText(ASUtils.bigIntToHexString(serialNumber, 2));
      } else {
        this.myTruststoreSerialnr.setText("");
      }
      Principal subject = x509Property.getCertificate().getSubjectX500Principal();
      if (subject != null) {
        this.myTruststoreSubject.setText(subject.toString());
      } else {
        this.myTruststoreSubject.setText("");
      }
    }
  }

  /**
   * Save panel.
   *
   * @param model the model
   */
  public void savePanel(ModulePropertyHandler model) {
    LOGGER.debug("savePanel:");

    // Every property that depends on a mode is removed first. This way, values from a previously
    // chosen mode do not survive; only those matching the current selection are written back.
    model.removeProperty("Mime.Encrypt.X509");
    model.removeProperty("Mime.Encrypt.Keystore");
    model.removeProperty("Mime.Encrypt.Alias");
    model.removeProperty("Mime.Encrypt.Password");
    model.removeProperty("Mime.Key.Derivation.Function");
    model.removeProperty("Mime.Key.Wrapping.Algorithm");
    model.removeProperty("IsPublicKeyAlias");
    model.removeProperty("IsPrivateKeyAlias");
    model.removeProperty("PublicKeyAlias");
    model.removeProperty("PrivateKeyAlias");


    // set encryption on or off
    model.setProperty("Mime.Encrypt", isSelected());
    model.setProperty(new BooleanProperty("IsPublicKeyAlias", requirePublicKeyAliasSelection.isSelected()));
    model.setProperty(new BooleanProperty("IsPrivateKeyAlias", requirePrivateKeyAliasSelection.isSelected()));
    // The algorithm choices are written even when encryption is switched off, so they are kept
    // when the checkbox is toggled.
    model.setProperty("Mime.Encrypt.Algorithm", myAlgorithm.getSelectedItem());
    model.setProperty("Mime.Key.Algorithm", keyEncryptionAlg.getSelectedItemString());
    model.setProperty("Mime.Rsaoaep.Hashing.Algorithm", oaepHashAlgo.getSelectedItemString());

    // If direct selection certificate and key are stored in the model.
    // If alias selection key-alias is saved (public/private).

    if ((isSelected()) && (!requirePublicKeyAliasSelection.isSelected())) {
      // The recipient certificate is stored only when encryption is on and the public key is
      // chosen directly.
      model.setProperty(x509Property);
    }

    // If key agreement is selectable, save keystore either by alias or input
    if (keyEncryptionAlg.getSelectedItemString().equalsIgnoreCase("ECDH")) {
      model.setProperty("Mime.Key.Derivation.Function", keyDerivationFunction.getSelectedItemString());
      model.setProperty("Mime.Key.Wrapping.Algorithm", keyWrappingAlg.getSelectedItemString());

      if (!requirePrivateKeyAliasSelection.isSelected()) {
        try {
          // Builds a new keystore with a single entry under the fixed alias and password. The same
          // values are written to the model below, so the keystore can be read back later.
          KeyStore ks = KeyStore.getInstance("JKS");

          // init an empty keystore
          ks.load(null, null);

          Certificate[] certs = {senderCert};
          // If no private key has been imported, senderPK is null and the JKS keystore rejects the
          // entry. The catch below then only logs the failure.
          ks.setKeyEntry(VELNONEX_ALIS_OR_PW, this.senderPK, VELNONEX_ALIS_OR_PW.toCharArray(), certs);

          // Byte array representation of the populated keystore
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ks.store(baos, VELNONEX_ALIS_OR_PW.toCharArray());
          baos.close();

          KeyStoreProperty keyStoreProperty = new KeyStoreProperty("Mime.Encrypt.Keystore");

          keyStoreProperty.setValue(ks);

          model.setProperty(keyStoreProperty);
        } catch (Exception ex) {
          // The failure is only logged. The keystore property stays absent, while the alias and
          // password below are still written.
          LOGGER.warn("savePanel()",ex);
        }
      } else {
        model.setProperty("PrivateKeyAlias", aliasPrivateTextbox.getText());
      }

      // Alias and password are written for both direct and alias mode of the private key.
      // validatePrivateKeySelectionPanel reads exactly these two values to open the stored
      // keystore.
      model.setProperty("Mime.Encrypt.Alias", VELNONEX_ALIS_OR_PW);
      model.setProperty(new PasswordProperty("Mime.Encrypt.Password", VELNONEX_ALIS_OR_PW));
    }
    if (requirePublicKeyAliasSelection.isSelected()) {
      // The public-key alias is stored only in alias mode. In direct mode only the certificate is
      // kept.
      model.setProperty("PublicKeyAlias", aliasPublicTextbox.getText());
    }
  }

  /**
   * Installs the listeners of the panel.
   */
  public void installListeners() {
    // Each call adds another set of listeners, so this must run once, after construction.
    LOGGER.debug("installListeners:");
    // By this point radioButtonSelectionPanel refers to the private-key radio panel, because
    // createPrivateKeyPanel reassigned the field after createPublicKeyPanel had set it.
    this.radioButtonSelectionPanel.setEnabled(true);
    this.radioButtonSelectionPanel.setVisible(true);

    // create the ActionListeners to switch between alias- and manual selection for public and
    // private keys
    requirePublicKeyAliasSelection.addActionListener(e -> switchToPublicAlias());
    requirePublicKeyDirectSelection.addActionListener(e -> switchToPublicManual());
    requirePrivateKeyAliasSelection.addActionListener(e -> switchToPrivateAlias());
    requirePrivateKeyDirectSelection.addActionListener(e -> switchToPrivateManual());

    myUploadTruststore.addActionListener(e -> {
        // A null result, for example from a cancelled import, leaves the stored certificate
        // unchanged.
        Optional<X509Certificate> newValue = Optional.ofNullable(ASUtils.importCertificate(myUploadTruststore, true));
        if (newValue.isPresent()) {
            x509Property.setValue(newValue.get());
            updateValidity();
        }
    });

    addPrivateKeyButton.addActionListener(e -> {

      // updateView runs even after a cancelled import and then shows the unchanged sender
      // certificate again.
      importPrivateKey(addPrivateKeyButton);
      updateView();
    });

    // activates or deactivates the private key selection depending on the key encryption algorithm
    this.keyEncryptionAlg.addItemListener(e -> {

      // This listener runs in addition to the one registered in the constructor. The key agreement
      // and private key sections start hidden and become visible only through this listener, only
      // while ECDH is selected.
      if (this.keyEncryptionAlg.getSelectedItemString().equalsIgnoreCase("ECDH")) {
        addPrivateKeyButton.setEnabled(true);
        keyAgreementSelectionPanel.setEnabled(true);
        keyAgreementSelectionPanel.setVisible(true);
        privateKeySelectionPanel.setEnabled(true);
        privateKeySelectionPanel.setVisible(true);
        manualPrivatePanel.setEnabled(true);
        manualPrivatePanel.setVisible(true);

      } else {

        addPrivateKeyButton.setEnabled(false);
        keyAgreementSelectionPanel.setEnabled(false);
        keyAgreementSelectionPanel.setVisible(false);
        privateKeySelectionPanel.setEnabled(false);
        privateKeySelectionPanel.setVisible(false);
        manualPrivatePanel.setEnabled(false);
        manualPrivatePanel.setVisible(false);
        // Leaving ECDH refreshes the private-key labels. senderPK and senderCert themselves are
        // kept.
        updateView();
      }
    });
  }

  @Override
  public String getComponentName() {
    // Component name used to identify this panel.
    return "Encrypt";
  }

  /**
   * Updates the private key fields from the sender certificate.
   */
  private void updateView() {
    if (this.senderCert == null) {
      this.myPrivateKeyValidity.setText("");
      this.myPrivateKeySerialNr.setText("");
      this.myPrivateKeySubject.setText("");
    } else {
      Date today = new Date();
      // An expired sender certificate shows its validity date in red.
      if (this.senderCert.getNotAfter().before(today)) {
        myPrivateKeyValidity.setForeground(Color.red);
      } else {
        this.myPrivateKeyValidity.setForeground(Color.BLACK);
      }
      this.myPrivateKeyValidity.setText(new ISO8601DateFormat().format(this.senderCert.getNotAfter()));
      BigInteger serialNumber = this.senderCert.getSerialNumber();
      if (serialNumber != null) {
        this.myPrivateKeySerialNr.setText(ASUtils.bigIntToHexString(serialNumber, 2));
      } else {
        this.myPrivateKeySerialNr.setText("");
      }
      Principal subject = this.senderCert.getSubjectX500Principal();
      if (subject != null) {
        this.myPrivateKeySubject.setText(subject.toString());
      } else {
        this.myPrivateKeySubject.setText("");
      }
    }
  }
	/**
	 * Provides the import of a private key.
	 * 
	 * @param parent the component the dialogs are placed relative to
	 */
	private void importPrivateKey(final Component parent) {
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMESignDialogEncryptPrivateKey"));
		// Only an explicit cancel aborts here.
		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return;
		}
		File f = fileChooser.getSelectedFile();

		try {
			// First process: try to open the keystore with pkcs #12 and with
			// BC as provider
			final KeyStore ks = KeyStore.getInstance("PKCS12", "BC");

			// The store is opened with an empty password, and the entry password is asked for
			// afterwards. A non-PKCS#12 file or a store password that doesn't match raises an
			// IOException, which falls through to the JKS attempt.
			ks.load(new FileInputStream(f), new char[0]);
			SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(
					ComponentUtils.getTopParentFrame(parent));
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(ComponentUtils.getTopParentFrame(parent));
			dialog.setVisible(true);
			// Cancelling ends the import without trying the file as JKS.
			if (dialog.isCanceled())
				return;
			// The sender key and certificate are replaced only when both are found under the alias.
			final PrivateKey key = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
			final Certificate[] chain = ks.getCertificateChain(dialog.getAlias());

			if (key == null || chain == null) {
				IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED);
			} else {
				this.senderPK = key;
				this.senderCert = (X509Certificate) chain[0];
			}
			// After a successful or reported PKCS#12 import, the JKS attempt below is skipped.
			return;
		} catch (IOException ex) {
			// Only an IOException leads silently to the JKS attempt.
			LOGGER.debug("Exception: ", ex);
			LOGGER.debug("File seems not to be pkcs12.");
		} catch (Exception ex) {
			// Other failures show an error, and the JKS attempt below still runs, so the user may
			// then see a second dialog or error.
			IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
		}

		try {
			// Second process: try to open the file as a JKS keystore

			final KeyStore ks = KeyStore.getInstance("JKS");
			// A null password skips the integrity check; only the entry password entered in the
			// dialog is used.
			ks.load(new FileInputStream(f), null);
			SMIMEAskForAliasPasswordDialog dialog = new SMIMEAskForAliasPasswordDialog(
					ComponentUtils.getTopParentFrame(parent));
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeTo(ComponentUtils.getTopParentFrame(parent));
			dialog.setVisible(true);
			if (dialog.isCanceled())
				return;
			final PrivateKey key = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
			final Certificate[] chain = ks.getCertificateChain(dialog.getAlias());

			if (key == null || chain == null) {
				IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED);
			} else {
				this.senderPK = key;
				this.senderCert = (X509Certificate) chain[0];
			}
		} catch (Exception ex) {
			IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
		}

	}

}

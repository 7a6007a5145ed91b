/*
 * Provides a wizard step that switches on S/MIME encryption for a module and collects the
 * algorithms, the recipient certificate and, for ECDH, the sender key pair. The key material can
 * come from imported files or from an alias. initializePanel builds the Swing tree once. Each
 * prepareElementsForMode method then installs listeners and loads the model through setFields.
 * validatePanel checks the inputs, and savePanel writes them back as module properties. The fields
 * myCert, senderCert and senderPK carry key material from file import to the view, to validation
 * and to saving. Selecting ECDH reveals the key-agreement and sender-key sections, and any other
 * algorithm hides them.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasDialog;
import com.velnonex.ibis.plugins.smime.SMIMEAskForAliasPasswordDialog;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SecurePasswordGenerator;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.X509Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps two kinds of state that savePanel turns into properties: the settings chosen in the radio
 * buttons and combo boxes, and the key objects read from files.
 */
public class SMIMEEncryptPanel extends ModuleEditorWizardBasePanel {

  // alias used for the generated sender keystore
  private static final String DEFAULT_ALIAS = "examplevendor";
  private final Logger logger = LoggerFactory.getLogger(SMIMEEncryptPanel.class);

  /**
   * Message key shown when a sender key pair cannot be read from a PKCS#12 or JKS file.
   */
  public static final String SMIME_PRIVATE_KEY_IMPORT_FAILED = "SMIMEPrivateKeyImportFailed";

  /**
   * Plugin name that enables the RSA-OAEP hash selection. hashAlgRsaOaep is only created, read and
   * saved when getPluginName() equals this name, so it stays null for other plugins.
   */
  public static final String SMIME_PLUGIN_NAME = "SMIME";

  /**
   * the text area for the certificate details
   */
  private final IBISJTextArea info = IBISComponentFactory.createTabTextArea(20).withName("Info");

  /**
   * check box to activate the encryption
   */
  protected IBISJCheckBox encryptButton;

  /**
   * the certificate of the receipient
   */
  private X509Certificate myCert;

  /**
   * the certificate of the sender
   */
  private X509Certificate senderCert;
  // the private key of the sender
  private PrivateKey senderPK;

  /**
   * the button to be used to add the private key and public key
   */
  private IBISJButton addPrivateKeyButton;

  /**
   * Text area to show details of loaded/selected private key
   */
  private final IBISJTextArea infoPK = IBISComponentFactory.createTabTextArea(20)
      .withName("PrivateKeyInfo");

  /**
   * these are the algorithms supported by the module
   */
  private IBISJComboBox<String> myAlgorithm;
  /**
   * Key-encryption choice. The listener from installListeners shows the key-agreement and
   * sender-key sections when ECDH is selected. For the SMIME plugin, choosing RSAES-OAEP enables
   * hashAlgRsaOaep.
   */
  private IBISJComboBox<String> keyEncryptionAlg;
  private IBISJComboBox<String> hashAlgRsaOaep;
  /**
   * Holds the key derivation and key wrapping combos. It is created hidden and disabled, and is
   * shown only while ECDH is selected.
   */
  private DialogPanel keyAgreementSelectionPanel;
  /**
   * Group for the sender key pair, which is needed only for ECDH. Its centre alternates between
   * manualPrivatePanel and aliasSelectionPrivatePanel.
   */
  private DialogPanel privateKeySelectionPanel;
  private DialogPanel publicKeySelectionPanel;

  /**
   * Defaults to the third entry of MIMEUtils.KEY_DERIVATION_FUNCTION, both when the panel is built
   * and when the model has no saved value.
   */
  private IBISJComboBox<String> keyDerivationFunction;
  private IBISJComboBox<String> keyWrappingAlg;
  private CheckBoxedGroupPanel encryptionPanel;
  /**
   * Assigned twice during initializePanel. createPublicKeyPanel stores the public radio panel, and
   * createPrivateKeyPanel then replaces it with the private one, so installListeners enables the
   * private-key radio panel.
   */
  private DialogPanel radioButtonSelectionPanel;

  /**
   * These four panels are the alternatives that the switchTo methods place in the CENTER of the
   * public and private group panels.
   */
  private DialogPanel manualPanel;
  private DialogPanel aliasSelectionPanel;
  private DialogPanel manualPrivatePanel;
  private DialogPanel aliasSelectionPrivatePanel;

  /**
   * the name of the alias
   */
  private IBISJTextField aliasPublicTextbox;
  /**
   * Read-only alias fields taken from ChooseAliasPanel. Their text is what validatePanel checks
   * and what savePanel stores as PublicKeyAlias and PrivateKeyAlias.
   */
  private IBISJTextField aliasPrivateTextbox;

  /**
   * radio button for public key selection
   */
  private IBISJRadioButton requirePublicKeyAliasSelection;
  /**
   * Default choice. While it is selected, validation and saving use the imported myCert instead of
   * an alias name.
   */
  private IBISJRadioButton requirePublicKeyDirectSelection;

  /**
   * radio button for private key selection
   */
  private IBISJRadioButton requirePrivateKeyAliasSelection;
  /**
   * Default choice. While it is selected and ECDH is chosen, savePanel packs senderPK and
   * senderCert into a new keystore.
   */
  private IBISJRadioButton requirePrivateKeyDirectSelection;

  /**
   * Supplies the password for the keystore that setKeyEncryptionAlgoFields builds around the
   * sender key pair.
   */
  private final SecurePasswordGenerator securePasswordGenerator;


  /**
   * constructs an SMIMEEncrypt-Panel (as a step in a wizard)
   */
  public SMIMEEncryptPanel() {
    super();
    setTitle(getLangString("SMIMEEncryptDialogTitle"));
    // Created once per panel instance. savePanel draws a new password from it on every save.
    securePasswordGenerator = SecurePasswordGenerator.createWithDefaultRandom();
  }

  @Override
  public String getDescription() {
    return getLangString("SMIMEEncryptDialogDesc");
  }

  /**
   * Rows are added in display order: content algorithm, key encryption, RSA-OAEP hash and hint
   * (SMIME plugin only), key agreement, recipient key, sender key. Listeners that switch panels
   * and react to ECDH are added later by installListeners, not here.
   */
  @Override
  public void initializePanel() {
    // checkbox creating title of the panel
    encryptionPanel = new CheckBoxedGroupPanel(getLangString("SMIMEEncryptDialogActivateButton")) {
      @Override
      public String getComponentName() {
        return "ActivateEncryption";
      }
    };
    encryptButton = encryptionPanel.getCheckBox();
    // de(de)activate panel if checkbox is selected (de)selected
    encryptButton.addItemListener(e -> updateEncryptionPanel());

    // the combo box to select the algorithm to be used
    myAlgorithm = IBISComponentFactory.createComboBox(MIMEUtils.ENCRYPTION_ALGORITHMS)
        .withName("Algorithm");
    myAlgorithm.setEnabled(true);

    // adding the encryption algorithm selection combo box
    encryptionPanel.addAsRow(new IBISJLabel(getLangString("smime.crypt.alg")),
        DialogPanel.createKeepPreferredSizePane(myAlgorithm));

    // the combo box to select the key encryption algorithm to be used
    keyEncryptionAlg = IBISComponentFactory.createComboBox(MIMEUtils.KEY_ENCRYPTION_ALGORITHMS)
        .withName("Keyencryption");

    DialogPanel keyEncryptionAlgoSelectionPanel = createKeyEncryptionAlgoPanel(keyEncryptionAlg);

    encryptionPanel.addAsRow(keyEncryptionAlgoSelectionPanel);

    // adding the RSA-OAEP algorithm parameter only for plugin SMIME
    if (getPluginName().equals(SMIME_PLUGIN_NAME)) {
      // adding hint panel
      HintLabel hintlabel = new HintLabel();
      // Stays hidden until RSAES-OAEP is chosen with SHA-1 as the OAEP hash.
      hintlabel.setVisible(false);
      // RSA-OAEP algorithm parameter selection
      hashAlgRsaOaep =
          IBISComponentFactory.createComboBox(MIMEUtils.HASHING_ALGORITHMS_RSAESOAEP_PARAMS)
              .withName("RsaoaepHashAlgorithm");

      DialogPanel hashFunctionAlgoSelectionPanel = createHashFunctionAlgoPanel(hashAlgRsaOaep, hintlabel);

      encryptionPanel.addAsRow(hashFunctionAlgoSelectionPanel);

      // adding hint panel
      encryptionPanel.addAsRow(hintlabel);

      // interacting listener for algorithm parameter selection : if RSA-OAEP is
      // selected RSA-OAEP parameter could be set
      keyEncryptionAlg.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          final boolean enableHashAgorithmSelection =
              keyEncryptionAlg.getSelectedItemString().equals("RSAES-OAEP");
          hashAlgRsaOaep.setEnabled(enableHashAgorithmSelection);
          hintlabel.setVisible(
              enableHashAgorithmSelection
                  && hashAlgRsaOaep.getSelectedItemString().equals("SHA-1"));
        }
      });
    }

    // alias text boxes are read-only
    if (aliasPublicTextbox != null) {
      aliasPublicTextbox.setEditable(false);
    }
    if (aliasPrivateTextbox != null) {
      aliasPrivateTextbox.setEditable(false);
    }

    // adding the key agreement ECDH selection panel
    encryptionPanel.addAsRow(createKeyAgreementPanel());

    // adding the public key selection panel
    encryptionPanel.addAsRow(createPublicKeyPanel());

    // adding the private key selection panel
    encryptionPanel.addAsRow(createPrivateKeyPanel());

    // finally add the encryption panel to the wizard
    addScrollable(encryptionPanel);
  }

  /**
   * The hash combo starts disabled. It is enabled only while RSAES-OAEP is the key-encryption
   * algorithm, by the listener in initializePanel or by prepareComponents.
   */
  private DialogPanel createHashFunctionAlgoPanel(IBISJComboBox<String> hashAlgRsaOaep, HintLabel hintlabel) {
    DialogPanel hashFunctionAlgoSelectionPanel = new DialogPanel();

    hashAlgRsaOaep.setEnabled(false);
    // Runs for both deselection and selection, rebuilding the hint text from the event's item. The
    // SELECTED event that follows a DESELECTED one decides the final state, so the hint stays
    // visible only when SHA-1 is the new choice.
    hashAlgRsaOaep.addItemListener(e -> {
      // show hint for hash algorithm "SHA-1"
      final String selectedHashAlgorithm = e.getItem().toString();
      final String description =
          getLangString("SMIMEInsecureAlgorithmHint", selectedHashAlgorithm);
      hintlabel.setDescription(description);
      hintlabel.setVisible("SHA-1".equals(selectedHashAlgorithm));
    });

    final InfoButtonWithBalloonTip rsaoaepHashAlgoInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.RsaoaepAlgorithm.Combo.Info"))
                                                                                                                .withName("InfoButton.myRsaoaepHashAlgorithmDescription");
    hashFunctionAlgoSelectionPanel.addAsRow(new IBISJLabel(getLangString("SMIMESignDialogHashAlgorithm")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(hashAlgRsaOaep)),
        new DlgCellFixed(rsaoaepHashAlgoInfoButton));
    return hashFunctionAlgoSelectionPanel;
  }

  private DialogPanel createKeyEncryptionAlgoPanel(IBISJComboBox<String> keyEncryptionAlg) {
    DialogPanel keyEncryptionSelectionPanel = new DialogPanel();

    keyEncryptionAlg.setEnabled(true);
    final InfoButtonWithBalloonTip keyEncryptionInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyAlgorithm.Combo.Info"))
                                                                                                            .withName("InfoButton.myKeyEncryptionAlgorithmDescription");
    keyEncryptionSelectionPanel.addAsRow(new IBISJLabel(getLangString("smime.keyencryptionalgo")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(keyEncryptionAlg)),
        new DlgCellFixed(keyEncryptionInfoButton));

    return keyEncryptionSelectionPanel;
  }

  /**
   * Builds the ECDH parameter section, hidden and disabled. It selects the third key derivation
   * entry and the first key wrapping entry as defaults.
   */
  private DialogPanel createKeyAgreementPanel() {
    // DH Key Derivation Function selection panel
    keyAgreementSelectionPanel = new DialogPanel();
    keyAgreementSelectionPanel.setEnabled(false);
    keyAgreementSelectionPanel.setVisible(false);
    keyDerivationFunction = IBISComponentFactory.createComboBox(MIMEUtils.KEY_DERIVATION_FUNCTION)
        .withName("KeyAgreement");
    keyDerivationFunction.setSelectedItem(MIMEUtils.KEY_DERIVATION_FUNCTION[2]);

    // DH Key Wrapping Algorithm selection panel
    keyWrappingAlg = IBISComponentFactory.createComboBox(MIMEUtils.KEY_WRAPPING_ALGORITHMS)
        .withName("KeyWrapping");
    keyWrappingAlg.setSelectedItem(MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]);

    final InfoButtonWithBalloonTip keyDerivationFunctionInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyDerivationFunction.Combo.Info"))
                                                                                                                    .withName("InfoButton.myKeyDerivationFunctionDescription");
    keyAgreementSelectionPanel.addAsRow(new IBISJLabel(getLangString("smime.keyderivation.function")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(keyDerivationFunction)),
        new DlgCellFixed(keyDerivationFunctionInfoButton));

    final InfoButtonWithBalloonTip keyWrappingInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.KeyWrapping.Combo.Info"))
                                                                                                          .withName("InfoButton.myKeyWrappingAlgorithmDescription");
    keyAgreementSelectionPanel.addAsRow(new IBISJLabel(getLangString("smime.keywrappingalgo")),
        new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(keyWrappingAlg)),
        new DlgCellFixed(keyWrappingInfoButton));

    return keyAgreementSelectionPanel;
  }

  /**
   * creates the user interface elements to select a private key
   *
   * @return the panel for private key selection
   */
  private IBISJPanel createPrivateKeyPanel() {
    // Starts hidden and disabled, and appears when the ECDH listener in installListeners fires.
    privateKeySelectionPanel =
        new DialogGroupPanel(getLangString("SMIMESignDialogEncryptPrivateKey"), new BorderLayout(5, 5));
    privateKeySelectionPanel.setEnabled(false);
    privateKeySelectionPanel.setVisible(false);

    radioButtonSelectionPanel = createPrivateKeySelectionTypePanel();
    this.manualPrivatePanel = getPrivateManualSelectionPanel();
    this.aliasSelectionPrivatePanel = getPrivateAliasSelectionPanel();

    privateKeySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    privateKeySelectionPanel.add(manualPrivatePanel, BorderLayout.CENTER);
    // Both alternatives are added at CENTER. BorderLayout lays out only the component added last
    // there, so the alias panel takes that slot until setFields calls a switchTo method.
    privateKeySelectionPanel.add(aliasSelectionPrivatePanel, BorderLayout.CENTER);

    return privateKeySelectionPanel;
  }

  /**
   * Builds the file-import alternative for the sender key pair. After an import, updateView shows
   * the certificate, or clears both sender fields if either is still null.
   */
  private DialogPanel getPrivateManualSelectionPanel() {
    manualPrivatePanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
    // The layout passed to the constructor is replaced by a BorderLayout without gaps.
    manualPrivatePanel.setLayout(new BorderLayout());
    addPrivateKeyButton = IBISComponentFactory.createButton(getLangString("SMIMESignDialogEncryptButton"))
        .withName("AddPrivateKey");

    addPrivateKeyButton.addActionListener(e -> {
      importPrivateKey();
      updateView();
    });

    manualPrivatePanel.setAlignmentX(LEFT_ALIGNMENT);
    manualPrivatePanel.add(addPrivateKeyButton, BorderLayout.WEST);
    manualPrivatePanel.add(createSenderPublicKeyViewPanel(), BorderLayout.SOUTH);

    return manualPrivatePanel;
  }

  /**
   * Alias alternative for the sender key pair. The text box is read-only, so its value only
   * arrives through the browse control of ChooseAliasPanel.
   */
  private DialogPanel getPrivateAliasSelectionPanel() {
    aliasSelectionPrivatePanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("KeyPair");
    aliasPrivateTextbox = recipientCertificateAliasPanel.getAliasTextBox();
    final BrowsableTextComponent aliasPrivateBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();

    aliasPrivateBrowsableTextComponent.setEnabled(true);
    aliasPrivateTextbox.setEditable(false);

    aliasSelectionPrivatePanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

    return aliasSelectionPrivatePanel;
  }

  /**
   * creates the user interface elements to select the key handling type for public key input
   *
   * @return the panel for the key handling type selection.
   */
  private DialogPanel createPublicKeySelectionTypePanel() {
    DialogPanel radioButtonPanel = new DialogPanel();

    requirePublicKeyAliasSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
        .withName("requirePublicKeyAliasSelection");
    requirePublicKeyDirectSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin"))
        .withName("requirePublicKeyDirectSelection");

    requirePublicKeyDirectSelection.setSelected(true);

    ButtonGroup radioButtonGroup = new ButtonGroup();

    radioButtonGroup.add(requirePublicKeyDirectSelection);
    radioButtonGroup.add(requirePublicKeyAliasSelection);

    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{requirePublicKeyDirectSelection,
        requirePublicKeyAliasSelection}));

    return radioButtonPanel;
  }

  private DialogPanel createPrivateKeySelectionTypePanel() {
    DialogPanel radioButtonPanel = new DialogPanel();

    requirePrivateKeyAliasSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
        .withName("requirePrivateKeyAliasSelection");
    requirePrivateKeyDirectSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin"))
        .withName("requirePrivateKeyDirectSelection");

    requirePrivateKeyDirectSelection.setSelected(true);

    ButtonGroup radioButtonGroup = new ButtonGroup();

    radioButtonGroup.add(requirePrivateKeyDirectSelection);
    radioButtonGroup.add(requirePrivateKeyAliasSelection);

    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{requirePrivateKeyDirectSelection,
        requirePrivateKeyAliasSelection}));

    return radioButtonPanel;
  }

  private DialogPanel createPublicKeyPanel() {
    publicKeySelectionPanel =
        new DialogGroupPanel(getLangString("SMIMEEncryptDialogEncryptPublicKey"), new BorderLayout(5, 5));

    this.manualPanel = getManualSelectionPanel();
    this.aliasSelectionPanel = getAliasSelectionPanel();
    this.radioButtonSelectionPanel = createPublicKeySelectionTypePanel();

    publicKeySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    publicKeySelectionPanel.add(manualPanel, BorderLayout.CENTER);
    // As with the private group, only the later CENTER component is laid out, so the alias panel
    // shows until switchToPublicManual or switchToPublicAlias runs.
    publicKeySelectionPanel.add(aliasSelectionPanel, BorderLayout.CENTER);

    return publicKeySelectionPanel;
  }

  /**
   * Calling add() without a constraint places the manual panel at CENTER under BorderLayout.
   * revalidate and repaint are needed so the swapped child is laid out and drawn.
   */
  private void switchToPublicManual() {
    publicKeySelectionPanel.remove(aliasSelectionPanel);
    publicKeySelectionPanel.add(manualPanel);
    publicKeySelectionPanel.revalidate();
    publicKeySelectionPanel.repaint();
  }

  /**
   * Alias alternative for the recipient certificate. Its read-only text box feeds validatePanel
   * and the PublicKeyAlias property.
   */
  private DialogPanel getAliasSelectionPanel() {
    aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    ChooseAliasPanel recipientCertificateAliasPanel =
        new ChooseAliasPanel("Certificate");
    aliasPublicTextbox = recipientCertificateAliasPanel.getAliasTextBox();
    final BrowsableTextComponent aliasBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();

    aliasPublicTextbox.setEditable(false);
    aliasBrowsableTextComponent.setEnabled(true);
    aliasSelectionPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

    return aliasSelectionPanel;
  }

  private DialogPanel getManualSelectionPanel() {
    manualPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("SMIMEEncryptDialogEncryptButton"))
        .withName("AddPublicKey");
    // Imports a certificate, then rejects it if its public key algorithm name contains "dsa" in
    // any case. Rejection clears myCert and info and shows an error, so validatePanel will report
    // the certificate as missing. Example: a certificate with an RSA key is kept and shown, red if
    // expired.
    addPublicKeyButton.addActionListener(e -> {
      importCertificate();

      // If the chooser was cancelled, myCert still holds the earlier certificate, and that one is
      // checked and shown again here.
      if (myCert != null) {
        PublicKey pk = myCert.getPublicKey();
        if (pk.getAlgorithm().toLowerCase().contains("dsa")) {
          myCert = null;
          info.setText("");
          IBISMessage.getInstance().showErrorByKey("SMIMECertificateNoDSAAllowed");
        } else {
          setForegroundColourOfInfo();
          info.setText(myCert.toString());
        }
      } else {
        info.setText("");
      }
    });

    manualPanel.add(addPublicKeyButton, BorderLayout.WEST);
    manualPanel.add(createPublicKeyViewPanel(), BorderLayout.SOUTH);

    return manualPanel;
  }

  /**
   * Needs myCert to be non-null. Example: a notAfter date of yesterday lies before now and gives
   * red text, while a date next year gives black.
   */
  private void setForegroundColourOfInfo() {
    Date today = new Date();

    if (myCert.getNotAfter().before(today)) {
      info.setForeground(Color.red);
    } else {
      info.setForeground(Color.black);
    }
  }

  /**
   * Read-only view of the sender certificate text, filled by updateView.
   */
  private DialogGroupPanel createSenderPublicKeyViewPanel() {
    DialogGroupPanel privateKeyViewPanel =
        new DialogGroupPanel(getLangString("SMIMEEncryptDialogEncryptPublicKeyData"), new BorderLayout(5, 5), false);

    infoPK.setEditable(false);
    privateKeyViewPanel.add(ScrollPaneFactory.createScrollPane(infoPK), BorderLayout.CENTER);

    return privateKeyViewPanel;
  }

  /**
   * Read-only view of the recipient certificate text, filled after import or by
   * setCertificateDataFields.
   */
  private DialogGroupPanel createPublicKeyViewPanel() {
    DialogGroupPanel panel =
        new DialogGroupPanel(getLangString("SMIMEEncryptDialogEncryptPublicKeyData"), new BorderLayout(5, 5), false);
    info.setEditable(false);
    panel.add(ScrollPaneFactory.createScrollPane(info), BorderLayout.CENTER);
    return panel;
  }

  /**
   * disables the whole panel if uncheck the checkbox. The Method disables all included components.
   */
  void updateEncryptionPanel() {
    encryptionPanel.setContentEnabledOrDisabled();
    info.setEditable(false);
    infoPK.setEditable(false);

    if (aliasPublicTextbox != null) {
      aliasPublicTextbox.setEditable(false);
    }

    if (aliasPrivateTextbox != null) {
      aliasPrivateTextbox.setEditable(false);
    }
  }

  @Override
  public void prepareComponents() {
    updateEncryptionPanel();

    // enabling RSA-OAEP algorithm parameter selection
    if (getPluginName().equals(SMIME_PLUGIN_NAME)) {
      hashAlgRsaOaep.setEnabled(keyEncryptionAlg.getSelectedItemString().equals("RSAES-OAEP"));
    }
  }

  @Override
  public void prepareElementsForModeEdit() {
    super.prepareElementsForModeEdit();
    // installListeners runs before setFields. When setFields loads a saved key-encryption
    // algorithm that differs from the current selection, the ECDH listener therefore fires and
    // shows the matching sections.
    installListeners();
    setFields();
  }

  @Override
  public void prepareElementsForModeNew() {
    logger.debug("prepareElementsForModeNew()");
    installListeners();
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    super.prepareElementsForModeView();
    installListeners();
    setFields();
  }

  @Override
  public WizardErrors validatePanel() {
    final WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // if no alias button is selected for public/receipient key, then check for certificate
    if (!requirePublicKeyAliasSelection.isSelected()) {
      // no alias button selected, so no alias textfield enabled
      if (encryptButton.isSelected() && myCert == null) {
        // might not be empty or non set
        errors.addError(getLangString("SMIMEEncryptDialogCertificateMissing"));
      }
    } else {
      // is alias button selected, check alias textfield for not empty
      if (encryptButton.isSelected() && !StringUtil.isSet(aliasPublicTextbox.getText())) {
        errors.addError(getLangString("SMIMEDialogCredentialAliasMissing"));
      }
    }

    // if no alias button is selected for private/sender key, then check for keystore, private key and
    // certificate
    if (!requirePrivateKeyAliasSelection.isSelected()) {
      // only check for ECDH algorithm
      if (encryptButton.isSelected()
          && keyEncryptionAlg.getSelectedItemString().equals("ECDH")
          && senderCert == null) {
        // might not be empty or non set
        errors.addError(getLangString("SMIMEDecryptDialogKeystoreMissing"));
      }
    } else {
      // is alias button selected, check alias textfield for not empty
      // only check for ECDH algorithm
      if (encryptButton.isSelected()
          && keyEncryptionAlg.getSelectedItemString().equals("ECDH")
          && !StringUtil.isSet(aliasPrivateTextbox.getText())) {
        errors.addError(getLangString("SMIMEDialogCredentialAliasMissing"));
      }
    }
    return errors;
  }

  /**
   * Enables the alias panel and places it at CENTER in place of the manual one. revalidate and
   * repaint then refresh the group.
   */
  private void switchToPublicAlias() {
    aliasSelectionPanel.setEnabled(true);
    publicKeySelectionPanel.remove(manualPanel);
    publicKeySelectionPanel.add(aliasSelectionPanel);
    publicKeySelectionPanel.revalidate();
    publicKeySelectionPanel.repaint();
  }

  private void switchToPrivateManual() {
    privateKeySelectionPanel.remove(aliasSelectionPrivatePanel);
    privateKeySelectionPanel.add(manualPrivatePanel);
    privateKeySelectionPanel.revalidate();
    privateKeySelectionPanel.repaint();
  }

  /**
   * Same swap for the sender group. The radio buttons call this on user action, and setFields
   * calls it after loading.
   */
  private void switchToPrivateAlias() {
    aliasSelectionPrivatePanel.setEnabled(true);
    privateKeySelectionPanel.remove(manualPrivatePanel);
    privateKeySelectionPanel.add(aliasSelectionPrivatePanel);
    privateKeySelectionPanel.revalidate();
    privateKeySelectionPanel.repaint();
  }

  /**
   * Wires the radio buttons to the panel swaps and the key-encryption combo to the ECDH sections.
   * Each call adds another set of these listeners.
   */
  private void installListeners() {
    radioButtonSelectionPanel.setEnabled(true);
    radioButtonSelectionPanel.setVisible(true);

    requirePublicKeyAliasSelection.addActionListener(e -> switchToPublicAlias());

    requirePublicKeyDirectSelection.addActionListener(e -> switchToPublicManual());

    requirePrivateKeyAliasSelection.addActionListener(e -> switchToPrivateAlias());

    requirePrivateKeyDirectSelection.addActionListener(e -> switchToPrivateManual());

    // Reads the current selection on every item event rather than the event's item, so the final
    // state follows the newly selected algorithm. For algorithms other than ECDH, updateView runs
    // and clears infoPK unless both sender fields are set.
    keyEncryptionAlg.addItemListener(e -> {
      if (keyEncryptionAlg.getSelectedItemString().equalsIgnoreCase("ECDH")) {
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
        updateView();
      }
    });
  }

  /**
   * Shows the sender certificate only when both the key and the certificate are present. If either
   * is null, both are reset, so a partial pair never reaches savePanel. Example: a certificate
   * whose notAfter has passed is shown in red.
   */
  private void updateView() {
    if ((senderPK != null) && (senderCert != null)) {
      // mark expired certificates red
      final Date today = new Date();
      final X509Certificate certificateToValidate = senderCert;

      if (certificateToValidate.getNotAfter().before(today)) {
        infoPK.setForeground(Color.red);
      } else {
        infoPK.setForeground(Color.BLACK);
      }

      infoPK.setText(senderCert.toString());
    } else {
      // reset
      senderPK = null;
      senderCert = null;
      infoPK.setText("");
    }
  }

  @Override
  public void savePanel() {
    final ModulePropertyHandler model = getModel();
    // always remove the old property
    model.removeProperty("smime.certificate.data");
    model.removeProperty("smime.encrypt");
    model.removeProperty("smime.decrypt");

    model.removeProperty("IsPublicKeyAlias");
    model.removeProperty("IsPrivateKeyAlias");

    model.removeProperty("PublicKeyAlias");
    model.removeProperty("PrivateKeyAlias");

    model.removeProperty("smime.encryption.algo");
    model.removeProperty("smime.key.encryption.algo");
    model.removeProperty("smime.rsaoaep.hash.algo");
    model.removeProperty("smime.keystore.data");
    model.removeProperty("smime.keystore.alias");
    model.removeProperty("smime.keystore.alias.password");
    model.removeProperty("smime.ecdh.key.derivation");
    model.removeProperty("smime.ecdh.key.wrapping");

    // A password is generated on every save, even when no keystore ends up being built.
    final String securePassword = securePasswordGenerator.generatePassword();

    if (encryptButton.isSelected()) {
      try {
        // The recipient certificate is stored only in direct mode with a certificate present. In
        // alias mode only the alias name is written, further down.
        if (!requirePublicKeyAliasSelection.isSelected() && (myCert != null)) {

          // When module_plugin_name has this value, the certificate is stored as an X509Property.
          // Otherwise its getEncoded bytes pass through Encoder.encode and are stored as a
          // US-ASCII string, which setCertificateDataFields decodes when loading.
          if ("Mail Connector".equals(model.getProperty("module_plugin_name"))) {
            X509Property x509Property = new X509Property("smime.certificate.data");
            x509Property.setValue(myCert);
            model.setProperty(x509Property);
          } else {
            byte[] encodeCertificateData = Encoder.encode(myCert.getEncoded());
            validateData(encodeCertificateData, "Encoded certificate data is null");
            model.setProperty("smime.certificate.data", new String(encodeCertificateData,
                StandardCharsets.US_ASCII));
          }
        }
        model.setProperty("smime.encrypt", true);
        model.setProperty(new BooleanProperty("IsPublicKeyAlias",
            requirePublicKeyAliasSelection.isSelected()));
        // Writes nothing unless ECDH is the selected key-encryption algorithm.
        setKeyEncryptionAlgoFields(model, securePassword);
        if (requirePublicKeyAliasSelection.isSelected()) {
          model.setProperty("PublicKeyAlias", aliasPublicTextbox.getText());
        }

        model.setProperty("smime.encryption.algo", myAlgorithm.getSelectedItem());
        model.setProperty("smime.key.encryption.algo", keyEncryptionAlg.getSelectedItem());
        // adding the RSA-OAEP algorithm parameter only for plugin SMIME
        if (getPluginName().equals(SMIME_PLUGIN_NAME)) {
          model.setProperty("smime.rsaoaep.hash.algo", hashAlgRsaOaep.getSelectedItem());
        }
      } catch (Exception ex) {
        logger.warn("savePanel()", ex);
      }
    }
  }

  /**
   * Only for ECDH: stores the sender alias flag and the KDF and wrap choices, then either a fresh
   * keystore or the alias name. requireNonNull throws if the combo has no selection, and savePanel
   * catches that exception.
   */
  private void setKeyEncryptionAlgoFields(ModulePropertyHandler model, String securePassword)
      throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    // if ECDH alogrithm is selected, then set algorithm and keystore
    if (Objects.requireNonNull(keyEncryptionAlg.getSelectedItem())
        .equalsIgnoreCase("ECDH")) {
      model.setProperty(new BooleanProperty("IsPrivateKeyAlias",
          requirePrivateKeyAliasSelection.isSelected()));
      model.setProperty("smime.ecdh.key.derivation", keyDerivationFunction.getSelectedItemString());
      model.setProperty("smime.ecdh.key.wrapping", keyWrappingAlg.getSelectedItemString());

      // store the sender key pair in a keystore with the default alias and a generated password
      if (!requirePrivateKeyAliasSelection.isSelected()) {
        // Without an imported sender certificate no keystore, alias or password property is
        // written.
        if (senderCert != null) {
          // load(null, null) initialises an empty in-memory JKS, which KeyStore requires before
          // setKeyEntry. The key pair goes in under DEFAULT_ALIAS, protected by the generated
          // password.
          final KeyStore ks = KeyStore.getInstance("JKS");
          ks.load(null, null);
          ks.setKeyEntry(DEFAULT_ALIAS, senderPK, securePassword.toCharArray(),
              new Certificate[]{senderCert});
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          ks.store(baos, securePassword.toCharArray());
          baos.close();

          // The alias and generated password are stored next to the keystore, so
          // validatePrivateKeySelectionPanel can reopen the key entry when the module is loaded
          // again.
          KeyStoreProperty keyStoreProperty = new KeyStoreProperty("smime.keystore.data");
          keyStoreProperty.setValue(ks);
          model.setProperty(keyStoreProperty);
          model.setProperty("smime.keystore.alias", DEFAULT_ALIAS);
          model.setProperty(new PasswordProperty("smime.keystore.alias.password",
              securePassword));
        }
      } else {
        model.setProperty("PrivateKeyAlias", aliasPrivateTextbox.getText());
      }
    }
  }

  /**
   * Used by savePanel, whose catch block logs the resulting exception.
   */
  private void validateData(byte[] data, String exceptionMessage) throws VelnonexException {
    if (null == data) {
      throw new VelnonexException(exceptionMessage);
    }
  }

  /**
   * The loading order matters. First come the checkbox, recipient certificate and radio states,
   * then the sender key pair unless in alias mode, then the combos with their defaults.
   * setSelected on a radio button fires no ActionEvent, so the matching panels are swapped in
   * explicitly at the end.
   */
  private void setFields() {
    final ModulePropertyHandler model = getModel();
    setEncryptionBasicFields(model);

    // do not to set the keypairs if the alias option is selected
    if (!model.getBoolProperty("IsPrivateKeyAlias")) {
      validatePrivateKeySelectionPanel(model);
    }

    keyDerivationFunction.setSelectedItem(model.getProperty("smime.ecdh.key.derivation",
        MIMEUtils.KEY_DERIVATION_FUNCTION[2]));
    keyWrappingAlg.setSelectedItem(model.getProperty("smime.ecdh.key.wrapping",
        MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]));

    // set algorithms
    myAlgorithm.setSelectedItem(model.getProperty("smime.encryption.algo", "DES_EDE3_CBC"));
    keyEncryptionAlg.setSelectedItem(model.getProperty("smime.key.encryption.algo", "-select-"));
    // adding the RSA-OAEP algorithm parameter only for plugin SMIME
    if (getPluginName().equals(SMIME_PLUGIN_NAME)) {
      hashAlgRsaOaep.setSelectedItem(model.getProperty("smime.rsaoaep.hash.algo", "-select-"));
    }

    // select revesive panel according to model properties
    if (requirePrivateKeyAliasSelection.isSelected()) {
      switchToPrivateAlias();
    } else {
      switchToPrivateManual();
    }

    if (requirePublicKeyAliasSelection.isSelected()) {
      switchToPublicAlias();
    } else {
      switchToPublicManual();
    }
  }

  /**
   * Details are read only when smime.encrypt is true. The radio states and alias texts are
   * restored only if their flag properties exist, and otherwise stay at direct selection.
   */
  private void setEncryptionBasicFields(ModulePropertyHandler model) {
    if (model.getBoolProperty("smime.encrypt", false)) {
      encryptButton.setSelected(true);

      if (model.containsProperty("smime.certificate.data")) {
        setCertificateDataFields(model);
      }

      if (model.containsProperty("IsPublicKeyAlias")) {
        requirePublicKeyAliasSelection.setSelected(model.getBoolProperty("IsPublicKeyAlias"));
        aliasPublicTextbox.setText(model.getProperty("PublicKeyAlias"));
      }

      if (model.containsProperty("IsPrivateKeyAlias")) {
        requirePrivateKeyAliasSelection.setSelected(model.getBoolProperty("IsPrivateKeyAlias"));
        aliasPrivateTextbox.setText(model.getProperty("PrivateKeyAlias"));
      }
    } else {
      encryptButton.setSelected(false);
    }
  }

  /**
   * Reads the stored string in the server encoding, decodes it and parses it as X.509 into myCert,
   * then shows it with expiry colouring. If the encoding is unsupported, the empty array makes
   * parsing fail as well. Every failure is only logged and leaves myCert as it was.
   */
  private void setCertificateDataFields(ModulePropertyHandler model) {
    byte[] decodedCertificateData = new byte[0];
    try {
      decodedCertificateData =
          Encoder.decode(model.getProperty("smime.certificate.data").getBytes(ServerConfiguration.getServerEncoding()));
    } catch (UnsupportedEncodingException e) {
      logger.warn("setFields()", e);
    }
    if (null != decodedCertificateData) {
      try (ByteArrayInputStream bais =
          new ByteArrayInputStream(decodedCertificateData)) {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        myCert = (X509Certificate) cf.generateCertificate(bais);

        setForegroundColourOfInfo();
        info.setText(myCert.toString());
      } catch (Exception ex) {
        logger.warn("setFields()", ex);
      }
    }
  }

  /**
   * Runs only when the encrypt flag and all three keystore properties are present. It decodes and
   * loads the JKS, reads the key with the stored alias password and takes the first certificate of
   * the chain. Any failure, such as an unknown alias producing a null chain, is logged at debug
   * level only.
   */
  private void validatePrivateKeySelectionPanel(ModulePropertyHandler model) {
    if (model.getBoolProperty("smime.encrypt") && (model.getProperty("smime.keystore.data") != null) && model.getProperty(
        "smime.keystore.alias") != null
        && model.getProperty("smime.keystore.alias.password") != null) {
      try {
        byte[] decodedKeystoreData = Encoder.decode(model.getProperty("smime.keystore.data"));
        if (null == decodedKeystoreData) {
          throw new VelnonexException("Keystore data is null");
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(decodedKeystoreData);
        final KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(bais, null);
        bais.close();
        senderPK =
            (PrivateKey) ks.getKey(model.getProperty("smime.keystore.alias"),
                model.getProperty("smime.keystore.alias.password").toCharArray());
        senderCert =
            (X509Certificate) ks.getCertificateChain(model.getProperty("smime.keystore.alias"))[0];

        updateView();
      } catch (Exception ex) {
        logger.debug("Exception when loading private key and certificate : {}", ex.getMessage(), ex);
      }
    }
  }

  /**
   * Only CANCEL_OPTION ends the import early and leaves myCert unchanged. The file is tried first
   * as a plain X.509 certificate, then as a JKS keystore.
   */
  private void importCertificate() {
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMEDialogUploadCertificate"));

    int returnVal = fileChooser.showOpenDialog(null);

    if (returnVal == JFileChooser.CANCEL_OPTION) {
      return;
    }
    File f = fileChooser.getSelectedFile();
    // importAsCertificate sets myCert only when parsing succeeds. On failure it just logs, so the
    // keystore path runs next.
    if (importAsCertificate(f)) {
      return;
    }
    importCertificateFromKeyStore(f);
  }

  /**
   * Loads the file as JKS and asks for an alias. A blank alias falls back to the first certificate
   * entry. KeyStore.getCertificate returns null for an alias the store lacks, which leads to the
   * import-failed message. Cancelling the dialog keeps the earlier myCert.
   */
  private void importCertificateFromKeyStore(File file) {
    try (FileInputStream fis = new FileInputStream(file)) {
      final KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(fis, null);
      SMIMEAskForAliasDialog dialog = new SMIMEAskForAliasDialog(getParentFrame());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(getParentFrame());

      dialog.setVisible(true);

      if (dialog.isCanceled()) {
        return;
      }

      String alias = dialog.getAlias();
      if (StringUtil.isNotSet(alias)) {
        alias = getAliasFromKeyStore(ks);
      }

      // A certificate that is not X.509 fails this cast, and the catch below reports it as an
      // import failure.
      myCert = (X509Certificate) ks.getCertificate(alias);

      if (myCert == null) {
        IBISMessage.getInstance().showErrorByKey("SMIMECertificateImportFailed");
      }
    } catch (Exception ex) {
      logger.warn("importAsKeyStore()", ex);
      IBISMessage.getInstance().showErrorByKey("SMIMECertificateImportFailed", ex);
    }
  }

  /**
   * Walks the aliases in enumeration order and returns the first certificate entry, skipping key
   * entries. Example: aliases key1 (key entry) and ca (certificate entry) give "ca". A null or
   * empty store, or one without certificate entries, gives "".
   */
  private String getAliasFromKeyStore(KeyStore ks) throws KeyStoreException {
    if ((ks != null) && (ks.size() > 0)) {
      Enumeration<String> e = ks.aliases();

      while (e.hasMoreElements()) {
        String ksAlias = e.nextElement();

        if (ks.isCertificateEntry(ksAlias)) {
          return ksAlias;
        }
      }
    }
    return "";
  }

  /**
   * Returns true only when the file parses as an X.509 certificate. Any exception is logged and
   * gives false.
   */
  private boolean importAsCertificate(File file) {
    try (FileInputStream fis = new FileInputStream(file)) {
      final CertificateFactory cf = CertificateFactory.getInstance("X.509");
      myCert = (X509Certificate) cf.generateCertificate(fis);
      return true;
    } catch (Exception ex) {
      logger.warn("importAsCertificate()", ex);
    }

    return false;
  }

  /**
   * Only CANCEL_OPTION ends early. The file is tried as PKCS#12 first, and if that returns false,
   * it is tried as JKS.
   */
  private void importPrivateKey() {
    IBISFileChooser fileChooser =
        new IBISFileChooser(getLangString("SMIMESignDialogEncryptPrivateKey"));

    int returnVal = fileChooser.showOpenDialog(null);

    if (returnVal == JFileChooser.CANCEL_OPTION) {
      return;
    }
    File f = fileChooser.getSelectedFile();
    if (importAsPks12(f)) {
      return;
    }
    importAsKeyStore(f);
  }

  /**
   * Loads the file as JKS, then asks for the alias and key password. An unknown alias yields a
   * null chain, and indexing it throws into the catch, which shows the error. Cancelling leaves
   * senderPK and senderCert untouched.
   */
  private void importAsKeyStore(File file) {
    try (FileInputStream fis = new FileInputStream(file)) {
      final KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(fis, null);
      SMIMEAskForAliasPasswordDialog dialog =
          new SMIMEAskForAliasPasswordDialog(this.getParentFrame());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(getParentFrame());

      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        this.senderPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
        this.senderCert = (X509Certificate) ks.getCertificateChain(dialog.getAlias())[0];

        // getKey can return null without throwing, so a missing key or certificate is reported
        // here instead.
        if ((senderPK == null) || (senderCert == null)) {
          IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED);
        }
      }
    } catch (Exception ex) {
      IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
    }
  }

  /**
   * Opens the file as PKCS#12 through the provider named BC, with an empty store password. It
   * returns true only after the dialog is confirmed and both reads complete. An IOException from
   * opening or loading is treated as "not PKCS#12" and returns false, so importPrivateKey goes on
   * to the JKS attempt.
   */
  private boolean importAsPks12(File file) {
    try (FileInputStream fis = new FileInputStream(file)) {
      final KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
      ks.load(fis, new char[0]);
      SMIMEAskForAliasPasswordDialog dialog =
          new SMIMEAskForAliasPasswordDialog(this.getParentFrame());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(this.getParentFrame());

      dialog.setVisible(true);

      // Cancelling returns false, so importPrivateKey also tries the same file as JKS and shows a
      // second dialog.
      if (!dialog.isCanceled()) {
        this.senderPK = (PrivateKey) ks.getKey(dialog.getAlias(), dialog.getPassword());
        this.senderCert = (X509Certificate) ks.getCertificateChain(dialog.getAlias())[0];
        return true;
      }
    } catch (IOException ex) {
      logger.debug("File seems not to be pkcs12.");
    } catch (Exception ex) {
      // Other failures show the error message and still return false, so the JKS attempt follows
      // and may report its own error.
      IBISMessage.getInstance().showErrorByKey(SMIME_PRIVATE_KEY_IMPORT_FAILED, ex);
    }

    return false;
  }

  @Override
  public String getComponentName() {
    return "SMIMEEncryptionSettings";
  }
}

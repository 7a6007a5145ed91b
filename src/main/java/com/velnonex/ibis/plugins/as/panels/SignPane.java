/*
 * Builds the checkbox-guarded signing section of a configuration dialog. It covers the hash
 * algorithm, the signature algorithm and where the private key comes from: either a keystore
 * uploaded through the panel ("static data") or an alias picked from a key-pair chooser. setFields
 * loads the widgets from a ModulePropertyHandler, savePanel writes them back under the keys in
 * Options, and validatePanel reports what is missing. The radio buttons swap the centre of
 * keySelectionPanel between the upload panel and the alias panel. keyStoreProperty is the one
 * keystore shared by the upload button, updateValidity and savePanel.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.swing.ButtonGroup;

/**
 * Signature Configuration Panel.
 * Configuration for signature hashing algorithm, signature algorithm and private key source
 *
 */
public class SignPane extends CheckBoxedGroupPanel
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(SignPane.class);

  /**
   * Serves as the alias whose certificate chain updateValidity reads, and as the stored keystore
   * alias and password.
   */
  private static final String VELNONEX = "velnonex";

  // global components
  private IBISJButton myUploadKeystore;
  /**
   * These three labels are filled by updateValidity from the certificate in the chain with the
   * latest expiry, and cleared when no keystore is held.
   */
  private IBISJLabel myKeystoreValidity;
  private IBISJLabel myKeystoreSerialnr;
  private IBISJLabel myKeystoreSubject;
  /**
   * Package-private, unlike the other widgets; its item listener drives the visibility of
   * hintlabel.
   */
  IBISJComboBox<String> myAlgorithm;
  private IBISJComboBox<String> mySignature;
  /**
   * Starts hidden and is shown only while one of the two SHA-1 spellings is chosen.
   */
  private HintLabel hintlabel;


  /**
   * Shown in the centre of keySelectionPanel while static data is chosen; it swaps places with
   * aliasSelectionPanel.
   */
  private DialogPanel manualPanel;

  /**
   * Holds the radio buttons in NORTH and either manualPanel or aliasSelectionPanel in CENTER.
   */
  private DialogPanel keySelectionPanel;

  /** Panel with alias selection */
  private DialogPanel aliasSelectionPanel;

  /** Selected Alias */
  private IBISJTextField aliasTextbox;

  /** Radio button for certificate selection */
  private IBISJRadioButton requireAliasSelection;
  /**
   * Starts selected, so a fresh panel is in static-data mode until setFields restores a stored
   * alias flag.
   */
  private IBISJRadioButton requireDirectSelection;

  /**
   * setFields falls back to the first entry. Both "SHA1" and "SHA-1" make the hint label visible.
   */
  public static final String[] HASHING_ALGORITHMS = {
    "SHA1",
    "SHA-1",
    "SHA-256",
    "SHA-512"
  };

  /**
   * The first entry is a placeholder and is also what setFields selects when no signature
   * algorithm is stored.
   */
  public static final String[] SIGNATURE_ALGORITHMS = {
    "-select-",
    "RSASSA-PSS",
    "RSASSA-PKCS1-v1_5",
    "ED25519",
    "ECDSA",
  };

  /**
   * Its key equals Options.MIME_SIGN_KEYSTORE, so savePanel can store this object as is and
   * setFields can read it back as a KeyStoreProperty.
   */
  private KeyStoreProperty keyStoreProperty = new KeyStoreProperty("Mime.Sign.Keystore");


  /**
   * The order of steps matters. myUploadKeystore must exist before createSelectionPanel reaches
   * getManualSelectionPanel, and the radio buttons only exist after createSelectionPanel, which is
   * why their listeners are attached last.
   */
  public SignPane() {
    super(BasePanel.getLangString("ASSignMessage"));
    Tracer.debug("SignPane: constructor");

    // Every toggle of the group checkbox re-runs setContentEnabledOrDisabled; the widgets below
    // are all created disabled.
    this.addItemListener(e -> {
      setContentEnabledOrDisabled();
    });

    this.hintlabel = new HintLabel();
    this.hintlabel.setVisible(false);

    this.myUploadKeystore = IBISComponentFactory.createButton(getLangString("ASUploadKeystore"))
            .withName("UploadKeystore");
    this.myUploadKeystore.setEnabled(false);
    this.myUploadKeystore.addActionListener(e -> {
      // importPrivateKey can yield null, which ofNullable absorbs. Only a non-null keystore
      // replaces the current one and refreshes the labels, so a cancelled import keeps the
      // previous keystore.
      Optional<KeyStore> newValue = Optional.ofNullable(ASUtils.importPrivateKey(this.myUploadKeystore));

      if (newValue.isPresent()) {
        keyStoreProperty.setValue(newValue.get());
        updateValidity();
      }
    });

    this.myAlgorithm = IBISComponentFactory.createComboBox(HASHING_ALGORITHMS)
            .withName("Algorithm");
    this.myAlgorithm.setEnabled(false);
    this.myAlgorithm.addItemListener(e -> {
      // The hint text is built from the event's item. Visibility is an exact string match, so
      // "SHA-256" or "SHA-512" hides the label.
      String selectedHashAlgorithm = e.getItem().toString();
      String description = getLangString("SMIMEInsecureAlgorithmHint", new String[]{selectedHashAlgorithm});
      hintlabel.setDescription(description);
      hintlabel.setVisible("SHA-1".equals(selectedHashAlgorithm) || "SHA1".equals(selectedHashAlgorithm));
    });

    this.mySignature = IBISComponentFactory.createComboBox(SIGNATURE_ALGORITHMS)
            .withName("Signature");
    this.mySignature.setEnabled(false);

    InfoButtonWithBalloonTip signatureInfoButton = IBISComponentFactory.createInfoButtonWithBalloonTip(BasePanel.getLangString("SMIMESignDialog.SignAlgorithm.Combo.Info"))
            .withName("InfoButton.mySignatureDescription");

    // Rows go top to bottom: hash algorithm, its hint directly beneath it, signature algorithm
    // with its info button, then the key-source group.
    addAsRow(new IBISJLabel(getLangString("AS2SignDialogSignAlgorithm")), DialogPanel.createKeepPreferredSizePane(this.myAlgorithm), 0);
    addAsRow(this.hintlabel);
    addAsRow(new IBISJLabel(getLangString("AS2SignDialogSignatureAlgorithm")), new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(this.mySignature)), new DlgCellFixed(signatureInfoButton));
    addAsRow(createSelectionPanel());

    // Clicks on either radio button only swap which panel sits in keySelectionPanel; the mode
    // itself is read from the buttons when validating and saving.
    this.requireDirectSelection.addActionListener(e -> this.switchToPublicManual());
    this.requireAliasSelection.addActionListener(e -> this.switchToPublicAlias());
  }

  /**
   * Builds both key-source panels, but only the manual one is placed, matching the default
   * static-data selection. The alias panel is kept in its field until switchToPublicAlias adds it.
   */
  private DialogPanel createSelectionPanel() {
    this.keySelectionPanel =  new DialogGroupPanel(getLangString("SMIMESignDialogEncryptPrivateKey"), new BorderLayout(5, 5));
    DialogPanel radioButtonSelectionPanel = createRadioButtonSelectionPanel();
    radioButtonSelectionPanel.setEnabled(false);
    radioButtonSelectionPanel.setVisible(true);
    this.manualPanel = getManualSelectionPanel();
    this.aliasSelectionPanel = getAliasSelectionPanel();

    keySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    keySelectionPanel.add(manualPanel, BorderLayout.CENTER);
    return keySelectionPanel;
  }

  private DialogPanel createRadioButtonSelectionPanel() {
    // Panel holding radio buttons
    DialogPanel radioButtonPanel = new DialogPanel();

    // The alias label comes from the language resources, while the static-data label is a fixed
    // English string.
    this.requireAliasSelection = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
            .withName("requireAliasSelectionForSign");
    this.requireDirectSelection = IBISComponentFactory.createRadioButton("Use static data")
            .withName("requireDirectSelectionForSign");
    this.requireDirectSelection.setSelected(true);
    this.requireAliasSelection.setEnabled(false);
    this.requireDirectSelection.setEnabled(false);

    // Grouping makes the two modes mutually exclusive, so the panel is always in exactly one of
    // them.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(this.requireDirectSelection);
    radioButtonGroup.add(this.requireAliasSelection);

    // Add radio buttons to panel
    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(new Component[]{requireDirectSelection, requireAliasSelection}));
    return radioButtonPanel;
  }


  /**
   * Depends on myUploadKeystore having been created in the constructor. The labels stay empty
   * until updateValidity runs.
   */
  private DialogPanel getManualSelectionPanel() {
    this.myKeystoreValidity = new IBISJLabel();
    this.myKeystoreSerialnr = new IBISJLabel();
    this.myKeystoreSubject = new IBISJLabel();
    this.myKeystoreValidity.setText("");
    this.myKeystoreSerialnr.setText("");
    this.myKeystoreSubject.setText("");

    DialogPanel dialogPanel = new DialogPanel();
    this.myUploadKeystore.setEnabled(false);
    dialogPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(this.myUploadKeystore));
    dialogPanel.addAsRow("ASValidity", this.myKeystoreValidity);
    dialogPanel.addAsRow("ASSerialnumber", this.myKeystoreSerialnr);
    dialogPanel.addAsRow("ASSubject", this.myKeystoreSubject);
    return dialogPanel;
  }


  /**
   * Create Alias Selection configuration panel
   */
  private DialogPanel getAliasSelectionPanel() {
    aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("KeyPair");
    // The alias text box is kept as a field because validatePanel and savePanel read it. It is
    // read-only, so a value only arrives through the chooser's browse component or setFields.
    aliasTextbox = recipientCertificateAliasPanel.getAliasTextBox();
    BrowsableTextComponent aliasBrowsableTextComponent = recipientCertificateAliasPanel.getAliasSelection();
    aliasTextbox.setEditable(false);
    aliasBrowsableTextComponent.setEnabled(true);

    aliasSelectionPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);
    return aliasSelectionPanel;
  }

  /**
   * Because of the else-if, at most one error is added per call, and none at all while signing is
   * switched off.
   */
  public void validatePanel(WizardErrors errors) {
    boolean isSelected = this.isSelected();
    // A missing keystore is reported only when signing is enabled and static data is chosen.
    // Otherwise an empty alias is reported when signing is enabled and alias mode is chosen.
    if (isSelected && keyStoreProperty.getKeyStore() == null && !requireAliasSelection.isSelected()) {
      errors.addError(BasePanel.getLangString("ASSMIMEErrorMissingKeystore"));
    } else if (isSelected && StringUtil.isNotSet(aliasTextbox.getText()) && requireAliasSelection.isSelected()) {
      errors.addError(getLangString("ASErrorMissingSignAlias"));
    }
  }

  /**
   * The static-data branch tests the radio state before the stored alias flag is applied further
   * down. On a fresh panel (static data by default) the algorithms and keystore are therefore
   * loaded; on a later call made while alias mode is chosen they are left untouched.
   */
  public void setFields(ModulePropertyHandler model) {
    Tracer.debug("setFields()");
    this.setSelected(model.getBoolProperty(Options.MIME_SIGN));

    if (!this.requireAliasSelection.isSelected()) {
      this.myAlgorithm.setSelectedItem(model.getProperty(Options.MIME_HASHING_ALGORITHM));
      if (model.getProperty(Options.MIME_HASHING_ALGORITHM) == null) {
        model.setProperty(Options.MIME_HASHING_ALGORITHM, this.myAlgorithm.getSelectedItem());
        this.myAlgorithm.setSelectedItem(HASHING_ALGORITHMS[0]);
      }
      // A model without a signature algorithm shows the placeholder entry.
      this.mySignature.setSelectedItem(model.getProperty(Options.MIME_SIGNATURE_ALGORITHM, "-select-"));

      // the stored keystore is either a KeyStoreProperty or its serialized string form,
      // which deserializeValue() turns back into a KeyStore
      IBISProperty p = model.get(Options.MIME_SIGN_KEYSTORE);
      if (p instanceof KeyStoreProperty) {
        this.keyStoreProperty.setValue(p.getValue());
      } else if (p != null){
        this.keyStoreProperty.setValue(PropertyHelper.deserializeValue(this.keyStoreProperty.getType(), p.getStringValue()));
      }
    }

    // Alias mode and alias text are restored only when the flag key exists; a model without it
    // keeps the current radio state.
    if (model.containsProperty(Options.IS_SIGN_ALIAS_SELECTED)) {
      this.requireAliasSelection.setSelected(model.getBoolProperty(Options.IS_SIGN_ALIAS_SELECTED));
      this.aliasTextbox.setText(model.getProperty(Options.SIGN_ALIAS));
    }

    // Refreshes the labels from whatever keystore is now held, clearing them when there is none.
    this.updateValidity();

    // The visible panel is switched explicitly to match the restored radio state rather than
    // waiting for a click.
    if (this.requireAliasSelection.isSelected()) {
      this.switchToPublicAlias();
    } else {
      this.switchToPublicManual();
    }
  }

  public void savePanel(ModulePropertyHandler model) {
    Tracer.debug("savePanel:");
    // Every signing key is removed first, so nothing from the other mode survives. For example,
    // saving in alias mode drops a keystore stored earlier in static-data mode.
    model.removeProperty(Options.SIGN_ALIAS);
    model.removeProperty(Options.IS_SIGN_ALIAS_SELECTED);
    model.removeProperty(Options.MIME_SIGN_KEYSTORE);
    model.removeProperty(Options.MIME_SIGN_KEYSTORE_ALIAS);
    model.removeProperty(Options.MIME_SIGN_KEYSTORE_PASSWORD);
    model.removeProperty(Options.MIME_HASHING_ALGORITHM);
    model.removeProperty(Options.MIME_SIGNATURE_ALGORITHM);

    model.setProperty(Options.MIME_SIGN, this.isSelected());
    model.setProperty(Options.MIME_HASHING_ALGORITHM, this.myAlgorithm.getSelectedItem());
    model.setProperty(Options.MIME_SIGNATURE_ALGORITHM, this.mySignature.getSelectedItemString());
    model.setProperty(new BooleanProperty(Options.IS_SIGN_ALIAS_SELECTED, Boolean.valueOf(this.requireAliasSelection.isSelected())));

    // The fixed alias and password are written on every save, whatever the mode and whether
    // signing is on.
    setDefaultMimeSignKeystoreAliasAndPassword(model);

    // The keystore is stored only in static-data mode and only when one is held. The property
    // object itself is stored, which is the case setFields handles with its instanceof branch.
    if (!requireAliasSelection.isSelected() && keyStoreProperty.getKeyStore() != null) {
        model.setProperty(this.keyStoreProperty);
    }

    if (requireAliasSelection.isSelected()) {
      // Only alias mode stores the alias text, even an empty one, which validatePanel would
      // already have reported.
      model.setProperty(Options.SIGN_ALIAS, this.aliasTextbox.getText());
    }
  }

  /**
   * Sets static values for MIME_SIGN_KEYSTORE_ALIAS and MIME_SIGN_KEYSTORE_PASSWORD
   * @param model - property handler
   * @return model
   */
  public static IBISPropertyHandler setDefaultMimeSignKeystoreAliasAndPassword(IBISPropertyHandler model) {
    // Both values use the same constant that updateValidity passes to getCertificateChain.
    model.setProperty(Options.MIME_SIGN_KEYSTORE_ALIAS, VELNONEX);
    model.setProperty(new PasswordProperty(Options.MIME_SIGN_KEYSTORE_PASSWORD, VELNONEX));
    return model;
  }

  /**
   * Picks the certificate with the latest notAfter from the chain and shows its expiry, serial
   * number and subject. For example, if a leaf certificate expires before its issuer, the issuer's
   * values are displayed. The colour of the validity label comes separately from the keystore
   * validator.
   */
  private void updateValidity() {
    if (this.keyStoreProperty.getKeyStore() != null) {
      Date date = null;
      BigInteger serialNumber = null;
      Principal subject = null;
      try {
        Certificate[] certs = this.keyStoreProperty.getKeyStore().getCertificateChain(VELNONEX);
        // The first X509 certificate is always taken because date starts null. A later one
        // replaces it only if it expires strictly later, so on a tie the earlier entry wins.
        for (Certificate cert: certs) {
          if (
                  cert instanceof X509Certificate
                          && (date == null || ((X509Certificate) cert).getNotAfter().after(date))
          ) {
            date = ((X509Certificate) cert).getNotAfter();
            serialNumber = ((X509Certificate) cert).getSerialNumber();
            subject = ((X509Certificate) cert).getSubjectX500Principal();
          }
        }
      } catch (Exception ex) {
        Tracer.log(ex);
        IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed",ex);
      }

      KeyStoreDate keyStoreDate = null;
      try {
        // The validator is given a temporary property wrapping the same keystore. Its validity
        // date decides only whether the expiry text turns red.
        KeyStoreProperty keystoreProp = new KeyStoreProperty("tempValidy",this.keyStoreProperty.getKeyStore());
        SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keystoreProp);
        keyStoreDate = validator.getValidityDate();
      } catch (Exception ex) {
        Tracer.log(ex);
        IBISMessage.getInstance().showErrorByKey("SMIMEPrivateKeyImportFailed",ex);
      }

      if (null != date) {
        if (null != keyStoreDate && keyStoreDate.isExpired()) {
          this.myKeystoreValidity.setForeground(Color.red);
        } else {
          this.myKeystoreValidity.setForeground(Color.BLACK);
        }
        this.myKeystoreValidity.setText(new ISO8601DateFormat().format(date));
      }
      if (null != serialNumber) {
        // The serial number is shown in hex as formatted by ASUtils; a missing one clears the
        // label.
        this.myKeystoreSerialnr.setText(ASUtils.bigIntToHexString(serialNumber, 2));
      } else {
        this.myKeystoreSerialnr.setText("");
      }

      if (subject != null) {
        this.myKeystoreSubject.setText(subject.toString());
      } else {
        this.myKeystoreSubject.setText("");
      }
    } else {
      this.myKeystoreValidity.setText("");
      this.myKeystoreSerialnr.setText("");
      this.myKeystoreSubject.setText("");
    }
  }

  /**
   * Removing a component that is not a child does nothing, and add without a constraint places the
   * component in BorderLayout's CENTER, so repeated calls are harmless. revalidate and repaint
   * make the swapped child appear at once.
   */
  private void switchToPublicAlias() {
    keySelectionPanel.remove(manualPanel);
    keySelectionPanel.add(aliasSelectionPanel);
    keySelectionPanel.revalidate();
    keySelectionPanel.repaint();
  }

  private void switchToPublicManual() {
    // Mirror of switchToPublicAlias: puts the upload panel back in the centre.
    keySelectionPanel.remove(aliasSelectionPanel);
    keySelectionPanel.add(manualPanel);
    keySelectionPanel.revalidate();
    keySelectionPanel.repaint();
  }

  /**
   * Property keys shared by setFields and savePanel; savePanel also writes the alias and password
   * keys through setDefaultMimeSignKeystoreAliasAndPassword.
   */
  public static final class Options {

    public static final String MIME_SIGN = "Mime.Sign";
    public static final String MIME_SIGN_KEYSTORE = "Mime.Sign.Keystore"; // contains static data KeyStoreProperty.getKeyStore()
    public static final String MIME_SIGN_KEYSTORE_ALIAS = "Mime.Sign.Alias"; // contains static string "velnonex"
    public static final String MIME_SIGN_KEYSTORE_PASSWORD = "Mime.Sign.Password"; // contains static password "velnonex"
    public static final String MIME_SIGN_DIGEST = "Mime.Sign.Digest";
    public static final String MIME_HASHING_ALGORITHM = "Mime.Hashing.Algorithm";
    public static final String MIME_SIGNATURE_ALGORITHM = "Mime.Signature.Algorithm";
    public static final String IS_SIGN_ALIAS_SELECTED = "IsSignAliasSelected";
    public static final String SIGN_ALIAS = "SignAlias";

  }

  /**
   * Returns a fixed name for this panel.
   */
  @Override
  public String getComponentName() {
    return "Sign";
  }

}

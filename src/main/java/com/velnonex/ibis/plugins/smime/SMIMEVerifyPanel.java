/*
 * Builds the wizard page that configures S/MIME signature checking and removal, and stores the
 * choices in the module's property model. The signer's public key comes either from a certificate
 * the user imports from a file or from a credential alias, and radio buttons swap the matching
 * sub-panel into view. initializePanel must run first, because it creates the components that
 * installListeners, setFields, validatePanel and savePanel all use. The imported certificate is
 * kept in myCert: importCertificate or setFields sets it, and validatePanel and savePanel read it.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.AliasSelectionPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMIMEVerifyPanel  extends ModuleEditorWizardBasePanel{

  private static final Logger LOGGER = LoggerFactory.getLogger(SMIMEVerifyPanel.class);

  /**
   * Message key shown through IBISMessage whenever a file yields no usable certificate, both in
   * the direct X.509 path and in the keystore fallback.
   */
  public static final String CERTIFICATE_IMPORT_FAILED = "SMIMECertificateImportFailed";

  /** TextArea that displays the content of the key to the user */
  private final IBISJTextArea info = new IBISJTextArea(20, 45);

  /**
   * Supplies the panel shown in alias mode; its alias name is checked by validatePanel and stored
   * as PublicKeyAlias by savePanel.
   */
  private final AliasSelectionPanel certificateAliasPanel = new AliasSelectionPanel("Certificate");

  /** CheckBox for sign removal */
  protected IBISJCheckBox removeSignButton;

  /** CheckBox for verification of signature */
  protected IBISJCheckBox checkSignatureCB;

  /** CheckBox to determine if the headers should be copied to the output as well */
  protected IBISJCheckBox copyHeadersCB;

  /** Button to select the key to check the signature */
  private IBISJButton addPublicKeyButton;
  /**
   * Hosts the radio buttons in NORTH and whichever of manualPanel or aliasSelectionPanel is active
   * in CENTER.
   */
  private DialogPanel publicKeySelectionPanel;
  private DialogPanel manualPanel;
  private DialogPanel aliasSelectionPanel;
  private IBISJRadioButton requirePublicKeyAliasSelection;
  private IBISJRadioButton requirePublicKeyDirectSelection;

  // the certificate imported by the user.
  private X509Certificate myCert;

  public SMIMEVerifyPanel(){
    super();
    setTitle(getLangString("SMIMEVerifyDialogTitle"));
    setDescription(getLangString("SMIMEVerifyDialogDesc"));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#initializePanel()
   */
  @Override
  public void initializePanel(){
    // All three checkboxes are created here, not where they are declared, so every method that
    // uses them depends on initializePanel having run.
    removeSignButton = IBISComponentFactory.createCheckBox(getLangString("SMIMEVerifyDialogSignRemove"))
        .withName("RemoveSign");
    checkSignatureCB = IBISComponentFactory.createCheckBox(getLangString("SMIMEVerifyDialogActivateButton"))
        .withName("CheckSignature");
    copyHeadersCB = IBISComponentFactory.createCheckBox(getLangString("SMIMEVerifyDialogCopyHeaders"))
        .withName("CopyHeaders");

    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

    IBISJPanel checkPanel = new IBISJPanel(new PropertyLayout());
    checkPanel.add(removeSignButton);
    checkPanel.add(copyHeadersCB);
    wizardPanel.add(checkSignatureCB);
    wizardPanel.add(checkPanel);

    // createPublicKeyPanel also creates the radio buttons, the import button and the sub-panels
    // that installListeners and the switch methods use.
    wizardPanel.add(createPublicKeyPanel());

    addCentered(wizardPanel);

    // Matches the direct-selection radio button, which is selected by default, by putting the
    // manual panel back in CENTER.
    switchToPublicManual();
    // Added here rather than in installListeners so that copy-headers stays tied to sign removal
    // in every mode, view mode included.
    removeSignButton.addChangeListener(e -> handleCBStatus());
  }

  private DialogPanel createPublicKeyPanel() {
    publicKeySelectionPanel = new DialogGroupPanel(getLangString("SMIMEVerifyDialogSignerPublicKey"), new BorderLayout(5, 5));

    manualPanel = getManualSelectionPanel();
    aliasSelectionPanel = certificateAliasPanel.getAliasSelectionPanel();

    publicKeySelectionPanel.add(createPublicKeySelectionTypePanel(), BorderLayout.NORTH);
    publicKeySelectionPanel.add(manualPanel, BorderLayout.CENTER);
    // BorderLayout lays out only the last component added to a region, so the alias panel wins
    // CENTER at first, until the switch call in initializePanel swaps it out.
    publicKeySelectionPanel.add(aliasSelectionPanel, BorderLayout.CENTER);

    return publicKeySelectionPanel;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareComponents()
   */
  @Override
  public void prepareComponents(){
    ;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeNew()
   */
  @Override
  public void prepareElementsForModeNew(){
    // A new module has no stored values to restore, so only the handlers are attached.
    installListeners();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeEdit()
   */
  @Override
  public void prepareElementsForModeEdit(){
    installListeners();
    setFields();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareElementsForModeView()
   */
  @Override
  public void prepareElementsForModeView(){
    // installListeners is not called in this mode, so the radio buttons and the import button have
    // no handlers here.
    setFields();
    super.prepareElementsForModeView();
  }

  @Override
  public WizardErrors validatePanel(){
    // Each check adds its own message, so the user sees every problem at once rather than only the
    // first.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // In manual mode a missing certificate is an error only when verification is checked, because
    // removal alone needs no key. In alias mode an empty alias is an error whatever the checkboxes
    // say.
    if (!requirePublicKeyAliasSelection.isSelected()){
      if (myCert == null && checkSignatureCB.isSelected()){
        errors.addError(getLangString("SMIMEVerifyDialogCertificateMissing"));
      }
    } else if (certificateAliasPanel.getAliasName().isEmpty()){
      errors.addError(getLangString("SMIMEDialogCredentialAliasMissing"));
    }

    // At least one action is required; with both boxes clear the module would do nothing.
    if (!checkSignatureCB.isSelected() && !removeSignButton.isSelected()){
      errors.addError(getLangString("SMIMEVerifyDialogEitherRemoveOrVerify"));
    }

    // Copying headers is only meaningful together with sign removal, and it reports the same
    // message key as the check above.
    if (!removeSignButton.isSelected() && copyHeadersCB.isSelected()){
      errors.addError(getLangString("SMIMEVerifyDialogEitherRemoveOrVerify"));
    }
    return errors;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#savePanel()
   */
  @Override
  public void savePanel(){
    // Key and alias properties are cleared first, so values left over from the other selection
    // mode are not saved again.
    ModulePropertyHandler model = getModel();
    model.removeProperty("smime.certificate.data");
    model.removeProperty("IsPublicKeyAlias");
    model.removeProperty("PublicKeyAlias");
    model.removeProperty("IsPrivateKeyAlias");
    model.removeProperty("PrivateKeyAlias");
    // The DER bytes are stored as a String through Encoder, and setFields reverses this with
    // Encoder.decode and an X.509 factory. If encoding fails, the exception is only logged at
    // debug level and the property stays removed.
    if (myCert != null && !requirePublicKeyAliasSelection.isSelected()){
      try{
        model.setProperty("smime.certificate.data", new String(Encoder.encode(myCert.getEncoded())));
      }catch (Exception ex){
        LOGGER.debug("Exception: ", ex);
      }
    } else{
      // Runs in alias mode and also in manual mode without a certificate, so PublicKeyAlias is
      // written in both cases. The smime.verify removed here is set again below if its checkbox is
      // ticked.
      model.removeProperty("smime.certificate.data");
      model.removeProperty("smime.verify");
      model.setProperty("PublicKeyAlias", certificateAliasPanel.getAliasName());
    }
    // Each flag is either stored as true or removed, never stored as false; setFields reads them
    // back with getBoolProperty.
    if (removeSignButton.isSelected()){
      getModel().setProperty("smime.sign.remove", true);
    } else{
      getModel().removeProperty("smime.sign.remove");
    }
    if (checkSignatureCB.isSelected()){
      getModel().setProperty("smime.verify", true);
    } else{
      getModel().removeProperty("smime.verify");
    }
    if (copyHeadersCB.isSelected()){
      getModel().setProperty("smime.copy.header", true);
    } else{
      getModel().removeProperty("smime.copy.header");
    }
    // Always written, so the chosen mode can be restored in edit and view mode.
    model.setProperty(new BooleanProperty("IsPublicKeyAlias", requirePublicKeyAliasSelection.isSelected()));
  }

  /**
   * This method installs the action listeners to the GUI elements.
   */
  private void installListeners(){
    requirePublicKeyAliasSelection.addActionListener(e -> switchToPublicAlias());

    requirePublicKeyDirectSelection.addActionListener(e -> switchToPublicManual());

    addPublicKeyButton.addActionListener(e -> {
      // check the certificate.
      importCertificate();
      // if successful, show data.
      if (myCert != null){
        // The colour is set before the text, and only after a successful import; a cancelled
        // dialog leaves the earlier certificate in place.
        setForegroundColourOfInfo();
        info.setText(myCert.toString());
      }
    });

  }

  /**
   * Needs myCert to be non-null. A certificate whose NotAfter is before the current time shows in
   * red; for example, one that expired yesterday is red, while one valid until next year is black.
   * A certificate that is not yet valid is still shown in black.
   */
  private void setForegroundColourOfInfo(){
    Date today = new Date();
    if (myCert.getNotAfter().before(today)){
      info.setForeground(Color.red);
    } else{
      info.setForeground(Color.black);
    }
  }

  /**
   * Sets the field values from the ModulePropertyHandler.
   */
  protected void setFields(){
    ModulePropertyHandler model = getModel();
    // A certificate is restored when this page's verification or sign removal is on and certificate
    // data exists. IsPublicKeyAlias is not read in that case, so the radio buttons keep their default.
    if ((model.getBoolProperty("smime.verify") || model.getBoolProperty("smime.sign.remove"))
        && model.getProperty("smime.certificate.data") != null){
      try{
        ByteArrayInputStream bais = new ByteArrayInputStream(Encoder.decode(model
            .getProperty("smime.certificate.data")));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        myCert = (X509Certificate) cf.generateCertificate(bais);
        setForegroundColourOfInfo();
        info.setText(myCert.toString());
      }catch (Exception ex){
        LOGGER.debug("Exception in setFields: ", ex);
      }
    } else{
      // Runs only when no certificate is restored, so the alias mode and its name are taken from
      // the stored properties.
      requirePublicKeyAliasSelection.setSelected(model.getBoolProperty("IsPublicKeyAlias"));
      certificateAliasPanel.setAliasName(model.getProperty("PublicKeyAlias"));
    }

    // Checkboxes are only ever set to true here, so unset flags leave the default unchecked state.
    if (getModel().getBoolProperty("smime.sign.remove")){
      removeSignButton.setSelected(true);
    }
    if (getModel().getBoolProperty("smime.verify")){
      checkSignatureCB.setSelected(true);
    }
    if (getModel().getBoolProperty("smime.copy.header")){
      copyHeadersCB.setSelected(true);
    }
    // The update is queued with invokeLater, so copy-headers is adjusted only after setFields has
    // returned.
    handleCBStatus();

    if (requirePublicKeyAliasSelection.isSelected()){
      switchToPublicAlias();
    } else{
      switchToPublicManual();
    }
  }

  /**
   * Creates the panel for certificate viewing
   */
  private IBISJPanel createPublicKeyViewPanel() {
    // Read-only text area that shows the certificate as text; the import handler and setFields
    // fill it.
    info.setLineWrap(true);
    info.setBackground(Color.black);
    info.setWrapStyleWord(true);
    info.setOpaque(false);
    info.setVisible(true);
    info.setEditable(false);

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.getViewport().add(info, null);
    scrollPane.setBackground(Colors.backgroundColor);

    IBISJPanel panel = new DialogGroupPanel(getLangString("SMIMEVerifyDialogVerifyPublicKeyData"), new BorderLayout(), false);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Creates the panel for manual certificate import
   */
  private DialogPanel getManualSelectionPanel() {

    // Stored in a field so that installListeners can later attach the import handler to it.
    addPublicKeyButton = IBISComponentFactory.createButton(getLangString("SMIMEVerifyDialogVerifyPublicKey"))
        .withName("AddPublicKey");
    addPublicKeyButton.setVisible(true);

    // Assigns the field directly as well as returning it; createPublicKeyPanel stores the same
    // object again.
    manualPanel = new DialogPanel();

    manualPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(addPublicKeyButton));

    manualPanel.addAsRow(createPublicKeyViewPanel());

    return manualPanel;
  }

  /**
   * Create the group button panel.
   * @return the panel holding the selection type radio buttons
   */
  private DialogPanel createPublicKeySelectionTypePanel(){

    DialogPanel radioButtonPanel = new DialogPanel();

    requirePublicKeyAliasSelection = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasSelectionForVerifyPanel");

    requirePublicKeyDirectSelection = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("requireKeySelectionForVerifyPanel");

    // Direct selection is the default, and the ButtonGroup ensures only one of the two buttons is
    // selected at a time.
    requirePublicKeyDirectSelection.setSelected(true);

    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(requirePublicKeyDirectSelection);
    radioButtonGroup.add(requirePublicKeyAliasSelection);

    radioButtonPanel.add(DialogPanel.createBoxLayoutPanel(requirePublicKeyDirectSelection, requirePublicKeyAliasSelection));

    return radioButtonPanel;
  }

  /**
   * add without a constraint places the panel in BorderLayout's CENTER. revalidate and repaint are
   * needed because the children change after the panel may already be on screen.
   */
  private void switchToPublicManual(){
    publicKeySelectionPanel.remove(aliasSelectionPanel);
    publicKeySelectionPanel.add(manualPanel);
    publicKeySelectionPanel.revalidate();
    publicKeySelectionPanel.repaint();
  }

  private void switchToPublicAlias(){
    // The alias panel is explicitly enabled before it is shown; the manual switch does no such
    // step.
    aliasSelectionPanel.setEnabled(true);
    publicKeySelectionPanel.remove(manualPanel);
    publicKeySelectionPanel.add(aliasSelectionPanel);
    publicKeySelectionPanel.revalidate();
    publicKeySelectionPanel.repaint();
  }

  private void importCertificate(){
    IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMEDialogUploadCertificate"));

    // Returning before the reset below keeps the previous certificate and its displayed text when
    // the user cancels.
    if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION){
      return;
    }

    // Cleared first, so a failed import leaves no stale certificate behind; validation then
    // reports it as missing.
    info.setText("");
    myCert = null;
    File f = fileChooser.getSelectedFile();

    try{
      // try to load X.509 DER certificate
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // Any exception here, including a ClassCastException for a non-X.509 result, falls through
      // to the keystore attempt below.
      myCert = (X509Certificate) cf.generateCertificate(new FileInputStream(f));
      if (myCert == null){
        // no matching certificate. Show error
        IBISMessage.getInstance().showErrorByKey(CERTIFICATE_IMPORT_FAILED);
      }
    }catch (Exception ex){
      // load the file as keystore and ask for the alias of the certificate.
      // without an alias, take the first certificate entry found.
      LOGGER.debug("File is not DER X.509 certificate.");
      try{
        // Loading with a null password skips the keystore's integrity check, so no password prompt
        // is needed to read public certificates.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(f), null);
        // ask for the desired certificate.
        SMIMEAskForAliasDialog dialog = new SMIMEAskForAliasDialog(getParentFrame());
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(getParentFrame());
        dialog.setVisible(true);
        if (dialog.isCanceled()){
          return;
        }
        String alias = dialog.getAlias();
        // An empty alias selects the first trusted-certificate entry in enumeration order. If
        // there is none, alias stays empty, getCertificate returns null and the error below is
        // shown.
        if (dialog.getAlias().isEmpty()){
          for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String ksAlias = e.nextElement();
            if (ks.isCertificateEntry(ksAlias)){
              // take the first found certificate.
              alias = ksAlias;
              break;
            }
          }
        } else if (!ks.isCertificateEntry(alias)){
          IBISMessage.getInstance().showErrorByKey(CERTIFICATE_IMPORT_FAILED);
          return;
        }
        // use certificate under alias.
        myCert = (X509Certificate) ks.getCertificate(alias);
        if (myCert == null){
          IBISMessage.getInstance().showErrorByKey(CERTIFICATE_IMPORT_FAILED);
        }
      }catch (Exception ex1){
        // Reached when the file is neither a parseable certificate nor a loadable JKS keystore, or
        // when reading an entry fails; the exception is passed to the message.
        IBISMessage.getInstance().showErrorByKey(CERTIFICATE_IMPORT_FAILED, ex1);
      }
    }
  }

  /**
   * This method sets the status of the check boxes correctly.
   * The changes are done via invokeLater so that pending listener changes
   * are processed first.
   */
  private void handleCBStatus(){
    Runnable runnable = () -> {
      // For example, with removal off and copy-headers on, copy-headers is first unticked and then
      // disabled, so it can never stay selected while greyed out.
      if (!removeSignButton.isSelected() && copyHeadersCB.isSelected()){
        copyHeadersCB.setSelected(false);
      }
      copyHeadersCB.setEnabled(removeSignButton.isSelected());
    };
    SwingUtilities.invokeLater(runnable);
  }

}

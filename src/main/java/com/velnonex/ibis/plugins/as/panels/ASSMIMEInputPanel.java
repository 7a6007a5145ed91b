/*
 * Builds the inbound security wizard page: a VerifyPane and a DecryptPane stacked in a row layout,
 * each followed by a "required" checkbox. Both checkboxes are created checked and disabled, so the
 * user cannot change them; only values loaded from the model can alter them. New and edit modes
 * install the decrypt pane's listeners before filling the form, and view mode skips that step.
 * Validation, loading and saving are passed to both panes, and the panel then handles the two
 * required flags itself.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

  public class ASSMIMEInputPanel extends ConnectorWizardBasePanel {

    /**
     * Of these keys, this class reads and writes only the two "Required" flags; the rest are not
     * referenced here.
     */
    public static final class Options {
    public static final String MimeDecrypt                    = "Mime.Decrypt";
    public static final String MimeDecryptKeystore                    = "Mime.Decrypt.Keystore";
    public static final String MimeDecryptKeystoreAlias               = "Mime.Decrypt.Alias";
    public static final String MimeDecryptKeystorePassword            = "Mime.Decrypt.Password";

      public static final String MimeDecryptEncryptionRequired            = "Mime.Decrypt.Encryption.Required";
      public static final String MimeVerifySignatureRequired               = "Mime.Verify.Signature.Required";
      public static final String IS_DECRYPT_ALIAS_SELECTED  = "IsAliasSelectedDecrypt";
      public static final String DECRYPT_ALIAS  = "DecryptAlias";
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(ASSMIMEInputPanel.class);

  private IBISJCheckBox signatureRequired;
  private IBISJCheckBox encryptionRequired;

  private VerifyPane myVerifyPane;
  private DecryptPane myDecryptPane;

  public ASSMIMEInputPanel() {
    this.setTitle(getLangString("ASSMIMETitle"));
    this.setDescription(getLangString("ASSMIMEInputDesc"));
  }

  public void initializePanel() {
    Tracer.debug("initializePanel()");
    IBISJPanel wizardPanel = new IBISJPanel();
    wizardPanel.setLayout(new RowLayout());

    myVerifyPane = new VerifyPane();
    wizardPanel.add(myVerifyPane);
    myDecryptPane = new DecryptPane();
    wizardPanel.add(myDecryptPane);


    // The wizard panel is added before the checkboxes exist; each checkbox is then added as a row
    // of its own pane.
    add(wizardPanel);

    this.signatureRequired = IBISComponentFactory.createCheckBox(getLangString("ASVerifySignatureRequired")).withName(Options.MimeVerifySignatureRequired);
    // Stays checked in new mode because setDefaults changes nothing; in edit and view it is
    // replaced by the stored value, which is false when the key is missing.
    this.signatureRequired.setSelected(true);
    this.signatureRequired.setEnabled(false);
    this.myVerifyPane.addAsRow(this.signatureRequired);

    this.encryptionRequired = IBISComponentFactory.createCheckBox(getLangString("ASDecryptEncryptionRequired")).withName(Options.MimeDecryptEncryptionRequired);
    this.encryptionRequired.setSelected(true);
    this.encryptionRequired.setEnabled(false);
    this.myDecryptPane.addAsRow(this.encryptionRequired);
  }

  public void prepareComponents() {
  }

  public void prepareElementsForModeNew() {
    Tracer.debug("prepareElementsForModeNew()");
    // Listeners are installed before the fields are filled, in new and edit modes only.
    this.myDecryptPane.installListeners();
    setDefaults();
  }

  public void prepareElementsForModeEdit() {
    Tracer.debug("prepareElementsForModeEdit()");
    this.myDecryptPane.installListeners();
    setFields();
  }

  public void prepareElementsForModeView() {
    Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel() {
    Tracer.debug("validatePanel()");

    WizardErrors errors = new WizardErrors(this.getLangString("MissingInput"));

    // Errors from the decrypt pane are collected before those from the verify pane, in one shared
    // WizardErrors.
    this.myDecryptPane.validatePanel(errors);
    this.myVerifyPane.validatePanel(errors);

    return errors;
  }

  public void savePanel() {
    Tracer.debug("savePanel()");
    savePanel(this.getModel());
  }

  private void setDefaults() {
    Tracer.debug("setDefaults()");
  }

  private void setFields() {
    Tracer.debug("setFields()");
    ModulePropertyHandler model = this.getModel();

    this.myVerifyPane.setFields(model);
    this.myDecryptPane.setFields(model);
    // A record without these keys loads both boxes unchecked, and because they are disabled the
    // user cannot re-check them before saving.
    this.signatureRequired.setSelected(model.getBoolProperty(Options.MimeVerifySignatureRequired, false));
    this.encryptionRequired.setSelected(model.getBoolProperty(Options.MimeDecryptEncryptionRequired, false));

  }

  private void savePanel(ModulePropertyHandler model) {

    this.myVerifyPane.savePanel(model);
    this.myDecryptPane.savePanel(model);

    // Both flags are written as booleans after the panes have saved their own settings.
    model.setProperty(Options.MimeVerifySignatureRequired, this.signatureRequired.isSelected());
    model.setProperty(Options.MimeDecryptEncryptionRequired, this.encryptionRequired.isSelected());
  }
}

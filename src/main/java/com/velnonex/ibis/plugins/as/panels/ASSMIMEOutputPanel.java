/*
 * Builds the outbound security wizard page: a SignPane, an EncryptPane and a checkbox-headed
 * compression group, stacked in a row layout. initializePanel creates all three and must precede
 * every other call. Every mode installs the encrypt pane's listeners first; edit and view then
 * load the model through setFields, and new mode loads nothing. Validation covers the sign and
 * encrypt panes only, and saving writes both panes and then the compression flag.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

public class ASSMIMEOutputPanel extends ConnectorWizardBasePanel {

  /**
   * Of these keys, only MIME_COMPRESSED is used directly here; the private constructor keeps the
   * holder from being instantiated.
   */
  public static final class Options {
    public static final String MIME_ENCRYPT = "Mime.Encrypt";
    public static final String MIME_ENCRYPT_CERTIFICATE  = "Mime.Encrypt.X509";
    public static final String MIME_ENCRYPT_ALGORITHM  = "Mime.Encrypt.Algorithm";
    public static final String KEY_ENCRYPTION_ALGORITHM  = "Mime.Key.Algorithm";
    public final static String MIME_ENCRYPT_KEYSTORE = "Mime.Encrypt.Keystore";
    public final static String MIME_ENCRYPT_KEYSTORE_ALIAS = "Mime.Encrypt.Alias";
    public final static String MIME_ENCRYPT_KEYSTORE_PASSWORD = "Mime.Encrypt.Password";
    public static final String MIME_KEY_DERIVATION_FUNCTION = "Mime.Key.Derivation.Function";
    public static final String MIME_KEY_WRAPPING_ALGORITHM  = "Mime.Key.Wrapping.Algorithm";
    public static final String MIME_COMPRESSED  = "Mime.Compressed";
    public static final String OAEP_PADDING_HASHING = "Mime.Rsaoaep.Hashing.Algorithm";
    public static final String IS_PUBLIC_KEY_ALIAS = "IsPublicKeyAlias";
    public static final String IS_PRIVATE_KEY_ALIAS = "IsPrivateKeyAlias";
    public static final String PUBLIC_KEY_ALIAS = "PublicKeyAlias";
    public static final String PRIVATE_KEY_ALIAS = "PrivateKeyAlias";

    private Options() {}
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(ASSMIMEOutputPanel.class);

  /**
   * Both panes are created in initializePanel and stay null until then.
   */
  private SignPane mySignPane;
  private EncryptPane myCryptPane;

  private CheckBoxedGroupPanel compressedPanel;


  public ASSMIMEOutputPanel() {
    this.setTitle(getLangString("ASSMIMETitle"));
    this.setDescription(getLangString("ASSMIMEDesc"));
  }

  public void initializePanel() {
    Tracer.debug("initializePanel()");
    IBISJPanel wizardPanel = new IBISJPanel();
    wizardPanel.setLayout(new RowLayout());

    this.mySignPane = new SignPane();
    this.myCryptPane = new EncryptPane();
    this.compressedPanel = this.createCompress();

    wizardPanel.add(this.mySignPane);
    wizardPanel.add(this.myCryptPane);
    wizardPanel.add(this.compressedPanel);
    add(wizardPanel);
    this.addScrollable(wizardPanel);
  }

  private CheckBoxedGroupPanel createCompress() {
    // The anonymous subclass fixes the group's component name to "AS2Compression" instead of
    // relying on the inherited getComponentName.
    return new CheckBoxedGroupPanel(getLangString("ASCompression")){
      @Override
      public String getComponentName() {
        return "AS2Compression";
      }
    };
  }

  public void prepareComponents() {
  }

  public void prepareElementsForModeNew() {
    Tracer.debug("prepareElementsForModeNew()");
    // Listeners are installed before values are set in all three modes, unlike the inbound panel,
    // which skips them in view mode.
    this.installListeners();
    setDefaults();
  }

  public void prepareElementsForModeEdit() {
    Tracer.debug("prepareElementsForModeEdit()");
    this.installListeners();
    setFields();
  }

  public void prepareElementsForModeView() {
    Tracer.debug("prepareElementsForModeView()");
    this.installListeners();
    setFields();
  }

  public WizardErrors validatePanel() {
    Tracer.debug("validatePanel()");

    WizardErrors errors = new WizardErrors(this.getLangString("MissingInput"));

    // The sign pane reports first, then the encrypt pane, into one WizardErrors; compression is
    // never validated.
    this.mySignPane.validatePanel(errors);
    this.myCryptPane.validatePanel(errors);

    return errors;
  }

  /**
   * The single place that installs listeners for every mode; only the encrypt pane needs them
   * here.
   */
  private void installListeners () {
    this.myCryptPane.installListeners();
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

    this.mySignPane.setFields(model);
    this.myCryptPane.setFields(model);
    // Uses the one-argument getBoolProperty, with no explicit fallback unlike the other boolean
    // reads in this package.
    this.compressedPanel.setSelected(model.getBoolProperty(Options.MIME_COMPRESSED));
  }

  private void savePanel(ModulePropertyHandler model) {
    this.mySignPane.savePanel(model);
    this.myCryptPane.savePanel(model);

    // The group's checked state is saved as a boolean under "Mime.Compressed".
    model.setProperty(Options.MIME_COMPRESSED, this.compressedPanel.isSelected());
  }

}

/*
 * Builds a wizard page that configures an OSCI connector: the intermediary URI and certificate, a
 * signing and an encryption keystore with their passwords, and a receiver certificate.
 * initializePanel assembles three group panels and a connection test panel. prepareComponents
 * retitles and shows or hides groups by connector type. In edit and view modes, setFields copies
 * model properties into the widgets. validatePanel checks them and savePanel writes them back.
 * Keystore files are read from disk and held as encoded strings, and certificates are imported
 * through IBISKeyUtils; both update an expiry label beside their button.
 */
package com.velnonex.ibis.plugins.osci.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to configure the OSCI connector
 *
 */
public class OSCIConnectorPanel extends ConnectorWizardBasePanel
{
  private static IBISTracer Tracer = IBISTracer.getTracer(OSCIConnectorPanel.class);

  /**
   * Property keys
   */
  public static final class Property
  {
    /**
     * Each key names a model property, and the password keys also name their password fields.
     */
    public static final String Intermed = "Intermediary";
    public static final String IntermedCert = "IntermediaryCipherCert";
    public static final String SignKeystore = "SignKeystore";
    public static final String SignPassword = "SignPassword";
    public static final String CryptKeystore = "CryptKeystore";
    public static final String CryptPassword = "CryptPassword";
    public static final String ReveiverCert = "ReceiverCert";
  }

  IBISJTextField intermedURI;
  /**
   * Starts empty; validatePanel treats a missing certificate as an error, and a button import or a
   * model value in setFields fills it.
   */
  X509Property intermedCert = new X509Property(Property.IntermedCert);
  /**
   * Each label named with "Vality" shows the expiry text written by setValidityDate for the
   * property beside it.
   */
  JLabel intermedCertVality = new JLabel();

  /**
   * Assigned first by createIntermedPanel and then by createPrivateKeyPanel, so after
   * initializePanel it holds the key group that prepareComponents retitles.
   */
  DialogGroupPanel privateKeyPanel = null;
  /** properties */
  StringProperty signKeystore = new StringProperty(Property.SignKeystore);
  JLabel signKeystoreVality = new JLabel();
  IBISJPasswordField signPassword;

  /**
   * Holds the encoded content of the chosen keystore file, set by saveKeyStore, not the file path.
   */
  StringProperty cryptKeystore = new StringProperty(Property.CryptKeystore);
  JLabel cryptKeystoreVality = new JLabel();
  IBISJPasswordField cryptPassword;

  DialogGroupPanel receiverCertPanel = null;
  X509Property receiverCert = new X509Property(Property.ReveiverCert);
  JLabel receiverCertVality = new JLabel();

  DialogGroupPanel readerCertPanel = null;
  JLabel readerCertVality = new JLabel();


  /**
   * createIntermedPanel must run before createPrivateKeyPanel, because it creates the two password
   * fields that the key group lays out.
   */
  @Override
  protected void initializePanel() {

    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createIntermedPanel());
    wizardPanel.add(createPrivateKeyPanel());
    wizardPanel.add(createPublicKeyPanel());
    wizardPanel.add(new TestConnectionPanel(this));

    addCentered(wizardPanel);
  }

  public JPanel createIntermedPanel(){
    // The mandatory flag only marks the field; validatePanel still checks it separately and
    // rejects input that is only whitespace.
    intermedURI = IBISComponentFactory.createTextField().withName("IntermedURI");
    intermedURI.setHint(getLangString("HintHostNameMissing"));
    intermedURI.setMandatory(true);

    // These password fields are created here but placed in rows by createPrivateKeyPanel; calling
    // that method first would add null components.
    signPassword = IBISComponentFactory.createPasswordField().withName(Property.SignPassword);
    signPassword.setDefaultHint();
    signPassword.setMandatory(true);

    cryptPassword = IBISComponentFactory.createPasswordField().withName(Property.CryptPassword);
    cryptPassword.setDefaultHint();
    cryptPassword.setMandatory(true);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createVPSPanel:");
    }
    
    final IBISJButton setCert = IBISComponentFactory.createButton(getLangString("OSCIConnector.Panel.setCertificate")).withName("SetCertificate");
    setCert.setMargin(new Insets(1, 2, 1, 2));
    setCert.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        try{
          // A null result leaves the current certificate and its label unchanged; an import
          // failure is logged and shown in an error dialog.
          X509Certificate cert = (X509Certificate)IBISKeyUtils.importCertificate(setCert, true);
          if (cert != null){
            intermedCert.setValue(cert);
            setValidityDate(intermedCert, intermedCertVality);
          }
        }
        catch(VelnonexException ex){
          Tracer.error(ex);
          IBISMessage.getInstance().showError(ex);
        }
      }
    });

    JPanel tmp = new JPanel(new BorderLayout());
    tmp.add(setCert, BorderLayout.WEST);
    tmp.add(intermedCertVality, BorderLayout.CENTER);

    // Returns the intermediary group; the field is later reassigned by createPrivateKeyPanel.
    privateKeyPanel = new DialogGroupPanel(getLangString("OSCIConnector.Panel.Intermed"));
    //set URL fields
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.IntermedDescr") + ":"), intermedURI);
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.IntermedCert") + ":"), tmp);

    return privateKeyPanel;
  }


  /**
   * Both buttons open a file chooser and load the chosen file into their own keystore property, so
   * the two properties are filled independently.
   */
  public DialogGroupPanel createPrivateKeyPanel() {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createPrivateKeyPanel:");
    }
    IBISJButton setSignKeystore = IBISComponentFactory.createButton(getLangString("OSCIConnector.Panel.PrivateKeys.setButton")).withName(Property.SignKeystore);
    setSignKeystore.setMargin(new Insets(1, 2, 1, 2));
    setSignKeystore.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        showFileDialog("", signKeystore);
      }
    });

    IBISJButton setCryptKeystore = IBISComponentFactory.createButton(getLangString("OSCIConnector.Panel.PrivateKeys.setButton")).withName(Property.CryptKeystore);
    setCryptKeystore.setMargin(new Insets(1, 2, 1, 2));
    setCryptKeystore.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        showFileDialog("", cryptKeystore);      }
    });

    // No title here; prepareComponents sets one according to the connector type.
    privateKeyPanel = new DialogGroupPanel("");

    JPanel signPanel = new JPanel(new BorderLayout());
    signPanel.add(setSignKeystore, BorderLayout.WEST);
    signPanel.add(signKeystoreVality, BorderLayout.CENTER);
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.PrivateKeys.Sign") + ":"), signPanel);
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.PrivateKeys.SignPassword") + ":"), signPassword);

    JPanel cryptPanel = new JPanel(new BorderLayout());
    cryptPanel.add(setCryptKeystore, BorderLayout.WEST);
    cryptPanel.add(cryptKeystoreVality, BorderLayout.CENTER);
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.PrivateKeys.Crypt") + ":"), cryptPanel);
    privateKeyPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.PrivateKeys.CryptPassword") + ":"), cryptPassword);

    return privateKeyPanel;
  }

  public JPanel createPublicKeyPanel() {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createPublicKeyPanel");
    }
    final IBISJButton setReceiverCert = IBISComponentFactory.createButton(getLangString("OSCIConnector.Panel.setCertificate")).withName("Certificate");
    setReceiverCert.setMargin(new Insets(1, 2, 1, 2));
    setReceiverCert.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        try{
          // Same flow as the intermediary import, but it fills the receiver certificate that
          // validatePanel requires only for medium connectors.
          X509Certificate cert = (X509Certificate)IBISKeyUtils.importCertificate(setReceiverCert, true);
          if (cert != null){
            receiverCert.setValue(cert);
            setValidityDate(receiverCert, receiverCertVality);
          }
        }
        catch(VelnonexException ex){
          Tracer.error(ex);
          IBISMessage.getInstance().showError(ex);
        }
      }
    });
    JPanel tmp = new JPanel(new BorderLayout());
    tmp.add(setReceiverCert, BorderLayout.WEST);
    tmp.add(receiverCertVality, BorderLayout.CENTER);

    receiverCertPanel = new DialogGroupPanel(getLangString("OSCIConnector.Panel.PublicKeys.recipient"));
    receiverCertPanel.addAsRow(new JLabel(getLangString("OSCIConnector.Panel.PublicKeys.recipient.cert") + ":"), tmp);

    return receiverCertPanel;
  }

  /**
   * Runs against the model's connector type; if neither condition holds, titles stay as built and
   * the receiver group stays visible.
   */
  protected void prepareComponents()
  {
    ModulePropertyHandler model = getModel();
    
    // Input connectors that are not listeners have no receiver certificate to set, so that group
    // is hidden.
    if (model.isInputConnector() && !model.isListenerConnector())
    {
      privateKeyPanel.setTitle(getLangString("OSCIConnector.Panel.recipientTitle"));
      receiverCertPanel.setVisible(false);      
      setTitle(getLangString("OSCIConnector.Panel.InputPoller.Title"));
      setDescription(getLangString("OSCIConnector.Panel.InputPoller.Descr"));
    }

    // If both conditions held, this branch runs last and its titles and visibility win.
    if (model.isMediumConnector())
    {
      privateKeyPanel.setTitle(getLangString("OSCIConnector.Panel.authorTitle"));
      receiverCertPanel.setTitle(getLangString("OSCIConnector.Panel.recipientTitle"));
      receiverCertPanel.setVisible(true);
      setTitle(getLangString("OSCIConnector.Panel.Medium.Title"));
      setDescription(getLangString("OSCIConnector.Panel.Medium.Descr"));
    }

  }



  /**
   * Set the fields according to the model
   *
   */
  protected void setFields(){
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setFields:");
    }

    // Property objects found in the model replace the panel's own instances, so later imports act
    // on those instances; absent keys keep the empty properties created with the fields.
    ModulePropertyHandler model = getModel();

    // fill default values in panel fields
    intermedURI.setText(model.getProperty(Property.Intermed));

    // set certs
    if (model.containsProperty(Property.IntermedCert)){
      intermedCert = (X509Property)model.get(Property.IntermedCert);
      setValidityDate(intermedCert, intermedCertVality);
    }
    //keystore and password
    if (model.containsProperty(Property.SignKeystore)){
      signKeystore = (StringProperty)model.get(Property.SignKeystore);
      setValidityDate(signKeystore, signKeystoreVality);
    }
    if (model.containsProperty(Property.CryptKeystore)){
      cryptKeystore = (StringProperty)model.get(Property.CryptKeystore);
      setValidityDate(cryptKeystore, cryptKeystoreVality);
    }
    if (model.containsProperty(Property.ReveiverCert)){
      receiverCert = (X509Property)model.get(Property.ReveiverCert);
      setValidityDate(receiverCert, receiverCertVality);
    }
    // Missing passwords default to an empty string, which validatePanel then reports.
    cryptPassword.setText(model.getProperty(Property.CryptPassword, ""));
    signPassword.setText(model.getProperty(Property.SignPassword, ""));
  }


  /**
   * New mode keeps the empty initial widgets and properties.
   */
  @Override
  public void prepareElementsForModeNew() {
    // not implemented
  }

  @Override
  public void prepareElementsForModeEdit() {
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    setFields();
  }

  /**
   * Collects every missing input rather than stopping at the first. Text and password errors are
   * tied to their widgets; certificate and keystore errors have no widget attached.
   */
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // Trimming means a URI of only spaces counts as missing, though savePanel stores the text
    // untrimmed.
    if (StringUtil.isNotSet(intermedURI.getText().trim())) {
      errors.addError(getErrorLangString("OSCIConnector.missingIntermed"), intermedURI);
    }
    if (intermedCert == null || intermedCert.getCertificate() == null){
      errors.addError(getErrorLangString("OSCIConnector.missingIntermedCert"));
    }
    if (signKeystore == null || StringUtil.isNotSet(signKeystore.getStringValue())){
      errors.addError(getErrorLangString("OSCIConnector.missingKeystoreSign"));
    }
    // String.valueOf on the char array yields its characters, so an empty field gives "" and is
    // reported.
    if (StringUtil.isNotSet(String.valueOf(signPassword.getPassword()))) {
      errors.addError(getErrorLangString("OSCIConnector.missingKeystoreSignPassword"), signPassword);
    }
    if (cryptKeystore == null || StringUtil.isNotSet(cryptKeystore.getStringValue())){
      errors.addError(getErrorLangString("OSCIConnector.missingKeystoreCrypt"));
    }
    if (StringUtil.isNotSet(String.valueOf(cryptPassword.getPassword()))) {
      errors.addError(getErrorLangString("OSCIConnector.missingKeystoreCipherPassword"), cryptPassword);
    }
    // The receiver certificate is required only for medium connectors, matching where
    // prepareComponents shows its group.
    if (getModel().isMediumConnector() && (receiverCert == null || receiverCert.getCertificate() == null)){
        errors.addError(getErrorLangString("OSCIConnector.missingRecipientCipherCert"));
    }
    return errors;
  }

  /**
   * Writes every property whether or not validation passed or the group was visible, including the
   * receiver certificate for input connectors.
   */
  @Override
  public void savePanel() {
    getModel().setProperty(new StringProperty(Property.Intermed, intermedURI.getText()));
    getModel().setProperty(intermedCert);
    getModel().setProperty(signKeystore);
    getModel().setProperty(cryptKeystore);
    getModel().setProperty(new PasswordProperty(Property.CryptPassword, cryptPassword.getPassword()));
    getModel().setProperty(new PasswordProperty(Property.SignPassword, signPassword.getPassword()));
    getModel().setProperty(receiverCert);

    // A fixed value written on every save, independent of any panel input.
    getModel().setProperty("MaxFileNumbers", "64");
  }

  /**
   * Shows the expiry date of a certificate or keystore property in the label.
   *
   * @param prop
   * @param label
   */
  private void setValidityDate(IBISProperty prop, JLabel label) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setValidityDate:");
    }
    // Without a label nothing is shown, but nothing fails either.
    if (label != null){
      // The tooltip is cleared first so an expiry warning from a previous value does not linger.
      label.setToolTipText(null);
      // Zero means no date is known; it stays zero unless the property is a certificate property
      // with a certificate or a keystore property with a keystore loaded.
      long date = 0;
      try{
        if (prop instanceof X509Property && ((X509Property)prop).getCertificate() != null){
          date = ((X509Property)prop).getCertificate().getNotAfter().getTime();
        }
        else if (prop instanceof KeyStoreProperty && ((KeyStoreProperty)prop).getKeyStore() != null){
          date = ((KeyStoreProperty)prop).getMinValidity();
        }
      }
      catch(Throwable t){
        // Any failure while reading the date is only logged, and the date keeps whatever value it
        // had, normally zero, so no text is shown.
        Tracer.error(t);
      }
  
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("setValidityDate: propertyName = " + prop.getName() +" date:"+date);
      }
      // Example: a certificate whose notAfter lies in the past turns the label red and sets the
      // expired tooltip, yet the valid-until text is still written with that date.
      if (date != 0){
        if (date < System.currentTimeMillis()){
          label.setForeground(Color.red);
          label.setToolTipText(getLangString("ValidityExpired"));
        }
        label.setText(" "+getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil")+" "+Formatter.getDateFormattedForBMEcat(new Date(date)));
      }
    }
  }

  /**
   * The chooser allows files only and opens without a parent window; on cancel the property keeps
   * its value.
   */
  private void showFileDialog(String title, StringProperty keyStoreProperty){

    IBISFileChooser fileChooser = new IBISFileChooser(title);
    fileChooser.setFileSelectionMode(IBISFileChooser.FILES_ONLY);

    int result = fileChooser.showOpenDialog(null);

    if (result == IBISFileChooser.APPROVE_OPTION) {
      saveKeyStore(fileChooser.getSelectedFile(), keyStoreProperty);
    }
  }

  /**
   * Reads the whole file and stores the Encoder output as a string in the given property,
   * replacing any earlier keystore value.
   */
  private void saveKeyStore(File file, StringProperty keyStoreProperty){
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("saveKeyStore: propertyName = " + keyStoreProperty.getName());
    }
    if (file.exists()){
      FileInputStream in = null;
      try{
        in = new FileInputStream(file);
        // The file's bytes are encoded in one call, and the result becomes the property value
        // through the platform's default charset.
        byte[] base64Binary = Encoder.encode(in);
        keyStoreProperty.setValue(new String(base64Binary));
      }
      catch (Exception ex)
      {
        if (Tracer.isDebugEnabled()) {
          Tracer.error("saveKeyStore: ", ex);
        }
        // A read or encoding failure leaves the property unchanged and shows a warning; the stack
        // trace is logged only when debug is on.
        IBISMessage.getInstance().showWarning(ex.toString(), "");
      }
      finally{
        // The stream is closed in every case; a failed close is only logged and does not reach the
        // user.
        try{
          if (in != null){
            in.close();
          }
        }
        catch (IOException ex){
          Tracer.error(ex);
        }
      }
    }
    else{
      // A path that no longer exists produces a warning naming the file, and the property is not
      // touched.
      IBISMessage.getInstance().showWarning(getLangString("ModuleWizardIORemoteConnectorMissingFile") +" "+ file, "");
    }
  }

  @Override
  public TestCase getTestCase()
  {
    // Each call returns a fresh test case bound to this panel.
    return new MyTestCase(this);
  }

  private class MyTestCase extends TestCase
  {
    public MyTestCase(WizardBasePanel panel)
    {
      super(panel);
    }

    public void runTest() throws Exception
    {
      I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      // The test sends the serialized model, not the widgets, so panel edits are tested only after
      // they have been written into the model, for example by savePanel.
      client.testConnection(CurrentUser.getName(), "OSCI Connector", OSCIConnectorPanel.this.getModel().saveToString());
    }
  }
}
